/*
 * Holds shared static arrays and lookup tables, plus helpers that return a zeroed array of at
 * least a requested length. Each helper reuses the given array when it is long enough and clears
 * only its first length entries; otherwise it allocates a new array. Callers must therefore keep
 * the returned reference instead of assuming the argument was cleared.
 */
package unnamed;

public class ArrayUtil
{
    public static short[] shortBuffer = null;
    public static int[] intBuffer = null;
    public static short[] shortTable = null;
    public static byte[] byteBuffer = null;
    public static byte[] byteTable = null;
    public static byte[] byteBuffer2 = null;
    public static short[] shortScratch = null;
    /**
     * rotationOrder[i] is the index of the entry before i in directionOffsets' cycle: 0 gives 3, 1
     * gives 0, 2 gives 1, 3 gives 2.
     */
    public static int[] rotationOrder = {3, 0, 1, 2};

    /**
     * Four single steps along one axis. Each entry is the previous one turned a quarter: (0,1),
     * (1,0), (0,-1), (-1,0), mapping (x,y) to (y,-x).
     */
    public static int[][] directionOffsets = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    public static int[] intScratch = null;
    public static float[] floatBuffer = null;

    public static int[] intPool = null;
    public static int[] indexPool = null;
    public static short[] shortPool = null;

    public static short[] sizeTable =
        {64, 3, 5, 100, 5, 7, 144, 8, 10, 196, 12, 12, 256, 18, 14, 324, 22, 18, 400, 30, 20, 484, 36, 24, 576, 44,
         28, 784, 62, 36, 1024, 86, 42, 1296, 114, 48, 1600, 144, 56, 1936, 174, 68, 2304, 204, 84, 3136, 280, 112,
         4096, 368, 144, 5184, 456, 192, 6400, 576, 224, 7744, 696, 272, 9216, 816, 336, 11664, 1050, 408, 14400, 1304,
         496, 17424, 1558, 620, 96, 5, 7, 168, 10, 11, 240, 16, 14, 320, 22, 18, 448, 32, 24, 616, 49, 28};

    private ArrayUtil()
    {
    }

    /**
     * Example: a 10-element array with length 4 comes back as the same array with entries 0 to 3
     * cleared and 4 to 9 untouched. A null array or a 3-element one yields a new zeroed 4-element
     * array. Length 0 returns a non-null array as it is.
     */
    public static short[] zeroShorts(short[] array, int length) {
        if (array == null) {
            return new short[length];
        }
        if (array.length < length) {
            return new short[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = 0;
        }
        return array;
    }

    /**
     * Same reuse-or-allocate rule as zeroShorts, for int arrays.
     */
    public static int[] zeroInts(int[] array, int length) {
        if (array == null) {
            return new int[length];
        }
        if (array.length < length) {
            return new int[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = 0;
        }
        return array;
    }

    /**
     * Same reuse-or-allocate rule as zeroShorts; reused entries are set to 0.0F.
     */
    public static float[] zeroFloats(float[] array, int length) {
        if (array == null) {
            return new float[length];
        }
        if (array.length < length) {
            return new float[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = 0.0F;
        }
        return array;
    }

    /**
     * Same reuse-or-allocate rule as zeroShorts, for byte arrays.
     */
    public static byte[] zeroBytes(byte[] array, int length) {
        if (array == null) {
            return new byte[length];
        }
        if (array.length < length) {
            return new byte[length];
        }
        for (int i = 0; i < length; i++) {
            array[i] = 0;
        }
        return array;
    }

    public static int[][] zeroPairs = {{0, 0}, {0, 0}, {0, 0}
    };

    public static int[][] zeroPairsAlt = {{0, 0}, {0, 0}};

    public static int[] indexBuffer = null;

    public static int[] valueBuffer = null;

    public static int[][] pairTable = {{4, 10}, {3, 7}};

    public static int[][] zeroColumns = {
        {0}, {0}
    };


}
