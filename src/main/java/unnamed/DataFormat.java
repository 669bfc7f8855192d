package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reading and writing of resource data.
 */
public interface DataFormat {

	/**
	 * Read a screen definition.
	 *
	 * @param is Input stream from the storage service
	 * @return The screen definition
	 */
	public ViewDef readScreen(InputStream is);

	/**
	 * Read a model record.
	 *
	 * @param is Input stream from the storage service
	 * @return The model read
	 */
	public ScreenPanel readModel(InputStream is);

	/**
	 * Serialize a screen definition.
	 *
	 * @param scr The screen to be written.
	 * @return The serialized screen.
	 */
	public byte[] writeScreen(ViewDef scr);

	/**
	 * Load a string map resource.
	 *
	 * @param is   Input stream from the storage service
	 * @param dest Hash table where strings shall be read to
	 * @return Flag indicating if the read was successful.
	 */
	public boolean readStrings(InputStream is, Hashtable dest);
}
