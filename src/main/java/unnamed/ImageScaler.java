/*
 * Resizes LCDUI images by reading their ARGB pixels, resampling them into a new array and building
 * a new image with alpha kept. Both public entry points return null for a null image and use the
 * averaging mode. A target size equal to the current size returns the original image object.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageScaler {
    /**
     * Reads the pixels with the scan length equal to the width, so a pixel's index is x + y *
     * width.
     */
    private static int[] readPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private static Image createImage(int[] pixels, int width, int height) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Width and height must be positive, because resample divides by them.
     */
    public static Image scale(Image image, int width, int height) {
        if (image == null) {
            return null;
        }
        return resample(image, width, height, 1);
    }

    /**
     * A negative factor returns the image unchanged. Each scaled side is truncated and raised to
     * at least 1. Example: 100x1 at 0.5 gives 50x0 after truncation, so the result is 50x1.
     */
    public static Image scaleByFactor(Image image, float factor) {
        if (image == null) {
            return null;
        }
        if (factor < 0.0f) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        return resample(image, (int) (width * factor) == 0 ? 1 : (int) (width * factor), (int) (height * factor) == 0 ? 1 : (int) (height * factor), 1);
    }

    // mode 0: nearest neighbour; otherwise box-averaging in two passes (horizontal, then vertical), 13-bit fixed point
    private static Image resample(Image image, int newWidth, int newHeight, int mode) {
        int width = image.getWidth();
        int height = image.getHeight();
        // When the size is unchanged, the input image itself is returned, not a copy.
        if (width == newWidth && height == newHeight) {
            return image;
        }
        int[] result = new int[newWidth * newHeight];
        int[] src = readPixels(image);
        if (mode == 0) {
            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < newWidth; x++) {
                    // Each target pixel takes the source pixel at (x*width/newWidth,
                    // y*height/newHeight), using integer division.
                    result[x + y * newWidth] = src[(x * width / newWidth) + ((y * height / newHeight) * width)];
                }
            }
        } else {
            // A scale is the number of source pixels per target pixel, shifted left 13 bits.
            // Example: width 100 to 40 gives (100<<13)/40 = 20480, which is 2.5 source pixels per
            // output pixel.
            int xScale = (width << 13) / newWidth;
            int yScale = (height << 13) / newHeight;
            // The first pass resamples each row into tmp, which is newWidth wide and still height
            // tall; the second pass resamples the columns of tmp.
            int[] tmp = new int[newWidth * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < newWidth; x++) {
                    int sumA = 0;
                    int sumR = 0;
                    int sumG = 0;
                    int sumB = 0;
                    int count = 0;
                    // Target x averages source columns start through end inclusive, stopping at
                    // the row end. The do-while always reads at least one pixel, so count is never
                    // zero. Example: x=1 with scale 20480 covers columns 2 to 5.
                    int start = (x * xScale) >> 13;
                    int end = ((x + 1) * xScale) >> 13;
                    do {
                        int pixel = src[(y * width) + start];
                        // Alpha is masked and shifted unsigned, so it yields 0..255 rather than a
                        // negative number.
                        sumA += (pixel & ~0xffffff) >>> 24;
                        sumR += (pixel & 0xff0000) >> 16;
                        sumG += (pixel & 65280) >> 8;
                        sumB += pixel & 255;
                        count++;
                        start++;
                    } while (start <= end && start < width);
                    tmp[x + (y * newWidth)] = ((sumA / count) << 24) | ((sumR / count) << 16) | ((sumG / count) << 8) | (sumB / count);
                }
            }
            for (int x = 0; x < newWidth; x++) {
                for (int y = 0; y < newHeight; y++) {
                    int sumA = 0;
                    int sumR = 0;
                    int sumG = 0;
                    int sumB = 0;
                    int count = 0;
                    int start = (y * yScale) >> 13;
                    int end = ((y + 1) * yScale) >> 13;
                    do {
                        int pixel = tmp[x + (start * newWidth)];
                        sumA += (pixel & ~0xffffff) >>> 24;
                        sumR += (pixel & 0xff0000) >> 16;
                        sumG += (pixel & 65280) >> 8;
                        sumB += pixel & 255;
                        count++;
                        start++;
                    } while (start <= end && (x + (start * newWidth)) < tmp.length);
                    int avgA = sumA / count;
                    int clampedA = avgA > 255 ? 255 : avgA;
                    int avgR = sumR / count;
                    int clampedR = avgR > 255 ? 255 : avgR;
                    int avgG = sumG / count;
                    int clampedG = avgG > 255 ? 255 : avgG;
                    int avgB = sumB / count;
                    result[x + (y * newWidth)] = (clampedA << 24) | (clampedR << 16) | (clampedG << 8) | (avgB > 255 ? 255 : avgB);
                }
            }
        }
        return createImage(result, newWidth, newHeight);
    }
}
