package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import org.junit.Test;

/** EZcode symbols built from the layout EzcodeDecoder reads (shared/DECODERS.md), decoded through MatrixDecoder. */
public class EzcodeDecodeTest {

    private static final int SIZE = 240;
    private static final String MASK_A = "7fa7ea7fa7ea7fa7ea7f", MASK_B = "5ab5ab5ab5ab5ab5ab5a";
    /** Parity-check rows of the 83-bit code (row 0 gives syndrome bit 6), three 32-bit words each. */
    private static final int[][] CHECK = {{0, 127, 67108800}, {63, -128, -67108832}, {2097088, 8388480, -67106928},
            {266354624, 2139127680, -66586616}, {1910752199, -2021161073, 1014528004},
            {-1234383655, -1717986893, -845571710}, {-625650326, -1431655723, 1454025345}};

    /** Adds dark modules: pairs of (row, col) for single modules. */
    private static void dark(boolean[][] g, int... rc) {
        for (int i = 0; i < rc.length; i += 2) g[rc[i]][rc[i + 1]] = true;
    }

    /** Read order of the data modules: {row from, row to, col from, col to} blocks, both counted downwards. */
    private static void place(boolean[][] g, int[][] blocks, boolean[] bits) {
        int i = 0;
        for (int[] b : blocks)
            for (int r = b[0]; r >= b[1]; r--)
                for (int c = b[2]; c >= b[3]; c--) g[r][c] = bits[i++];
    }

    /** 11x11 symbol for 76 data bits (19 hex digits), stored under the given mask. */
    static boolean[][] ez11(String hex, String mask, int flip) {
        BigInteger d = new BigInteger(hex, 16), low = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
        BigInteger w = d.and(low).or(d.shiftRight(64).shiftLeft(71));
        for (int k = 0; k < 7; k++) {
            int[] row = CHECK[6 - k];
            BigInteger h = BigInteger.ZERO;
            for (int j = 2; j >= 0; j--) h = h.shiftLeft(32).or(BigInteger.valueOf(row[j] & 0xffffffffL));
            if (w.and(h).bitCount() % 2 == 1) w = w.setBit(64 + k);
        }
        w = w.xor(new BigInteger(mask, 16));
        boolean[] bits = new boolean[83];
        for (int i = 0; i < 83; i++) bits[i] = w.testBit(82 - i) ^ (i == flip);
        boolean[][] g = new boolean[11][11];
        place(g, new int[][] {{10, 9, 4, 2}, {8, 2, 8, 0}, {1, 0, 8, 2}}, bits);
        dark(g, 0, 0, 0, 10, 10, 0);
        for (int r = 2; r <= 8; r++) dark(g, r, 10);
        for (int c = 6; c <= 10; c++) dark(g, 10, c);
        return g;
    }

    /** 8x8 symbol for three data bytes; the fourth makes the XOR of all four 0x54. */
    static boolean[][] ez8(int b0, int b1, int b2) {
        int[] bytes = {b0, b1, b2, b0 ^ b1 ^ b2 ^ 0x54};
        boolean[] bits = new boolean[32];
        for (int i = 0; i < 32; i++) bits[i] = (bytes[(31 - i) >> 3] >> (7 - (31 - i) % 8) & 1) != 0;
        boolean[][] g = new boolean[8][8];
        place(g, new int[][] {{5, 2, 5, 0}, {1, 0, 5, 2}}, bits);
        dark(g, 0, 0, 7, 0);
        for (int r = 0; r <= 5; r++) dark(g, r, 7);
        for (int c = 2; c <= 7; c++) dark(g, 7, c);
        return g;
    }

    /** Decodes the symbol rendered (dark 30, light 220) at the given module size and rotation; returns the status. */
    private static int decode(boolean[][] g, int module, double deg, DataRecord r) {
        short[] img = new short[SIZE * SIZE];
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        double half = SIZE / 2.0, sym = g.length * module / 2.0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double dx = x + 0.5 - half, dy = y + 0.5 - half;
                int col = (int) Math.floor((c * dx + s * dy + sym) / module);
                int row = (int) Math.floor((-s * dx + c * dy + sym) / module);
                boolean on = col >= 0 && row >= 0 && col < g.length && row < g.length && g[row][col];
                img[y * SIZE + x] = (short) (on ? 30 : 220);
            }
        }
        return new MatrixDecoder().decode(new DecodeRequest(img, SIZE, SIZE, 4 | 8, false), r);
    }

    @Test
    public void decodes11x11() {
        DataRecord r = new DataRecord();
        assertEquals(0, decode(ez11("0000000000123456789", MASK_A, -1), 10, 0, r));
        assertEquals("123456789", r.text);
        assertEquals(4, r.count);
    }

    @Test
    public void decodesRotated11x11UnderSecondMask() {
        DataRecord r = new DataRecord();
        assertEquals(0, decode(ez11("8F00C0FFEE0DDBA11E5", MASK_B, -1), 9, 140, r));
        assertEquals("8F00C0FFEE0DDBA11E5", r.text);
    }

    @Test
    public void decodes8x8() {
        DataRecord r = new DataRecord();
        assertEquals(0, decode(ez8(0xA5, 0x0F, 0x3C), 12, 25, r));
        assertEquals("A50F3C", r.text);
        assertEquals(4, r.count);
    }

    @Test
    public void refusesMisreadModule() {
        DataRecord r = new DataRecord();
        assertTrue(decode(ez11("0000000000123456789", MASK_A, 40), 10, 0, r) != 0);
        assertNull(r.text);
    }
}
