package unnamed;

public class Transform2D {
    public float scale;
    public float[] origin = new float[2];
    public float[] eigenvalues = new float[2];
    public float angle;
    public float alpha;
    public float[][] matrix = new float[2][2];
    public float[] size = new float[2];
}
