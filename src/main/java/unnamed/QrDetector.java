/*
 * Finds a QR symbol in a binarized, component-labelled image and decodes it, returning 0 or a
 * non-zero error code, where 7 marks a version above 20. detect drives the work: computeDimensions
 * orders three finder patterns via locateFinderPatterns and qr_find_quad_corners, estimates or
 * reads the version, and has refineCorner fill a 32-float grid point table using traceEdge and
 * probeLine. sampleModules warps the grey image between those points into one byte per module, and
 * decodeMatrix packs the modules for QrSymbolDecoder. Pixel arrays are indexed as first coordinate
 * times height plus second coordinate, and grid points store each corner's two coordinates in
 * swapped order.
 */
package unnamed;

/**
 * Holds no field besides the singleton reference; every intermediate result lives in locals or in
 * arrays the caller passes in.
 */
public class QrDetector {
    private static QrDetector instance;

    private QrDetector() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static QrDetector getInstance() {
        if (instance == null) {
            instance = new QrDetector();
        }
        return instance;
    }

    /**
     * Locates a QR code from the finder pattern candidates, samples its modules and decodes it.
     *
     * @return 0 on success, non-zero error code on failure
     */
    public int detect(DecoderResult result, short[] imageData, int width, int height, int count, FinderInfo finder, byte[] binaryData, short[] labelImage) {
        // Sixteen coordinate pairs for grid points, filled by refineCorner; versions 14 to 20 use
        // all 32 floats, smaller versions only the first few.
        float[] gridPoints = new float[32];
        int[] version = new int[1];
        int i;

        // Zero marks a grid point as not located: for versions 7 to 13 sampleModules treats a 0.0
        // among the first 18 entries as a missing alignment pattern and falls back to a single
        // warp.
        for (i = 0; i < 32; i++) {
            gridPoints[i] = 0.0f;
        }

        // At least three finder candidates are needed to form the L of finder patterns; fewer
        // fails at once with 1.
        if (count < 3) return 1;

        int err = computeDimensions(result, binaryData, labelImage, width, height, count, finder, gridPoints, version);
        if (err != 0) return err;

        // Side length in modules, e.g. version 3 gives 17 + 12 = 29 and an 841-byte grid;
        // sampleModules writes exactly this many bytes after dropping its one-module border.
        int matrixSize = 17 + 4 * version[0];
        int gridSize = matrixSize * matrixSize;
        byte[] grid = new byte[gridSize];

        err = sampleModules(imageData, binaryData, width, height, gridPoints, version[0], grid);
        if (err != 0) return err;

        // Only reached when sampling succeeded; the decode result code is returned unchanged.
        err = decodeMatrix(grid, matrixSize, version[0], result);
        grid = null;
        return err;
    }

    // --- estimate the version and locate the sampling grid points ---
    private int computeDimensions(DecoderResult result, byte[] binaryData, short[] labelImage, int width, int height, int count, FinderInfo finder, float[] gridPoints, int[] version) {
        // Three finder patterns with four corners each as interleaved pairs; row 0 is the
        // right-angle pattern and each row starts at the corner nearest the centroid of the three
        // centers, as written by locateFinderPatterns.
        float[][] corners = new float[3][8];
        int err;
        err = locateFinderPatterns(result, binaryData, labelImage, width, height, count, finder, corners);
        if (err != 0) return err;

        // Set before the version is known, so it is already set on every later error return.
        result.format = 1;

        // estimate the version from the finder pattern sizes and their distance
        float side0dx = corners[1][1] - corners[1][5];
        float side0dy = corners[1][0] - corners[1][4];
        float side0 = (float) Math.sqrt(side0dx * side0dx + side0dy * side0dy);

        float side1dx = corners[2][1] - corners[2][5];
        float side1dy = corners[2][0] - corners[2][4];
        float side1 = (float) Math.sqrt(side1dx * side1dx + side1dy * side1dy);

        // Vector between corner 2 of each outer pattern, the corner opposite the one nearest the
        // centroid.
        float centerDx = corners[2][5] - corners[1][5];
        float centerDy = corners[2][4] - corners[1][4];

        float diagLen = (float) Math.sqrt(centerDx * centerDx + centerDy * centerDy);

        // Ratio of that distance to the mean pattern diagonal, scaled and rounded to a version.
        // Example: diagLen 250 and diagonals summing to 100 give 12 * 250 / 100 = 30, (30 - 15) /
        // 4 = 3.75, and adding 0.5 truncates to version 4.
        version[0] = (int) ((12.0 * diagLen / (side0 + side1) - 15.0) / 4.0 + 0.5);

        // Above 6 the estimate only selects this branch; the final version comes from the version
        // information blocks read beside the two outer patterns.
        if (version[0] > 6) {
            // read the 18 version information bits next to each of the two outer finder patterns
            float[] refCorners = new float[8];
            float[] H = new float[8];
            int patternSize = 7;
            short[] sampledPixels = new short[18];
            int[] bmp = new int[18];
            int versionBits;
            // Passed to warpByteNearest as the sampling range together with a 7 by 7 pattern size;
            // the call fills the 18 samples used as the 18 version bits.
            int[] samplePoints = {-4, -2, 0, 5};

            // Homography source quad for the first outer pattern: the first four entries take the
            // odd-index coordinate of corners 1, 2, 3 and 0, the last four the even-index
            // coordinate of the same corners, matching the swapped order used by grid points.
            refCorners[0] = corners[1][3];
            refCorners[1] = corners[1][5];
            refCorners[2] = corners[1][7];
            refCorners[3] = corners[1][1];
            refCorners[4] = corners[1][2];
            refCorners[5] = corners[1][4];
            refCorners[6] = corners[1][6];
            refCorners[7] = corners[1][0];

            // computeHomography writes H from refCorners and the nearest-neighbour warp then reads
            // that H, so the two calls must stay in this order.
            ImageProcessor.getInstance().computeHomography(refCorners, H);
            ImageProcessor.getInstance().warpByteNearest(samplePoints, patternSize, patternSize, H, binaryData, width, height, sampledPixels);

            // A 0 in the binary image counts as bit 1, the same convention decodeMatrix uses when
            // packing modules.
            for (int k = 0; k < 18; k++) {
                if (sampledPixels[k] == 0) {
                    bmp[k] = 1;
                } else {
                    bmp[k] = 0;
                }
            }
            versionBits = 0;
            // Sample k becomes bit k, so the first sample is the least significant bit; 18 bits
            // fit easily in an int.
            for (int k = 0; k < 18; k++) {
                versionBits = versionBits + (bmp[k] << k);
            }
            int versionA = matchVersionInfo(versionBits);

            // Second outer pattern: its corners are taken in the reverse order 3, 2, 1, 0 compared
            // with the first, and H and sampledPixels are overwritten.
            refCorners[0] = corners[2][7];
            refCorners[1] = corners[2][5];
            refCorners[2] = corners[2][3];
            refCorners[3] = corners[2][1];
            refCorners[4] = corners[2][6];
            refCorners[5] = corners[2][4];
            refCorners[6] = corners[2][2];
            refCorners[7] = corners[2][0];

            ImageProcessor.getInstance().computeHomography(refCorners, H);
            ImageProcessor.getInstance().warpByteNearest(samplePoints, patternSize, patternSize, H, binaryData, width, height, sampledPixels);

            for (int k = 0; k < 18; k++) {
                if (sampledPixels[k] == 0) {
                    bmp[k] = 1;
                } else {
                    bmp[k] = 0;
                }
            }
            versionBits = 0;
            for (int k = 0; k < 18; k++) {
                versionBits = versionBits + (bmp[k] << k);
            }
            int versionB = matchVersionInfo(versionBits);

            // matchVersionInfo gives -1 when no known code is within 3 bits; both readings failing
            // ends detection with 1.
            if (versionA <= 0 && versionB <= 0) {
                return 1;
            }

            // Versions above 20 are not sampled: 7 is returned only when both readings agree, any
            // mismatch, including one failed reading of -1, gives 1. Example: 25 and 25 give 7; 25
            // and -1 give 1.
            if (versionA > 20 || versionB > 20) {
                err = 7;
                if (versionA != versionB) {
                    err = 1;
                }
                return err;
            }
            // When both readings are valid but differ, versionA wins.
            if (versionA > 0) {
                version[0] = versionA;
            } else {
                if (versionB > 0) {
                    version[0] = versionB;
                } else {
                    return 1;
                }
            }
        }

        // The final version is published before refinement, so it is set even if refineCorner
        // fails.
        result.state.mode = version[0];

        // refineCorner fills gridPoints for this version; only on success are the corner
        // coordinates rounded to the nearest integer and copied into result.values.
        err = refineCorner(binaryData, width, height, version[0], corners[0], corners[1], corners[2], gridPoints);
        if (err == 0) {
            // values holds four pairs taken from corner 2 of each pattern: pattern 0 in slots 0-1,
            // pattern 1 in 2-3, pattern 2 in 6-7, and the fourth corner in 4-5.
            result.values[0] = (int) (corners[0][4] + 0.5);
            result.values[1] = (int) (corners[0][5] + 0.5);
            result.values[2] = (int) (corners[1][4] + 0.5);
            result.values[3] = (int) (corners[1][5] + 0.5);
            result.values[6] = (int) (corners[2][4] + 0.5);
            result.values[7] = (int) (corners[2][5] + 0.5);

            // For version 1 grid slots 4 and 5 already hold the computed fourth corner in swapped
            // order, so they are swapped back.
            if (version[0] == 1) {
                result.values[4] = (int) (gridPoints[5] + 0.5);
                result.values[5] = (int) (gridPoints[4] + 0.5);
            } else {
                // the fourth corner is extrapolated from the located bottom-right grid point
                int subcornerStart;
                // Slot of the grid point refineCorner located near the fourth corner: 4 for
                // versions 2 to 6, 16 for 7 to 13, 30 for 14 and above.
                if (version[0] < 7) {
                    subcornerStart = 4;
                } else if (version[0] < 14) {
                    subcornerStart = 16;
                } else {
                    subcornerStart = 30;
                }
                // The located point is shifted by the offset from corner 2 to corner 0 of the
                // right-angle pattern. Example: corners[0][0] 40 and corners[0][4] 30 add 10 to a
                // grid value of 200, giving 210 after rounding.
                result.values[4] = (int) (corners[0][0] - corners[0][4] + gridPoints[subcornerStart + 1] + 0.5);
                result.values[5] = (int) (corners[0][1] - corners[0][5] + gridPoints[subcornerStart] + 0.5);
            }
        }
        return err;
    }

    /**
     * Picks three finder patterns from up to five valid candidates, checks that their centers form
     * a near right-angled L, orders them right-angle first with a fixed winding, and writes each
     * pattern's four corners starting at the corner nearest the centroid of the three centers; any
     * failed check returns 1.
     */
    private int locateFinderPatterns(DecoderResult result, byte[] binaryData, short[] labelImage, int width, int height, int count, FinderInfo finder, float[][] corners) {
        // Candidates are checked in order and the search stops once five have passed.
        int maxCandidates = 5;
        float[][] candidateCorners = new float[maxCandidates][8];
        int numCandidates = 0;
        int[][] candidateCenters = new int[maxCandidates][2];
        int[] imageCenter = {0, 0};
        int[] candidateIdx = new int[maxCandidates];
        float[][] sortedCandPtrs = {null, null, null};
        int[][] sortedCenPtrs = {null, null, null};
        int[] orderIdx = new int[3];
        int i;
        int j;

        // collect up to maxCandidates finder patterns with a valid quad outline
        for (i = 0; i < count; i++) {
            // A failing candidate does not advance numCandidates, so the next candidate overwrites
            // the same slot.
            if (qr_find_quad_corners(binaryData, labelImage, width, height, finder, i, candidateCorners[numCandidates]) != 0) continue;
            numCandidates++;
            if (numCandidates == maxCandidates) break;
        }

        // need at least 3 finder pattern candidates to form a QR code
        if (numCandidates < 3) return 1;

        // compute center of each candidate quad (average of 4 corners)
        for (i = 0; i < numCandidates; i++) {
            // Centers are integer means: each corner coordinate is truncated, summed, and the sum
            // shifted right by 2.
            candidateIdx[i] = i;
            candidateCenters[i][0] = 0;
            candidateCenters[i][1] = 0;
            for (j = 0; j < 4; j++) {
                int doubleJ = j << 1;
                candidateCenters[i][0] = candidateCenters[i][0] + (int) candidateCorners[i][doubleJ];
                candidateCenters[i][1] = candidateCenters[i][1] + (int) candidateCorners[i][doubleJ + 1];
            }
            candidateCenters[i][0] = candidateCenters[i][0] >> 2;
            candidateCenters[i][1] = candidateCenters[i][1] >> 2;
        }

        imageCenter[0] = width >> 1;
        imageCenter[1] = height >> 1;

        // rank candidates by distance from image center, keep top 3
        if (numCandidates > 3) {
            int[] dist = new int[maxCandidates];
            for (i = 0; i < numCandidates; i++) {
                int dx = candidateCenters[i][0] - imageCenter[0];
                int dy = candidateCenters[i][1] - imageCenter[1];
                dist[i] = dx * dx + dy * dy;
            }
            ImageProcessor.getInstance().quickSortByKey(dist, candidateIdx, 0, numCandidates - 1);
        }

        for (i = 0; i < 3; i++) {
            sortedCandPtrs[i] = candidateCorners[candidateIdx[i]];
            sortedCenPtrs[i] = candidateCenters[candidateIdx[i]];
        }

        // squared distances between the 3 candidate centers
        int[] distances = {0, 0, 0};
        int dx = sortedCenPtrs[1][0] - sortedCenPtrs[0][0];
        int dy = sortedCenPtrs[1][1] - sortedCenPtrs[0][1];
        distances[0] = dx * dx + dy * dy;
        dx = sortedCenPtrs[2][0] - sortedCenPtrs[1][0];
        dy = sortedCenPtrs[2][1] - sortedCenPtrs[1][1];
        distances[1] = dx * dx + dy * dy;
        dx = sortedCenPtrs[0][0] - sortedCenPtrs[2][0];
        dy = sortedCenPtrs[0][1] - sortedCenPtrs[2][1];
        distances[2] = dx * dx + dy * dy;

        // the largest side is the hypotenuse of the L configuration
        int longestSide = 0;
        for (i = 1; i < 3; i++) {
            if (distances[i] > distances[longestSide]) {
                longestSide = i;
            }
        }

        // sum of the two short sides must lie between 0.67x and 2.0x the hypotenuse
        int sumOfShortSides = 0;
        for (j = 0; j < 3; j++) {
            if (j != longestSide) {
                sumOfShortSides = sumOfShortSides + distances[j];
            }
        }
        // Works on squared lengths: for an exact right angle the two short squares sum to the
        // hypotenuse square, ratio 1. Example: squares 100, 100, 200 give 200 / 200 = 1, accepted;
        // 100, 100, 400 give 0.5, rejected by the lower bound.
        if (sumOfShortSides > distances[longestSide] << 1) return 1;
        if (sumOfShortSides < 0.67 * distances[longestSide]) return 1;

        // the right-angle vertex is the one opposite the hypotenuse
        int rightAngle;
        // Side 0 joins centers 0 and 1, so vertex 2 is opposite it; likewise side 1 gives vertex 0
        // and side 2 gives vertex 1.
        switch (longestSide) {
            case 0:
                rightAngle = 2;
                break;
            case 1:
                rightAngle = 0;
                break;
            case 2:
                rightAngle = 1;
                break;
            default:
                return 1;
        }

        // orderIdx lists the right-angle vertex first and the other two in ascending index order,
        // which the winding test may swap.
        orderIdx[0] = rightAngle;
        j = 1;
        for (i = 0; i < 3; i++) {
            if (i != rightAngle) {
                orderIdx[j] = i;
                j++;
            }
        }

        int[][] sideVec = new int[2][2];
        int[] inWardVec = new int[2];
        sideVec[0][0] = sortedCenPtrs[orderIdx[1]][0] - sortedCenPtrs[orderIdx[0]][0];
        sideVec[0][1] = sortedCenPtrs[orderIdx[1]][1] - sortedCenPtrs[orderIdx[0]][1];
        sideVec[1][0] = sortedCenPtrs[orderIdx[2]][0] - sortedCenPtrs[orderIdx[0]][0];
        sideVec[1][1] = sortedCenPtrs[orderIdx[2]][1] - sortedCenPtrs[orderIdx[0]][1];
        // inWardVec is the first arm rotated by 90 degrees, so its dot product with the second arm
        // is the negated cross product of the arms; its sign tells on which side of the first arm
        // the second lies.
        inWardVec[0] = sideVec[0][1];
        inWardVec[1] = -sideVec[0][0];

        // swap the two outer patterns so that they are always in the same winding order
        if (sideVec[1][0] * inWardVec[0] + sideVec[1][1] * inWardVec[1] < 0) {
            int temp = orderIdx[1];
            orderIdx[1] = orderIdx[2];
            orderIdx[2] = temp;
        }

        // centroid of the 3 centers
        imageCenter[0] = 0;
        imageCenter[1] = 0;
        for (i = 0; i < 3; i++) {
            imageCenter[0] = imageCenter[0] + sortedCenPtrs[i][0];
            imageCenter[1] = imageCenter[1] + sortedCenPtrs[i][1];
        }
        imageCenter[0] = imageCenter[0] / 3;
        imageCenter[1] = imageCenter[1] / 3;

        // for each finder pattern, start the corner list at the corner nearest to the centroid
        for (i = 0; i < 3; i++) {
            // corners[i] follows orderIdx, so corners[0] is the right-angle pattern and the outer
            // two keep the winding set above.
            int ptr = orderIdx[i];
            dx = (int) sortedCandPtrs[ptr][0] - imageCenter[0];
            dy = (int) sortedCandPtrs[ptr][1] - imageCenter[1];
            int nearestDist = dx * dx + dy * dy;
            int nearestCornerIdx = 0;
            for (j = 1; j < 4; j++) {
                int doubleJ = j << 1;
                dx = (int) sortedCandPtrs[ptr][doubleJ] - imageCenter[0];
                dy = (int) sortedCandPtrs[ptr][doubleJ + 1] - imageCenter[1];
                int dist = dx * dx + dy * dy;
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearestCornerIdx = j;
                }
            }
            // Rotates the corner list to start at the nearest corner while keeping the cyclic
            // order. Example: nearest corner 2 gives the order 2, 3, 0, 1.
            int k = 0;
            for (j = nearestCornerIdx; j < 4; j++) {
                int dj = j << 1;
                corners[i][k++] = sortedCandPtrs[ptr][dj];
                corners[i][k++] = sortedCandPtrs[ptr][dj + 1];
            }
            for (j = 0; j < nearestCornerIdx; j++) {
                int dj = j << 1;
                corners[i][k++] = sortedCandPtrs[ptr][dj];
                corners[i][k++] = sortedCandPtrs[ptr][dj + 1];
            }
        }

        return 0;
    }

    /**
     * Validates one finder candidate as a square ring and writes its four corners to corners as
     * interleaved pairs. It traces the outer outline, picks four corners, checks convexity,
     * angles, side balance, straightness and the pixel profile along both diagonals, then traces
     * the inner outline, refines both corner sets by line fitting and averages each outer corner
     * with its matched inner corner. Returns 0 on success, non-zero otherwise.
     */
    private int qr_find_quad_corners(byte[] binaryData, short[] labelImage, int width, int height, FinderInfo finder, int index, float[] corners) {
        short[] outlineBuffer = null;
        short[] innerBuffer = null;
        int[] tracedOutLen = {0};
        int[] innerLen = {0};
        int[] cornerIndices = {0, 0, 0, 0};
        int[] innerCornerIndices = {0, 0, 0, 0};
        int[][] cornerPoints = new int[4][2];
        float[][] lineDirs = {{0.0f, 0.0f}, {0.0f, 0.0f}, {0.0f, 0.0f}, {0.0f, 0.0f}, {0.0f, 0.0f}, {0.0f, 0.0f}};
        float[] lineDists = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        // Entries 0 to 3 join consecutive corners in outline order; entries 4 and 5 are the
        // diagonals 0-2 and 1-3.
        int[][] sidePoints = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}, {1, 3}};  // 4 sides + 2 diagonals
        int[] sideLengths = {0, 0, 0, 0, 0};
        int[] sideCounts = {0, 0, 0, 0, 0};
        float[] diagonalLengths = new float[2];
        int[][] probe = new int[2][2];
        float[][] diagonalDirs = new float[2][2];
        float[] outerPoints = new float[8];
        float[] innerPoints = new float[8];
        int[] matchIdx = {0, 0, 0, 0};
        int[] status = {0};
        int i;
        int j;

        // bounding box of the finder component
        int boxIdx = index << 2;
        int[] bounds = finder.bounds;
        int label = finder.labels[index];
        int boxWidth = bounds[boxIdx + 1] - bounds[boxIdx];
        int boxHeight = bounds[boxIdx + 3] - bounds[boxIdx + 2];
        int maxSide;
        if (boxWidth > boxHeight) maxSide = boxWidth;
        else maxSide = boxHeight;

        // The shift binds after the addition, so this is 2 * (boxWidth + boxHeight) + 3 * maxSide,
        // passed as traceOutline's length limit. Example: a 30 by 28 box gives 116 + 90 = 206.
        int expectedLen = (boxWidth + boxHeight << 1) + maxSide * 3;

        // find the first pixel of the component on its top row
        int found = 0;
        // Scans the first row of the box for the first pixel carrying this finder's label; if none
        // has it the candidate is rejected.
        int startRow = bounds[boxIdx + 2];
        int rowOffset = startRow * height;
        int startColumn;
        for (startColumn = bounds[boxIdx]; startColumn <= bounds[boxIdx + 1]; startColumn++) {
            if (labelImage[rowOffset + startColumn] == label) {
                found = 1;
                break;
            }
        }
        if (found == 0) return 1;

        // traceOutline returns the outline as interleaved coordinate pairs and writes its point
        // count to tracedOutLen; any non-zero status rejects the candidate.
        short[] outL = ImageProcessor.getInstance().traceOutline(outlineBuffer, tracedOutLen, startRow, startColumn, 0, binaryData, width, height, 0, status, expectedLen, 0);
        if (status[0] != 0) {
            return 1;
        }

        status[0] = pickCornerPoints(outL, tracedOutLen[0], maxSide, cornerIndices);
        if (status[0] != 0) {
            return status[0];
        }

        // Converts the picked outline indices to pixel coordinates; indices are doubled because
        // each point takes two shorts.
        for (i = 0; i < 4; i++) {
            int doubleI = cornerIndices[i] << 1;
            cornerPoints[i][0] = outL[doubleI];
            cornerPoints[i][1] = outL[doubleI + 1];
        }

        // lines through the 4 sides and the 2 diagonals
        for (i = 0; i < 6; i++) {
            float[] dist = {lineDists[i]};
            status[0] = computeLineCoefficients(cornerPoints[sidePoints[i][0]], cornerPoints[sidePoints[i][1]], 1, lineDirs[i], 0, dist, 0);
            lineDists[i] = dist[0];
            if (status[0] != 0) {
                return status[0];
            }
        }
        // each diagonal must separate the two other corners
        if ((cornerPoints[1][0] * lineDirs[4][0] + cornerPoints[1][1] * lineDirs[4][1] + lineDists[4])
                * (cornerPoints[3][0] * lineDirs[4][0] + cornerPoints[3][1] * lineDirs[4][1] + lineDists[4]) >= 0.0F) {
            return 1;
        }
        if ((cornerPoints[0][0] * lineDirs[5][0] + cornerPoints[0][1] * lineDirs[5][1] + lineDists[5])
                * (cornerPoints[2][0] * lineDirs[5][0] + cornerPoints[2][1] * lineDirs[5][1] + lineDists[5]) >= 0.0F) {
            return 1;
        }
        // adjacent sides must be closer to perpendicular than 45 degrees
        for (i = 0; i < 3; i++) {
            int next = i + 1;
            if (Math.abs(lineDirs[i][0] * lineDirs[next][0] + lineDirs[i][1] * lineDirs[next][1]) > 0.7071) {
                return 1;
            }
        }
        if (Math.abs(lineDirs[3][0] * lineDirs[0][0] + lineDirs[3][1] * lineDirs[0][1]) > 0.7071) {
            return 1;
        }

        // squared side lengths
        for (i = 0; i < 4; i++) {
            int dx = cornerPoints[sidePoints[i][0]][0] - cornerPoints[sidePoints[i][1]][0];
            int dy = cornerPoints[sidePoints[i][0]][1] - cornerPoints[sidePoints[i][1]][1];
            sideLengths[i] = dx * dx + dy * dy;
        }
        sideLengths[4] = sideLengths[0];

        for (i = 0; i < 4; i++) {
            j = i + 1;
            int shorter;
            int longer;
            if (sideLengths[i] < sideLengths[j]) {
                shorter = i;
                longer = j;
            } else {
                shorter = j;
                longer = i;
            }
            // A squared ratio of 0.25 rejects any side shorter than half its neighbour. Example:
            // sides 10 and 25 give 100 < 0.25 * 625 = 156.25, rejected.
            if (sideLengths[shorter] < 0.25 * sideLengths[longer]) {
                return 1;
            }
        }

        // number of outline points along each side
        for (i = 0; i < 3; i++) {
            sideCounts[i] = cornerIndices[i + 1] - cornerIndices[i] + 1;
        }
        // Side 3 wraps from corner 3 past the end of the outline to corner 0. Example: 100 points
        // with corners 80 and 5 give 100 - 80 + 1 + 5 = 26.
        sideCounts[3] = tracedOutLen[0] - cornerIndices[3] + 1 + cornerIndices[0];
        sideCounts[4] = sideCounts[0];

        for (i = 0; i < 4; i++) {
            j = i + 1;
            int shortCount;
            int longCount;
            if (sideCounts[i] < sideCounts[j]) {
                shortCount = sideCounts[i];
                longCount = sideCounts[j];
            } else {
                shortCount = sideCounts[j];
                longCount = sideCounts[i];
            }
            // Adjacent sides must also have point counts within a factor of 2 of each other.
            if (longCount < 1e-06 || shortCount < 0.5 * longCount) {
                return 1;
            }
        }

        // maxDeviation is the squared limit on a point's distance from its side's line, 0.2 of
        // that side's length. Example: a side 50 pixels long allows 10 pixels.
        float tolerance = 0.2F;
        float[] maxDeviation = new float[4];
        for (i = 0; i < 4; i++) {
            maxDeviation[i] = tolerance * tolerance * sideLengths[i];
        }
        float deltaValue;

        // all outline points must lie close to the line of their side
        int side;
        // Corner points themselves are skipped; only interior points of sides 0 to 2 are checked
        // here.
        for (side = 0; side < 3; side++) {
            for (j = cornerIndices[side] + 1; j <= cornerIndices[side + 1] - 1; j++) {
                int doubleJ = j << 1;
                deltaValue = lineDirs[side][0] * outL[doubleJ] + lineDirs[side][1] * outL[doubleJ + 1] + lineDists[side];
                if (deltaValue * deltaValue > maxDeviation[side]) {
                    return 1;
                }
            }
        }
        // Side 3 wraps, so its interior is checked in two runs, after corner 3 to the end and then
        // from the start up to corner 0; side is 3 after the loop above, so side 3's own limit
        // applies.
        for (j = cornerIndices[3] + 1; j < tracedOutLen[0]; j++) {
            int doubleJ = j << 1;
            deltaValue = lineDirs[3][0] * outL[doubleJ] + lineDirs[3][1] * outL[doubleJ + 1] + lineDists[3];
            if (deltaValue * deltaValue > maxDeviation[side]) {
                return 1;
            }
        }
        for (j = 0; j < cornerIndices[0]; j++) {
            int doubleJ = j << 1;
            deltaValue = lineDirs[3][0] * outL[doubleJ] + lineDirs[3][1] * outL[doubleJ + 1] + lineDists[3];
            if (deltaValue * deltaValue > maxDeviation[side]) {
                return 1;
            }
        }

        // sample both diagonals and compare with the expected finder pattern profile
        int[] expectedPattern = {0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0};
        // A diagonal passes with at least 14 of 19 samples matching; the candidate is rejected
        // only if both diagonals fail.
        int matchThreshold = 13;
        int diag = 0;
        float[] step = new float[2];
        int[] matches = new int[2];
        for (i = 4; i < 6; i++) {
            float[] pos = {0.0F, 0.0F};
            int endX = cornerPoints[sidePoints[i][1]][0];
            int startX = cornerPoints[sidePoints[i][0]][0];
            int endY = cornerPoints[sidePoints[i][1]][1];
            int startY = cornerPoints[sidePoints[i][0]][1];
            // The +1 widens the vector to span the corner pixels inclusively; a length of 1 or
            // less leaves no room to sample.
            int dx = endX - startX + 1;
            int dy = endY - startY + 1;
            diagonalLengths[diag] = (float) Math.sqrt(dx * dx + dy * dy);
            if (diagonalLengths[diag] <= 1.0F) {
                return 1;
            }
            // The diagonal is cut into 21 steps; the first sample sits 1.5 steps in and the rest
            // follow one step apart, so the last of 19 sits at 19.5 steps, 1.5 short of the far
            // corner.
            float stepLen = diagonalLengths[diag] / 21.0F;
            diagonalDirs[diag][0] = dx / diagonalLengths[diag];
            diagonalDirs[diag][1] = dy / diagonalLengths[diag];
            step[0] = stepLen * diagonalDirs[diag][0];
            step[1] = stepLen * diagonalDirs[diag][1];
            matches[diag] = 0;
            for (int k = 0; k < 19; k++) {
                if (k == 0) {
                    pos[0] += (float) (step[0] * 1.5);
                    pos[1] += (float) (step[1] * 1.5);
                } else {
                    pos[0] += step[0];
                    pos[1] += step[1];
                }
                // Positions are rounded to the nearest pixel and indexed first coordinate times
                // height plus second.
                if (binaryData[(int) (startX + pos[0] + 0.5) * height + (int) (startY + pos[1] + 0.5)] == expectedPattern[k]) {
                    matches[diag]++;
                }
            }
            diag++;
        }
        if (matches[0] <= matchThreshold && matches[1] <= matchThreshold) {
            return 1;
        }

        // walk along the first diagonal towards corner 0 to find the inner border of the finder pattern
        int steps = 0;
        float stepX = (float) (-diagonalDirs[0][0] + 0.5);
        float stepY = (float) (-diagonalDirs[0][1] + 0.5);
        int maxSteps = (int) (diagonalLengths[0] * 0.2857);
        probe[0][0] = (int) (cornerPoints[0][0] + diagonalLengths[0] * 0.2857 * diagonalDirs[0][0] + 0.5);
        probe[0][1] = (int) (cornerPoints[0][1] + diagonalLengths[0] * 0.2857 * diagonalDirs[0][1] + 0.5);
        probe[1][0] = (int) (probe[0][0] + diagonalDirs[0][0] + 0.5);
        probe[1][1] = (int) (probe[0][1] + diagonalDirs[0][1] + 0.5);
        int hits = 0;
        while (steps < maxSteps && hits == 0) {
            steps++;
            // When both probes round to the same pixel they cannot straddle an edge, so only the
            // step is taken.
            if (probe[0][0] == probe[1][0] && probe[0][1] == probe[1][1]) {
                probe[0][0] = (int) (probe[0][0] + stepX);
                probe[0][1] = (int) (probe[0][1] + stepY);
                probe[1][0] = (int) (probe[1][0] + stepX);
                probe[1][1] = (int) (probe[1][1] + stepY);
                continue;
            }
            if (labelImage[probe[0][0] * height + probe[0][1]] == label && labelImage[probe[1][0] * height + probe[1][1]] != label) {
                hits = 1;
                break;
            }
            probe[0][0] = (int) (probe[0][0] + stepX);
            probe[0][1] = (int) (probe[0][1] + stepY);
            probe[1][0] = (int) (probe[1][0] + stepX);
            probe[1][1] = (int) (probe[1][1] + stepY);
        }
        if (hits == 0) {
            return 1;
        }

        // The unit offset between the probes selects traceOutline's start direction, 3, 0, 1 or 2
        // for the four pairs of neighbour offsets; any other offset rejects the candidate.
        int lineA = probe[1][0] - probe[0][0];
        int lineB = probe[1][1] - probe[0][1];
        int traceDirection;
        if (lineA == 0 && lineB == -1 || lineA == -1 && lineB == -1) {
            traceDirection = 3;
        } else if (lineA == -1 && lineB == 0 || lineA == -1 && lineB == 1) {
            traceDirection = 0;
        } else if (lineA == 0 && lineB == 1 || lineA == 1 && lineB == 1) {
            traceDirection = 1;
        } else if (lineA == 1 && lineB == 0 || lineA == 1 && lineB == -1) {
            traceDirection = 2;
        } else {
            return 1;
        }

        // trace the inner outline of the finder pattern
        short[] innerOutline = ImageProcessor.getInstance().traceOutline(innerBuffer, innerLen, probe[0][0], probe[0][1], traceDirection, binaryData, width, height, 0, status, expectedLen, 0);
        if (status[0] != 0) {
            return 1;
        }

        // The inner outline must be between 0.375 and 1 times as long as the outer one.
        float minRatio = 0.375F;
        float ratio = (float) innerLen[0] / tracedOutLen[0];
        if (ratio < minRatio || ratio > 1.0F) {
            return 1;
        }

        // Inner corners are picked with the same separation window, maxSide / 2, as the outer
        // ones.
        status[0] = pickCornerPoints(innerOutline, innerLen[0], maxSide, innerCornerIndices);
        if (status[0] != 0) {
            return status[0];
        }

        // Both corner sets are recomputed as intersections of lines fitted to each side rather
        // than taken from single outline points.
        status[0] = computeGridPoints(outL, tracedOutLen[0], cornerIndices, width, height, outerPoints);
        if (status[0] != 0) {
            return status[0];
        }

        status[0] = computeGridPoints(innerOutline, innerLen[0], innerCornerIndices, width, height, innerPoints);
        if (status[0] != 0) {
            return status[0];
        }

        // pair every outer corner with its nearest inner corner, each inner corner used once
        int[] used = {0, 0, 0, 0};
        for (i = 0; i < 4; i++) {
            int doubleI = i << 1;
            int dx = (int) (outerPoints[doubleI] - innerPoints[0]);
            int dy = (int) (outerPoints[doubleI + 1] - innerPoints[1]);
            int best = dx * dx + dy * dy;
            matchIdx[i] = 0;
            for (j = 1; j < 4; j++) {
                int doubleJ = j << 1;
                dx = (int) (outerPoints[doubleI] - innerPoints[doubleJ]);
                dy = (int) (outerPoints[doubleI + 1] - innerPoints[doubleJ + 1]);
                int dist = dx * dx + dy * dy;
                if (dist < best) {
                    best = dist;
                    matchIdx[i] = j;
                }
            }
            if (used[matchIdx[i]] != 0) {
                return 1;
            }
            used[matchIdx[i]] = 1;
        }

        // corner = midpoint between outer and inner corner
        for (i = 0; i < 4; i++) {
            int i2i = i << 1;
            int i2ip1 = i2i + 1;
            int i2ih1 = matchIdx[i] << 1;
            corners[i2i] = (float) ((outerPoints[i2i] + innerPoints[i2ih1]) * 0.5);
            corners[i2ip1] = (float) ((outerPoints[i2ip1] + innerPoints[i2ih1 + 1]) * 0.5);
        }

        return 0;
    }

    // --- pick exactly 4 well-separated corner points from outline trace ---

    /**
     * Picks the 4 outline points farthest from the outline's centroid that are at least
     * maxSide/2 points apart along the outline, and stores their indices sorted in cornerIndices.
     */
    private int pickCornerPoints(short[] outL, int count, int maxSide, int[] cornerIndices) {
        int i;
        int j;
        int k;
        int found = 0;
        int[] indices = {0, 1, 2, 3};

        // Fewer than 20 outline points cannot hold four corners with useful separation, so 1 is
        // returned.
        if (count < 20) {
            return 1;
        }

        // centroid of the outline
        int[] distance = new int[count];
        int centerX = 0;
        int centerY = 0;
        for (i = 0; i < count; i++) {
            int i2i = i << 1;
            centerX = centerX + outL[i2i];
            centerY = centerY + outL[i2i + 1];
        }
        centerX = centerX / count;
        centerY = centerY / count;

        for (i = 0; i < count; i++) {
            int i2i = i << 1;
            int deltaX = outL[i2i] - centerX;
            int deltaY = outL[i2i + 1] - centerY;
            distance[i] = deltaX * deltaX + deltaY * deltaY;
        }

        // The first corner is the farthest point; ties keep the lowest index.
        int maxDistance = -1;
        int farthestI = -1;
        for (i = 0; i < count; i++) {
            if (distance[i] > maxDistance) {
                maxDistance = distance[i];
                farthestI = i;
                found = 1;
            }
        }
        if (found == 0) {
            return 1;
        }

        cornerIndices[0] = farthestI;
        // Half-width, in outline points, of the window around each chosen corner that is excluded
        // from later searches.
        i = maxSide >> 1;

        // each further corner is searched outside the neighbourhood of the previous one
        for (j = 1; j < 4; j++) {
            int leftControl = cornerIndices[j - 1] - i;
            int rightControl = cornerIndices[j - 1] + i;
            // A window reaching past both ends would clear the whole outline, leaving no further
            // corner.
            if (leftControl < 0 && rightControl >= count) {
                return 1;
            }

            // Cleared entries become -1 and stay cleared, so every earlier corner's window remains
            // excluded. Example: 100 points, previous corner 3, half-width 10 clears 93 to 99 and
            // 0 to 13.
            if (leftControl < 0) {
                for (k = count + leftControl; k < count; k++) {
                    distance[k] = -1;
                }
                for (k = 0; k <= rightControl; k++) {
                    distance[k] = -1;
                }
            } else if (rightControl >= count) {
                for (k = leftControl; k < count; k++) {
                    distance[k] = -1;
                }
                for (k = 0; k <= rightControl - count; k++) {
                    distance[k] = -1;
                }
            } else {
                for (k = leftControl; k <= rightControl; k++) {
                    distance[k] = -1;
                }
            }

            // maxDistance starts at -1 and only a larger value wins, so cleared entries never win;
            // if all are cleared farthestI keeps the previous corner, which the check below
            // rejects.
            maxDistance = -1;
            for (k = 0; k < count; k++) {
                if (distance[k] > maxDistance) {
                    maxDistance = distance[k];
                    farthestI = k;
                }
            }
            if (farthestI == cornerIndices[j - 1]) {
                return 1;
            }
            cornerIndices[j] = farthestI;
        }

        // keep the corners in outline order
        ImageProcessor.getInstance().quickSortByKey(cornerIndices, indices, 0, 3);
        return 0;
    }

    // --- line fitting ---

    /**
     * Compute the infinite line through two points in normal form:
     * dir_x * x + dir_y * y + dist = 0
     * Optionally normalized so that dir_x^2 + dir_y^2 = 1.
     */
    private int computeLineCoefficients(int[] p1, int[] p2, int normalizeCoords, float[] dir, int dirOffset, float[] dist, int distOffset) {
        // Identical points define no line.
        if ((p1[0] - p2[0]) == 0 && (p1[1] - p2[1]) == 0) {
            return 1;
        }

        // line normal is perpendicular to the segment between p1 and p2
        dir[dirOffset + 0] = p2[1] - p1[1];
        dir[dirOffset + 1] = p1[0] - p2[0];
        dist[distOffset] = (p2[0] - p1[0]) * p1[1] + (p1[1] - p2[1]) * p1[0];

        // Only the value 1 normalizes; afterwards the line value at a point is its signed distance
        // in pixels. The single call in this class passes 1.
        if (normalizeCoords == 1) {
            float mag = (float) Math.sqrt(dir[dirOffset + 0] * dir[dirOffset + 0] + dir[dirOffset + 1] * dir[dirOffset + 1]);
            dir[dirOffset + 0] = dir[dirOffset + 0] / mag;
            dir[dirOffset + 1] = dir[dirOffset + 1] / mag;
            dist[distOffset] = dist[distOffset] / mag;
        }

        return 0;
    }

    // --- corner points as intersections of lines fitted to the 4 outline sides ---
    private int computeGridPoints(short[] outL, int count, int[] cornerIndices, int width, int height, float[] corners) {
        float[][] points = new float[5][2];
        float[] offsets = new float[5];
        short[][] segments = {null, null, null, null};
        short[][] samples = {null, null, null, null};
        int[] segLen = new int[4];
        int i;
        int j;

        // Side lengths count both end corners.
        for (i = 0; i < 3; i++) {
            segLen[i] = cornerIndices[i + 1] - cornerIndices[i] + 1;
            if (segLen[i] < 7) {
                return 1;
            }
        }
        // Side 3 wraps: points from corner 3 to the end plus 0 to corner 0. Example: 100 points
        // with corners 80 and 5 give 20 + 6 = 26.
        segLen[3] = count - 1 - cornerIndices[3] + 1 + cornerIndices[0] + 1;
        if (segLen[3] < 7) {
            return 1;
        }

        // copy the outline points of each side
        for (i = 0; i < 4; i++) {
            segments[i] = new short[segLen[i] << 1];
            int n = 0;
            if (i < 3) {
                for (int p = cornerIndices[i]; p <= cornerIndices[i + 1]; p++) {
                    int doubleP = p << 1;
                    segments[i][n++] = outL[doubleP];
                    segments[i][n++] = outL[doubleP + 1];
                }
            } else {
                // the last side wraps around the end of the outline
                for (int p = cornerIndices[3]; p < count; p++) {
                    int doubleP = p << 1;
                    segments[i][n++] = outL[doubleP];
                    segments[i][n++] = outL[doubleP + 1];
                }
                for (int p = 0; p <= cornerIndices[0]; p++) {
                    int doubleP = p << 1;
                    segments[i][n++] = outL[doubleP];
                    segments[i][n++] = outL[doubleP + 1];
                }
            }
        }

        // drop the points near the corners and take at most 20 points per side for the line fit
        for (i = 0; i < 4; i++) {
            // Short sides drop two points at each end; the minimum of 7 leaves 3 points for the
            // fit.
            if (segLen[i] < 20) {
                segLen[i] = segLen[i] - 4;
                samples[i] = new short[segLen[i] << 1];
                j = 0;
                for (int p = 2; p < segLen[i] + 2; p++) {
                    int doubleP = p << 1;
                    samples[i][j++] = segments[i][doubleP];
                    samples[i][j++] = segments[i][doubleP + 1];
                }
            } else {
                // Longer sides drop about a tenth at each end. Example: 60 points give step 6 and
                // 48 remaining; as that exceeds 20, 20 points are taken 2.4 apart from index 6,
                // the last at index 52.
                int step = (int) (segLen[i] / 10.0 + 0.5);
                int remaining = segLen[i] - (step << 1);

                if (remaining <= 20) {
                    segLen[i] = remaining;
                    samples[i] = new short[remaining << 1];
                } else {
                    segLen[i] = 20;
                    samples[i] = new short[40];
                }
                j = 0;
                if (remaining <= 20) {
                    for (int p = step; p < segLen[i] + step; p++) {
                        int doubleP = p << 1;
                        samples[i][j++] = segments[i][doubleP];
                        samples[i][j++] = segments[i][doubleP + 1];
                    }
                } else {
                    float incrementStart = (float) (remaining / 20.0);

                    int p = step;
                    int doubleP = p << 1;
                    samples[i][j++] = segments[i][doubleP];
                    samples[i][j++] = segments[i][doubleP + 1];

                    float newXpos = p;
                    for (int k = 2; k <= 20; k++) {
                        newXpos = newXpos + incrementStart;
                        doubleP = (int) (newXpos + 0.5) << 1;
                        samples[i][j++] = segments[i][doubleP];
                        samples[i][j++] = segments[i][doubleP + 1];
                    }
                }
            }

            // fitOrientation is handed points[i] and slot i of offsets as outputs for this side's
            // line.
            if (ImageProcessor.getInstance().fitOrientation(samples[i], 0, segLen[i], points[i], 0, offsets, i) != 0) {
                for (j = 0; j <= i; j++) {
                    segments[j] = null;
                    samples[j] = null;
                }
            }
        }

        // Slot 4 repeats side 0 so the last intersection pairs side 3 with side 0.
        points[4][0] = points[0][0];
        points[4][1] = points[0][1];
        offsets[4] = offsets[0];
        for (i = 0; i < 4; i++) {
            segments[i] = null;
            samples[i] = null;
        }

        // intersect consecutive side lines; corner i+1 is written first, corner 0 last
        j = 2;
        // The formulas solve a*x + b*y + c = 0 for both lines when points[i] holds (a, b) and
        // offsets[i] holds c.
        for (i = 0; i < 4; i++) {
            float det = points[i + 1][0] * points[i][1] - points[i][0] * points[i + 1][1];
            // A determinant below 0.001 means the adjacent side lines are nearly parallel.
            if (Math.abs(det) < 0.001) {
                return 1;
            }
            // Each coordinate is range-checked as soon as it is written, the first against width -
            // 1 and the second against height - 1.
            corners[j++] = -(points[i][1] * offsets[i + 1] - points[i + 1][1] * offsets[i]) / det;
            int last = j - 1;
            if (corners[last] < 0.0F || corners[last] > width - 1) {
                return 1;
            }

            corners[j++] = (points[i][0] * offsets[i + 1] - points[i + 1][0] * offsets[i]) / det;
            last = j - 1;
            if (corners[last] < 0.0F || corners[last] > height - 1) {
                return 1;
            }

            if (j == 8) {
                j = 0;
            }
        }

        return 0;
    }

    // --- locate the fourth corner and the alignment patterns ---

    private int refineCorner(byte[] binaryData, int width, int height, int version, float[] finder1Corners, float[] finder2Corners, float[] finder3Corners, float[] gridPoints) {
        float[][] segments = new float[6][4];
        float[][] trialPoint = new float[12][2];
        float[] scanPoint = new float[2];
        float[] ratios = new float[2];
        float[][] startPoints = new float[2][2];
        float stepSize = 0.0f;
        int[] lengthLimits = new int[2];

        // first start point: intersection of the outer edges of finders 2 and 3
        if (version == 1) {
            float a1 = finder2Corners[7] - finder2Corners[5];
            float b1 = finder2Corners[4] - finder2Corners[6];
            float c1 = finder2Corners[5] * finder2Corners[6] - finder2Corners[7] * finder2Corners[4];
            float a2 = finder3Corners[3] - finder3Corners[5];
            float b2 = finder3Corners[4] - finder3Corners[2];
            float c2 = finder3Corners[5] * finder3Corners[2] - finder3Corners[3] * finder3Corners[4];
            // area is the determinant of the two lines; near zero means they are parallel and have
            // no usable intersection.
            float area = a1 * b2 - a2 * b1;
            if (Math.abs(area) < 1e-06) {
                return 1;
            }
            // The intersection is stored as (second, first) coordinate, the swapped order
            // gridPoints uses.
            startPoints[0][0] = (a2 * c1 - a1 * c2) / area;
            startPoints[0][1] = (b1 * c2 - b2 * c1) / area;
        } else {
            float a1 = finder2Corners[1] - finder2Corners[3];
            float b1 = finder2Corners[2] - finder2Corners[0];
            float c1 = finder2Corners[3] * finder2Corners[0] - finder2Corners[1] * finder2Corners[2];
            float a2 = finder3Corners[1] - finder3Corners[7];
            float b2 = finder3Corners[6] - finder3Corners[0];
            float c2 = finder3Corners[7] * finder3Corners[0] - finder3Corners[1] * finder3Corners[6];
            float area = a1 * b2 - a2 * b1;
            if (Math.abs(area) < 1e-06) {
                return 1;
            }
            startPoints[0][0] = (a2 * c1 - a1 * c2) / area;
            startPoints[0][1] = (b1 * c2 - b2 * c1) / area;
        }

        // second start point: finder 1 mirrored at the midpoint between finders 2 and 3
        float[] center = new float[2];
        // center is the midpoint of corner 0 of finders 2 and 3; reflecting finder 1's corner 0
        // through it gives the fourth corner of a parallelogram, stored swapped. Example: corners
        // (100, 10), (10, 100) and (10, 10) give center (55, 55) and start point (100, 100).
        center[0] = (finder2Corners[0] + finder3Corners[0]) / 2.0f;
        center[1] = (finder2Corners[1] + finder3Corners[1]) / 2.0f;

        startPoints[1][0] = 2.0F * center[1] - finder1Corners[1];
        startPoints[1][1] = 2.0F * center[0] - finder1Corners[0];

        // Version 1 takes the intersection as the fourth point directly and only checks its
        // bounds.
        if (version == 1) {
            gridPoints[0] = finder1Corners[5];
            gridPoints[1] = finder1Corners[4];
            gridPoints[2] = finder2Corners[5];
            gridPoints[3] = finder2Corners[4];
            gridPoints[6] = finder3Corners[5];
            gridPoints[7] = finder3Corners[4];
            gridPoints[4] = startPoints[0][0];
            gridPoints[5] = startPoints[0][1];
            if (!(gridPoints[4] < 0.0F) && !(gridPoints[4] > height - 1) && !(gridPoints[5] < 0.0F) && !(gridPoints[5] > width - 1)) {
                return 0;
            }
            return 1;
        }
        // Versions 2 to 6 search for one pattern near the fourth corner, trying the line
        // intersection first and the mirrored point second; the first success returns 0.
        if (version < 7) {
            gridPoints[0] = finder1Corners[1];
            gridPoints[1] = finder1Corners[0];
            gridPoints[2] = finder2Corners[1];
            gridPoints[3] = finder2Corners[0];
            gridPoints[6] = finder3Corners[1];
            gridPoints[7] = finder3Corners[0];

            for (int i = 0; i < 2; i++) {
                // Start points are rounded to whole pixels before the search.
                startPoints[i][0] = (int) (startPoints[i][0] + 0.5);
                startPoints[i][1] = (int) (startPoints[i][1] + 0.5);

                float dx = finder1Corners[0] - finder3Corners[0];
                float dy = finder1Corners[1] - finder3Corners[1];
                // Module size from the distance between corner 0 of finders 1 and 3. Example:
                // version 3 and distance 160 give 160 / 16 = 10, a search radius of 105 and
                // accepted contours of 90 to 240 points.
                float dist = (float) Math.sqrt(dx * dx + dy * dy) / (4 + 4 * version);
                int scanLen = (int) (1.5 * dist * 7.0);
                lengthLimits[0] = (int) (dist * 9.0F);
                lengthLimits[1] = (int) (dist * 24.0F);

                // Success also needs the found point inside the image: the first stored coordinate
                // is checked against height - 1 and the second against width - 1, matching the
                // swapped order.
                if (traceEdge(binaryData, width, height, scanLen, startPoints[i], lengthLimits, gridPoints, 4) == 0
                        && !(gridPoints[4] < 0.0F) && !(gridPoints[4] > height - 1)
                        && !(gridPoints[5] < 0.0F) && !(gridPoints[5] > width - 1)) {
                    return 0;
                }
                if (i == 1) {
                    return 1;
                }
            }
            return 1;
        }
        if (version < 14) {
            // Versions 7 to 13 use a 3 by 3 grid, point k at slots 2k and 2k + 1: finder 1 at
            // point 0, finder 2 at point 2, finder 3 at point 6, the searched corner pattern at
            // point 8.
            gridPoints[0] = finder1Corners[1];
            gridPoints[1] = finder1Corners[0];
            gridPoints[4] = finder2Corners[1];
            gridPoints[5] = finder2Corners[0];
            gridPoints[12] = finder3Corners[1];
            gridPoints[13] = finder3Corners[0];

            for (int i = 0; i < 2; i++) {
                startPoints[i][0] = (int) (startPoints[i][0] + 0.5);
                startPoints[i][1] = (int) (startPoints[i][1] + 0.5);

                float dx = finder1Corners[4] - finder1Corners[2];
                float dy = finder1Corners[5] - finder1Corners[3];
                // Module size from one side of finder 1's quad divided by 7. Example: side 70
                // gives 10, radius 105, limits 90 and 240.
                stepSize = (float) Math.sqrt(dx * dx + dy * dy) / 7.0F;
                int scanLen = (int) (1.5 * stepSize * 7.0);
                lengthLimits[0] = (int) (stepSize * 9.0F);
                lengthLimits[1] = (int) (stepSize * 24.0F);

                if (traceEdge(binaryData, width, height, scanLen, startPoints[i], lengthLimits, gridPoints, 16) == 0
                        && !(gridPoints[16] < 0.0F) && !(gridPoints[16] > height - 1)
                        && !(gridPoints[17] < 0.0F) && !(gridPoints[17] > width - 1)) {
                    break;
                }
                if (i == 1) {
                    return 1;
                }
            }

            // Five segments, points 0-2, 0-6, 0-8, 2-8 and 6-8; a pattern searched near each
            // midpoint lands on points 1, 3, 4, 5 and 7 respectively.
            segments[0][0] = finder1Corners[1];
            segments[0][1] = finder1Corners[0];
            segments[0][2] = finder2Corners[1];
            segments[0][3] = finder2Corners[0];

            segments[1][0] = finder1Corners[1];
            segments[1][1] = finder1Corners[0];
            segments[1][2] = finder3Corners[1];
            segments[1][3] = finder3Corners[0];

            segments[2][0] = finder1Corners[1];
            segments[2][1] = finder1Corners[0];
            segments[2][2] = gridPoints[16];
            segments[2][3] = gridPoints[17];

            segments[3][0] = finder2Corners[1];
            segments[3][1] = finder2Corners[0];
            segments[3][2] = gridPoints[16];
            segments[3][3] = gridPoints[17];

            segments[4][0] = finder3Corners[1];
            segments[4][1] = finder3Corners[0];
            segments[4][2] = gridPoints[16];
            segments[4][3] = gridPoints[17];

            // search alignment patterns near the segment midpoints; if one is missing the
            // points stay unset and sampling falls back to a single warp
            for (int i = 0; i < 5; i++) {
                float dx = segments[i][0] - segments[i][2];
                float dy = segments[i][1] - segments[i][3];
                float dist = (float) Math.sqrt(dx * dx + dy * dy) / (5 + 4 * version);
                scanPoint[0] = (segments[i][0] + segments[i][2]) / 2.0F;
                scanPoint[1] = (segments[i][1] + segments[i][3]) / 2.0F;
                // Search radius is five module sizes; lengthLimits are reused from the corner
                // search.
                if (traceEdge(binaryData, width, height, (int) (stepSize * 5.0F), scanPoint, lengthLimits, trialPoint[i], 0) != 0
                        || trialPoint[i][0] < 0.0F || trialPoint[i][0] > height - 1
                        || trialPoint[i][1] < 0.0F || trialPoint[i][1] > width - 1) {
                    return 0;
                }
            }
            gridPoints[2] = trialPoint[0][0];
            gridPoints[3] = trialPoint[0][1];
            gridPoints[6] = trialPoint[1][0];
            gridPoints[7] = trialPoint[1][1];
            gridPoints[8] = trialPoint[2][0];
            gridPoints[9] = trialPoint[2][1];
            gridPoints[10] = trialPoint[3][0];
            gridPoints[11] = trialPoint[3][1];
            gridPoints[14] = trialPoint[4][0];
            gridPoints[15] = trialPoint[4][1];
            return 0;
        }
        if (version < 21) {
            // Versions 14 to 20 use a 4 by 4 grid: finder 1 at point 0, finder 2 at point 3,
            // finder 3 at point 12, the searched corner pattern at point 15.
            gridPoints[0] = finder1Corners[1];
            gridPoints[1] = finder1Corners[0];
            gridPoints[6] = finder2Corners[1];
            gridPoints[7] = finder2Corners[0];
            gridPoints[24] = finder3Corners[1];
            gridPoints[25] = finder3Corners[0];

            for (int i = 0; i < 2; i++) {
                startPoints[i][0] = (int) (startPoints[i][0] + 0.5);
                startPoints[i][1] = (int) (startPoints[i][1] + 0.5);

                // Same module-size estimate as for versions 7 to 13, with the component
                // differences labelled the other way round; the length is unchanged.
                float dx = finder1Corners[5] - finder1Corners[3];
                float dy = finder1Corners[4] - finder1Corners[2];
                stepSize = (float) Math.sqrt(dx * dx + dy * dy) / 7.0F;
                int scanLen = (int) (1.5 * stepSize * 7.0);
                lengthLimits[0] = (int) (stepSize * 9.0F);
                lengthLimits[1] = (int) (stepSize * 24.0F);

                if (traceEdge(binaryData, width, height, scanLen, startPoints[i], lengthLimits, gridPoints, 30) == 0
                        && !(gridPoints[30] < 0.0F) && !(gridPoints[30] > height - 1)
                        && !(gridPoints[31] < 0.0F) && !(gridPoints[31] > width - 1)) {
                    break;
                }
                if (i == 1) {
                    return 1;
                }
            }

            // Six segments: top 0-3, left 0-12, diagonal 0-15, right 3-15, bottom 12-15 and
            // anti-diagonal 3-12; two patterns are searched on each.
            segments[0][0] = finder1Corners[1];
            segments[0][1] = finder1Corners[0];
            segments[0][2] = finder2Corners[1];
            segments[0][3] = finder2Corners[0];

            segments[1][0] = finder1Corners[1];
            segments[1][1] = finder1Corners[0];
            segments[1][2] = finder3Corners[1];
            segments[1][3] = finder3Corners[0];

            segments[2][0] = finder1Corners[1];
            segments[2][1] = finder1Corners[0];
            segments[2][2] = gridPoints[30];
            segments[2][3] = gridPoints[31];

            segments[3][0] = finder2Corners[1];
            segments[3][1] = finder2Corners[0];
            segments[3][2] = gridPoints[30];
            segments[3][3] = gridPoints[31];

            segments[4][0] = finder3Corners[1];
            segments[4][1] = finder3Corners[0];
            segments[4][2] = gridPoints[30];
            segments[4][3] = gridPoints[31];

            segments[5][0] = finder2Corners[1];
            segments[5][1] = finder2Corners[0];
            segments[5][2] = finder3Corners[1];
            segments[5][3] = finder3Corners[0];

            // relative positions of the two alignment patterns along each segment
            switch (version) {
                case 14:
                    ratios[0] = 0.33333334F;
                    ratios[1] = 0.6666667F;
                    break;
                case 15:
                    ratios[0] = 0.3125F;
                    ratios[1] = 0.65625F;
                    break;
                case 16:
                    ratios[0] = 0.29411766F;
                    ratios[1] = 0.64705884F;
                    break;
                case 17:
                    ratios[0] = 0.33333334F;
                    ratios[1] = 0.6666667F;
                    break;
                case 18:
                    ratios[0] = 0.31578946F;
                    ratios[1] = 0.65789473F;
                    break;
                case 19:
                    ratios[0] = 0.3F;
                    ratios[1] = 0.65F;
                    break;
                case 20:
                    ratios[0] = 0.33333334F;
                    ratios[1] = 0.6666667F;
                    break;
                default:
                    break;
            }

            for (int i = 0; i < 6; i++) {
                int i2i = 2 * i;
                // The anti-diagonal uses its own fractions for some versions; the others keep the
                // values set above.
                if (i == 5) {
                    switch (version) {
                        case 15:
                            ratios[0] = 0.3283F;
                            ratios[1] = 0.6717F;
                            break;
                        case 16:
                            ratios[0] = 0.324F;
                            ratios[1] = 0.676F;
                            break;
                        case 18:
                            ratios[0] = 0.329F;
                            ratios[1] = 0.671F;
                            break;
                        case 19:
                            ratios[0] = 0.3253F;
                            ratios[1] = 0.6747F;
                            break;
                        default:
                            break;
                    }
                }

                int scanLen = (int) (stepSize * 5.0F);
                for (int j = 0; j < 2; j++) {
                    int i2ih1 = i2i + j;
                    // Linear interpolation from segment start at fraction 0 to its end at fraction
                    // 1. Example: fraction 0.25 on a segment from 0 to 100 gives 25.
                    scanPoint[0] = ratios[j] * segments[i][2] + (1.0F - ratios[j]) * segments[i][0];
                    scanPoint[1] = ratios[j] * segments[i][3] + (1.0F - ratios[j]) * segments[i][1];
                    // Unlike versions 7 to 13, any pattern not found here fails the whole
                    // refinement.
                    if (traceEdge(binaryData, width, height, scanLen, scanPoint, lengthLimits, trialPoint[i2ih1], 0) != 0
                            || trialPoint[i2ih1][0] < 0.0F || trialPoint[i2ih1][0] > height - 1
                            || trialPoint[i2ih1][1] < 0.0F || trialPoint[i2ih1][1] > width - 1) {
                        return 1;
                    }
                }
            }

            // Trial points map to the grid: top segment to points 1 and 2, left to 4 and 8,
            // diagonal to 5 and 10, right to 7 and 11, bottom to 13 and 14, anti-diagonal to 6 and
            // 9.
            gridPoints[2] = trialPoint[0][0];
            gridPoints[3] = trialPoint[0][1];
            gridPoints[4] = trialPoint[1][0];
            gridPoints[5] = trialPoint[1][1];
            gridPoints[8] = trialPoint[2][0];
            gridPoints[9] = trialPoint[2][1];
            gridPoints[16] = trialPoint[3][0];
            gridPoints[17] = trialPoint[3][1];
            gridPoints[10] = trialPoint[4][0];
            gridPoints[11] = trialPoint[4][1];
            gridPoints[20] = trialPoint[5][0];
            gridPoints[21] = trialPoint[5][1];
            gridPoints[14] = trialPoint[6][0];
            gridPoints[15] = trialPoint[6][1];
            gridPoints[22] = trialPoint[7][0];
            gridPoints[23] = trialPoint[7][1];
            gridPoints[26] = trialPoint[8][0];
            gridPoints[27] = trialPoint[8][1];
            gridPoints[28] = trialPoint[9][0];
            gridPoints[29] = trialPoint[9][1];
            gridPoints[12] = trialPoint[10][0];
            gridPoints[13] = trialPoint[10][1];
            gridPoints[18] = trialPoint[11][0];
            gridPoints[19] = trialPoint[11][1];
            return 0;
        }
        // Versions 21 and above are not handled.
        return 1;
    }

    /**
     * Searches square rings of growing radius around the start point for a black/white edge
     * whose contour passes the checks of probeLine.
     */
    private int traceEdge(byte[] binaryData, int width, int height, int maxRadius, float[] trialPoint, int[] lengthLimits, float[] out, int outIndex) {
        int[] start = new int[2];
        int radius = 1;
        int[] direction = {-1, 0};
        int[] inner = new int[2];
        int[] outer = new int[2];
        int[] corner = new int[2];
        int[] end = new int[2];
        int maxCol = height - 1;
        int maxRow = width - 1;
        // start keeps the swapped grid-point order; corner converts it back at the beginning of
        // every leg.
        start[0] = (int) (trialPoint[0] + 0.5);
        start[1] = (int) (trialPoint[1] + 0.5);

        // Walks a square spiral: each radius runs two legs of that length, turning 90 degrees
        // after each, and direction and start carry over between radii. Example: from the start
        // the legs run 1 step along (-1, 0), 1 along (0, 1), 2 along (1, 0), 2 along (0, -1), then
        // 3 and 3, and so on.
        for (; radius <= maxRadius; radius++) {
            int side = 0;
            sides:
            while (side < 2) {
                corner[0] = start[1];
                corner[1] = start[0];
                end[0] = corner[0] + radius * direction[0];
                end[1] = corner[1] + radius * direction[1];
                inner[0] = corner[0];
                inner[1] = corner[1];
                // outer is one step ahead of inner along the leg, so each test compares
                // neighbouring pixels; a 1 followed by a 0 marks an edge worth tracing.
                outer[0] = corner[0] + direction[0];
                outer[1] = corner[1] + direction[1];

                // Leaving the image ends the search with 1 rather than skipping that part of the
                // spiral.
                if (inner[0] < 0 || inner[0] > maxRow || inner[1] < 0 || inner[1] > maxCol) {
                    return 1;
                }
                if (outer[0] < 0 || outer[0] > maxRow || outer[1] < 0 || outer[1] > maxCol) {
                    return 1;
                }
                if (binaryData[inner[0] * height + inner[1]] == 1 && binaryData[outer[0] * height + outer[1]] == 0
                        && probeLine(binaryData, width, height, inner, outer, lengthLimits, out, outIndex) == 0) {
                    return 0;
                }

                while (true) {
                    // At the leg end the direction turns from (d0, d1) to (d1, -d0) and the next
                    // leg starts there; after two legs the radius grows.
                    if (outer[0] == end[0] && outer[1] == end[1]) {
                        // turn by 90 degrees and continue from the end point
                        int product = direction[0];
                        direction[0] = direction[1];
                        direction[1] = -product;
                        start[1] = outer[0];
                        start[0] = outer[1];
                        side++;
                        continue sides;
                    }
                    inner[0] += direction[0];
                    inner[1] += direction[1];
                    outer[0] += direction[0];
                    outer[1] += direction[1];
                    if (inner[0] < 0 || inner[0] > maxRow || inner[1] < 0 || inner[1] > maxCol) {
                        return 1;
                    }
                    if (outer[0] < 0 || outer[0] > maxRow || outer[1] < 0 || outer[1] > maxCol) {
                        break;
                    }
                    if (binaryData[inner[0] * height + inner[1]] == 1 && binaryData[outer[0] * height + outer[1]] == 0
                            && probeLine(binaryData, width, height, inner, outer, lengthLimits, out, outIndex) == 0) {
                        return 0;
                    }
                }
                return 1;
            }
        }
        return 1;
    }

    /**
     * Traces the contour at the given edge and accepts it as an alignment pattern if it is
     * roughly square, its center is not fully black and its shape is regular; the contour
     * center is written to out[outIndex] and out[outIndex + 1].
     */
    private int probeLine(byte[] binaryData, int width, int height, int[] inside, int[] outside, int[] lengthLimits, float[] out, int outIndex) {
        int[] deltaLine = new int[2];
        short[] outlineBuffer = null;
        int[] outlineLength = new int[1];
        int[] status = new int[1];
        int[] samples = {-1, -1, -1, -1, -1, -1, -1, -1};
        int idx = -2;
        float[] spans = {0.0F, 0.0F, 0.0F, 0.0F};
        float tol_qr_diag_find_ratio = 0.4142F;
        int i;

        deltaLine[0] = outside[0] - inside[0];
        deltaLine[1] = outside[1] - inside[1];

        // Same direction table as in qr_find_quad_corners: the offset from inside to outside
        // selects where traceOutline starts.
        int traceDirection;
        if ((deltaLine[0] == 0 && deltaLine[1] == -1) || (deltaLine[0] == -1 && deltaLine[1] == -1)) {
            traceDirection = 3;
        } else if ((deltaLine[0] == -1 && deltaLine[1] == 0) || (deltaLine[0] == -1 && deltaLine[1] == 1)) {
            traceDirection = 0;
        } else if ((deltaLine[0] == 0 && deltaLine[1] == 1) || (deltaLine[0] == 1 && deltaLine[1] == 1)) {
            traceDirection = 1;
        } else if ((deltaLine[0] == 1 && deltaLine[1] == 0) || (deltaLine[0] == 1 && deltaLine[1] == -1)) {
            traceDirection = 2;
        } else {
            return 1;
        }

        // lengthLimits[1] is passed as traceOutline's length limit and lengthLimits[0] is the
        // minimum point count accepted below.
        short[] outline = ImageProcessor.getInstance().traceOutline(outlineBuffer, outlineLength, inside[0], inside[1], traceDirection, binaryData, width, height, 1, status, lengthLimits[1], 0);

        if (status[0] == 0 && outlineLength[0] >= lengthLimits[0]) {
            // bounding box of the contour
            short maxCol = -10000;
            short minCol = 10000;
            short maxRow = -10000;
            short minRow = 10000;
            for (i = 0; i < outlineLength[0]; i++) {
                idx += 2;
                int next = idx + 1;
                if (outline[next] > maxCol) {
                    maxCol = outline[next];
                }
                if (outline[next] < minCol) {
                    minCol = outline[next];
                }
                if (outline[idx] > maxRow) {
                    maxRow = outline[idx];
                }
                if (outline[idx] < minRow) {
                    minRow = outline[idx];
                }
            }

            float colRange = maxCol - minCol;
            float rowRange = maxRow - minRow;
            // The shorter extent must be at least 0.4142 of the longer. Example: extents 10 and 30
            // give 10 < 12.4, rejected.
            if (colRange <= rowRange) {
                if (colRange < tol_qr_diag_find_ratio * rowRange) {
                    return 1;
                }
            } else if (rowRange < tol_qr_diag_find_ratio * colRange) {
                return 1;
            }

            // 8 contour points evenly spaced along the contour
            for (i = 0; i < 8; i++) {
                // Eight indices one eighth of the contour apart, offset by 1. Example: 80 points
                // give 1, 11, 21, ..., 71; samples i and i + 4 are half the contour apart.
                samples[i] = (outlineLength[0] * i >> 3) + 1;
            }
            float sumCol = 0.0F;
            float sumRow = 0.0F;
            for (i = 0; i < 8; i++) {
                int p = samples[i] << 1;
                sumCol += outline[p + 1];
                sumRow += outline[p];
            }
            // The mean of the eight samples is taken as the contour center.
            float meanCol = sumCol / 8.0F;
            float meanRow = sumRow / 8.0F;

            // the 3x3 neighbourhood of the center must not be all 1
            int[] sampleBox = new int[9];
            // Nine pixel indices of the 3 by 3 block around the rounded center, with height as the
            // stride between its rows.
            sampleBox[4] = (int) (meanRow + 0.5) * height + (int) (meanCol + 0.5);
            sampleBox[3] = sampleBox[4] - 1;
            sampleBox[5] = sampleBox[4] + 1;
            sampleBox[0] = sampleBox[3] - height;
            sampleBox[1] = sampleBox[4] - height;
            sampleBox[2] = sampleBox[5] - height;
            sampleBox[6] = sampleBox[3] + height;
            sampleBox[7] = sampleBox[4] + height;
            sampleBox[8] = sampleBox[5] + height;
            if (binaryData[sampleBox[0]] + binaryData[sampleBox[1]] + binaryData[sampleBox[2]] + binaryData[sampleBox[3]]
                    + binaryData[sampleBox[4]] + binaryData[sampleBox[5]] + binaryData[sampleBox[6]] + binaryData[sampleBox[7]]
                    + binaryData[sampleBox[8]] == 9) {
                return 1;
            }

            // Written before the remaining checks, so a contour rejected below still leaves its
            // center in out.
            out[outIndex] = meanCol;
            out[outIndex + 1] = meanRow;

            float[] toStart = new float[2];
            float[] normal = new float[2];
            float[] toQuarter = new float[2];
            float startRow = outline[0] - out[outIndex + 1];
            float startCol = outline[1] - out[outIndex];
            // A start point at the center leaves no direction for the winding test.
            if (startRow * startRow + startCol * startCol < 1e-06) {
                return 1;
            }
            toStart[0] = startRow;
            toStart[1] = startCol;
            // normal is the center-to-start vector rotated by 90 degrees; a negative dot product
            // with the center-to-quarter vector means the contour turns the other way.
            normal[0] = toStart[1];
            normal[1] = -toStart[0];

            // the contour must run in the expected winding direction
            int quarter = (int) (outlineLength[0] * 0.25 + 0.5);
            float quarterRow = outline[quarter << 1] - out[outIndex + 1];
            float quarterCol = outline[(quarter << 1) + 1] - out[outIndex];
            toQuarter[0] = quarterRow;
            toQuarter[1] = quarterCol;
            if (toQuarter[0] * normal[0] + toQuarter[1] * normal[1] < 0.0F) {
                return 1;
            }

            // the 4 distances between opposite sample points must be similar
            float total = 0.0F;
            for (i = 0; i < 4; i++) {
                int a = samples[i] << 1;
                int b = samples[i + 4] << 1;
                float dRow = outline[a] - outline[b];
                float dCol = outline[a + 1] - outline[b + 1];
                spans[i] = (float) Math.sqrt(dRow * dRow + dCol * dCol);
                total += spans[i];
            }
            float mean = total / 4.0F;
            float tolerance = 0.55F;
            for (i = 0; i < 4; i++) {
                if (Math.abs(spans[i] - mean) / mean > tolerance) {
                    // tolerance doubles as the failure flag, set to 0 on the first span outside
                    // the limit.
                    tolerance = 0.0F;
                    break;
                }
            }
            if (tolerance == 0.0F) {
                return 1;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Matches the 18 read version information bits against the known codes.
     *
     * @return the version (7 to 40) if at most 3 bits differ, else -1
     */
    private int matchVersionInfo(int code) {
        // 34 known codes in version order from 7; the array is rebuilt on every call, so the XOR
        // below does not carry over between calls.
        int[] versionCodes = {31892, 34236, 39577, 42195, 48118, 51042, 55367, 58893, 63784, 68472, 70749, 76311, 79154, 84390,
                87683, 92361, 96236, 102084, 102881, 110507, 110734, 117786, 119615, 126325, 127568, 133589, 136944,
                141498, 145311, 150283, 152622, 158308, 161089, 167017};

        int i = 0;
        int found = 0;
        int err_min = 4;
        // Stops at the first code within 3 differing bits, so an earlier code wins over a later
        // one at the same or smaller distance.
        for (; i < 34 && found == 0; i++) {
            // XOR leaves a 1 at each differing bit; the inner loop counts those among the low 18
            // bits.
            versionCodes[i] = versionCodes[i] ^ code;
            err_min = 0;
            for (int j = 0; j < 18; j++) {
                err_min = err_min + (versionCodes[i] >> j & 1);
            }
            if (err_min <= 3) {
                found = 1;
            }
        }
        if (err_min <= 3) {
            // i has already been incremented past the match, so index 0 returns 1 + 6 = 7. With no
            // match err_min holds the last code's count, above 3, so -1 is returned.
            return i + 6;
        }

        return -1;
    }

    // --- module sampling: read the binary QR grid from the located grid points ---

    /**
     * Warps the image between the located grid points (piecewise between alignment patterns
     * for larger versions) and writes one byte per module into outGrid.
     */
    private int sampleModules(short[] imageData, byte[] binaryData, int width, int height, float[] gridPoints, int version, byte[] outGrid) {
        float[] quad = new float[8];
        float[] homography = new float[8];

        // Versions above 20 give 7, the same code computeDimensions uses for them.
        if (version > 20) {
            return 7;
        }

        // gridDim is the matrix size plus a one-module border on each side. Example: version 2
        // gives 27, which becomes 25 once the border is dropped.
        int gridDim = 19 + 4 * version;
        int outGridSize = gridDim * gridDim;
        byte[] grid = new byte[outGridSize];
        short[] samples = new short[outGridSize];
        int err;

        if (version < 7) {
            int[] range = new int[4];
            // quad takes the first coordinate of grid points 0 to 3 in slots 0 to 3 and the second
            // in slots 4 to 7, the layout computeHomography reads.
            for (int i = 0; i < 4; i++) {
                int i2i = i << 1;
                quad[i] = gridPoints[i2i];
                quad[i + 4] = gridPoints[i2i + 1];
            }

            ImageProcessor.getInstance().computeHomography(quad, homography);

            int span;
            // The range spans gridDim samples per axis: version 1 runs -1 to 21, 23 = 19 + 4;
            // other versions run -7 to span + 6, e.g. version 2 has span 13 and -7 to 19, 27
            // samples.
            if (version == 1) {
                span = 21;
                range[0] = -1;
                range[1] = 21;
                range[2] = -1;
                range[3] = 21;
            } else {
                span = 5 + (version << 2);
                range[0] = -7;
                range[1] = span + 6;
                range[2] = range[0];
                range[3] = range[1];
            }
            // warpBilinear samples the grey image, not the binary one, through the homography into
            // samples.
            err = ImageProcessor.getInstance().warpBilinear(range, span, span, homography, imageData, width, height, samples);
            if (err != 0) {
                return err;
            }

            // filterLocalMaxima is given grid as its output, and grid is then read as one byte per
            // module.
            ImageProcessor.getInstance().filterLocalMaxima(samples, null, grid, gridDim, gridDim, 1, 4);

            // drop the one-module border
            int bitIndex = 0;
            // Copying rows and columns 1 to gridDim - 2 gives (gridDim - 2) squared bytes, the
            // matrix size detect allocated.
            int last = gridDim - 1;
            for (int r = 1; r < last; r++) {
                int rowStart = r * gridDim;
                for (int c = 1; c < last; c++) {
                    outGrid[bitIndex++] = grid[rowStart + c];
                }
            }
            grid = null;
            samples = null;
        }

        // Versions 7 to 13 warp four quadrants of the 3 by 3 point grid, each with its own
        // homography, unless a grid point is unset.
        if (version > 6 && version < 14) {
            // grid point indices of the 4 quadrants
            int[][] roimat = {
                {0, 1, 4, 3},
                {1, 2, 5, 4},
                {3, 4, 7, 6},
                {4, 5, 8, 7}
            };
            // Samples per axis: span + 7 for the first quadrant row or column, span + 6 for the
            // second, together gridDim. Example: version 7 gives span 17 and 24 + 23 = 47 = 19 +
            // 28.
            int span = 3 + (version << 1);
            int firstSize = span + 7;
            int nextSize = span + 6;
            int lastIdx = span - 1;
            int[][] ranges = new int[4][4];
            int[][] placement = new int[4][4];
            short[][] parts = {null, null, null, null};
            int[] partSizes = new int[4];

            // an unset grid point means an alignment pattern was not found
            int missing = 0;
            // The first 18 floats are all nine points of the 3 by 3 grid; an exact 0.0 is the
            // unset marker left by detect.
            for (int i = 0; i < 18; i++) {
                if (gridPoints[i] == 0.0f) {
                    missing = 1;
                    break;
                }
            }
            if (missing == 1) {
                // fall back to a single warp from the 4 corners
                int[] range = new int[4];
                // The fallback uses grid points 0, 2, 8 and 6, the four outer corners, in cyclic
                // order.
                quad[0] = gridPoints[0];
                quad[4] = gridPoints[1];
                quad[1] = gridPoints[4];
                quad[5] = gridPoints[5];
                quad[2] = gridPoints[16];
                quad[6] = gridPoints[17];
                quad[3] = gridPoints[12];
                quad[7] = gridPoints[13];

                ImageProcessor.getInstance().computeHomography(quad, homography);

                int fullSpan = 5 + (version << 2);
                range[0] = -7;
                range[1] = fullSpan + 6;
                range[2] = range[0];
                range[3] = range[1];
                err = ImageProcessor.getInstance().warpBilinear(range, fullSpan, fullSpan, homography, imageData, width, height, samples);
                if (err != 0) {
                    return err;
                }
                ImageProcessor.getInstance().filterLocalMaxima(samples, null, grid, gridDim, gridDim, 1, 4);
                int bitIndex = 0;
                int last = gridDim - 1;
                for (int r = 1; r < last; r++) {
                    int rowStart = r * gridDim;
                    for (int c = 1; c < last; c++) {
                        outGrid[bitIndex++] = grid[rowStart + c];
                    }
                }
                return 0;
            }

            // ranges[i] holds the module bounds sampled for quadrant i, first pair on the column
            // axis and second on the row axis; the first quadrant starts at -7 on both, the others
            // at 1.
            ranges[0][0] = -7;
            ranges[0][1] = lastIdx;
            ranges[0][2] = -7;
            ranges[0][3] = lastIdx;

            ranges[1][0] = 1;
            ranges[1][1] = nextSize;
            ranges[1][2] = -7;
            ranges[1][3] = lastIdx;

            ranges[2][0] = -7;
            ranges[2][1] = lastIdx;
            ranges[2][2] = 1;
            ranges[2][3] = nextSize;

            ranges[3][0] = 1;
            ranges[3][1] = nextSize;
            ranges[3][2] = 1;
            ranges[3][3] = nextSize;

            // placement of each quadrant in the full sample grid
            placement[0][0] = 0;
            placement[0][1] = firstSize - 1;
            placement[0][2] = 0;
            placement[0][3] = firstSize - 1;

            placement[1][0] = firstSize;
            placement[1][1] = firstSize + nextSize - 1;
            placement[1][2] = 0;
            placement[1][3] = firstSize - 1;

            placement[2][0] = 0;
            placement[2][1] = firstSize - 1;
            placement[2][2] = placement[1][0];
            placement[2][3] = placement[1][1];

            placement[3][0] = placement[1][0];
            placement[3][1] = placement[1][1];
            placement[3][2] = placement[1][0];
            placement[3][3] = placement[1][1];

            partSizes[0] = firstSize * firstSize;
            partSizes[1] = firstSize * nextSize;
            partSizes[2] = partSizes[1];
            partSizes[3] = nextSize * nextSize;
            for (int i = 0; i < 4; i++) {
                parts[i] = new short[partSizes[i]];
            }

            // Each quadrant gets its own homography from its four grid points; a failed warp
            // releases all parts and returns the warp's error.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    int i2i = 2 * roimat[i][j];
                    quad[j] = gridPoints[i2i];
                    quad[j + 4] = gridPoints[i2i + 1];
                }

                ImageProcessor.getInstance().computeHomography(quad, homography);

                err = ImageProcessor.getInstance().warpBilinear(ranges[i], span, span, homography, imageData, width, height, parts[i]);
                if (err != 0) {
                    for (int j = 0; j < 4; j++) {
                        parts[j] = null;
                    }
                    return err;
                }
            }

            // Each part is consumed in order with the column index innermost, so it must be laid
            // out row by row.
            for (int i = 0; i < 4; i++) {
                int n = 0;
                for (int r = placement[i][2]; r <= placement[i][3]; r++) {
                    int rowStart = r * gridDim;
                    for (int c = placement[i][0]; c <= placement[i][1]; c++) {
                        samples[rowStart + c] = parts[i][n];
                        n++;
                    }
                }
                parts[i] = null;
            }
            ImageProcessor.getInstance().filterLocalMaxima(samples, null, grid, gridDim, gridDim, 1, 4);

            int bitIndex = 0;
            int last = gridDim - 1;
            for (int r = 1; r < last; r++) {
                int rowStart = r * gridDim;
                for (int c = 1; c < last; c++) {
                    outGrid[bitIndex++] = grid[rowStart + c];
                }
            }
            grid = null;
            samples = null;
        }
        if (version > 13 && version < 21) {
            // grid point indices of the 9 parts
            int[][] roimat = {
                {0, 1, 5, 4},
                {1, 2, 6, 5},
                {2, 3, 7, 6},
                {4, 5, 9, 8},
                {5, 6, 10, 9},
                {6, 7, 11, 10},
                {8, 9, 13, 12},
                {9, 10, 14, 13},
                {10, 11, 15, 14}
            };

            // module spans between the alignment patterns, per version 14 to 20
            int[][] moduleSpans = {
                {21, 21, 21},
                {21, 23, 23},
                {21, 25, 25},
                {25, 25, 25},
                {25, 27, 27},
                {25, 29, 29},
                {29, 29, 29}
            };
            short[][] parts = {null, null, null, null, null, null, null, null, null};
            int[][] partDims = new int[9][2];
            // row selects the moduleSpans entry; only versions 14 to 20 reach here, so it stays
            // within the table.
            int row = version - 14;
            int[][] ranges = new int[9][4];
            int[][] placement = new int[9][4];
            int spanX = 0;
            int spanY = 0;

            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 4; j++) {
                    int i2i = 2 * roimat[i][j];
                    quad[j] = gridPoints[i2i];
                    quad[j + 4] = gridPoints[i2i + 1];
                }
                ImageProcessor.getInstance().computeHomography(quad, homography);

                // Column bounds by part column: the first reaches 7 modules before its quad and
                // covers s0 + 7 samples, the middle covers s1 - 1, the last s2 + 6. The sum s0 +
                // s1 + s2 + 12 equals gridDim, e.g. version 14: 63 + 12 = 75 = 19 + 56.
                switch (i % 3) {
                    case 0:
                        ranges[i][0] = -7;
                        ranges[i][1] = moduleSpans[row][0] - 1;
                        spanX = moduleSpans[row][0];
                        break;
                    case 1:
                        ranges[i][0] = 1;
                        ranges[i][1] = moduleSpans[row][1] - 1;
                        spanX = moduleSpans[row][1];
                        break;
                    case 2:
                        ranges[i][0] = 1;
                        ranges[i][1] = moduleSpans[row][2] + 6;
                        spanX = moduleSpans[row][2];
                        break;
                    default:
                        break;
                }
                partDims[i][0] = ranges[i][1] - ranges[i][0] + 1;

                // Row bounds follow the same scheme by part row.
                switch (i / 3) {
                    case 0:
                        ranges[i][2] = -7;
                        ranges[i][3] = moduleSpans[row][0] - 1;
                        spanY = moduleSpans[row][0];
                        break;
                    case 1:
                        ranges[i][2] = 1;
                        ranges[i][3] = moduleSpans[row][1] - 1;
                        spanY = moduleSpans[row][1];
                        break;
                    case 2:
                        ranges[i][2] = 1;
                        ranges[i][3] = moduleSpans[row][2] + 6;
                        spanY = moduleSpans[row][2];
                        break;
                    default:
                        break;
                }
                partDims[i][1] = ranges[i][3] - ranges[i][2] + 1;

                // Each part gets its own buffer sized from its bounds; a failed warp releases all
                // parts and returns the warp's error.
                parts[i] = new short[partDims[i][0] * partDims[i][1]];
                err = ImageProcessor.getInstance().warpBilinear(ranges[i], spanX, spanY, homography, imageData, width, height, parts[i]);
                if (err != 0) {
                    for (int j = 0; j < 9; j++) {
                        parts[j] = null;
                    }
                    return err;
                }
            }

            // placement of each part in the full sample grid
            placement[0][0] = 0;
            placement[0][1] = ranges[0][1] - ranges[0][0];
            placement[0][2] = 0;
            placement[0][3] = ranges[0][3] - ranges[0][2];

            placement[1][0] = ranges[1][0] + placement[0][1];
            placement[1][1] = ranges[1][1] + placement[0][1];
            placement[1][2] = 0;
            placement[1][3] = placement[0][3];

            placement[2][0] = ranges[2][0] + placement[1][1];
            placement[2][1] = ranges[2][1] + placement[1][1];
            placement[2][2] = 0;
            placement[2][3] = placement[0][3];

            placement[3][0] = placement[0][0];
            placement[3][1] = placement[0][1];
            placement[3][2] = ranges[3][2] + placement[0][3];
            placement[3][3] = ranges[3][3] + placement[0][3];

            placement[4][0] = placement[1][0];
            placement[4][1] = placement[1][1];
            placement[4][2] = placement[3][2];
            placement[4][3] = placement[3][3];

            placement[5][0] = placement[2][0];
            placement[5][1] = placement[2][1];
            placement[5][2] = placement[3][2];
            placement[5][3] = placement[3][3];

            placement[6][0] = placement[0][0];
            placement[6][1] = placement[0][1];
            placement[6][2] = ranges[6][2] + placement[3][3];
            placement[6][3] = ranges[6][3] + placement[3][3];

            placement[7][0] = placement[1][0];
            placement[7][1] = placement[1][1];
            placement[7][2] = placement[6][2];
            placement[7][3] = placement[6][3];

            placement[8][0] = placement[2][0];
            placement[8][1] = placement[2][1];
            placement[8][2] = placement[6][2];
            placement[8][3] = placement[6][3];

            for (int i = 0; i < 9; i++) {
                int n = 0;
                for (int r = placement[i][2]; r <= placement[i][3]; r++) {
                    int rowStart = r * gridDim;
                    for (int c = placement[i][0]; c <= placement[i][1]; c++) {
                        samples[rowStart + c] = parts[i][n];
                        n++;
                    }
                }
                parts[i] = null;
            }

            // As for smaller versions, the filtered grid loses its one-module border when copied
            // out.
            ImageProcessor.getInstance().filterLocalMaxima(samples, null, grid, gridDim, gridDim, 1, 4);

            int bitIndex = 0;
            int last = gridDim - 1;
            for (int r = 1; r < last; r++) {
                int rowStart = r * gridDim;
                for (int c = 1; c < last; c++) {
                    outGrid[bitIndex++] = grid[rowStart + c];
                }
            }
        }
        return 0;
    }

    // --- QR decoding of the sampled module matrix ---
    private int decodeMatrix(byte[] matrix, int dimension, int version, DecoderResult result) {
        DecodeState ds = new DecodeState();
        ds.stage = 2;

        if (ds.modules != null) {
            ds.modules = null;
        }
        // Large enough for every matrix handled here: version 20 has 97 by 97 = 9409 modules, 1177
        // bytes.
        ds.modules = new byte[3917];

        // pack the modules, MSB first; a 0 module sets the bit
        int j = 0;
        for (int r = 0; r < dimension; r++) {
            int column = 0;
            while (column < dimension) {
                if (matrix[r * dimension + column] == 0) {
                    // Bit j goes to byte j / 8 under mask 128 >> (j mod 8); rows follow one
                    // another without padding. Example: j = 9 sets 64 in byte 1.
                    ds.modules[j >> 3] |= 128 >> (j & 7);
                }
                column++;
                j++;
            }
        }

        ds.version = (short) version;
        ds.dimension = (short) dimension;
        ds.ecMargin = 0;
        // The decoder writes its output straight into result.buffer; the length comes back in
        // ds.length.
        ds.data = result.buffer;

        if (!QrSymbolDecoder.getInstance().decode(ds)) {
            ds.modules = null;
            return 1;
        }
        result.bufferLength = (short) ds.length;

        result.state.charsetFlags = ds.charsetFlags;
        result.state.ecLevel = ds.ecLevel;
        result.state.structuredTotal = ds.structuredTotal;
        result.state.structuredIndex = ds.structuredIndex;

        // Keeps only the low two charset bits when either is set; if neither is set, 1 is used.
        // Example: flags 6 become 2, flags 4 become 0 and then 1.
        if ((result.state.charsetFlags & 3) != 0) {
            result.state.charsetFlags &= 3;
        }

        if (result.state.charsetFlags == 0) {
            result.state.charsetFlags = 1;
        }

        ds.modules = null;
        return 0;
    }
}
