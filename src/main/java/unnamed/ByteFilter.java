/*
 * Contract for code that turns a byte array into an int.
 */
package unnamed;

public interface ByteFilter {

	int process( byte[] value );
	
}
