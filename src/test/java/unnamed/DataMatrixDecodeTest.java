package unnamed;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import org.junit.Test;

public class DataMatrixDecodeTest {

    private static BitMatrix symbol(String text) {
        return new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
    }

    /** Renders the symbol, softens it twice with a 3x3 box like a camera lens and decodes it as Data Matrix. */
    private static void assertDecodes(String text, BitMatrix m, int scale, double degrees) {
        SymbolImages img = SymbolImages.render(SymbolImages.modules(m), 4, scale, degrees);
        short[] px = img.pixels;
        for (int pass = 0; pass < 2; pass++) {
            short[] soft = (short[]) px.clone();
            for (int i = img.width + 1; i < px.length - img.width - 1; i++) {
                int sum = 0;
                for (int d = -img.width; d <= img.width; d += img.width) {
                    sum += px[i + d - 1] + px[i + d] + px[i + d + 1];
                }
                soft[i] = (short) (sum / 9);
            }
            System.arraycopy(soft, 0, px, 0, px.length);
        }
        DataRecord r = new DataRecord();
        assertEquals(m.getWidth() + "x" + m.getHeight(), 0, new MatrixDecoder().decode(img.request(2), r));
        assertEquals(text, r.text);
        assertEquals(2, r.count);
    }

    @Test
    public void decodesSmallestSymbol() {
        BitMatrix m = symbol("123456");
        assertEquals(10, m.getWidth());
        assertDecodes("123456", m, 8, 0);
    }

    @Test
    public void decodesMultiRegionSymbol() {
        String text = "http://scanlife.example/item?id=4711&lang=en-US&ref=datamatrix-two-by-two";
        BitMatrix m = symbol(text);
        assertEquals(true, m.getWidth() > 26);
        assertDecodes(text, m, 5, 0);
    }

    @Test
    public void decodesRotatedSymbol() {
        assertDecodes("tel:+15551234567", symbol("tel:+15551234567"), 6, 27);
    }

    @Test
    public void correctsDamagedModules() {
        String text = "SCANLIFE-DAMAGED-0042";
        BitMatrix m = symbol(text);
        for (int i = 3; i < 9; i += 2) {
            m.flip(i, i);
            m.flip(i + 4, i);
        }
        assertDecodes(text, m, 7, 0);
    }

    @Test
    public void triesTheNextSymbolWhenTheFirstCannotBeRead() {
        // a smudged symbol above a clean one: the smudged one is found first and samples fine
        boolean[][] smudged = SymbolImages.modules(symbol("654321")), clean = SymbolImages.modules(symbol("123456"));
        boolean[][] both = new boolean[28][10];
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                both[r][c] = smudged[r][c] ^ (r > 0 && r < 9 && c > 0 && c < 9 && (r + c) % 3 == 0);
                both[r + 18][c] = clean[r][c];
            }
        }
        DataRecord r = new DataRecord();
        assertEquals(0, new MatrixDecoder().decode(SymbolImages.render(both, 4, 6, 0).request(2), r));
        assertEquals("123456", r.text);
    }
}
