package unnamed;

public class RidgeStats {
    public float[] transitionRatio;
    public float[] zeroRatio;
    public float[] zeroDelta;
    public float[] transitionDelta;
    public float[] spacingVariance;
    public float[] score;
    public float[] zeroScore;
    public float[] transitionScore;
    public int count;

    public RidgeStats(final int count) {
        this.count = count;
        this.zeroRatio = new float[count];
        this.transitionRatio = new float[count];
        this.zeroDelta = new float[count];
        this.transitionDelta = new float[count];
        this.score = new float[count];
        this.zeroScore = new float[count];
        this.transitionScore = new float[count];
        this.spacingVariance = new float[count];
    }
}
