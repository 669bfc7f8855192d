package unnamed;

public class ResultEntry
{
	public DataRecord result;
	public String label;

	public ResultEntry(DataRecord r, String l)
	{
		result = r;
		label = l;
	}
}
