package unnamed;

/** Test helper: renders a module matrix (true = dark) as a grayscale image. */
final class SymbolImages {
    final short[] pixels;
    final int width, height;

    private SymbolImages(short[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /** modules[row][col]; quiet zone and scale in modules/pixels; rotated by degrees about the centre. */
    static SymbolImages render(boolean[][] modules, int quiet, int scale, double degrees) {
        int rows = modules.length, cols = modules[0].length;
        double w = (cols + 2 * quiet) * scale, h = (rows + 2 * quiet) * scale;
        double a = Math.toRadians(degrees), cos = Math.cos(a), sin = Math.sin(a);
        int ow = (int) Math.ceil(w * Math.abs(cos) + h * Math.abs(sin));
        int oh = (int) Math.ceil(w * Math.abs(sin) + h * Math.abs(cos));
        short[] px = new short[ow * oh];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                double dx = x + 0.5 - ow / 2.0, dy = y + 0.5 - oh / 2.0;
                double sx = dx * cos + dy * sin + w / 2.0, sy = -dx * sin + dy * cos + h / 2.0;
                int c = (int) Math.floor(sx / scale) - quiet, r = (int) Math.floor(sy / scale) - quiet;
                boolean dark = r >= 0 && r < rows && c >= 0 && c < cols && modules[r][c];
                px[y * ow + x] = (short) (dark ? 30 : 225);
            }
        }
        return new SymbolImages(px, ow, oh);
    }

    /** The modules of a zxing BitMatrix (true = dark). */
    static boolean[][] modules(com.google.zxing.common.BitMatrix m) {
        boolean[][] out = new boolean[m.getHeight()][m.getWidth()];
        for (int r = 0; r < out.length; r++) {
            for (int c = 0; c < out[r].length; c++) {
                out[r][c] = m.get(c, r);
            }
        }
        return out;
    }

    /** The request as ScanService builds it (it passes height as width and width as height). */
    DecodeRequest request(int flags) {
        return new DecodeRequest(pixels, height, width, flags, false);
    }
}
