package unnamed;

public class IntPairs {
    public int[] firsts;
    public int[] seconds;
}
