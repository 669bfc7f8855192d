/*
 * Plain holder of three public int fields, each starting at zero.
 */
package unnamed;

public class Triple {
    public int first;
    public int second;
    public int third;
}
