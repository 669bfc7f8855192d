/*
 * Plain holder of public transform fields with no methods, so callers fill and read them directly.
 */
package unnamed;

public class Transform2D {
    public float scale;
    public float[] origin = new float[2];
    public float[] eigenvalues = new float[2];
    public float directionY;
    public float directionX;
    public float[][] normals = new float[2][2];
    public float[] offsets = new float[2];
}
