package unnamed;

public class FlagSet 
{
	//1 first start, 2 wait screen up, 4 re-activation pending, 8 first request sent, 16 scan running, 32 snapshot being taken
	private static int flags = 0;

	public synchronized static void addFlags(int f) 
	{
		flags |= f;
	}

	public synchronized static void removeFlags(int f) 
	{
		flags &= ~f;
	}

	public synchronized static boolean hasFlags(int f) 
	{
		return (flags & f) == f;
	}
}
