package unnamed;

import static org.junit.Assert.*;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;
import org.junit.Test;

public class QrDecodeTest {

    private static final int ALL = 15; // QR, DM and both EZcode flags, as ScanService asks by default

    private static boolean[][] qr(String text, int version, ErrorCorrectionLevel level) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.QR_VERSION, version);
        ByteMatrix m = Encoder.encode(text, level, hints).getMatrix();
        boolean[][] modules = new boolean[m.getHeight()][m.getWidth()];
        for (int r = 0; r < modules.length; r++) {
            for (int c = 0; c < modules[r].length; c++) {
                modules[r][c] = m.get(c, r) == 1;
            }
        }
        return modules;
    }

    private static DataRecord decode(SymbolImages img, int flags) {
        DataRecord r = new DataRecord();
        assertEquals(0, new MatrixDecoder().decode(img.request(flags), r));
        return r;
    }

    @Test
    public void decodesVersionsOfEachSamplingKind() throws Exception {
        // 1-6 one warp, 7-13 four parts, 14-20 nine parts; the byte 0xE9 must stay positive
        int[] versions = {1, 4, 9, 13, 15, 20};
        int[] scales = {4, 4, 3, 3, 3, 2};
        for (int i = 0; i < versions.length; i++) {
            String text = "http://a.eu/\u00e9" + versions[i];
            SymbolImages img = SymbolImages.render(qr(text, versions[i], ErrorCorrectionLevel.M), 4, scales[i], 0);
            DataRecord r = decode(img, 1);
            assertEquals("version " + versions[i], text, r.text);
            assertEquals(1, r.count);
            assertEquals((byte) 0xE9, r.data[12]);
        }
    }

    @Test
    public void decodesRotatedSymbolOnTheProgramsPath() throws Exception {
        String text = "http://example.com/rotated";
        DataRecord r = decode(SymbolImages.render(qr(text, 3, ErrorCorrectionLevel.Q), 4, 3, 33), ALL);
        assertEquals(text, r.text);
        assertEquals(1, r.count);
    }

    @Test
    public void correctsDamagedModules() throws Exception {
        String text = "http://ex.com/";
        boolean[][] m = qr(text, 2, ErrorCorrectionLevel.H);
        int n = m.length;
        for (int r = n - 3; r < n; r++) {
            for (int c = n - 3; c < n; c++) {
                m[r][c] = !m[r][c]; // the first codewords
            }
        }
        assertEquals(text, decode(SymbolImages.render(m, 4, 4, 0), ALL).text);
    }

    @Test
    public void pictureWithoutCodeFailsCleanly() {
        // clutter of blobs on a gradient, one blob in the last corner
        int w = 160, h = 120;
        short[] px = new short[w * h];
        Random rnd = new Random(7);
        for (int i = 0; i < px.length; i++) {
            px[i] = (short) (120 + (i % w) / 2);
        }
        for (int k = 0; k < 120; k++) {
            int x0 = rnd.nextInt(w - 4), y0 = rnd.nextInt(h - 4), s = 2 + rnd.nextInt(4);
            for (int y = y0; y < y0 + s && y < h; y++) {
                for (int x = x0; x < x0 + s && x < w; x++) {
                    px[y * w + x] = 20;
                }
            }
        }
        for (int y = h - 10; y < h; y++) {
            for (int x = w - 10; x < w; x++) {
                px[y * w + x] = 10;
            }
        }
        for (boolean retry : new boolean[] {false, true}) {
            DataRecord r = new DataRecord();
            assertNotEquals(0, new MatrixDecoder().decode(new DecodeRequest(px.clone(), h, w, ALL, retry), r));
            assertNull(r.text);
        }
    }
}
