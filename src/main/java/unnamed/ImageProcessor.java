package unnamed;

public class ImageProcessor {
    // 22-bit fixed-point scale used by the bilinear warp
    private static final int IMAGE_Q_POINT = 1 << 22;

    /**
     * Created on the first getInstance call; the class has no other instance fields, so the one
     * object only groups the routines.
     */
    private static ImageProcessor instance = null;

    private ImageProcessor() {
    }

    /**
     * Returns the shared instance, building it on the first call; the check and the assignment are
     * not synchronized.
     */
    public static ImageProcessor getInstance() {
        if (instance == null) {
            instance = new ImageProcessor();
        }
        return instance;
    }

    /**
     * Fills gray_image from ppm_image according to image_type and returns 0, or returns 5 with
     * nothing written for any type other than 0 or 1. Type 0 reads three shorts per pixel; type 1
     * reads one packed value per pixel and writes two gray values per pixel, so gray_image then
     * needs 2*rows*cols entries.
     */
    public int convertPixels(short[] gray_image,
                             short[] ppm_image,
                             int rows,
                             int cols,
                             int image_type) {
        int r, c, idx, rtemp, gtemp, btemp;
        int k;

        if (image_type == 0) {
            for (r = 0, idx = 0; r < rows * cols; ++r) {
                rtemp = ppm_image[idx];
                gtemp = ppm_image[idx + 1];
                idx += 3;

                // Averages only the first two of the three channels; the third at idx+2 is
                // skipped. Example: 100 and 51 give 151 >> 1 = 75.
                gray_image[r] = (short) ((rtemp + gtemp) >> 1);
            }
        } else if (image_type == 1) {    /* 5-6-5 image */
            // Each short is sign-extended into a long here, and the masks below are applied to
            // that long value.
            long[] pixel_image = new long[rows * cols];

            for (r = 0, k = 0, idx = 0; r < pixel_image.length; ++r, ++idx) {
                pixel_image[r] = ppm_image[idx];
            }

            k = 0;
            idx = 0;
            for (r = 0; r < rows; ++r) {
                for (c = 0; c < cols; ++c, ++idx) {
                    // Bits 11-15 shifted right by 9 land at bits 2-6, i.e. the 5-bit field times
                    // 4; a full field 0xf800 gives 124.
                    rtemp = (int) ((pixel_image[idx] & 0xf800L) >> 9);
                    // Bits 5-10 shifted right by 4 give the 6-bit field times 2; a full field
                    // 0x7e0 gives 126, so the first gray value is at most 124 + 126 = 250.
                    gtemp = (int) ((pixel_image[idx] & 0x7e0L) >> 4);
                    gray_image[k++] = (short) (rtemp + gtemp);
                    // The second gray value uses the same layout 16 bits higher: bits 27 and up
                    // shifted by 25 (9 + 16) and bits 21-26 shifted by 20 (4 + 16).
                    btemp = (int) ((pixel_image[idx] & ~0x7ffffffL) >> 25);
                    gtemp = (int) ((pixel_image[idx] & 0x7e00000L) >> 20);
                    gray_image[k++] = (short) (btemp + gtemp);
                }
            }
        } else {
            // Unknown type: gray_image is left untouched.
            return 5;
        }
        return 0;
    }

    /**
     * Sets bimage to 0 where a pixel is darker than a scaled local mean and to 1 otherwise, then
     * returns 0. The mean is an exponentially decaying sum run along a serpentine path, averaged
     * with the value stored for the same column on the previous row, so it smooths both
     * horizontally and vertically. Column memory lives in ArrayUtil.intBuffer, which needs at
     * least cols entries.
     */
    public int binarizeAdaptive(short[] gray_image,
                                byte[] bimage,
                                int rows,
                                int cols,
                                int pixel_margin,
                                int win_size) {

        int win_wd;                 /* adaptive window size (width) */
        int gfact;                  /* threshold margin in percent */
        int isum_win, isum_left, isum_group;  /* intensity sums */
        int it, jt, kt;
        int lin;
        int lin_right;
        int Rscale;
        int alpha;

        int[] rsum2 = null;

        // Non-positive margins fall back to 15 percent.
        if (pixel_margin > 0) {
            gfact = pixel_margin;
        } else {
            gfact = 15;
        }

        // Default window is an eighth of the width; 640 columns give 80.
        if (win_size > 0) {
            win_wd = win_size;
        } else {
            win_wd = cols >> 3;
        }

        // Threshold factor in 9-bit fixed point, truncated. Example gfact 15, win 80: 512*85 /
        // 8000 = 5. With alpha 506 below, a constant gray g makes isum_win settle near g*512/6,
        // about 85g, and the threshold near 85g*5/512, about 0.83g, so a pixel must be roughly 17
        // percent below its surroundings to become 0.
        Rscale = (1 << 9) * (100 - gfact) / (100 * win_wd);

        // Seeds the running sum with a mid-gray value of 127 per window sample, so the first
        // pixels compare against a mid-level mean instead of zero; win 80 gives 10160.
        isum_win = 127 * win_wd;
        // Decay per step in 9-bit fixed point; win 80 gives 512 - 6 = 506, about 0.988.
        alpha = (1 << 9) - (1 << 9) / win_wd;

        if (win_wd <= 0) {
            kt = 1;
        }

        // Every column starts from the same seeded sum; entries past cols keep whatever an earlier
        // call left.
        rsum2 = ArrayUtil.intBuffer;
        for (it = 0; it < cols; ++it)
            rsum2[it] = isum_win;

        // serpentine scan: even rows left to right, odd rows right to left
        for (it = 0, lin_right = (-cols); it < rows; ++it) {
            // lin_right starts at -cols so the first row begins at index 0; for later even rows
            // the backward pass leaves lin_right at that row's first index minus cols, so lin
            // again lands on the row start.
            for (jt = 0, lin = lin_right + cols; jt < cols; ++jt) {
                isum_group = gray_image[lin];

                // Decay then add; isum_win is not reset at row ends, so the sum runs on along the
                // serpentine path.
                isum_win = (isum_win * alpha >> 9) + isum_group;

                // Averages the horizontal sum with this column's sum from the row above, then
                // stores the current one for the row below.
                isum_left = isum_win + rsum2[jt];
                isum_left >>= 1;
                rsum2[jt] = isum_win;

                // Compare with the scaled average; Rscale carries the margin, the >> 9 removes its
                // fixed-point scale.
                if (gray_image[lin] < ((isum_left * Rscale) >> 9)) {
                    bimage[lin] = 0;
                } else {
                    bimage[lin] = 1;
                }
                lin++;
            }
            // Together with the loop's own ++it, each outer pass covers one forward row and one
            // backward row.
            it++;

            // With an odd row count the last row is handled by the forward pass alone.
            if (it == rows) break;

            // lin is one past the end of the forward row, so lin_right starts one past the end of
            // the next row and is decremented before each use.
            for (jt = (cols - 1), lin_right = lin + cols; jt >= 0; --jt) {
                lin_right--;

                isum_group = gray_image[lin_right];

                isum_win = ((isum_win * alpha >> 9) + isum_group);

                isum_left = isum_win + rsum2[jt];
                isum_left >>= 1;
                rsum2[jt] = isum_win;
                if (gray_image[lin_right] < ((isum_left * Rscale) >> 9)) {
                    bimage[lin_right] = 0;
                } else {
                    bimage[lin_right] = 1;
                }
            }
        }
        // Only drops the local reference; the contents stay in ArrayUtil.intBuffer.
        rsum2 = null;

        return 0;
    }

    /**
     * Labels 4-connected groups of pixels that are 0 in bimage and returns how many labels were
     * issued, numbered 1 up. The mask is inverted into ArrayUtil.byteBuffer with a one-pixel zero
     * border so boundary tracing never needs range checks; labels are built in a padded short
     * array, then copied into blobs (rows*cols) with every non-positive entry written as 0.
     */
    public int labelComponents(byte[] bimage,
                               int rows,
                               int cols,
                               short[] blobs) {
        int number, maxnum;
        int status;
        int i, j, k, row, col, lin;
        byte[] pbimage = null;
        short[] pblobs = null;
        int prows, pcols, psize;

        number = 0;
        status = 0;

        // pad with zeroes
        prows = rows + 2;
        pcols = cols + 2;
        psize = prows * pcols;

        pbimage = ArrayUtil.byteBuffer;

        // The shared ArrayUtil.shortBuffer is used, cleared over psize, whenever rows*cols*2
        // exceeds the padded size; a 10x10 image gives 200 > 144 and takes the shared buffer,
        // while a 1x1 image gives 2 < 9 and gets a fresh array.
        if ((rows * cols * 2) > psize) {
            pblobs = ArrayUtil.shortBuffer;
            for (int m = 0; m < psize; ++m) {
                pblobs[m] = 0;
            }
        } else {
            pblobs = new short[psize];
        }

        //invert and pad bimage
        for (i = (1 - pcols), j = 0, row = 1; row <= rows; row++) {
            i += cols;
            j += pcols;
            for (col = 1; col <= cols; col++) {
                pbimage[j + col] = (byte) (1 - bimage[i + col]);
            }
        }

        // Zeroes the top padded row and, through row, the bottom padded row.
        for (row = (psize - pcols), col = 0; col < pcols; col++) {
            pbimage[col] = 0;
            pbimage[row++] = 0;
        }

        // Zeroes the left and right padded column of every padded row, corners included.
        for (k = 0, i = 0, col = (pcols - 1); k < prows; k++) {
            pbimage[i] = 0;
            pbimage[col] = 0;
            i += pcols;
            col += pcols;
        }

        lin = 0;
        // Scan for components.
        for (row = 1; row <= rows; row++) {
            // lin points at column 0 of the current padded row; k steps across it.
            lin += pcols;  // pointer to pbimage
            k = lin;
            // maxnum holds the label of the run being crossed along this row and is reset at each
            // row start.
            maxnum = 0;
            for (col = 1; col <= cols; col++) {
                ++k;
                if (pbimage[k] == 1) {
                    // Inside a run every pixel takes the run's label.
                    if (maxnum != 0)     /* if neighbor has a label, use it */
                    {

                        pblobs[k] = (short) maxnum;
                    } else   // if neighbor unlabeled, check label of this pixel
                    {
                        // A run start may already carry a label left by an earlier boundary trace.
                        maxnum = pblobs[k];
                        if (maxnum == 0)  // if this pixel is unlabeled, label it
                        {
                            // An unlabelled run start begins a new component: its outer boundary
                            // is traced starting in direction 0.
                            ++number;

                            maxnum = number;

                            traceBoundary(row,
                                          col,
                                          (short) maxnum,
                                          0,
                                          pbimage,
                                          pblobs,
                                          pcols);

                            pblobs[k] = (short) maxnum;
                        }
                    }
                } else // no pixel found. see if on right end of a region
                {
                    // check if blob on right border
                    if (maxnum != 0) {

                        // A background pixel ending a run that no trace has marked with -1 means a
                        // hole edge not yet followed, so the inner boundary is traced from the
                        // last run pixel starting in direction 1.
                        if (pblobs[k] == 0) // check if end of blob
                        {
                            traceBoundary(row,
                                          col - 1,
                                          (short) maxnum,
                                          1,
                                          pbimage,
                                          pblobs,
                                          pcols);
                        }
                        maxnum = 0;
                    }
                }
            }


        }
        //Copy back to blobs
        status = copyPositiveValues(blobs, pcols, prows, pblobs);

        pbimage = null;
        pblobs = null;

        return number;
    }

    /**
     * Follows one contour in the padded arrays, where cols is the padded width and the zero border
     * keeps every neighbour index inside bimage. From (row, col) it tests up to four neighbours
     * starting at direction value and advancing (dir + 1) % 4; each background neighbour gets -1
     * in blobs and the first foreground one becomes the next pixel. Pixels passed on the walk get
     * label; the walk stops when the start pixel is followed again by the first step, which allows
     * a contour to pass through its start more than once. An isolated pixel leaves the method with
     * no label set here.
     */
    public void traceBoundary(int row,
                              int col,
                              short label,
                              int value,
                              byte[] bimage,
                              short[] blobs,
                              int cols) {
        int dirIndex, testRow, testCol, index;
        int start_row, start_col;
        int first_row, first_col;
        boolean found, first_pixel;
        // Direction tables shared through ArrayUtil; directionOffsets gives the row and column
        // step for each of the four directions.
        int[] rotationOrder = ArrayUtil.rotationOrder;
        int[][] directionOffsets = ArrayUtil.directionOffsets;

        found = false;
        first_pixel = false;

        start_row = row;    // save Row and Col of starting pixel
        start_col = col;

        dirIndex = value;   // start direction
        // check the four neighbours
        for (int i = 0; i < 4; i++) {
            testRow = row + directionOffsets[dirIndex][0];
            testCol = col + directionOffsets[dirIndex][1];
            index = (testRow * cols) + testCol;

            if (bimage[index] != 0) // test for edge found
            {
                col = testCol;
                row = testRow;
                break;
            }
            // The -1 mark tells labelComponents that this background pixel has been seen beside a
            // contour, so it starts no further inner trace from it.
            blobs[index] = -1;
            dirIndex = (dirIndex + 1) % 4;
        }
        // Trace along the edge
        if ((col != start_col) || (row != start_row)) {
            first_row = row; // save Row and Col of the first step
            first_col = col;

            while (!found) {
                index = (row * cols) + col;
                // rotationOrder maps the direction just taken to the direction where the next
                // neighbour search begins.
                dirIndex = rotationOrder[dirIndex];
                // index was reset to the current pixel above, so this labels the pixel reached,
                // not the last tested neighbour.
                blobs[index] = label; // give it the given label
                // check the four neighbours
                for (int i = 0; i < 4; i++) {
                    testRow = row + directionOffsets[dirIndex][0];
                    testCol = col + directionOffsets[dirIndex][1];
                    index = (testRow * cols) + testCol;

                    if (bimage[index] != 0) // test for edge found
                    {
                        col = testCol;
                        row = testRow;
                        break;
                    }

                    blobs[index] = -1;
                    dirIndex = (dirIndex + 1) % 4;
                }
                // stop once the start pixel is followed again by the first step
                if ((col == start_col) && (row == start_row)) {
                    first_pixel = true;
                } else {
                    if (first_pixel) {
                        if ((col == first_col) && (row == first_row)) {
                            found = true;
                        } else {
                            first_pixel = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the interior of a padded src into an unpadded dest of (dcols-2) by (drows-2), writing
     * 0 for every non-positive value, and returns 0. Trace for padded row 1: indexS = 0 and indexD
     * = dcols, so src[dcols+1] goes to dest[0].
     */
    private int copyPositiveValues(short[] dest, int dcols, int drows, short[] src) {
        int row, col, indexS, indexD;


        for (indexS = -(dcols - 2), indexD = 0, row = 1; row <= (drows - 2); row++) {
            indexS += (dcols - 2);
            indexD += dcols;
            for (col = 1; col <= (dcols - 2); col++) {
                if (src[indexD + col] > 0) {
                    dest[indexS + col - 1] = src[indexD + col];
                } else {
                    dest[indexS + col - 1] = 0;
                }

            }
        }

        return 0;
    }

    /**
     * Walks the 4-connected outline of pixels equal to pixel_value from (first_row, first_col),
     * collecting row, col pairs in ArrayUtil.shortBuffer. direction 0 searches right, down, left,
     * up; any other value mirrors the column steps. On a closed loop it returns a new array of
     * counter pairs with status 0; status 20 returns exactly maxpoints pairs; status 1 (isolated
     * start, buffer limit, or too many points) returns the column argument unchanged. pixels[0]
     * gets the point count except on the buffer-limit exit. Neighbour indices are not
     * range-checked, so the shape must stay off the image border.
     */
    public short[] traceOutline(short[] column,
                                int[] pixels,
                                int first_row,
                                int first_col,
                                int first_dir,
                                byte[] bimage,
                                int rows,
                                int cols,
                                int pixel_value,
                                int[] status,
                                int maxpoints,
                                int direction) {
        int index, col;
        int row;
        int testCol, testRow, testIdx;
        int maxProcess;
        int second_row, second_col;
        boolean done = false;
        boolean first_pixel;
        int dirIndex;
        int counter = 0;

        int[][] edge_directionOffsets = new int[4][2];
        int[] indexOffset = new int[4];

        first_pixel = false;
        // Two shorts per pixel, so the walk is cut off after as many points as the image has
        // pixels; 100x100 allows 20000 shorts.
        maxProcess = (rows * cols) * 2;

        row = first_row;
        col = first_col;
        dirIndex = first_dir;

        if (direction == 0) {
            edge_directionOffsets[0][0] = 0;
            edge_directionOffsets[0][1] = 1;
            edge_directionOffsets[1][0] = 1;
            edge_directionOffsets[1][1] = 0;
            edge_directionOffsets[2][0] = 0;
            edge_directionOffsets[2][1] = -1;
            edge_directionOffsets[3][0] = -1;
            edge_directionOffsets[3][1] = 0;
            indexOffset[0] = 1;
            indexOffset[1] = cols;
            indexOffset[2] = -1;
            indexOffset[3] = -cols;
        } else {
            edge_directionOffsets[0][0] = 0;
            edge_directionOffsets[0][1] = -1;
            edge_directionOffsets[1][0] = 1;
            edge_directionOffsets[1][1] = 0;
            edge_directionOffsets[2][0] = 0;
            edge_directionOffsets[2][1] = 1;
            edge_directionOffsets[3][0] = -1;
            edge_directionOffsets[3][1] = 0;
            indexOffset[0] = -1;
            indexOffset[1] = cols;
            indexOffset[2] = 1;
            indexOffset[3] = -cols;
        }

        // Shares the array labelComponents may use for its labels, so it must hold maxProcess
        // shorts and its earlier contents are overwritten.
        short[] temp_column = ArrayUtil.shortBuffer;
        temp_column[0] = (short) row;
        temp_column[1] = (short) col;
        counter++;
        index = (row * cols) + col;
        // The first pair is already stored; c_index counts shorts, counter counts points.
        int c_index = 2;

        // check the four neighbours
        for (int i = 0; i < 4; i++) {
            testRow = row + edge_directionOffsets[dirIndex][0];
            testCol = col + edge_directionOffsets[dirIndex][1];
            testIdx = index + indexOffset[dirIndex];
            if (bimage[testIdx] == pixel_value) { // test for edge found
                col = testCol;
                row = testRow;
                index = testIdx;
                break;
            }
            dirIndex = (dirIndex + 1) % 4;
        }
        // no neighbour to follow
        if ((col == first_col) && (row == first_row)) {
            status[0] = 1;
            pixels[0] = counter;
            return column;
        }
        temp_column[c_index++] = (short) row;   // save Row and Col of the second pixel
        temp_column[c_index++] = (short) col;
        counter++;
        second_row = row;
        second_col = col;

        while (!done) {
            // Turns back one step from the arrival direction before searching, which keeps the
            // walk hugging the outline; arriving with direction 1 the search starts at 0.
            dirIndex = (dirIndex + 3) % 4;
            for (int i = 0; i < 4; i++) {
                testRow = row + edge_directionOffsets[dirIndex][0];
                testCol = col + edge_directionOffsets[dirIndex][1];
                testIdx = index + indexOffset[dirIndex];
                if (bimage[testIdx] == pixel_value) { // test for edge found
                    col = testCol;
                    row = testRow;
                    index = testIdx;
                    break;
                }
                dirIndex = (dirIndex + 1) % 4;
            }
            // Checked before writing so the next pair never goes past maxProcess shorts.
            if (c_index >= maxProcess) {
                temp_column = null;
                status[0] = 1;
                return column;
            }

            temp_column[c_index++] = (short) row;
            temp_column[c_index++] = (short) col;
            counter++;
            // A positive maxpoints caps the trace; maxpoints 0 or less leaves it unbounded.
            if (maxpoints > 0) {
                if (counter == maxpoints) {
                    status[0] = 20;
                    column = new short[maxpoints * 2];
                    for (index = 0; index < column.length; ++index) {
                        column[index] = temp_column[index];
                    }
                    temp_column = null;
                    pixels[0] = counter;
                    return column;
                }
                // Reached only when maxpoints is 1 or 2, since counter is already 3 at the first
                // check.
                if (counter > maxpoints) {
                    status[0] = 1;
                    pixels[0] = counter;
                    return column;
                }
            }

            // stop once the start pixel is followed again by the second pixel
            if ((col == first_col) && (row == first_row)) {
                first_pixel = true;
            } else {
                if (first_pixel) {
                    if ((col == second_col) && (row == second_row)) {
                        done = true;
                        // The start and second pixel have just been appended a second time;
                        // subtracting 2 drops those repeats, so the copy below takes only the
                        // unique points.
                        counter -= 2;
                    } else
                        first_pixel = false;
                }
            }
        }

        column = new short[counter * 2];
        if (column == null) // allocation failed
        {
            status[0] = 2;

        } else { // Store into column, row, col format.
            // Pairs are stored row first, then column.
            for (index = 0; index < column.length; ++index) {
                column[index] = temp_column[index];
            }
            status[0] = 0;
        }

        pixels[0] = counter;
        return column;
    }


    /**
     * Fills H with the eight coefficients of the projective map X = (H0*u + H1*v + H2) / (H6*u +
     * H7*v + 1), Y = (H3*u + H4*v + H5) / (same), taking the unit square onto the quadrilateral
     * whose corners 0, 1, 2, 3 sit at (u, v) = (0,0), (1,0), (1,1), (0,1). Example: corners x =
     * {0,1,1,0, 0,0,1,1} give g = h = 0, H0 = H4 = 1 and all other coefficients 0, the identity.
     */
    public void computeHomography(float[] x, float[] H) {
        float dx1, dx2, sx;
        float dy1, dy2, sy;
        float g, h;

        // x[0..3] hold the x coordinates and x[4..7] the y coordinates of the corners
        dx1 = x[1] - x[2];
        dx2 = x[3] - x[2];
        sx = x[0] - x[1] + x[2] - x[3];
        dy1 = x[5] - x[6];
        dy2 = x[7] - x[6];
        sy = x[4] - x[5] + x[6] - x[7];

        // Cramer's rule on the 2x2 system for the perspective terms; when sx and sy are both 0 the
        // quadrilateral is a parallelogram and g = h = 0, leaving an affine map. Parallel edge
        // vectors make the shared denominator 0 and the float division gives infinite or NaN
        // coefficients.
        g = (sx * dy2 - sy * dx2) / (dx1 * dy2 - dx2 * dy1);

        h = (sy * dx1 - sx * dy1) / (dx1 * dy2 - dx2 * dy1);

        H[6] = g;

        H[7] = h;

        // Built so that u = 1, v = 0 lands on corner 1: (x1 - x0 + g*x1 + x0) / (g + 1) = x1.
        H[0] = (x[1] - x[0]) + g * x[1];
        H[1] = (x[3] - x[0]) + h * x[3];

        H[2] = x[0];
        H[3] = (x[5] - x[4]) + g * x[5];
        H[4] = (x[7] - x[4]) + h * x[7];

        H[5] = x[4];
    }

    /**
     * Maps the four corners of roi through H and returns 1 if any mapped point, or that point plus
     * one in both axes, falls outside 0..cols-1 by 0..rows-1, else 0. roi holds first column, last
     * column, first row, last row; the column j is scaled by wrows-1 and the row i by wcols-1,
     * matching the warps.
     */
    private int checkProjectionBounds(int[] roi,
                                      int wrows,
                                      int wcols,
                                      float[] H,
                                      int rows,
                                      int cols) {

        float[] ipoint = new float[8];
        float[] jpoint = new float[8];
        float den1, den2, den3, dh;
        int i, j;
        float ipoint1, jpoint1;
        int px = (wrows - 1);
        int py = (wcols - 1);

        for (i = 0; i < 8; ++i) {
            ipoint[i] = H[i] / px;
            jpoint[i] = H[i] / py;
        }

        // only the four corners of the region are tested
        for (i = roi[2]; i <= roi[3]; i += Math.max(1, roi[3] - roi[2])) {
            den1 = (jpoint[1] * i);
            den2 = (jpoint[4] * i);
            den3 = (jpoint[7] * i);

            for (j = roi[0]; j <= roi[1]; j += Math.max(1, roi[1] - roi[0])) {
                dh = ipoint[6] * j + den3 + 1.0F;

                ipoint1 = (ipoint[0] * j + den1 + H[2]) / dh;
                jpoint1 = (ipoint[3] * j + den2 + H[5]) / dh;

                if (ipoint1 < 0.0F || ipoint1 > (cols - 1) || jpoint1 < 0.0F || jpoint1 > (rows - 1)) {
                    return 1;
                }

                // The +1 check keeps the right and lower neighbours used by bilinear sampling
                // inside the image.
                ipoint1 += 1.0F;
                jpoint1 += 1.0F;

                if (ipoint1 < 0.0F || ipoint1 > (cols - 1) || jpoint1 < 0.0F || jpoint1 > (rows - 1)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Fills warp row by row with bilinear samples of image at the H-mapped position of every roi
     * pixel, xsize values per row. The map is evaluated in 22-bit fixed point: numerators for
     * column and row and the shared denominator are built incrementally, and their ratio cancels
     * the scale. Returns checkProjectionBounds' nonzero result, 1 if any sample's 2x2
     * neighbourhood leaves the image, else 0; on a failure warp may already hold part of the
     * output.
     */
    public int warpBilinear(int[] roi,
                            int wrows,
                            int wcols,
                            float[] H,
                            short[] image,
                            int rows,
                            int cols,
                            short[] warp) {


        int drows, dcols;
        // Removes the product of two 10-bit weights: 1024 * 1024 = 1048576.
        long scale = 1048576;//1<<20;
        int p1, p2, p3, p4;
        int fdc, fdr;
        int xsize;
        int c_ij, c_row;
        int x1_start;
        int xend, yend;
        int k;
        int temp, testRow, testCol;
        int c_div;
        int hi, hj, hw;
        int Hx, Hy, Hw;
        int Hpw;
        int Hpr, Hpc, Hpq;
        int a1, a2, b1, b2;
        float fx, fy;
        int[] px = null;
        int[] py = null;

        drows = (wrows - 1);
        dcols = (wcols - 1);
        // Constant terms of the column and row numerators, scaled like the other coefficients.
        int Hiq = (int) (H[2] * IMAGE_Q_POINT);
        int Hjq = (int) (H[5] * IMAGE_Q_POINT);
        xend = roi[1];
        yend = roi[3];
        xsize = (roi[1] - roi[0] + 1);
        k = 0;

        temp = checkProjectionBounds(roi, wrows, wcols, H, rows, cols);
        if (temp != 0) {
            return temp;
        }

        // px and py hold the per-column parts of the two numerators, so the inner loop only adds
        // row terms.
        px = new int[xsize];
        py = new int[xsize];

        //  Initialize the scanning parameters in fixed point.
        fdr = (int) (H[0] * IMAGE_Q_POINT / drows);
        Hx = (int) (H[3] * IMAGE_Q_POINT / drows);
        Hpw = (int) (H[6] * IMAGE_Q_POINT / drows);
        fdc = (int) (H[1] * IMAGE_Q_POINT / dcols);
        Hy = (int) (H[4] * IMAGE_Q_POINT / dcols);
        Hw = (int) (H[7] * IMAGE_Q_POINT / dcols);

        c_ij = roi[0];
        px[0] = fdr * c_ij;
        py[0] = Hx * c_ij;
        c_ij++;
        // Incremental products: with roi[0] = 3, px[0] = 3*fdr and px[1] = 4*fdr.
        for (x1_start = 0; c_ij <= xend; c_ij++) {
            px[x1_start + 1] = px[x1_start] + fdr;
            py[x1_start + 1] = py[x1_start] + Hx;
            x1_start++;
        }

        // Starts one row back because each row iteration adds its step first.
        hi = fdc * (roi[2] - 1);
        hj = Hy * (roi[2] - 1);
        hw = Hw * (roi[2] - 1);

        for (c_row = roi[2]; c_row <= yend; c_row++) {
            hi += fdc;
            hj += Hy;
            hw += Hw;
            Hpr = hi + Hiq;
            Hpc = hj + Hjq;
            // The denominator's constant 1 in fixed point.
            Hpq = hw + IMAGE_Q_POINT;

            c_ij = roi[0];
            // One column back for the same reason; c_div gains Hpw before each sample.
            c_div = Hpw * (c_ij - 1) + Hpq;
            x1_start = 0;
            while (c_ij <= xend) {
                c_div += Hpw;

                // Numerator over denominator cancels the 2^22 scale and leaves the source column;
                // truncation gives the left neighbour.
                fx = (float) (px[x1_start] + Hpr) / c_div;
                testCol = (int) fx;
                fy = (float) (py[x1_start] + Hpc) / c_div;
                testRow = (int) fy;
                // testCol + 1 and testRow + 1 must be valid because p2, p3 and p4 read the right,
                // lower and lower-right neighbours.
                if (testCol < 0 || (testCol + 1) > (cols - 1) || testRow < 0 || (testRow + 1) > (rows - 1)) {
                    px = null;
                    py = null;
                    return 1;
                }

                p1 = (testRow * cols) + testCol;   // position in pic
                p3 = p1 + cols;
                p2 = p1 + 1;
                p4 = p3 + 1;

                // Fractional offsets in 1/1024 units; fx = 12.25 gives testCol 12, b1 = 256, a1 =
                // 768.
                b1 = (int) ((fx - testCol) * 1024.0F);
                b2 = (int) ((fy - testRow) * 1024.0F);
                a1 = 1024 - b1;
                a2 = 1024 - b2;

                // Weighted mean of the four neighbours, formed in int arithmetic and then divided
                // by the long scale. Example: left 100, right 200, b1 = 256, b2 = 0 gives
                // (768*1024*100 + 256*1024*200) / 1048576 = 125.
                warp[k++] = (short) (((a1 * a2 * image[p1]) + (a1 * b2 * image[p3])
                        + (b1 * a2 * image[p2]) + (b1 * b2 * image[p4])) / (scale));

                ++c_ij;
                ++x1_start;
            }
        }

        px = null;
        py = null;

        return 0;
    }

    /**
     * Nearest-neighbour version of the warp for byte images, evaluated in float: each roi pixel
     * maps through H, rounds to the nearest source pixel and is copied into warp row by row.
     * Returns checkProjectionBounds' nonzero result, 1 if a rounded position leaves the image,
     * else 0.
     */
    public int warpByteNearest(int[] roi,
                               int wrows,
                               int wcols,
                               float[] H,
                               byte[] image,
                               int rows,
                               int cols,
                               short[] warp) {

        int m, n, c_row, c_ij;
        int i, j, k;
        int px, py;
        float Hrow, Hcol, DH, y0, x1, y1;
        float[] Hrr = new float[8];
        float[] Hcc = new float[8];


        // Reused here as the last column and last row of roi.
        c_ij = roi[1];
        c_row = roi[3];

        int temp = checkProjectionBounds(roi, wrows, wcols, H, rows, cols);
        if (temp != 0) {
            return temp;
        }

        px = wrows - 1;
        py = wcols - 1;

        // Same scaling as checkProjectionBounds: column terms over wrows-1, row terms over
        // wcols-1.
        for (i = 0; i < 8; ++i) {
            Hrr[i] = H[i] / px;
            Hcc[i] = H[i] / py;
        }

        for (k = 0, i = roi[2]; i <= c_row; ++i) {
            // Row-dependent parts of both numerators and the denominator, computed once per row.
            Hrow = Hcc[1] * i;
            y0 = Hcc[4] * i;
            Hcol = Hcc[7] * i;
            for (j = roi[0]; j <= c_ij; ++j) {
                DH = Hrr[6] * j + Hcol + 1.0F;

                x1 = (Hrr[0] * j + Hrow + H[2]) / DH;

                y1 = (Hrr[3] * j + y0 + H[5]) / DH;

                // Rounds by adding 0.5 and truncating; 4.6 gives 5, 4.4 gives 4.
                m = (int) (x1 + 0.5);
                n = (int) (y1 + 0.5);

                if (m < 0 || m > (cols - 1)) {
                    return 1;
                }

                if (n < 0 || n > (rows - 1)) {
                    return 1;
                }

                // The byte is sign-extended into the short, so stored values above 127 come out
                // negative.
                warp[k] = image[cols * n + m];
                k++;

            }
        }

        return 0;
    }

    /**
     * Same nearest-neighbour warp and status codes as warpByteNearest, reading a short image so
     * values are copied as they are.
     */
    public int warpShortNearest(int[] roi,
                                int wrows,
                                int wcols,
                                float[] H,
                                short[] image,
                                int rows,
                                int cols,
                                short[] warp) {
        int m, n, c_row, c_ij;
        int i, j, k;
        int px, py;
        float Hrow, Hcol, DH, y0, x1, y1;
        float[] Hrr = new float[8];
        float[] Hcc = new float[8];


        // Last column and last row of roi.
        c_ij = roi[1];
        c_row = roi[3];

        int temp = checkProjectionBounds(roi, wrows, wcols, H, rows, cols);
        if (temp != 0) {
            return temp;
        }

        px = wrows - 1;
        py = wcols - 1;

        for (i = 0; i < 8; ++i) {
            Hrr[i] = H[i] / px;
            Hcc[i] = H[i] / py;
        }

        // Per-row terms hoisted out of the column loop, as in the byte version.
        for (k = 0, i = roi[2]; i <= c_row; ++i) {
            Hrow = Hcc[1] * i;
            y0 = Hcc[4] * i;
            Hcol = Hcc[7] * i;
            for (j = roi[0]; j <= c_ij; ++j) {
                DH = Hrr[6] * j + Hcol + 1.0F;

                x1 = (Hrr[0] * j + Hrow + H[2]) / DH;

                y1 = (Hrr[3] * j + y0 + H[5]) / DH;

                // Round half up for the non-negative positions the bounds check allows.
                m = (int) (x1 + 0.5);
                n = (int) (y1 + 0.5);

                if (m < 0 || m > (cols - 1)) {
                    return 1;
                }

                if (n < 0 || n > (rows - 1)) {
                    return 1;
                }

                warp[k] = image[cols * n + m];
                k++;

            }
        }

        return 0;
    }

    /**
     * Writes 1 to max_image where a pixel is not below the mean of a sampled neighbourhood and 0
     * where it is, leaving a border mode pixels wide at 1. mode 1 averages the 8 touching pixels;
     * mode 2 averages 8 pixels at city-block distance 2; mode 3 averages 16 pixels at row and
     * column offsets of plus or minus 1 and 3. An unknown mode returns 1 after max_image has been
     * set to all 1.
     */
    public int filterLocalMaxima(short[] image,
                                 byte[] binary_image,
                                 byte[] max_image,
                                 int rows,
                                 int cols,
                                 int mode,
                                 int noise_average) {

        int t1, t2, t3, t4;
        short alpha;
        int alpha1, alpha2;
        int startRow, endRow, startCol, endCol;
        int[][] position = new int[4][4];
        int trow, xsize;
        int pos_start, pos_end, neg_start, neg_end;

        xsize = rows * cols;
        //Initialize all entries:
        for (int i = 0; i < xsize; ++i) {
            max_image[i] = 1;
        }


        // The border width equals the sampling radius for modes 1 and 2; mode 3 reaches 3 rows and
        // columns out with a border of 3.
        startRow = mode;
        endRow = rows - mode;
        startCol = mode;
        endCol = cols - mode;

        if (mode == 1) {

            // Starts one row back because each iteration adds cols first.
            trow = (startRow - 1) * (cols);
            for (int i = startRow; i < endRow; i++) {
                trow += cols;
                pos_start = trow - cols;
                neg_start = trow + cols;
                for (int j = startCol; j < endCol; ++j) {
                    t1 = pos_start + j;
                    t2 = trow + j;
                    t3 = neg_start + j;
                    alpha1 = image[t1 - 1] + image[t1];
                    alpha1 += image[t1 + 1];
                    alpha1 += image[t2 - 1];
                    alpha1 += image[t2 + 1];
                    alpha1 += image[t3 - 1];

                    alpha1 += image[t3];

                    alpha1 += image[t3 + 1];


                    // Example: neighbours summing to 800 give a mean of 100; a centre of 99 is
                    // cleared, 100 stays 1.
                    alpha = (short) ((alpha1) >> 3); // Average


                    if (image[t2] < alpha) {
                        max_image[t2] = 0;
                    }
                }
            }
        } else if (mode == 2) {

            // Offsets two rows up, up-left and up-right; negating them gives the mirrored offsets
            // below.
            t1 = -(cols << 1);
            t2 = (-cols - 1);
            t3 = (-cols + 1);
            trow = (startRow - 1) * (cols);
            for (int i = startRow; i < endRow; i++) {
                trow += cols;
                for (int j = startCol; j < endCol; ++j) {
                    pos_start = trow + j;
                    // mean of eight samples around the pixel
                    alpha1 = image[pos_start + t1];
                    alpha1 += image[pos_start + t2];
                    alpha1 += image[pos_start + t3];
                    alpha1 += image[pos_start - 2];
                    alpha1 += image[pos_start + 2];
                    alpha1 += image[pos_start - t3];
                    alpha1 += image[pos_start - t2];
                    alpha1 += image[pos_start - t1];

                    alpha1 = alpha1 >> 3; // Average
                    alpha = (short) alpha1;

                    if (binary_image != null) {
                        // mean absolute deviation of the same samples
                        t4 = image[pos_start + t1] - alpha1;
                        // Absolute value of the difference from the mean, summed over the eight
                        // samples.
                        alpha2 = t4 > 0 ? t4 : -t4;
                        t4 = image[pos_start + t2] - alpha1;
                        alpha2 += t4 > 0 ? t4 : -t4;
                        t4 = image[pos_start + t3] - alpha1;
                        alpha2 += t4 > 0 ? t4 : -t4;
                        t4 = image[pos_start - 2] - alpha1;
                        alpha2 += t4 > 0 ? t4 : -t4;
                        t4 = image[pos_start + 2] - alpha1;
                        alpha2 += t4 > 0 ? t4 : -t4;
                        t4 = image[pos_start - t3] - alpha1;
                        alpha2 += t4 > 0 ? t4 : -t4;
                        t4 = image[pos_start - t2] - alpha1;
                        alpha2 += t4 > 0 ? t4 : -t4;
                        t4 = image[pos_start - t1] - alpha1;
                        alpha2 += t4 > 0 ? t4 : -t4;

                        // Above the noise level the pixel is judged against the mean; at or below
                        // it the value is taken from binary_image instead.
                        if ((alpha2 >> 3) > noise_average) {
                            if (image[pos_start] < alpha) {
                                max_image[pos_start] = 0;
                            }
                        } else {
                            max_image[pos_start] = binary_image[pos_start];
                        }
                    } else {
                        // Without binary_image a pixel must exceed the mean by at least 1: a
                        // centre equal to the mean 50 gives 49 < 50 and is cleared.
                        if ((image[pos_start] - 1) < alpha) {
                            max_image[pos_start] = 0;
                        }
                    }
                }
            }
        } else if (mode == 3) {
            trow = (startRow - 1) * (cols);
            for (int i = startRow; i < endRow; i++) {
                trow += cols;
                pos_start = trow - cols;
                // pos_end is three rows above, neg_end three rows below; pos_start and neg_start
                // are one row away.
                pos_end = pos_start - (cols << 1);
                neg_start = trow + cols;
                neg_end = neg_start + (cols << 1);
                for (int j = startCol; j < endCol; ++j) {
                    t1 = trow + j;
                    // Columns j-3, j-1, j+1 and j+3 in each of the four rows; the centre row is
                    // not sampled.
                    position[0][0] = pos_end + j - 3;
                    position[0][1] = position[0][0] + 2;
                    position[0][2] = position[0][1] + 2;
                    position[0][3] = position[0][2] + 2;
                    position[1][0] = pos_start + j - 3;
                    position[1][1] = position[1][0] + 2;
                    position[1][2] = position[1][1] + 2;
                    position[1][3] = position[1][2] + 2;
                    position[2][0] = neg_start + j - 3;
                    position[2][1] = position[2][0] + 2;
                    position[2][2] = position[2][1] + 2;
                    position[2][3] = position[2][2] + 2;
                    position[3][0] = neg_end + j - 3;
                    position[3][1] = position[3][0] + 2;
                    position[3][2] = position[3][1] + 2;
                    position[3][3] = position[3][2] + 2;

                    alpha1 = image[position[0][0]] + image[position[0][1]];
                    alpha1 += image[position[0][2]];
                    alpha1 += image[position[0][3]];
                    alpha1 += image[position[1][0]];
                    alpha1 += image[position[1][1]];
                    alpha1 += image[position[1][2]];
                    alpha1 += image[position[1][3]];
                    alpha1 += image[position[2][0]];
                    alpha1 += image[position[2][1]];
                    alpha1 += image[position[2][2]];
                    alpha1 += image[position[2][3]];
                    alpha1 += image[position[3][0]];
                    alpha1 += image[position[3][1]];
                    alpha1 += image[position[3][2]];
                    alpha1 += image[position[3][3]];

                    // Sixteen samples, so >> 4 gives the mean.
                    alpha = (short) ((alpha1) >> 4); // Average


                    if (image[t1] < alpha) {
                        max_image[t1] = 0;
                    }
                }
            }
        } else {
            return 1;
        }
        return 0;
    }

    /**
     * Fits a line to number (row, col) pairs read from blob_points at blob_begin, with x taken
     * from the column and y from the row. It computes the centroid and the per-point covariances,
     * then writes two values at axis_begin and one at centroid_begin chosen by which variance is
     * larger; in both branches axis[1]*cx + axis[0]*cy + centroid = 0, so the line passes through
     * the centroid. Example: points (0,0) and (0,2) give cx = 1, cy = 0, sxx = 1, syy = 0, sxy =
     * 0, hence axis (1, 0) and centroid 0, the line y = 0. Returns 1 for zero points, else 0.
     */
    public int fitOrientation(short[] blob_points,
                                 int blob_begin,
                                 int number,
                                 float[] axis_matrix,
                                 int axis_begin,
                                 float[] centroid_matrix,
                                 int centroid_begin) {

        float cx, cy, mean_x, mean_y;
        float sum_xiet, sum_xisq, sum_yisq;
        int i, maxP;

        cx = 0;
        cy = 0;
        sum_xiet = 0;
        sum_xisq = 0;
        sum_yisq = 0;

        // Guards the divisions by number below.
        if (number == 0) {
            return 1;
        }


        // Each point is two shorts, row first, so maxP advances by 2.
        for (i = 0, maxP = blob_begin; i < number; ++i, maxP += 2) {
            cx += blob_points[maxP + 1];
            cy += blob_points[maxP];
        }

        cx = cx / number;
        cy = cy / number;

        for (i = 0, maxP = blob_begin; i < number; ++i, maxP += 2) {
            mean_x = blob_points[maxP + 1] - cx;
            mean_y = blob_points[maxP] - cy;
            sum_xiet += mean_x * mean_y;
            sum_xisq += mean_x * mean_x;
            sum_yisq += mean_y * mean_y;
        }

        sum_xiet /= number;
        sum_xisq /= number;
        sum_yisq /= number;

        // Builds the result from the larger variance; on a tie the else branch uses syy.
        if (sum_xisq > sum_yisq) {
            axis_matrix[axis_begin + 0] = sum_xisq;
            axis_matrix[axis_begin + 1] = -sum_xiet;
            centroid_matrix[centroid_begin + 0] = (sum_xiet * cx - sum_xisq * cy);
        } else {
            axis_matrix[axis_begin + 0] = -sum_xiet;
            axis_matrix[axis_begin + 1] = sum_yisq;
            centroid_matrix[centroid_begin + 0] = (sum_xiet * cy - sum_yisq * cx);
        }

        return 0;
    }

    /**
     * Smooths a 0/1 mask in place over its interior: a 0 pixel with at least 7 of its 8 neighbours
     * set becomes 1, and a 1 pixel with at most one set neighbour becomes 0. The scan updates in
     * place, so pixels already changed above and to the left count toward later pixels. The
     * one-pixel border is left as it is. Returns 1 for a null mask, else 0.
     */
    public int smoothBinaryMask(byte[] bimage,
                                int rows,
                                int cols) {
        int row, col, align_rows, align_cols;
        int i, j;
        int value;
        int rpixels, cpixels;
        int edgeCount;

        rpixels = 1;
        cpixels = 1;


        if (bimage == null) {
            return 1;
        }

        // With one row and one column, edgeCount = cols + 1, the diagonal step; together with cols
        // and cols - 1 the offsets below cover all eight neighbours.
        edgeCount = rpixels * cols + cpixels;
        align_rows = rows - 1;
        align_cols = cols - 1;


        for (row = 1, j = 0; row < align_rows; ++row) {
            j += cols;
            for (i = j + 1, col = 1; col < align_cols; ++col, ++i) {
                // apply image smoothing
                value = bimage[i - edgeCount];
                value += bimage[i - cols];
                value += bimage[i - align_cols];
                value += bimage[i - 1];
                value += bimage[i + 1];
                value += bimage[i + align_cols];
                value += bimage[i + cols];
                value += bimage[i + edgeCount];
                if (bimage[i] == 0) {
                    if (value >= 7) {
                        bimage[i] = 1;
                    }
                } else {
                    if (value <= 1) {
                        bimage[i] = 0;
                    }
                }


            }
        }

        return 0;
    }

    /**
     * Labels the 0 pixels of bimage into blobs, finds each label's pixel count and bounding box,
     * and screens the boxes with two rule sets: level bit 1 fills top_info and counts into
     * top_regions[0], level bit 2 fills bottom_info and counts into bottom_regions[0]. When bit 1
     * is clear, components of at most min_size pixels are set to 1 in bimage. exit_code[0] is 1
     * with no labels or with neither bit set, else 0; regions[0] always receives the label count.
     */
    public void filterRegions(byte[] bimage,
                              short[] blobs,
                              int rows,
                              int cols,
                              int level,
                              int[] regions,
                              int[] top_regions,
                              FinderInfo top_info,
                              int[] bottom_regions,
                              FinderInfo bottom_info,
                              int[] exit_code) {
        int number;
        int i, j, k, index, pos;

        int[] ROI = null;
        byte[] top_flags = null;
        byte[] bottom_flags = null;
        int[] size = null;

        //===================================================================
        //==                        Begin parameters                       ==
        //===================================================================
        float upper_threshold = .6f;
        float lower_threshold = .2f;
        int min_area = 126;
        int max_area;
        int min_length = 11;
        float min_ratio = .5774f;

        //for level bit 2
        int max_area2;
        int min_area2;
        int min_length2 = 20;
        float min_ratio_2 = .5f;

        // components of at most this many pixels are erased when level bit 1 is not set
        int min_size = 4;
        //===================================================================
        //==                          End parameters                       ==
        //===================================================================

        if (rows > cols) max_area = (cols * cols);
        else max_area = (rows * rows);


        // Example 480x640: max_area 230400, so min_area2 4608, max_area2 207360 and the top limit
        // 25600.
        min_area2 = max_area / 50;
        max_area2 = (int) (max_area * .9);
        max_area /= 9;

        float bounding_ratio;
        int w, h, area;

        // Use connectivity to isolate regions.
        number = labelComponents(bimage, rows, cols, blobs);
        regions[0] = number;
        if (number < 1) {
            exit_code[0] = 1;
            return;
        }

        // check that at least one level bit is set
        if ((level & 1) == 0 && (level & 2) == 0) {
            exit_code[0] = 1;
            return;
        }

        size = new int[number];
        ROI = new int[number * 4];

        // initialize ROIs: min col, max col, min row, max row
        for (i = 0, k = 0; i < number; ++i) {
            // Sentinels so the first pixel of each label sets its minimum and maximum.
            ROI[k++] = 100000;
            ROI[k++] = -1;
            ROI[k++] = 100000;
            ROI[k++] = -1;
        }

        // Get the region size and bounding box
        for (i = 0, k = -cols; i < rows; ++i) {
            k += cols;
            for (j = 0; j < cols; ++j) {
                index = k + j;
                // Four box entries per label, at offset (label - 1) * 4; the value is only used
                // after the nonzero check.
                pos = (blobs[index] - 1) << 2;
                if (blobs[index] != 0) {
                    ++size[blobs[index] - 1];
                    if (ROI[pos] > j)
                        ROI[pos] = j;
                    ++pos;
                    if (ROI[pos] < j)
                        ROI[pos] = j;
                    ++pos;
                    if (ROI[pos] > i)
                        ROI[pos] = i;
                    ++pos;
                    if (ROI[pos] < i)
                        ROI[pos] = i;
                }

            }
        }

        if ((level & 1) == 0) {
            for (i = 0, k = -cols; i < rows; ++i) {
                k += cols;
                for (j = 0; j < cols; ++j) {
                    index = k + j;
                    if (blobs[index] != 0) {
                        if (size[blobs[index] - 1] <= min_size) {
                            // Setting 1 takes the pixel out of the 0-valued foreground that
                            // labelComponents labels; size, ROI and blobs keep their values for
                            // these labels.
                            bimage[index] = 1;
                        }
                    }
                }
            }
        }

        top_flags = new byte[number];
        bottom_flags = new byte[number];
        top_regions[0] = 0;
        bottom_regions[0] = 0;

        for (i = 0; i < number; ++i) {
            pos = i << 2;
            // Boxes within two pixels of any edge are rejected; with 640 columns a box whose maxx
            // is 637 fails.
            int xmax = cols - 3; // keep a border from the image edge
            int ymax = rows - 3;
            int xmin = 2;
            int ymin = 2;
            int minx = ROI[pos];
            int maxx = ROI[pos + 1];
            int miny = ROI[pos + 2];
            int maxy = ROI[pos + 3];
            w = (maxx - minx + 1);
            h = (maxy - miny + 1);

            // Short side over long side, in (0, 1]; a 20x12 box gives 0.6 and passes the top rule,
            // 20x11 gives 0.55 and fails it.
            if (w > h) {
                bounding_ratio = h / (float) w;
            } else {
                bounding_ratio = w / (float) h;
            }

            area = (w * h);
            if ((level & 1) != 0) {
                if (area < min_area || area > max_area) {
                    top_flags[i] = 0;
                } else if (w < min_length || h < min_length) {
                    top_flags[i] = 0;
                } else if (bounding_ratio < min_ratio) {
                    top_flags[i] = 0;
                } else if (minx <= xmin || maxx >= xmax || miny <= ymin || maxy >= ymax) {
                    top_flags[i] = 0;
                } else if ((size[i] > (area * upper_threshold)) || (size[i] < (area * lower_threshold))) {
                    top_flags[i] = 0;
                } else {
                    top_flags[i] = 1;
                    top_regions[0]++;
                }
            }
            if ((level & 2) != 0) {
                if ((area < min_area2 || area > max_area2)) {
                    bottom_flags[i] = 0;
                } else if ((w < min_length2 || h < min_length2)) {
                    bottom_flags[i] = 0;
                } else if ((bounding_ratio < min_ratio_2)) {
                    bottom_flags[i] = 0;
                } else if (minx <= xmin || maxx >= xmax || miny <= ymin || maxy >= ymax) {
                    bottom_flags[i] = 0;
                } else {
                    bottom_flags[i] = 1;
                    bottom_regions[0]++;
                }

            }
        }

        if (top_regions[0] != 0) {
            // Arrays are allocated only when at least one region passed, so with a count of 0 the
            // FinderInfo fields keep their earlier values.
            top_info.bounds = new int[4 * top_regions[0]];
            top_info.labels = new int[top_regions[0]];
            for (i = 0, k = 0; i < number; ++i) {
                pos = i << 2;
                if (top_flags[i] == 1) {
                    // i+1 == label
                    index = k << 2;
                    top_info.bounds[index] = ROI[pos];
                    top_info.bounds[index + 1] = ROI[pos + 1];
                    top_info.bounds[index + 2] = ROI[pos + 2];
                    top_info.bounds[index + 3] = ROI[pos + 3];
                    top_info.labels[k] = i + 1;
                    k++;
                }
            }
        }

        if (bottom_regions[0] != 0) {
            bottom_info.bounds = new int[4 * bottom_regions[0]];
            bottom_info.labels = new int[bottom_regions[0]];
            for (i = 0, k = 0; i < number; ++i) {
                pos = i << 2;
                if (bottom_flags[i] == 1) {
                    // i+1 == label
                    index = k << 2;
                    bottom_info.bounds[index] = ROI[pos];
                    bottom_info.bounds[index + 1] = ROI[pos + 1];
                    bottom_info.bounds[index + 2] = ROI[pos + 2];
                    bottom_info.bounds[index + 3] = ROI[pos + 3];
                    bottom_info.labels[k] = i + 1;
                    k++;
                }
            }
        }

        ROI = null;
        size = null;
        top_flags = null;
        bottom_flags = null;
        exit_code[0] = 0;
    }

    /**
     * Sorts array[v1..v2] ascending in place, both ends inclusive, and applies the same moves to
     * aux so each aux entry stays paired with its key. The first element is the pivot; values
     * equal to it may end on either side. Example [3,1,4,2]: 2 fills the hole at 0, 4 fills the
     * hole at 3, and 3 lands at 2 giving [2,1,3,4] before recursing on [0..1].
     */
    public void quickSortByKey(int[] array, int[] aux, int v1, int v2) {
        int key, aux_key;
        int l, r, first, last;
        first = v1;
        last = v2;
        l = v1;
        r = v2;
        // Taking the pivot out leaves a hole at v1 that the partition fills from alternating ends.
        key = array[v1];
        aux_key = aux[v1];

        while (l < r) {
            // Moves r down to the first value below the pivot and drops it into the hole at l; the
            // hole then sits at r.
            for (; array[r] >= key && l < r; r--) ;
            if (l != r) {
                array[l] = array[r];
                aux[l] = aux[r];
                l++;
            }

            // Moves l up to the first value above the pivot and drops it into the hole at r.
            for (; array[l] <= key && l < r; l++) ;
            if (l != r) {
                array[r] = array[l];
                aux[r] = aux[l];
                r--;
            }
        }

        // The last hole is the pivot's final place: everything left of l is at most key,
        // everything right at least key.
        array[l] = key;
        aux[l] = aux_key;


        if (first < l) quickSortByKey(array, aux, first, l - 1);      //Left-side recursion
        if (last > l) quickSortByKey(array, aux, l + 1, last);  //Right-side recursion
    }

    /**
     * Same hole-filling partition and recursion as quickSortByKey for float keys, with aux
     * permuted alongside.
     */
    public void quickSortFloatByKey(float[] array, int[] aux, int v1, int v2) {
        float key;
        int aux_key;
        int l, r, first, last;
        float pivot;
        first = v1;
        last = v2;
        l = v1;
        r = v2;
        key = array[v1];
        aux_key = aux[v1];

        while (l < r) {
            for (; array[r] >= key && l < r; r--) ;
            if (l != r) {
                array[l] = array[r];
                aux[l] = aux[r];
                l++;
            }

            for (; array[l] <= key && l < r; l++) ;
            if (l != r) {
                array[r] = array[l];
                aux[r] = aux[l];
                r--;
            }
        }

        array[l] = key;
        aux[l] = aux_key;
        // The pivot index is kept as a float and cast back for the recursive bounds; pivot - 1.0F
        // gives the same integer for array-sized indices.
        pivot = l;


        if (first < pivot) quickSortFloatByKey(array, aux, first, (int) (pivot - 1.0F));      //Left-side recursion
        if (last > pivot) quickSortFloatByKey(array, aux, (int) (pivot + 1.0F), last);  //Right-side recursion
    }
}
