package unnamed;

public class FinderInfo {
    public int[] bounds;
    public int[] labels;
}
