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

    /**
     * modules[row][col]; quiet zone in modules, scale in pixels per module; rotated by degrees about
     * the centre, then blurred a little (sigma scale/3) as a camera would.
     */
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
        return new SymbolImages(blur(px, ow, oh, scale / 3.0), ow, oh);
    }

    private static short[] blur(short[] px, int w, int h, double sigma) {
        int rad = (int) Math.ceil(2 * sigma);
        double[] k = new double[2 * rad + 1];
        double sum = 0;
        for (int i = -rad; i <= rad; i++) {
            sum += k[i + rad] = Math.exp(-i * i / (2 * sigma * sigma));
        }
        double[] tmp = new double[w * h];
        short[] out = new short[w * h];
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double v = 0;
                    for (int i = -rad; i <= rad; i++) {
                        int xx = pass == 0 ? Math.min(w - 1, Math.max(0, x + i)) : x;
                        int yy = pass == 1 ? Math.min(h - 1, Math.max(0, y + i)) : y;
                        v += k[i + rad] * (pass == 0 ? px[yy * w + xx] : tmp[yy * w + xx]);
                    }
                    if (pass == 0) {
                        tmp[y * w + x] = v / sum;
                    } else {
                        out[y * w + x] = (short) Math.round(v / sum);
                    }
                }
            }
        }
        return out;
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

    /** Writes the image as a PNG file under target/phone, a picture for the camera stand-in. */
    java.io.File png(String name) throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
        for (int i = 0; i < pixels.length; i++) {
            img.getRaster().setSample(i % width, i / width, 0, pixels[i]);
        }
        java.io.File f = new java.io.File("target/phone", name);
        f.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    /** The request as ScanService builds it (it passes height as width and width as height). */
    DecodeRequest request(int flags) {
        return new DecodeRequest(pixels, height, width, flags, false);
    }
}
