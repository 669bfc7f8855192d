/*
 * Pairs a DataRecord with a label string; both fields are public.
 */
package unnamed;

public class ResultEntry
{
	public DataRecord result;
	public String label;

	public ResultEntry(DataRecord result, String label)
	{
		this.result = result;
		this.label = label;
	}
}
