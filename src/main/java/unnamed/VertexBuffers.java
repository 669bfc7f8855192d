package unnamed;

public class VertexBuffers {
    public float[] xs;
    public float[] ys;
    public float[] zs;
    public float[] nxs;
    public float[] nys;
    public float[] nzs;
    public float[] us;
    public float[] vs;
    public int count;

    public VertexBuffers(final int count) {
        this.count = count;
        this.ys = new float[count];
        this.xs = new float[count];
        this.zs = new float[count];
        this.nxs = new float[count];
        this.nzs = new float[count];
        this.us = new float[count];
        this.vs = new float[count];
        this.nys = new float[count];
    }
}
