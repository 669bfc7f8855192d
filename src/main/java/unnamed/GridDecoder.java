/*
 * Finds, samples and decodes square module grids in a grayscale frame, one labelled candidate
 * region at a time. For each region, decodeFrame calls locateExtremes to find boundary seeds in
 * the label image. findGridCorners then traces contours, fits and intersects lines on the binary
 * image and counts edges along two sides to choose a grid size. sampleAndBinarize warps the gray
 * image through a corner homography, corrects the corners and reads one bit per cell, and
 * tryDecodeRegion passes those bits to the DataMatrixDecoder singleton. Most steps return 0 for
 * success, 1 for a failure after which the next region is tried, and 2 for a failure that ends the
 * frame. Pixels are indexed as image[first * height + second], with the first coordinate bounded
 * by width, and several steps use the shared static ArrayUtil arrays as scratch space.
 */
package unnamed;

/**
 * Holds no per-call state in fields: every method works on locals and on the arrays passed in,
 * apart from the shared ArrayUtil scratch arrays.
 */
public class GridDecoder
{
    /**
     * The one instance handed out by getInstance; it stays null until the first call creates it.
     */
    private static GridDecoder instance;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private GridDecoder()
    {

    }

    public static GridDecoder getInstance()
    {
        if (instance == null)
            instance = new GridDecoder();
        return instance;
    }

    /*
     * Tries each candidate region in turn: locates the grid corners, samples the grid and decodes it.
     * Returns 0 on success, 2 on a hard failure, otherwise 1.
     */
    public int decodeFrame(DecoderResult state, short[] grayImage, int width, int height,
            int regionCount, FinderInfo regions, byte[] binaryImage, short[] labelImage)
    {
        // extremes holds four groups of four ints written by locateExtremes, each a boundary pixel
        // followed by the outside pixel it was reached from. The array is allocated once and
        // reused for every region.
        int[] extremes = new int[16];
        // cornersResult receives the four corners as interleaved (first, second) pairs. corners
        // gets the same values split into four first coordinates followed by four second
        // coordinates, which is the layout sampleAndBinarize expects.
        float[] cornersResult = new float[8];
        float[] corners = new float[8];
        // gridSize and successLevel are one-element arrays so that the called methods can hand
        // values back through them.
        int[] gridSize = new int[1]; gridSize[0] = 0;
        int[] successLevel = new int[1];
        // With regionCount 0 the loop body never runs and the method falls through to return 1.
        for (int i = 0; i < regionCount; i++)
        {
            // Each region's bounds take four ints starting at 4*i, and regions.labels[i] is the
            // label value that marks its pixels in labelImage.
            locateExtremes(extremes, labelImage, width, height, regions.bounds, 4*i,
                    regions.labels[i]);
            successLevel[0] = findGridCorners(binaryImage, grayImage, cornersResult, width, height,
                    extremes, regions.bounds, 4*i, gridSize);
            // A code of 2 ends the whole frame at once. A code of 1 moves on to the next region,
            // except on the last region, where it is returned.
            if (successLevel[0] != 0)
            {
                if (successLevel[0] == 2)
                    return successLevel[0];
                else
                {
                    if (i != regionCount-1)
                        continue;
                    else
                        return successLevel[0];
                }
            }
            else
            {
                // The corners (truncated toward zero) and the grid size are written into state
                // before sampling and decoding have succeeded. If a later step fails, state keeps
                // this region's values until another region overwrites them.
                for (int k = 0; k < 8; k++)
                    state.values[k] = (int) cornersResult[k];
                // format is set to the constant 2 for every region that gets this far.
                state.format = 2;
                state.counter.value = gridSize[0];
                byte[] moduleBits = null;
                // One byte per module in row-major order; for example, a grid of 20 needs 400
                // bytes.
                moduleBits = new byte[gridSize[0] * gridSize[0]];
                // Converts interleaved pairs to planar form: cornersResult
                // [a0,b0,a1,b1,a2,b2,a3,b3] becomes corners [a0,a1,a2,a3,b0,b1,b2,b3].
                for (int k = 0; k < 4; k++)
                {
                    corners[k] = cornersResult[k << 1];
                    corners[k + 4] = cornersResult[(k << 1) + 1];
                }

                // sampleAndBinarize may move the points in corners while it corrects the grid
                // border, and only then fills moduleBits.
                successLevel[0] = sampleAndBinarize(grayImage, width, height,
                        corners, gridSize[0], moduleBits);
                if (successLevel[0] == 0)
                {
                    // A decoder failure ends the frame only on the last region; on any other
                    // region the loop goes on to the next one.
                    successLevel[0] = tryDecodeRegion(moduleBits,
                            (short) gridSize[0], (short) gridSize[0], state);
                    if (successLevel[0] != 0 && i != regionCount - 1)
                    {
                        moduleBits = null;
                        continue;
                    }
                    moduleBits = null;
                    return successLevel[0];
                }
                else
                {
                    // A hard failure from sampling ends the frame even when regions remain.
                    if (successLevel[0] == 2)
                    {
                        moduleBits = null;
                        return successLevel[0];
                    }
                    if (i == regionCount - 1)
                    {
                        moduleBits = null;
                        return successLevel[0];
                    }
                    else
                    {
                        moduleBits = null;
                        continue;
                    }
                }
            }
        }
        // Reached only when regionCount is 0 or less. For the last region every branch above
        // returns, so the loop cannot finish normally once it has run.
        return 1;
    }

    /**
     * Wraps the module bits and the caller's output buffer for the decoder. Returns 0 and records
     * the decoded length when the decoder's result is above 0, and 1 otherwise.
     */
    private int tryDecodeRegion(byte[] data, short width, short height, DecoderResult state)
    {
        ImageData t_in = new ImageData();
        DecodeOutput t_out = new DecodeOutput();
        t_in.data = data;
        t_in.width = width;
        t_in.height = height;
        // t_out starts out pointing at state.buffer with state.capacity as its length. After a
        // successful decode, its length field is copied back into state.bufferLength.
        t_out.chars = state.buffer;
        t_out.length = state.capacity;
        // Grids of 132 by 132 modules or more are refused before decoding. The sizes 132 and 144
        // that findGridCorners can report therefore always end here with 1.
        if (t_in.height * t_in.width >= 132 * 132)
            return 1;
        else if (DataMatrixDecoder.getInstance().decode(t_in, t_out) > 0)
        {
            state.bufferLength = t_out.length;
            return 0;
        }
        else
            return 1;
    }

    /*
     * Locates the four corners of the grid in the binary image and estimates the grid size from the
     * timing patterns along two sides. Returns 0 on success, otherwise an error code.
     */
    private int findGridCorners(byte[] binarizedImage, short[] grayImage,
            float[] cornerCoords, int width, int height,
            int[] extremes, int[] bounds, int index, int[] gridSize)
    {
        float[][] vectors = new float[4][2];
        float[] constants = new float[4];
        short[][] corners = new short[4][];
        float[] points = new float[8];
        short[][] finder = new short[2][];
        int[] successLevel = new int[1];
        int[] firstLength = new int[1];
        int[] secondLength = new int[1];
        int[] edgeLengths = new int[2];
        edgeLengths[0] = 0;
        edgeLengths[1] = 0;
        short[] lineEndA = new short[2];
        short[] lineEndB = new short[2];
        short[] center = new short[2];
        int[] intersection = new int[2];
        short[] edge = null;
        float[] points_a = new float[8];
        float[] points_b = new float[8];
        int[] roi = new int[4];
        // The grid sizes that can be reported, in four groups that match the four size classes
        // chosen from the edge frequency below.
        final int[] sizes1 = new int[] { 10, 12, 14, 16, 18, 20, 22, 24, 26 };
        final int[] sizes2 = new int[] { 32, 36, 40, 44, 48, 52 };
        final int[] sizes3 = new int[] { 64, 72, 80, 88, 96, 104 };
        final int[] sizes4 = new int[] { 120, 132, 144 };
        int startIndex = 0;

        // Determine a size limit for the ridge threshold
        int len0 = bounds[index + 1] - bounds[index + 0];
        // Bounds pairs [0..1] and [2..3] give the region's two spans. For example, spans of 60 and
        // 45 give a limit of 9, and any span under 20 makes the limit fall below 4 and rejects the
        // region.
        int len1 = bounds[index + 3] - bounds[index + 2];
        int limit = 0;
        if (len0 < len1)
            limit = len0 / 5;
        else
            limit = len1 / 5;
        if (limit < 4)
            return 1;

        // limit is used as the segment length for contour tracing. The far points are written into
        // points[0..1] (offset 0) and points[4..5] (offset 4) of the same array.
        successLevel[0] = findRidges(binarizedImage, width, height, finder, firstLength, secondLength,
                extremes, limit, points, 0, points, 4);
        // The rays are moved out of finder before the status is checked, so that both paths leave
        // finder empty.
        corners[0] = finder[0];
        finder[0] = null;
        corners[1] = finder[1];
        finder[1] = null;
        if (successLevel[0] != 0)
        {
            corners[0] = null;
            corners[1] = null;
            return 1;
        }
        // Fit lines to the two rays, skipping their ends when they are long
        if (firstLength[0] > 20)
        {
            // Rays longer than 20 points are fitted without their ends. For 100 points the fit
            // uses indices 10 (2*(100/20)) through 95 (100*19/20). The status returned by each fit
            // is overwritten by the next call.
            successLevel[0] = ImageProcessor.getInstance().fitOrientation(corners[0], 2 * (firstLength[0] / 20),
                    firstLength[0] * 19 / 20, vectors[3], 0, constants, 3);
        }
        else
        {
            successLevel[0] = ImageProcessor.getInstance().fitOrientation(corners[0], 0,
                    firstLength[0], vectors[3], 0, constants, 3);
        }
        if (secondLength[0] > 20)
        {
            successLevel[0] = ImageProcessor.getInstance().fitOrientation(corners[1], 2 * (secondLength[0] / 20),
                    secondLength[0] * 19 / 20, vectors[2], 0, constants, 2);
        }
        else
        {
            successLevel[0] = ImageProcessor.getInstance().fitOrientation(corners[1], 0,
                    secondLength[0], vectors[2], 0, constants, 2);
        }
        corners[0] = null;
        corners[1] = null;
        // Parallel lines cannot be intersected
        float temp_det = vectors[3][0] * vectors[2][1] - vectors[2][0] * vectors[3][1];
        if (Math.abs(temp_det) < .001)
        {
            return 1;
        }
        points[7] =  (vectors[2][0] * constants[3] - vectors[3][0] * constants[2]) / temp_det;
        points[6] = -(vectors[2][1] * constants[3] - vectors[3][1] * constants[2]) / temp_det;
        if (points[7] < 3 || points[7] > height - 3 || points[6] < 3 || points[6] > width - 3)
        {
            return 1;
        }
        // computeBisector is given the two far points and this meeting point, and writes the
        // fourth corner, which lies opposite the meeting point, into points[2..3].
        successLevel[0] = computeBisector(binarizedImage, width, height,
                points, 2, points, 0, points, 4, points, 6);
        if (successLevel[0] != 0)
        {
            return successLevel[0];
        }
        // The fourth corner is held to the same 3-pixel margin as the meeting point.
        if (points[3] < 3 || points[3] > height - 3 || points[2] < 3 || points[2] > width - 3)
        {
            return 1;
        }
        // The far points and the fourth corner are truncated to whole pixels, while the centre is
        // rounded by adding 0.5 (both coordinates are at least 3 here).
        lineEndA[0] = (short) points[0];
        lineEndA[1] = (short) points[1];
        lineEndB[0] = (short) points[4];
        lineEndB[1] = (short) points[5];
        intersection[0] = (int) points[2];
        intersection[1] = (int) points[3];
        center[0] = (short) (points[6] + 0.5);
        center[1] = (short) (points[7] + 0.5);

        // edge is null, so tempRay is null whenever traceEdge reports a failure, and the result is
        // not read in that case.
        short[] tempRay = traceEdge(binarizedImage, width, height,
                lineEndA, 0, lineEndB, intersection, center, 0, edge, edgeLengths,
                successLevel);
        if (successLevel[0] != 0)
        {
            tempRay = null;
            return successLevel[0];
        }
        // Split the traced points into the two edges
        corners[0] = new short[edgeLengths[0] << 1];
        corners[1] = new short[edgeLengths[1] << 1];
        for (int i = 0; i < edgeLengths[0] << 1; i++)
            corners[0][i] = tempRay[i];
        for (int i = 0; i < edgeLengths[1] << 1; i++)
            corners[1][i] = tempRay[(edgeLengths[0] << 1) + i];
        tempRay = null;
        // Recalculate optimal orientations for each traced edge
        for (int i = 0; i < 2; i++)
        {
            if (edgeLengths[i] <= 20)
            {
                // A copy of exactly count shorts is passed, so the fit sees only this edge's
                // points.
                int count = edgeLengths[i] << 1;
                short[] temp = new short[count];
                for (int k = 0; k < count; k++)
                    temp[k] = corners[i][k];
                float[] floats = new float[1];
                floats[0] = constants[i];
                ImageProcessor.getInstance().fitOrientation(temp, 0,
                        edgeLengths[i], vectors[i], 0, floats, 0);
                constants[i] = floats[0];
                temp = null;
            }
            else
            {
                // Longer edges are reduced to 20 points taken every edgeLengths[i] / 20 points
                // from index 0. For example, 57 points give a stride of 2, so indices 0 to 38 are
                // used and points 39 to 56 are not.
                int[] intermediates = new int[20];
                int indexoffset = (edgeLengths[i] / 20);
                for (int k = 0; k < 20; k++)
                {
                    intermediates[k] = k * indexoffset;
                }
                short[] temp = new short[40];
                for (int k = 0; k < 20; k++)
                {
                    int target = k << 1;
                    int source = intermediates[k] << 1;
                    temp[target]     = corners[i][source];
                    temp[target + 1] = corners[i][source + 1];
                }
                float[] floats = new float[1];
                floats[0] = constants[i];
                ImageProcessor.getInstance().fitOrientation(temp, 0, 20, vectors[i], 0, floats, 0);
                constants[i] = floats[0];
                temp = null;
            }
        }
        corners[0] = null;
        corners[1] = null;
        // Twice the larger traced edge count, which sets how many samples the strips take. For
        // example, counts of 12 and 15 give 30, a span of 90 and 96 samples per strip.
        int maximum_dimension = 0;
        if (edgeLengths[0] > edgeLengths[1])
            maximum_dimension = (edgeLengths[0] << 1);
        else
            maximum_dimension = (edgeLengths[1] << 1);

        // Intersect the four lines to determine the corners of the structure
        temp_det = vectors[0][0] * vectors[3][1] - vectors[3][0] * vectors[0][1];
        if (Math.abs(temp_det) < 1e-06)
        {
            return 1;
        }
        cornerCoords[0] = ( vectors[3][0] * constants[0] - vectors[0][0] * constants[3]) / temp_det;
        cornerCoords[1] = -(vectors[3][1] * constants[0] - vectors[0][1] * constants[3]) / temp_det;
        for (int i = 1; i < 4; i++)
        {
            temp_det = vectors[i][0] * vectors[i-1][1] - vectors[i-1][0] * vectors[i][1];
            if (Math.abs(temp_det) < 1e-06)
            {
                return 1;
            }
            cornerCoords[2 * i]     = ( vectors[i-1][0] * constants[i] - vectors[i][0] * constants[i-1]) / temp_det;
            cornerCoords[2 * i + 1] = -(vectors[i-1][1] * constants[i] - vectors[i][1] * constants[i-1]) / temp_det;
        }
        // The corners are repacked planar (four first coordinates, then four second coordinates)
        // for computeHomography, which writes the mapping into points_b.
        for (int i = 0; i < 4; i++)
        {
            points_a[i]     = cornerCoords[i << 1];
            points_a[i + 4] = cornerCoords[(i << 1) + 1];
        }

        ImageProcessor.getInstance().computeHomography(points_a, points_b);
        // Sample a strip along the first side
        roi[0] = -3;
        // The roi covers samples -3 to span+2 in the first range and 0 to 2 in the second, so the
        // warp returns three lines of span+6 samples. The roi[0]..roi[1] range varies fastest in
        // the output.
        roi[1] = maximum_dimension * 3 + 2;
        roi[2] = 0;
        roi[3] = 2;
        // span is passed as both target dimensions of the warp, and sampleCount adds the
        // three-sample margin on each side.
        int span = maximum_dimension * 3;
        int sampleCount = span + 6;
        short[] top_shot_points = new short[sampleCount * 3];
        float[] top_shot_values = new float[sampleCount];
        float[] top_shot_curve  = new float[sampleCount];
        float[] top_shot_curve2 = new float[sampleCount];
        successLevel[0] = ImageProcessor.getInstance().warpShortNearest(roi, span,
                span, points_b, grayImage, width, height, top_shot_points);
        if (successLevel[0] != 0)
        {
            return successLevel[0];
        }
        // Averages the three parallel sample lines, which lie sampleCount apart in the output,
        // into one profile.
        for (int i = 0; i < sampleCount; i++)
        {
            int k = i + sampleCount;
            top_shot_values[i] = (top_shot_points[i] + top_shot_points[k] + top_shot_points[k + sampleCount]) / 3.0f;
        }

        for (int i = 0; i < sampleCount; i++)
            top_shot_curve[i] = top_shot_values[i];
        // Subtracting the 7-sample moving mean leaves only local contrast. The first and last
        // three samples keep their raw values, but the edge scans start at 3 and stop before span
        // + 3, so those values are never read.
        for (int i = 3; i < sampleCount - 3; i++)
        {
            top_shot_curve[i] -= (top_shot_values[i - 3] + top_shot_values[i - 2] + top_shot_values[i - 1]
                                + top_shot_values[i] + top_shot_values[i + 1] + top_shot_values[i + 2]
                                + top_shot_values[i + 3]) / 7.0f;
        }
        // The other direction
        roi[0] = maximum_dimension * 3 - 3;
        // The second strip is three samples wide near the far end of the first range (3*max-3 to
        // 3*max-1) and runs along the whole second range. Here the three samples for each position
        // sit next to each other, so they are averaged as 3i, 3i+1 and 3i+2.
        roi[1] = roi[0] + 2;
        roi[2] = -3;
        roi[3] = maximum_dimension * 3 + 2;
        successLevel[0] = ImageProcessor.getInstance().warpShortNearest(roi, span,
                span, points_b, grayImage, width, height, top_shot_points);
        if (successLevel[0] != 0)
        {
            return successLevel[0];
        }

        for (int i = 0; i < sampleCount; i++)
        {
            top_shot_values[i] = (top_shot_points[3 * i] + top_shot_points[3 * i + 1] + top_shot_points[3 * i + 2]) / 3.0f;
            top_shot_curve2[i] = top_shot_values[i];
        }
        for (int i = 3; i < sampleCount - 3; i++)
        {
            top_shot_curve2[i] -= (top_shot_values[i - 3] + top_shot_values[i - 2] + top_shot_values[i - 1]
                                + top_shot_values[i] + top_shot_values[i + 1] + top_shot_values[i + 2]
                                + top_shot_values[i + 3]) / 7.0f;
        }
        top_shot_points = null;
        top_shot_values = null;
        // Count the rising and falling edges along the first strip
        int fallingEdges = 0;
        // The counts cover the first strip only; the second strip gets its own counters below.
        int risingEdges = 0;
        int found = 0;
        // Finds the first sample from index 3 whose local contrast exceeds 1 in either direction.
        // A strip with no such sample rejects the region.
        for (int i = 3; found == 0 && i < span + 2; i++)
        {
            if (Math.abs(top_shot_curve[i]) > 1.0f)
            {
                startIndex = i;
                found = 1;
            }
        }
        if (found == 0 || startIndex == span + 2)
        {
            return 1;
        }
        // edgeState 0 means the last counted edge was rising and 1 that it was falling. An edge is
        // counted only when the sign flips, and values between -1 and 1 change nothing. For
        // example, +3, +2, -0.5, -4, +5 counts a rise, a fall and a rise.
        int edgeState;
        if (top_shot_curve[startIndex] > 1.0f)
        {
            risingEdges++;
            edgeState = 0;
        }
        else
        {
            fallingEdges++;
            edgeState = 1;
        }
        for (int i = startIndex + 1; i < span + 3; i++)
        {
            if (top_shot_curve[i] > 1.0f)
            {
                if (edgeState == 1)
                {
                    risingEdges++;
                    edgeState = 0;
                }
            }
            else if (top_shot_curve[i] < -1.0f && edgeState == 0)
            {
                fallingEdges++;
                edgeState = 1;
            }
        }
        // Same for the second strip
        int fallingEdges2 = 0;
        // Same hysteresis count on the second strip. startIndex and edgeState are reused from the
        // first strip but are set afresh before use.
        int risingEdges2 = 0;
        int found2 = 0;
        for (int i = 3; found2 == 0 && i < span + 2; i++)
        {
            if (Math.abs(top_shot_curve2[i]) > 1.0f)
            {
                startIndex = i;
                found2 = 1;
            }
        }
        if (found2 == 0 || startIndex == span + 2)
        {
            return 1;
        }
        if (top_shot_curve2[startIndex] > 1.0f)
        {
            risingEdges2++;
            edgeState = 0;
        }
        else
        {
            fallingEdges2++;
            edgeState = 1;
        }
        for (int i = startIndex + 1; i < span + 3; i++)
        {
            if (top_shot_curve2[i] > 1.0f)
            {
                if (edgeState == 1)
                {
                    risingEdges2++;
                    edgeState = 0;
                }
            }
            else if (top_shot_curve2[i] < -1.0f && edgeState == 0)
            {
                fallingEdges2++;
                edgeState = 1;
            }
        }
        top_shot_curve = null;
        top_shot_curve2 = null;
        // Mean transition count per strip. For example, 10 rises and 10 falls on one strip and 11
        // and 10 on the other give 41 / 2 = 20.5.
        float frequency = (fallingEdges + risingEdges + fallingEdges2 + risingEdges2) / 2.0f;
        int sizeClass;
        // The class chooses the size group: up to 29, up to 58, up to 112 and up to 150. A
        // frequency above 150 rejects the region.
        if (frequency <= 29.0f)
        {
            sizeClass = 1;
        }
        else if (frequency <= 58.0f)
        {
            sizeClass = 2;
        }
        else if (frequency <= 112.0f)
        {
            sizeClass = 3;
        }
        else
        {
            if (!(frequency <= 150.0f))
            {
                return 1;
            }
            sizeClass = 4;
        }
        // Snap the measured edge count to a supported grid size
        switch (sizeClass)
        {
            // The tolerance grows with the class: under 1, 2, 3 or 4. A frequency of 20.5 snaps to
            // 20, while 30.0 falls in class 2, where 32 is exactly 2 away and so does not match.
            case 1:
            {
                int matched = 0;
                for (int i = 0; matched == 0 && i < 9; i++)
                {
                    if (Math.abs(sizes1[i] - frequency) < 1.0f)
                    {
                        matched = 1;
                        gridSize[0] = sizes1[i];
                    }
                }
                if (matched == 0)
                {
                    return 1;
                }
                break;
            }
            case 2:
            {
                int matched = 0;
                for (int i = 0; matched == 0 && i < 6; i++)
                {
                    if (Math.abs(sizes2[i] - frequency) < 2.0f)
                    {
                        matched = 1;
                        gridSize[0] = sizes2[i];
                    }
                }
                if (matched == 0)
                {
                    return 1;
                }
                break;
            }
            case 3:
            {
                int matched = 0;
                for (int i = 0; matched == 0 && i < 6; i++)
                {
                    if (Math.abs(sizes3[i] - frequency) < 3.0f)
                    {
                        matched = 1;
                        gridSize[0] = sizes3[i];
                    }
                }
                if (matched == 0)
                {
                    return 1;
                }
                break;
            }
            case 4:
            {
                int matched = 0;
                for (int i = 0; matched == 0 && i < 3; i++)
                {
                    if (Math.abs(sizes4[i] - frequency) < 4.0f)
                    {
                        matched = 1;
                        gridSize[0] = sizes4[i];
                    }
                }
                if (matched == 0)
                {
                    return 1;
                }
                break;
            }
            // sizeClass is always 1 to 4 at this point, so the default branch is never taken.
            default:
                break;
        }

        return 0;
    }

    /*
     * Maps a one-pixel step to a direction code; the mapping depends on the axis.
     * Returns 1 if the step is not a step to a neighbouring pixel.
     */
    private int classifyDirection(int[] differential, int axis, int[] newDirection)
    {
        // Axis 0 maps each 8-neighbour step to one of four codes, pairing an axis-aligned step
        // with one diagonal: (0,-1) and (-1,-1) give 3, (-1,0) and (-1,1) give 0, (0,1) and (1,1)
        // give 1, and (1,0) and (1,-1) give 2.
        if (axis == 0)
        {
            if ((differential[0] == 0 && differential[1] == -1) || ((differential[0] == -1 && differential[1] == -1)))
                newDirection[0] = 3;
            else if ((differential[0] == -1 && differential[1] == 0) || ((differential[0] == -1 && differential[1] == 1)))
                newDirection[0] = 0;
            else if ((differential[0] == 0 && differential[1] == 1) || (differential[0] == 1 && differential[1] == 1))
                newDirection[0] = 1;
            else if ((differential[0] == 1 && differential[1] == 0) || (differential[0] == 1 && differential[1] == -1))
                newDirection[0] = 2;
            else
                return 1;
        }
        else
        {
            // Axis 1 gives the code that axis 0 gives for the same step with its second component
            // negated. For example, (0,-1) gives 1 here because axis 0 maps (0,1) to 1.
            if ((differential[0] == 0 && differential[1] == -1) || ((differential[0] == 1 && differential[1] == -1)))
                newDirection[0] = 1;
            else if ((differential[0] == 1 && differential[1] == 0) || (differential[0] == 1 && differential[1] == 1))
                newDirection[0] = 2;
            else if ((differential[0] == 0 && differential[1] == 1) || (differential[0] == -1 && differential[1] == 1))
                newDirection[0] = 3;
            else if ((differential[0] == -1 && differential[1] == 0) || (differential[0] == -1 && differential[1] == -1))
                newDirection[0] = 0;
            else
                return 1;
        }
        // A zero step or a step longer than one pixel returns 1 before this point and leaves
        // newDirection unchanged.
        return 0;
    }

    /*
     * Builds scan lines through the intersection towards both start points and traces the edge
     * points along both sides. Returns the points of both sides one after the other.
     */
    private short[] traceEdge(byte[] binarizedImage, int width, int height, short[] correctedStart,
                                    int csd, short[] reversedStart, int[] intersection, short[] desiredCenter,
                                    int dcd, short[] edge, int[] lengths, int[] successCode)
    {
        // xyBuf carries a unit direction to buildScanLine, with its first-coordinate component in
        // index 0.
        float[] xyBuf = new float[2];
        // gridPoints and newInter each receive ten scan-line pixels, one line per edge direction.
        short[][] gridPoints = new short[10][2];
        short[][] newInter = new short[10][2];
        int[] correctedReference = null;
        int[] reversedReference = null;
        // dx measures along the second coordinate and dy along the first. Together they give the
        // offset from the fourth corner to correctedStart, which fails the trace when shorter than
        // 1 pixel.
        int dx = correctedStart[csd + 1] - intersection[1];
        int dy = correctedStart[csd + 0] - intersection[0];
        float magnitude = (float) Math.sqrt((dx * dx) + (dy * dy));
        if (magnitude < 1.0f)
        {
            successCode[0] = 1;
            return edge;
        }
        xyBuf[1] = dx / magnitude;
        xyBuf[0] = dy / magnitude;
        // gridPoints runs through the corner along the direction toward correctedStart. The second
        // scan casts its rays from reversedStart toward these points.
        buildScanLine(gridPoints, intersection, xyBuf);
        // The scan line must start inside the image
        if (gridPoints[0][0] < 0 || gridPoints[0][0] > width - 1 ||
                gridPoints[0][1] < 0 || gridPoints[0][1] > height - 1)
        {
            successCode[0] = 1;
            return edge;
        }

        dx = reversedStart[1] - intersection[1];
        dy = reversedStart[0] - intersection[0];
        magnitude = (float) Math.sqrt((dx * dx) + (dy * dy));
        if (magnitude < 1.0f)
        {
            successCode[0] = 1;
            return edge;
        }
        xyBuf[1] = dx / magnitude;
        xyBuf[0] = dy / magnitude;

        // newInter runs along the direction toward reversedStart and is the target line for rays
        // cast from correctedStart.
        buildScanLine(newInter, intersection, xyBuf);
        if (newInter[0][0] < 0 || newInter[0][0] > width - 1 ||
                newInter[0][1] < 0 || newInter[0][1] > height - 1)
        {
            successCode[0] = 1;
            return edge;
        }
        // The first scan uses axis 0 and fills lengths[0]; the second uses axis 1 and fills
        // lengths[1]. The output keeps this order: first the points seen from correctedStart, then
        // those seen from reversedStart.
        correctedReference = scanEdgePoints(binarizedImage, width, height,
                correctedStart, csd, newInter, desiredCenter, dcd, reversedStart,
                0, 0, correctedReference, lengths, 0, successCode);
        if (successCode[0] != 0)
        {
            correctedReference = null;
            return edge;
        }
        reversedReference = scanEdgePoints(binarizedImage, width, height,
                reversedStart, 0, gridPoints, desiredCenter, dcd, correctedStart,
                csd, 1, reversedReference, lengths, 1, successCode);
        if (successCode[0] != 0)
        {
            correctedReference = null;
            reversedReference = null;
            return edge;
        }
        // The two point lists are joined into one array of shorts, with lengths[0] points first.
        short[] finalPoints = new short[(lengths[0] + lengths[1]) << 1];
        for (int i = 0; i < lengths[0] << 1; i++)
            finalPoints[i] = (short) (correctedReference[i]);
        for (int i = 0; i < lengths[1] << 1; i++)
            finalPoints[i + (lengths[0] << 1)] = (short) (reversedReference[i]);
        correctedReference = null;
        reversedReference = null;
        successCode[0] = 0;
        return finalPoints;
    }

    /*
     * Helper method to build a scan line of ten distinct pixels through a midpoint along a direction vector.
     */
    private void buildScanLine(short[][] points, int[] intersection, float[] xyBuf)
    {
        // Index 5 holds the corner. Indices 4 down to 0 are filled stepping against xyBuf and
        // indices 6 to 9 stepping along it.
        float[] midComponents = new float[2];
        int currentIndex = 5;
        points[currentIndex][0] = (short) intersection[0];
        points[currentIndex][1] = (short) intersection[1];
        int count = 0;
        short next_u_point = 0;
        short next_v_point = 0;
        currentIndex--;
        // Each pass adds one more step of xyBuf and rounds. A position equal to the pixel just
        // stored is skipped without moving the index, so neighbouring entries are distinct pixels.
        // For example, corner (10,10) with direction (0.6,0.8) gives (9,9), then (9,8), then (8,8)
        // going backwards.
        while (currentIndex != -1)
        {
            if (count == 0)
            {
                midComponents[0] = xyBuf[0];
                midComponents[1] = xyBuf[1];
                count++;
            }
            else
            {
                midComponents[0] += xyBuf[0];
                midComponents[1] += xyBuf[1];
            }
            // Rounding adds 0.5 and truncates, which rounds to the nearest pixel for non-negative
            // coordinates.
            next_u_point = (short) (intersection[1] - midComponents[1] + 0.5);
            next_v_point = (short) (intersection[0] - midComponents[0] + 0.5);
            if (next_u_point == points[currentIndex + 1][1] && next_v_point == points[currentIndex + 1][0])
                continue;
            else
            {
                points[currentIndex][0] = next_v_point;
                points[currentIndex][1] = next_u_point;
                currentIndex--;
            }
        }
        currentIndex = 5 + 1;
        count = 0;
        // Stops after index 9 is written, so the forward side has four points against five on the
        // backward side.
        while (currentIndex != 5 + 5)
        {
            if (count == 0)
            {
                midComponents[0] = xyBuf[0];
                midComponents[1] = xyBuf[1];
                count++;
            }
            else
            {
                midComponents[0] += xyBuf[0];
                midComponents[1] += xyBuf[1];
            }
            next_u_point = (short) (intersection[1] + midComponents[1] + 0.5);
            next_v_point = (short) (intersection[0] + midComponents[0] + 0.5);
            if (next_u_point == points[currentIndex - 1][1] && next_v_point == points[currentIndex - 1][0])
                continue;
            else
            {
                points[currentIndex][0] = next_v_point;
                points[currentIndex][1] = next_u_point;
                currentIndex++;
            }
        }
    }

    /*
     * Casts rays from a start point to each scan line point, keeps the ray crossing the most
     * dark-to-light edges and traces each of those edges to its outermost point.
     */
    private int[] scanEdgePoints(byte[] binarizedImage, int width, int height,
            short[] scanningPoint1, int sp1_displace, short[][] scanningPoint2,
            short[] midPoint, int mp_displace, short[] scanningPoint3,
            int sp3_displace, int axis, int[] edgePoints, int[] lengths, int lengthIndex, int[] successCode)
    {
        // For each of the ten rays, rayEdges stores four ints per set-to-unset transition: the
        // last set pixel, then the first unset pixel.
        int[][] rayEdges = new int[10][];
        float[] constantTerms = new float[10];
        float[][] lineVectors = new float[10][2];
        float[] base = new float[2];
        // edgeCounts[i] is the number of transitions on ray i. The ray with the most transitions
        // becomes bestRay.
        int[] edgeCounts = new int[10];
        int bestEdgeCount = 0;
        int bestRay = 0;
        int[] basePoint = new int[2];
        int[] nextPoint = new int[2];
        int[] previousPoint = new int[2];
        float[] direction = new float[2];
        int[] closeStart = new int[2];
        int[] closeEnd = new int[2];
        int[] lineStart = new int[2];
        int[] launch_vector = new int[2];
        int[] directionClassifyBuf = new int[1];
        short[] trace_result = null;
        int[] trace_result_length = new int[1];
        // Ray i runs from the start point to scan-line point i, and constantTerms[i] holds its
        // length, which normalises the ray's direction.
        for (int i = 0; i < 10; i++)
        {
            float dx = scanningPoint2[i][0] - scanningPoint1[sp1_displace + 0];
            float dy = scanningPoint2[i][1] - scanningPoint1[sp1_displace + 1];
            constantTerms[i] = (float) Math.sqrt(dx * dx + dy * dy);
            lineVectors[i][0] = dx / constantTerms[i];
            lineVectors[i][1] = dy / constantTerms[i];
            rayEdges[i] = null;
            edgeCounts[i] = 0;
        }
        // The shared edge buffer is sized from ray 0's length, with room for that many transitions
        // of four ints each.
        int[] edgeBuffer = new int[(int) constantTerms[0] * 4];
        for (int index1 = 0; index1 < 10; index1++)
        {
            basePoint[0] = scanningPoint1[sp1_displace + 0];
            basePoint[1] = scanningPoint1[sp1_displace + 1];
            // Step back from the scan line point until a different pixel is reached
            nextPoint[0] = scanningPoint2[index1][0];
            // Steps back from scan point i along the ray until the rounded position changes,
            // giving the last pixel the walks below may reach.
            nextPoint[1] = scanningPoint2[index1][1];
            int dint0 = 1;
            while (nextPoint[0] == scanningPoint2[index1][0] && nextPoint[1] == scanningPoint2[index1][1])
            {
                nextPoint[0] = (int) (scanningPoint2[index1][0] - dint0 * lineVectors[index1][0] + .5);
                nextPoint[1] = (int) (scanningPoint2[index1][1] - dint0 * lineVectors[index1][1] + .5);
                dint0++;
            }
            int steps = 0;
            int found_point_in_array = 0;
            // Walks from the start one unit at a time until it lands on a pixel equal to 1. It
            // gives up when within one pixel of nextPoint in both coordinates, and then reports 1
            // while returning edgePoints as passed in.
            while (found_point_in_array == 0 && (Math.abs(basePoint[0] - nextPoint[0]) > 1 || Math.abs(basePoint[1] - nextPoint[1]) > 1))
            {
                if (steps == 0)
                {
                    base[0] = lineVectors[index1][0];
                    base[1] = lineVectors[index1][1];
                }
                else
                {
                    base[0] += lineVectors[index1][0];
                    base[1] += lineVectors[index1][1];
                }
                basePoint[0] = (int) (scanningPoint1[sp1_displace + 0] + base[0] + .5);
                basePoint[1] = (int) (scanningPoint1[sp1_displace + 1] + base[1] + .5);
                // Pixel index is first * height + second, the layout used throughout.
                if (binarizedImage[basePoint[0] * height + basePoint[1]] == 1)
                    found_point_in_array = 1;
                steps++;
            }
            if (found_point_in_array == 0)
            {
                edgeBuffer = null;
                successCode[0] = 1;
                return edgePoints;
            }
            int index0 = 0;
            // Record every transition from a set pixel to an unset one
            while ((Math.abs(basePoint[0] - nextPoint[0]) > 1) || (Math.abs(basePoint[1] - nextPoint[1]) > 1))
            {
                // Keeps walking the same ray up to nextPoint and records each step from a pixel
                // equal to 1 onto a pixel equal to 0.
                previousPoint[0] = basePoint[0];
                previousPoint[1] = basePoint[1];
                base[0] += lineVectors[index1][0];
                base[1] += lineVectors[index1][1];
                basePoint[0] = (int) (scanningPoint1[sp1_displace + 0] + base[0] + .5);
                basePoint[1] = (int) (scanningPoint1[sp1_displace + 1] + base[1] + .5);
                if (binarizedImage[previousPoint[0] * height + previousPoint[1]] == 1 && binarizedImage[basePoint[0] * height + basePoint[1]] == 0)
                {
                    int codeIndex = index0 << 2;
                    edgeBuffer[codeIndex] = previousPoint[0];
                    edgeBuffer[codeIndex + 1] = previousPoint[1];
                    edgeBuffer[codeIndex + 2] = basePoint[0];
                    edgeBuffer[codeIndex + 3] = basePoint[1];
                    edgeCounts[index1]++;
                    index0++;
                }
            }
            // Each ray keeps a compact copy of its transitions, because edgeBuffer is reused by
            // the next ray.
            rayEdges[index1] = new int[edgeCounts[index1] * 4];
            for (int i = 0; i < edgeCounts[index1] * 4; i++)
                rayEdges[index1][i] = edgeBuffer[i];
            // The strict comparison keeps the earliest ray on ties. If no ray has a transition,
            // bestEdgeCount stays 0 and an empty result is returned.
            if (bestEdgeCount < edgeCounts[index1])
            {
                bestEdgeCount = edgeCounts[index1];
                bestRay = index1;
            }
        }
        for (int index0 = 0; index0 < 10; index0++)
        {
            if (index0 != bestRay)
                rayEdges[index0] = null;
        }
        edgeBuffer = null;
        // The binary image is copied into the shared ArrayUtil.byteBuffer, which must hold width *
        // height bytes, so the closing line below leaves binarizedImage unchanged.
        // sampleAndBinarize later reuses the same buffer as its mask.
        byte[] closedImage = ArrayUtil.byteBuffer;
        for (int i = 0; i < width * height; i++)
            closedImage[i] = binarizedImage[i];
        // closeStart is one unit from the start point toward midPoint.
        float dx = midPoint[mp_displace + 0] - scanningPoint1[sp1_displace + 0];
        float dy = midPoint[mp_displace + 1] - scanningPoint1[sp1_displace + 1];
        float midLineLengthTemp = (float) Math.sqrt((dx * dx) + (dy * dy));
        direction[1] = dy / midLineLengthTemp;
        direction[0] = dx / midLineLengthTemp;
        closeStart[0] = (short) (scanningPoint1[sp1_displace + 0] + direction[0] + .5);
        closeStart[1] = (short) (scanningPoint1[sp1_displace + 1] + direction[1] + .5);
        // closeEnd is one unit from the chosen scan point toward scanningPoint3.
        dx = scanningPoint3[sp3_displace + 0] - scanningPoint2[bestRay][0];
        dy = scanningPoint3[sp3_displace + 1] - scanningPoint2[bestRay][1];
        midLineLengthTemp = (float) Math.sqrt((dx * dx) + (dy * dy));
        direction[1] = dy / midLineLengthTemp;
        direction[0] = dx / midLineLengthTemp;
        closeEnd[0] = (short) (scanningPoint2[bestRay][0] + direction[0] + .5);
        closeEnd[1] = (short) (scanningPoint2[bestRay][1] + direction[1] + .5);
        dx = closeEnd[0] - closeStart[0];
        dy = closeEnd[1] - closeStart[1];
        midLineLengthTemp = (float) Math.sqrt((dx * dx) + (dy * dy));
        direction[0] = (closeEnd[0] - closeStart[0]) / midLineLengthTemp;
        direction[1] = (closeEnd[1] - closeStart[1]) / midLineLengthTemp;
        // Draw a closing line between both ends so the outline trace cannot leak
        basePoint[0] = closeStart[0];
        // Sets the pixels on the segment from closeStart to just short of closeEnd to 1. The walk
        // stops once it is within one pixel of the pixel one step before closeEnd.
        basePoint[1] = closeStart[1];
        int currentLocation = basePoint[0] * height + basePoint[1];
        if (closedImage[currentLocation] == 0)
            closedImage[currentLocation] = 1;
        lineStart[0] = closeStart[0];
        lineStart[1] = closeStart[1];
        nextPoint[0] = closeEnd[0];
        nextPoint[1] = closeEnd[1];
        int dint0 = 1;
        while (nextPoint[0] == closeEnd[0] && nextPoint[1] == closeEnd[1])
        {
            nextPoint[0] = (short) (closeEnd[0] - dint0 * direction[0] + .5);
            nextPoint[1] = (short) (closeEnd[1] - dint0 * direction[1] + .5);
            dint0++;
        }
        dint0 = 0;
        while ((Math.abs(basePoint[0] - nextPoint[0]) > 1) || (Math.abs(basePoint[1] - nextPoint[1]) > 1))
        {
            if (dint0 == 0)
            {
                base[0] = direction[0];
                base[1] = direction[1];
            }
            else
            {
                base[0] += direction[0];
                base[1] += direction[1];
            }
            basePoint[0] = (short) (closeStart[0] + base[0] + .5);
            basePoint[1] = (short) (closeStart[1] + base[1] + .5);
            currentLocation = basePoint[0] * height + basePoint[1];
            if (closedImage[currentLocation] == 0)
                closedImage[currentLocation] = 1;
            dint0++;
        }
        int[] newCodes = new int[bestEdgeCount << 1];
        // Line through the start point and the chosen scan line point: lineA * x + lineB * y + line_bias = 0
        float lineA = scanningPoint2[bestRay][1] - scanningPoint1[sp1_displace + 1];
        // Coefficients of the line through the start point and the chosen scan point. The first
        // coordinate pairs with lineA, and both defining points give 0.
        float lineB = scanningPoint1[sp1_displace + 0] - scanningPoint2[bestRay][0];
        float line_bias = scanningPoint1[sp1_displace + 1] * scanningPoint2[bestRay][0]
                - scanningPoint2[bestRay][1] * scanningPoint1[sp1_displace + 0];
        // The sum is shifted right by 2, since + binds tighter than >>, giving the floor of the
        // mean of the four points. For example, a sum of 41 gives 10.
        int midPointx = scanningPoint1[sp1_displace + 1] + scanningPoint2[bestRay][1]
                + midPoint[mp_displace + 1] + scanningPoint3[sp3_displace + 1] >> 2;
        int midPointy = scanningPoint1[sp1_displace + 0] + scanningPoint2[bestRay][0]
                + midPoint[mp_displace + 0] + scanningPoint3[sp3_displace + 0] >> 2;
        // The sign and size of line_eval0 tell which side of the line the mean point lies on and
        // how far; this chooses the comparison used for every edge below.
        float line_eval0 = midPointy * lineA + midPointx * lineB + line_bias;
        for (int i = 0; i < bestEdgeCount; i++)
        {
            int index1 = i << 2;
            int pgetindex1 = index1 + 1;
            int index2 = index1 + 2;
            int index3 = index1 + 3;
            int index0 = i << 1;
            // The step from the unset pixel back to the set pixel, classified for this axis, gives
            // traceOutline its starting direction.
            launch_vector[0] = rayEdges[bestRay][index1] - rayEdges[bestRay][index2];
            launch_vector[1] = rayEdges[bestRay][pgetindex1] - rayEdges[bestRay][index3];
            successCode[0] = classifyDirection(launch_vector, axis, directionClassifyBuf);
            if (successCode[0] != 0)
            {
                rayEdges[bestRay] = null;
                return null;
            }
            // Forces the edge's unset pixel back to 0 in the closed copy, in case the closing line
            // set it.
            closedImage[rayEdges[bestRay][index2] * height + rayEdges[bestRay][index3]] = 0;
            // The trace starts at the edge's unset pixel in the closed copy. The previous
            // trace_result array is passed back in.
            trace_result = ImageProcessor.getInstance().traceOutline(trace_result, trace_result_length,
                                        rayEdges[bestRay][index2], rayEdges[bestRay][index3], directionClassifyBuf[0],
                                        closedImage, width, height, 0, successCode, -1, axis);
            // A code of 2 ends the scan with null; a code of 1 keeps the raw edge pixel instead of
            // a traced point.
            if (successCode[0] == 2)
            {
                rayEdges[bestRay] = null;
                return null;
            }
            else if (successCode[0] == 1)
            {
                // Fall back to the raw edge point if the trace fails
                newCodes[index0] = (short) rayEdges[bestRay][index2];
                // The raw pixel is stored as is, with no side test against the line.
                newCodes[index0 + 1] = (short) rayEdges[bestRay][index3];
            }
            else
            {
                // Keep the traced point farthest from the line, on the side away from the centre
                if (line_eval0 >= 0)
                {
                    // Starting from line_eval0 means only traced points whose line value goes
                    // beyond the mean point's value are taken, and the most extreme one wins. If
                    // none qualifies, the pair keeps its initial 0,0. For example, with a mean
                    // value of 12, traced values 5, -3 and 8 give the point at -3.
                    float line_eval = line_eval0;
                    for (int j = 0; j < trace_result_length[0]; j++)
                    {
                        int first = j << 1;
                        int second = first + 1;
                        float result1 = trace_result[first] * lineA + trace_result[second] * lineB + line_bias;
                        if (result1 < line_eval)
                        {
                            line_eval = result1;
                            newCodes[index0] = trace_result[first];
                            newCodes[index0 + 1] = trace_result[second];
                        }
                    }
                }
                else
                {
                    // Mirror case for a mean point on the negative side: the largest value above
                    // line_eval0 wins.
                    float line_eval = line_eval0;
                    for (int j = 0; j < trace_result_length[0]; j++)
                    {
                        int first = j << 1;
                        int second = first + 1;
                        float result1 = trace_result[first] * lineA + trace_result[second] * lineB + line_bias;
                        if (result1 > line_eval)
                        {
                            line_eval = result1;
                            newCodes[index0] = trace_result[first];
                            newCodes[index0 + 1] = trace_result[second];
                        }
                    }
                }
                trace_result = null;
            }
        }
        rayEdges[bestRay] = null;
        // lengths is written only on success, as the number of points in newCodes (two ints each).
        lengths[lengthIndex + 0] = bestEdgeCount;
        successCode[0] = 0;
        return newCodes;
    }

    /*
     * Traces the outline from each of the four extreme points and looks for two roughly perpendicular
     * rays. On success the rays, their lengths and the two far corner points are returned.
     */
    private int findRidges(byte[] binarizedImage, int width, int height, short[][] maximaLines,
                            int[] firstLength, int[] secondLength, int[] extremes, int sizeLimiter, float[] points_a,
                            int offA, float[] points_b, int offB)
    {
        // first[k] holds the straight part of contour k and second[k] the segment that ended it.
        // Slot 2 is the third contour, traced from the end of one of the first two.
        short[][] first = new short[][] { null, null, null };
        short[][] second = new short[][] { null, null, null };
        // traced receives the two arrays from each traceContour call before they are moved into
        // first and second.
        short[][] traced = new short[][] { null, null };
        // rayLengths counts points, including the seed, in first[0], first[1] and first[2].
        int[] rayLengths = new int[] { 0, 0, 0 };
        int[] seed = new int[4];
        int[] status = new int[1];
        short[] farthest = new short[2];
        int side = -1;
        // side runs through 0 to 3, selecting the four-int group side * 4 of extremes as the seed
        // for both contours.
        while (side < 3)
        {
            side++;
            int line = 0;
            while (line < 2)
            {
                // line serves both as the axis that orders direction codes and as the slot that
                // receives the length.
                status[0] = traceContour(binarizedImage, width, height, extremes, side << 2, line,
                        sizeLimiter, traced, rayLengths, line);
                if (status[0] == 0)
                {
                    first[line] = traced[0];
                    traced[0] = null;
                    second[line] = traced[1];
                    traced[1] = null;
                    line++;
                    continue;
                }
                // If the second trace fails, the arrays from the first are dropped before leaving
                // the loop.
                for (int k = 0; k < line; k++)
                {
                    first[k] = null;
                    second[k] = null;
                }
                break;
            }
            // A length of 1 means the contour's first segment was already not straight, so only
            // the seed was collected. When both contours are like this, or a trace failed, the
            // side is skipped.
            if (rayLengths[0] == 1 && rayLengths[1] == 1 || status[0] != 0)
            {
                for (int k = 0; k < 2; k++)
                {
                    first[k] = null;
                    second[k] = null;
                }
            }
            else
            {
                int found = 0;
                int candidate = 0;
                while (found == 0 && candidate < 2)
                {
                    // (sizeLimiter - 1) << 1 is the length of second[candidate]. The seed is its
                    // last point, with the point before it as the neighbour, so the third contour
                    // continues from where that ray stopped.
                    int tailEnd = sizeLimiter - 1 << 1;
                    seed[0] = second[candidate][tailEnd - 2];
                    seed[1] = second[candidate][tailEnd - 1];
                    seed[2] = second[candidate][tailEnd - 4];
                    seed[3] = second[candidate][tailEnd - 3];
                    status[0] = traceContour(binarizedImage, width, height, seed, 0, candidate, sizeLimiter,
                            traced, rayLengths, 2);
                    // A failed third trace just moves on to the other candidate.
                    if (status[0] != 0)
                    {
                        candidate++;
                        continue;
                    }
                    // The third ray must hold more than 2 * sizeLimiter points. For example, a
                    // limit of 9 needs at least 19.
                    if (rayLengths[2] <= sizeLimiter << 1)
                    {
                        traced[0] = null;
                        traced[1] = null;
                        candidate++;
                        continue;
                    }
                    float[][] normals = new float[2][2];
                    first[2] = traced[0];
                    traced[0] = null;
                    second[2] = traced[1];
                    traced[1] = null;
                    int own;
                    int other;
                    if (candidate == 0)
                    {
                        own = 0;
                        other = 1;
                    }
                    else
                    {
                        own = 1;
                        other = 0;
                    }
                    // Vector from the last point of ray own to the last point of ray other. If it
                    // is shorter than 10 pixels, the whole side is given up, not just this
                    // candidate.
                    float negY = -(float) first[own][(rayLengths[own] << 1) - 1];
                    float negX = -(float) first[own][(rayLengths[own] << 1) - 2];
                    float dy = negY + first[other][(rayLengths[other] << 1) - 1];
                    float dx = negX + first[other][(rayLengths[other] << 1) - 2];
                    float length = (float) Math.sqrt(dy * dy + dx * dx);
                    if (length < 10.0f)
                    {
                        for (int k = 0; k < 3; k++)
                        {
                            first[k] = null;
                            second[k] = null;
                        }
                        break;
                    }
                    normals[0][0] = dx / length;
                    normals[0][1] = dy / length;
                    // Direction of the third ray from its first point to its last point, which
                    // must also span at least 10 pixels.
                    float dy2 = first[2][(rayLengths[2] << 1) - 1] - first[2][1];
                    float dx2 = first[2][(rayLengths[2] << 1) - 2] - first[2][0];
                    float length2 = (float) Math.sqrt(dy2 * dy2 + dx2 * dx2);
                    if (length2 < 10.0f)
                    {
                        first[2] = null;
                        second[2] = null;
                        candidate++;
                        continue;
                    }
                    normals[1][0] = dx2 / length2;
                    normals[1][1] = dy2 / length2;
                    // Accept the third ray when it is roughly perpendicular to the first two
                    if (Math.abs(normals[0][0] * normals[1][0] + normals[0][1] * normals[1][1]) <= 0.5)
                    {
                        // The accepted |cos| of at most 0.5 means the third ray lies between 60
                        // and 120 degrees from the line joining the two ray ends.
                        found = 1;
                        break;
                    }
                    first[2] = null;
                    second[2] = null;
                    candidate++;
                }
                if (found == 1)
                {
                    // steps is the number of points held in each ending segment.
                    int steps = sizeLimiter - 1;
                    if (candidate == 0)
                    {
                        // points_a gets the point farthest from the third ray's start, taken from
                        // that ray's tail or its ending segment. points_b gets the point farthest
                        // from ray 0's last point, taken along ray 1's tail or ending segment.
                        pickFarthestPoint(farthest, first[2], 0, second[2], 0, steps, first[2], rayLengths[2], sizeLimiter);
                        points_a[offA + 0] = farthest[0];
                        points_a[offA + 1] = farthest[1];
                        pickFarthestPoint(farthest, first[0], (rayLengths[0] << 1) - 2, second[1], 0, steps, first[1], rayLengths[1], sizeLimiter);
                        points_b[offB + 0] = farthest[0];
                        points_b[offB + 1] = farthest[1];
                        // The third ray becomes the first output line, and ray 0 reversed followed
                        // by ray 1 becomes the second.
                        maximaLines[0] = first[2];
                        first[2] = null;
                        firstLength[0] = rayLengths[2];
                        // Both rays start at the same seed point, so the copy below skips ray 1's
                        // first point. For example, rays of 30 and 25 points join into 54.
                        secondLength[0] = rayLengths[0] + rayLengths[1] - 1;
                        maximaLines[1] = new short[secondLength[0] << 1];
                        // Join the first ray reversed with the second ray
                        int end = rayLengths[0] << 1;
                        // Ray 0 is copied from its last point back to its seed, then ray 1 from
                        // its second point onward, so the joined line runs end to end through the
                        // seed.
                        short[] joined = maximaLines[1];
                        short[] head = first[0];
                        int pos = 0;
                        for (int k = end - 2; k >= 0; k -= 2)
                        {
                            joined[pos++] = head[k];
                            joined[pos++] = head[k + 1];
                        }
                        short[] tail = first[1];
                        int begin = 2;
                        int stop = rayLengths[1] << 1;
                        for (int k = begin; k < stop; k++)
                        {
                            joined[pos++] = tail[k];
                        }
                        for (int k = 0; k < 2; k++)
                        {
                            first[k] = null;
                            second[k] = null;
                        }
                        second[2] = null;
                        return 0;
                    }
                    // Candidate 1 mirrors candidate 0. The third ray's far point goes to points_b,
                    // the point reached from ray 1's end along ray 0 goes to points_a, and the two
                    // output lines swap places.
                    pickFarthestPoint(farthest, first[2], 0, second[2], 0, steps, first[2], rayLengths[2], sizeLimiter);
                    points_b[offB + 0] = farthest[0];
                    points_b[offB + 1] = farthest[1];
                    pickFarthestPoint(farthest, first[1], (rayLengths[1] << 1) - 2, second[0], 0, steps, first[0], rayLengths[0], sizeLimiter);
                    points_a[offA + 0] = farthest[0];
                    points_a[offA + 1] = farthest[1];
                    maximaLines[1] = first[2];
                    first[2] = null;
                    // Joined length, counting the shared seed once.
                    firstLength[0] = rayLengths[0] + rayLengths[1] - 1;
                    secondLength[0] = rayLengths[2];
                    maximaLines[0] = new short[firstLength[0] << 1];
                    int end = rayLengths[0] << 1;
                    short[] joined = maximaLines[0];
                    short[] head = first[0];
                    int pos = 0;
                    for (int k = end - 2; k >= 0; k -= 2)
                    {
                        joined[pos++] = head[k];
                        joined[pos++] = head[k + 1];
                    }
                    short[] tail = first[1];
                    int begin = 2;
                    int stop = rayLengths[1] << 1;
                    for (int k = begin; k < stop; k++)
                    {
                        joined[pos++] = tail[k];
                    }
                    for (int k = 0; k < 2; k++)
                    {
                        first[k] = null;
                        second[k] = null;
                    }
                    second[2] = null;
                    return 0;
                }
                // No candidate passed the tests, so everything is dropped and the next side is
                // tried.
                for (int k = 0; k < 3; k++)
                {
                    first[k] = null;
                    second[k] = null;
                }
            }
        }
        // All four sides failed to give two rays and a roughly perpendicular third one.
        return 1;
    }

    /*
     * Samples the grid through the homography of its corners, thresholds the samples, corrects the
     * corners from the border patterns and then reads one bit per cell into bitOutput.
     */
    private int sampleAndBinarize(short[] grayImage, int width, int height,
            float[] pointset, int gridSize, byte[] bitOutput)
    {
        // Receives the computeHomography mapping of the current corners. The warp and each
        // adjustCorner call read it.
        float[] homographyInputPoints = new float[8];
        int[] roi = new int[4];
        // Border tests compare a mean of samples against these limits. Rows at the top and columns
        // on the right use upperBound; columns on the left and rows at the bottom use lowerBound,
        // except the right column test for the third corner, which uses upperBound.
        float lowerBound = 0.5f;
        float upperBound = 0.55f;
        // The nine probe offsets in row-major order; index 4 is (0,0).
        int[][] offsets = new int[][] {
                { -1, -1 }, { -1, 0 }, { -1, 1 },
                { 0, -1 }, { 0, 0 }, { 0, 1 },
                { 1, -1 }, { 1, 0 }, { 1, 1 }
        };
        int[] offsetScores = new int[9];
        int[] blockSums = new int[9];
        int[] cellCenter = new int[2];
        int[] probe = new int[2];
        // Only cells 1 to gridSize-2 in each direction are read from the image, because the border
        // cells are filled from a fixed pattern.
        int inner = gridSize - 1;
        int[] err = new int[1];
        ImageProcessor.getInstance().computeHomography(pointset, homographyInputPoints);
        // The roi spans -3 to 3*gridSize+2 in both directions: three samples per module plus a
        // three-sample margin on each side. For example, gridSize 10 gives sampleSize 36.
        roi[0] = -3;
        roi[1] = 3 * gridSize + 2;
        roi[2] = -3;
        roi[3] = 3 * gridSize + 2;
        int sampleSize = 3 * (gridSize + 2);
        int sampleArea = sampleSize * sampleSize;
        short[] samples;
        short[] transposed;
        byte[] mask;
        byte[] binary;
        // When the sample square fits inside both image dimensions, the shared ArrayUtil arrays
        // are used. Otherwise new arrays are made, except that samples still uses shortBuffer when
        // the square is under twice the image area.
        if (sampleSize <= height && sampleSize <= width)
        {
            samples = ArrayUtil.shortBuffer;
            transposed = ArrayUtil.shortTable;
            mask = ArrayUtil.byteBuffer;
            binary = ArrayUtil.byteBuffer2;
        }
        else
        {
            if (sampleArea < height * width * 2)
            {
                samples = ArrayUtil.shortBuffer;
            }
            else
            {
                samples = new short[sampleArea];
            }
            transposed = new short[sampleArea];
            mask = new byte[sampleArea];
            binary = new byte[sampleArea];
        }
        err[0] = ImageProcessor.getInstance().warpBilinear(roi, 3 * gridSize, 3 * gridSize,
                homographyInputPoints, grayImage, width, height, samples);
        if (err[0] != 0)
        {
            return err[0];
        }
        int index = 0;
        // Builds the transpose: transposed[x * sampleSize + y] = samples[y * sampleSize + x].
        for (int x = 0; x < sampleSize; x++)
        {
            int source = -sampleSize + x;
            for (int y = 0; y < sampleSize; y++)
            {
                source += sampleSize;
                transposed[index++] = samples[source];
            }
        }
        // Each orientation is thresholded on its own, and the two results are then merged.
        err[0] = ImageProcessor.getInstance().binarizeAdaptive(samples, mask, sampleSize, sampleSize, 5, 10);
        if (err[0] != 0)
        {
            return err[0];
        }
        err[0] = ImageProcessor.getInstance().binarizeAdaptive(transposed, binary, sampleSize, sampleSize, 5, 10);
        if (err[0] != 0)
        {
            return err[0];
        }
        index = 0;
        // Merges the transposed result back into mask's layout. For 0/1 values, (a + b) >> 1 is 1
        // only when both are 1; for example, (1 + 0) >> 1 is 0.
        for (int x = 0; x < sampleSize; x++)
        {
            int target = -sampleSize + x;
            for (int y = 0; y < sampleSize; y++)
            {
                target += sampleSize;
                mask[target] = (byte) (mask[target] + binary[index++] >> 1);
            }
        }
        // The border search below reads binary. The status from this call is overwritten before it
        // is read.
        err[0] = ImageProcessor.getInstance().filterLocalMaxima(samples, mask, binary, sampleSize, sampleSize, 2, 16);
        // Each border test averages the half of the border next to its corner: (sampleSize - 6) >>
        // 1 samples, or 15 for gridSize 10.
        int halfColumns = sampleSize - 6 >> 1;
        int halfRows = halfColumns;
        // Correct the first corner from the top and left borders
        int topRow = 2;
        // Tests rows 2, 3 and 4 across columns 3 to half+2 and stops at the first row whose mean
        // is below upperBound, or at row 4. Row 3 is where the margin puts the grid's first
        // sample.
        int rowStart = sampleSize;
        for (; topRow <= 4; topRow++)
        {
            float sum = 0.0f;
            rowStart += sampleSize;
            for (int k = 3; k < halfRows + 3; k++)
            {
                sum += binary[rowStart + k];
            }
            if (sum / halfRows < upperBound || topRow == 4)
            {
                break;
            }
        }
        // Same search for columns 2 to 4, averaging rows 3 to half+2 of each column against
        // lowerBound.
        int leftColumn = 2;
        int columnBase = sampleSize << 1;
        for (; leftColumn <= 4; leftColumn++)
        {
            float sum = 0.0f;
            int position = columnBase + leftColumn;
            for (int k = 3; k < halfColumns + 3; k++)
            {
                position += sampleSize;
                sum += binary[position];
            }
            if (sum / halfColumns < lowerBound || leftColumn == 4)
            {
                break;
            }
        }
        // Only a border found away from its nominal row or column moves the corner. All four
        // corrections use the first homography, which is recomputed only after the fourth.
        if (topRow != 3 || leftColumn != 3)
        {
            // Offsets are given relative to sample 3, so the found row and column become positions
            // in the grid's sample frame; corner 0 is stored in pointset[0] and pointset[4].
            adjustCorner(topRow - 3, leftColumn - 3, pointset, 4, pointset, 0, homographyInputPoints, 3 * gridSize, 3 * gridSize);
        }
        // Second corner from the top and right borders
        int topRow2 = 2;
        // Same row test, over the right half of the top rows.
        int rowStart2 = sampleSize;
        for (; topRow2 <= 4; topRow2++)
        {
            float sum = 0.0f;
            rowStart2 += sampleSize;
            for (int k = sampleSize - 3 - halfRows; k < sampleSize - 3; k++)
            {
                sum += binary[rowStart2 + k];
            }
            if (sum / halfRows < upperBound || topRow2 == 4)
            {
                break;
            }
        }
        // Tests columns from sampleSize-3 down to sampleSize-5; the nominal right border is
        // sampleSize-4.
        int rightColumn = sampleSize - 3;
        int columnBase2 = sampleSize << 1;
        for (; rightColumn >= sampleSize - 5; rightColumn--)
        {
            float sum = 0.0f;
            int position = columnBase2 + rightColumn;
            for (int k = 3; k < halfColumns + 3; k++)
            {
                position += sampleSize;
                sum += binary[position];
            }
            if (sum / halfColumns < upperBound || rightColumn == sampleSize - 5)
            {
                break;
            }
        }
        if (topRow2 != 3 || rightColumn != sampleSize - 4)
        {
            // rightColumn - 3 is a position in the sample frame: at the nominal sampleSize-4 it is
            // 3*gridSize-1, which adjustCorner maps to the far side.
            adjustCorner(topRow2 - 3, rightColumn - 3, pointset, 5, pointset, 1, homographyInputPoints, 3 * gridSize, 3 * gridSize);
        }
        // Third corner from the bottom and right borders
        int bottomRow = sampleSize - 3;
        // The bottom rows are tested from sampleSize-3 upward, and rowStart3 steps back one row
        // before each test.
        int rowStart3 = (sampleSize - 2) * sampleSize;
        for (; bottomRow >= sampleSize - 5; bottomRow--)
        {
            float sum = 0.0f;
            rowStart3 -= sampleSize;
            for (int k = sampleSize - 3 - halfRows; k < sampleSize - 3; k++)
            {
                sum += binary[rowStart3 + k];
            }
            if (sum / halfRows < lowerBound || bottomRow == sampleSize - 5)
            {
                break;
            }
        }
        // The right column test here averages the lower rows, walking up from row sampleSize-4.
        int rightColumn2 = sampleSize - 3;
        int columnBase3 = (sampleSize - 3) * sampleSize;
        for (; rightColumn2 >= sampleSize - 5; rightColumn2--)
        {
            float sum = 0.0f;
            int position = columnBase3 + rightColumn2;
            for (int k = 3; k < halfColumns + 3; k++)
            {
                position -= sampleSize;
                sum += binary[position];
            }
            if (sum / halfColumns < upperBound || rightColumn2 == sampleSize - 5)
            {
                break;
            }
        }
        if (bottomRow != sampleSize - 4 || rightColumn2 != sampleSize - 4)
        {
            adjustCorner(bottomRow - 3, rightColumn2 - 3, pointset, 6, pointset, 2, homographyInputPoints, 3 * gridSize, 3 * gridSize);
        }
        // Fourth corner from the bottom and left borders
        int bottomRow2 = sampleSize - 3;
        // Same bottom-row test over the left half of the columns.
        int rowStart4 = (sampleSize - 2) * sampleSize;
        for (; bottomRow2 >= sampleSize - 5; bottomRow2--)
        {
            float sum = 0.0f;
            rowStart4 -= sampleSize;
            for (int k = 3; k < halfRows + 3; k++)
            {
                sum += binary[rowStart4 + k];
            }
            if (sum / halfRows < lowerBound || bottomRow2 == sampleSize - 5)
            {
                break;
            }
        }
        // The left column test for the fourth corner averages the lower rows, walking upward.
        int leftColumn2 = 2;
        int columnBase4 = (sampleSize - 3) * sampleSize;
        for (; leftColumn2 <= 4; leftColumn2++)
        {
            float sum = 0.0f;
            int position = columnBase4 + leftColumn2;
            for (int k = 3; k < halfColumns + 3; k++)
            {
                position -= sampleSize;
                sum += binary[position];
            }
            if (sum / halfColumns < lowerBound || leftColumn2 == 4)
            {
                break;
            }
        }
        if (bottomRow2 != sampleSize - 4 || leftColumn2 != 3)
        {
            adjustCorner(bottomRow2 - 3, leftColumn2 - 3, pointset, 7, pointset, 3, homographyInputPoints, 3 * gridSize, 3 * gridSize);
        }
        // Resample with the corrected corners
        ImageProcessor.getInstance().computeHomography(pointset, homographyInputPoints);
        // The second warp overwrites samples with the corrected view; the transpose, thresholding
        // and merge repeat as in the first pass.
        err[0] = ImageProcessor.getInstance().warpBilinear(roi, 3 * gridSize, 3 * gridSize,
                homographyInputPoints, grayImage, width, height, samples);
        if (err[0] != 0)
        {
            return err[0];
        }
        index = 0;
        for (int x = 0; x < sampleSize; x++)
        {
            int source = -sampleSize + x;
            for (int y = 0; y < sampleSize; y++)
            {
                source += sampleSize;
                transposed[index++] = samples[source];
            }
        }
        err[0] = ImageProcessor.getInstance().binarizeAdaptive(samples, mask, sampleSize, sampleSize, 5, 10);
        if (err[0] != 0)
        {
            return err[0];
        }
        err[0] = ImageProcessor.getInstance().binarizeAdaptive(transposed, binary, sampleSize, sampleSize, 5, 10);
        if (err[0] != 0)
        {
            return err[0];
        }
        index = 0;
        for (int x = 0; x < sampleSize; x++)
        {
            int target = -sampleSize + x;
            for (int y = 0; y < sampleSize; y++)
            {
                target += sampleSize;
                mask[target] = (byte) (mask[target] + binary[index++] >> 1);
            }
        }
        // The second pass passes no mask and 4 where the first pass passed 16, and then smooths
        // binary before the cells are read. Neither status is checked.
        err[0] = ImageProcessor.getInstance().filterLocalMaxima(samples, null, binary, sampleSize, sampleSize, 2, 4);
        err[0] = ImageProcessor.getInstance().smoothBinaryMask(binary, sampleSize, sampleSize);
        // Fixed border pattern: alternating first row and last column, solid first column and last row
        for (int i = 0; i < gridSize; i++)
        {
            // For gridSize 10: row 0 becomes 0101010101, column 0 of rows 1 to 9 is 0, the last
            // column of rows 1 to 9 is 0,1,0,1,0,1,0,1,0, and cells 1 to 8 of the last row are 0.
            bitOutput[i] = (byte) (i & 1);
        }
        int area = gridSize * gridSize;
        for (int i = gridSize; i < area; i += gridSize)
        {
            bitOutput[i] = 0;
        }
        // The loop stops below area + gridSize - 1, so its last write is index area - 1, the last
        // cell of the last row.
        int lastCell = area + (gridSize - 1);
        int parity = 0;
        for (int i = (gridSize << 1) - 1; i < lastCell; i += gridSize)
        {
            bitOutput[i] = (byte) (parity & 1);
            parity++;
        }
        int lastRowEnd = lastCell - gridSize;
        // Covers cells 1 to gridSize-2 of the last row; its two end cells are set by the column
        // loops.
        for (int i = lastRowEnd - gridSize + 2; i < lastRowEnd; i++)
        {
            bitOutput[i] = 0;
        }
        // Read each inner cell at the best aligned offset
        cellCenter[0] = 4;
        // Cell r covers samples 3r+3 to 3r+5, with its centre at 3r+4. cellCenter starts at 4 and
        // gains 3 before each use, so row 1 is read at sample 7.
        int rowBase = 0;
        for (int row = 1; row < inner; row++)
        {
            rowBase += gridSize;
            cellCenter[0] += 3;
            cellCenter[1] = 4;
            for (int col = 1; col < inner; col++)
            {
                // bestScore starts above any possible score. The highest possible is 9 blocks plus
                // the doubled centre block, each at most 4, giving 40.
                int bestScore = 10000;
                int bestOffset = -1;
                int bitIndex = rowBase + col;
                cellCenter[1] += 3;
                offsetScores[0] = 0;
                offsetScores[1] = 0;
                offsetScores[2] = 0;
                offsetScores[3] = 0;
                offsetScores[4] = 0;
                offsetScores[5] = 0;
                offsetScores[6] = 0;
                offsetScores[7] = 0;
                offsetScores[8] = 0;
                // For each probe offset, the 9x9 window around the probe is split into nine 3x3
                // blocks. A block with sum s (0 to 9) scores min(s, 9 - s), its distance from
                // being uniform, so a low total means the module edges line up with the block
                // edges.
                for (int k = 0; k < 9; k++)
                {
                    probe[0] = cellCenter[0] + offsets[k][0];
                    probe[1] = cellCenter[1] + offsets[k][1];
                    blockSums[0] = 0;
                    blockSums[1] = 0;
                    blockSums[2] = 0;
                    blockSums[3] = 0;
                    blockSums[4] = 0;
                    blockSums[5] = 0;
                    blockSums[6] = 0;
                    blockSums[7] = 0;
                    blockSums[8] = 0;
                    int top = probe[0] - 4;
                    int bottom = probe[0] + 4;
                    int left = probe[1] - 4;
                    int right = probe[1] + 4;
                    int r = -1;
                    // rowOffset starts one row above the window and moves down one row before each
                    // use.
                    int rowOffset = (top - 1) * sampleSize;
                    for (int y = top; y <= bottom; y++)
                    {
                        r++;
                        rowOffset += sampleSize;
                        int c = -1;
                        for (int x = left; x <= right; x++)
                        {
                            c++;
                            // r / 3 * 3 + c / 3 picks the block, for example r = 5 and c = 7 give
                            // block 5.
                            blockSums[r / 3 * 3 + c / 3] += binary[rowOffset + x];
                        }
                    }
                    for (int m = 0; m < 9; m++)
                    {
                        if (blockSums[m] > 4)
                        {
                            offsetScores[k] += 9 - blockSums[m];
                        }
                        else
                        {
                            offsetScores[k] += blockSums[m];
                        }
                    }
                    // The centre block is scored a second time, so it counts double.
                    if (blockSums[4] > 4)
                    {
                        offsetScores[k] += 9 - blockSums[4];
                    }
                    else
                    {
                        offsetScores[k] += blockSums[4];
                    }
                    if (offsetScores[k] < bestScore)
                    {
                        bestScore = offsetScores[k];
                        bestOffset = k;
                    }
                }
                // The unshifted probe is kept unless another offset beats it by 3 or more. For
                // example, a centre score of 5 against a best of 3 keeps the centre.
                if (offsetScores[4] - bestScore < 3)
                {
                    bestOffset = 4;
                }
                probe[0] = cellCenter[0] + offsets[bestOffset][0];
                probe[1] = cellCenter[1] + offsets[bestOffset][1];
                int pixel = probe[0] * sampleSize + probe[1];
                // A sample of 0 gives bit 1. If the sample matches both horizontal neighbours, or
                // both vertical ones, it decides alone; otherwise a 3x3 vote with fewer than 5
                // samples set gives 1.
                if (binary[pixel] == binary[pixel - 1] && binary[pixel] == binary[pixel + 1])
                {
                    bitOutput[bitIndex] = (byte) (binary[pixel] > 0 ? 0 : 1);
                }
                else if (binary[pixel] == binary[pixel - sampleSize] && binary[pixel] == binary[pixel + sampleSize])
                {
                    bitOutput[bitIndex] = (byte) (binary[pixel] > 0 ? 0 : 1);
                }
                else
                {
                    int above = pixel - sampleSize;
                    int below = pixel + sampleSize;
                    if (binary[above - 1] + binary[above] + binary[above + 1] + binary[pixel - 1] + binary[pixel]
                            + binary[pixel + 1] + binary[below - 1] + binary[below] + binary[below + 1] < 5.0f)
                    {
                        bitOutput[bitIndex] = 1;
                    }
                    else
                    {
                        bitOutput[bitIndex] = 0;
                    }
                }
            }
        }
        return 0;
    }

    /*
     * Moves one corner by the given row and column offset, measured in samples of the grid.
     */
    private void adjustCorner(int rowOffset, int columnOffset, float[] cornersB, int indexB,
            float[] cornersA, int indexA, float[] homography, int columns, int rows)
    {
        // The homography entries are scaled so that columnOffset / (columns - 1) and rowOffset /
        // (rows - 1) act as coordinates u and v in 0 to 1.
        int columnSpan = columns - 1;
        int rowSpan = rows - 1;
        // Each corner is mapped as ((h0 u + h1 v + h2) / w, (h3 u + h4 v + h5) / w) with w = h6 u
        // + h7 v + 1. (0,0) gives (h2, h5), and for gridSize 10 the value 29 gives u = 1.
        float[] byColumns = new float[8];
        float[] byRows = new float[8];
        for (int i = 0; i < 8; i++)
        {
            byColumns[i] = homography[i] / columnSpan;
            byRows[i] = homography[i] / rowSpan;
        }
        // The offsets are sample positions counted from the point mapped by (0,0), not steps from
        // the corner's current position.
        float rowX = byRows[1] * rowOffset;
        float rowY = byRows[4] * rowOffset;
        float rowW = byRows[7] * rowOffset;
        float w = byColumns[6] * columnOffset + rowW + 1.0f;
        // The first coordinate goes to cornersA[indexA] and the second to cornersB[indexB], which
        // in sampleAndBinarize are the planar halves of one array.
        cornersA[indexA + 0] = (byColumns[0] * columnOffset + rowX + homography[2]) / w;
        cornersB[indexB + 0] = (byColumns[3] * columnOffset + rowY + homography[5]) / w;
    }

    /*
     * Samples the line from one point to two pixels past another and returns the rounded sample
     * coordinates. status is 1 if the end point is not reached.
     */
    private int[] sampleLine(float[] from, int fromIndex, float[] to, int toIndex, int[] status, int[] length)
    {
        // For example, from (0,0) to (4,0) the end is pushed to (6,0) and maxSteps is 12. The walk
        // stops at x = 6 after 6 steps, and points x = 0 to 5 are returned, one pixel past the
        // target.
        float[] start = new float[2];
        float[] end = new float[2];
        float[] unit = new float[2];
        float[] offset = new float[2];
        int[] missing = null;
        start[0] = from[fromIndex + 0];
        start[1] = from[fromIndex + 1];
        end[0] = to[toIndex + 0];
        end[1] = to[toIndex + 1];
        float dy = end[1] - start[1];
        float dx = end[0] - start[0];
        // A zero-length segment would give a non-numeric unit vector; callers pass distinct
        // points.
        float magnitude = (float) Math.sqrt(dy * dy + dx * dx);
        unit[0] = dx / magnitude;
        unit[1] = dy / magnitude;
        // Extending the end by two units lets the ray cover the target pixel and one beyond it.
        end[0] = to[toIndex + 0] + 2.0f * unit[0];
        end[1] = to[toIndex + 1] + 2.0f * unit[1];
        float dy2 = end[1] - start[1];
        float dx2 = end[0] - start[0];
        // Allows twice the extended length in steps before the walk is counted as a failure.
        int maxSteps = (int) ((float) Math.sqrt(dy2 * dy2 + dx2 * dx2) * 2.0f);
        // Samples go into the shared ArrayUtil.floatBuffer as interleaved pairs, starting with the
        // start point.
        float[] samples = ArrayUtil.floatBuffer;
        samples[0] = start[0];
        samples[1] = start[1];
        offset[0] = 0.0f;
        offset[1] = 0.0f;
        int steps = 0;
        int position = 0;
        // The loop ends once both coordinates are within 1 of the extended end.
        while (!(Math.abs(samples[position] - end[0]) < 1.0f) || !(Math.abs(samples[position + 1] - end[1]) < 1.0f))
        {
            offset[0] += unit[0];
            offset[1] += unit[1];
            if (++steps == maxSteps)
            {
                status[0] = 1;
                return missing;
            }
            position = steps << 1;
            samples[position] = start[0] + offset[0];
            samples[position + 1] = start[1] + offset[1];
        }
        // length counts the samples returned: the start plus every step except the last.
        length[0] = steps;
        // The result lives in the shared ArrayUtil.intScratch, so the next sampleLine call
        // overwrites it. computeBisector copies it before calling ridgeFindBest, which itself
        // calls sampleLine.
        int[] rounded = ArrayUtil.intScratch;
        // Rounds 2 * steps values, which is exactly length points; the final sample that ended the
        // loop is not included.
        for (int i = 0; i < position; i++)
        {
            rounded[i] = (int) (samples[i] + 0.5);
        }
        status[0] = 0;
        return rounded;
    }

    /*
     * Scores the rays from the origin to each candidate point by their transitions and the regularity
     * of their spacing, and returns the index of the best candidate in bestIndex.
     */
    private int ridgeFindBest(byte[] binarizedImage, int width, int height, float[] origin, int originIndex,
            float[] candidates, int count, int[] bestIndex, int mode)
    {
        // The first coordinate is bounded using width and the second using height, leaving a 2 to
        // 3 pixel margin.
        int maxRow = width - 3;
        int maxColumn = height - 3;
        int[] rayLength = new int[1];
        int[] rayStatus = new int[1];
        int last = count - 1;
        // Scores compare each candidate with the next one, so at least two candidates are needed.
        if (count < 2)
        {
            return 1;
        }
        // Candidates outside the margin are skipped and keep ratios of 0 and a spacing variance of
        // 100, which keeps their scores small.
        RidgeStats stats = new RidgeStats(count);
        for (int i = 0; i < count; i++)
        {
            stats.transitionRatio[i] = 0.0f;
            stats.zeroRatio[i] = 0.0f;
            stats.zeroDelta[i] = 0.0f;
            stats.transitionDelta[i] = 0.0f;
            stats.spacingVariance[i] = 100.0f;
            stats.score[i] = 0.0f;
            stats.zeroScore[i] = 0.0f;
            stats.transitionScore[i] = 0.0f;
        }
        for (int i = 0; i < count; i++)
        {
            int p = i << 1;
            int transitions = 0;
            int zeros = 0;
            int rises = 0;
            if (!(candidates[p] < 2.0f) && !(candidates[p] > maxRow) && !(candidates[p + 1] < 2.0f)
                    && !(candidates[p + 1] > maxColumn))
            {
                // Any sampling failure, or a ray shorter than 5 points, ends the whole search
                // rather than just this candidate.
                int[] ray = sampleLine(origin, originIndex, candidates, p, rayStatus, rayLength);
                if (rayStatus[0] != 0)
                {
                    return rayStatus[0];
                }
                if (rayLength[0] < 5)
                {
                    return 1;
                }
                int[] risePositions = ArrayUtil.intBuffer;
                // Rises have to alternate with falls, so there are fewer gaps than (rayLength >>
                // 1) + 2 slots, leaving a -1 after the last gap to end the sums below.
                int gapSlots = (rayLength[0] >> 1) + 2;
                int[] gaps = ArrayUtil.indexPool;
                for (int k = 0; k < rayLength[0]; k++)
                {
                    risePositions[k] = 0;
                    if (k < gapSlots)
                    {
                        gaps[k] = -1;
                    }
                }
                int gapCount = 0;
                int lastRise = -1;
                // Compares each ray pixel with the one before it. A change counts as a transition;
                // a change to a nonzero value is a rise, and the distance between successive rises
                // is stored as a gap.
                for (int k = 1; k < rayLength[0]; k++)
                {
                    int q = k << 1;
                    int current = ray[q] * height + ray[q + 1];
                    int previous = ray[q - 2] * height + ray[q - 1];
                    if (binarizedImage[current] != binarizedImage[previous])
                    {
                        transitions++;
                        if (binarizedImage[current] > 0)
                        {
                            rises++;
                            risePositions[k - 1] = 1;
                            if (lastRise != -1)
                            {
                                gaps[gapCount++] = k - lastRise;
                            }
                            lastRise = k - 1;
                        }
                    }
                    // Zeros are counted from the second ray pixel on.
                    if (binarizedImage[current] == 0)
                    {
                        zeros++;
                    }
                }
                // Both ratios are per ray pixel, so rays of different lengths can be compared.
                stats.transitionRatio[i] = (float) transitions / rayLength[0];
                stats.zeroRatio[i] = (float) zeros / rayLength[0];
                // Spacing is scored only with two or more gaps; otherwise the variance stays 100.
                if (gapCount >= 2)
                {
                    int withTail = 0;
                    // The stretch after the last rise counts as an extra gap when it exceeds the
                    // mean spacing rayLength / rises, using integer division. For example, a
                    // length of 40 with 5 rises gives 8, so a tail of 10 counts.
                    float tail = rayLength[0] - lastRise;
                    if (tail > rayLength[0] / rises)
                    {
                        withTail = 1;
                    }
                    float sum = 0.0f;
                    int n;
                    for (n = 0; gaps[n] != -1; n++)
                    {
                        sum += gaps[n];
                    }
                    float mean;
                    if (withTail == 1)
                    {
                        mean = (sum + tail) / (n + 1);
                    }
                    else
                    {
                        mean = sum / n;
                    }
                    int m = 0;
                    // Sums the squared deviations from the mean, with the tail adding tail * tail
                    // itself, and divides by the square of the number of terms.
                    stats.spacingVariance[i] = 0.0f;
                    for (; gaps[m] != -1; m++)
                    {
                        float deviation = gaps[m] - mean;
                        stats.spacingVariance[i] += deviation * deviation;
                    }
                    if (withTail == 1)
                    {
                        stats.spacingVariance[i] += tail * tail;
                        stats.spacingVariance[i] /= (m + 1) * (m + 1);
                    }
                    else
                    {
                        stats.spacingVariance[i] /= m * m;
                    }
                }
            }
        }
        // Deltas compare each candidate with the next one; the last candidate gets none.
        for (int i = 0; i < last; i++)
        {
            int next = i + 1;
            stats.zeroDelta[i] = stats.zeroRatio[i] - stats.zeroRatio[next];
            stats.transitionDelta[i] = stats.transitionRatio[i] - stats.transitionRatio[next];
        }
        // zeroScore and transitionScore are positive when this candidate's ray has more zero
        // pixels and more transitions than the next one's. Adding 0.1 keeps the divisors above
        // zero.
        for (int i = 0; i < last; i++)
        {
            stats.zeroScore[i] = (float) (stats.zeroDelta[i] / (stats.zeroRatio[i + 1] + 0.1));
            stats.transitionScore[i] = (float) (stats.transitionDelta[i] * stats.transitionRatio[i]
                    / (stats.transitionRatio[i + 1] + 0.1));
            // Mixed or negative signs give a negative score, and dividing by the variance plus 0.1
            // favours rays whose rises are evenly spaced.
            if (!(stats.zeroScore[i] < 0.0f) && !(stats.transitionScore[i] < 0.0f))
            {
                stats.score[i] = stats.zeroScore[i] * stats.transitionScore[i];
            }
            else
            {
                stats.score[i] = -Math.abs(stats.zeroScore[i] * stats.transitionScore[i]);
            }
            stats.score[i] = (float) (stats.score[i] / (stats.spacingVariance[i] + 0.1));
        }
        // Only positive scores can win, since best starts at 0 and the comparison is strict. The
        // last candidate scores 0 and so never wins.
        bestIndex[0] = -1;
        float best = 0.0f;
        // Scanning from the end keeps the later candidate on equal scores. In mode 0 a candidate
        // wins outright when fewer than two candidates follow it. Otherwise one of the next two
        // must have a transition ratio under 0.2 and one a zero ratio under 0.2.
        for (int i = last; i >= 0; i--)
        {
            if (stats.score[i] > best)
            {
                if (mode == 1)
                {
                    // Mode 1 also takes a candidate near the middle, within 2 of last / 2; for
                    // example, with last 8 that means 3 to 5. It takes one with fewer than three
                    // candidates after it, or one where the next three pass the 0.15 transition
                    // and 0.25 zero tests.
                    if (Math.abs(i - last / 2) < 2)
                    {
                        best = stats.score[i];
                        bestIndex[0] = i;
                    }
                    if (i + 3 > last)
                    {
                        best = stats.score[i];
                        bestIndex[0] = i;
                    }
                    else if ((stats.transitionRatio[i + 1] < 0.15 || stats.transitionRatio[i + 2] < 0.15
                            || stats.transitionRatio[i + 3] < 0.15)
                            && (stats.zeroRatio[i + 1] < 0.25 || stats.zeroRatio[i + 2] < 0.25
                            || stats.zeroRatio[i + 3] < 0.25))
                    {
                        best = stats.score[i];
                        bestIndex[0] = i;
                    }
                }
                else if (i + 2 > last)
                {
                    best = stats.score[i];
                    bestIndex[0] = i;
                }
                else if ((stats.transitionRatio[i + 1] < 0.2 || stats.transitionRatio[i + 2] < 0.2)
                        && (stats.zeroRatio[i + 1] < 0.2 || stats.zeroRatio[i + 2] < 0.2))
                {
                    best = stats.score[i];
                    bestIndex[0] = i;
                }
            }
        }
        // Returns 1 when no candidate passed; bestIndex stays -1.
        if (bestIndex[0] == -1)
        {
            return 1;
        }
        return 0;
    }

    /*
     * Computes the two points obtained by rotating the direction from pivot to corner by +/- theta/2
     * degrees around pivot, scaled by the distance times sin(theta) / cos(theta/2).
     * The point closer to reference goes to nearPoint, the other one to farPoint.
     */
    private int computeCornerPoints(float[] corner, int cornerIndex, float[] pivot, int pivotIndex, int theta,
                                     float[] reference, int referenceIndex, float[] nearPoint, int nearIndex,
                                     float[] farPoint, int farIndex)
    {
        float[] coset = new float[3];
        float[] unit = new float[2];
        float[][] rotated = new float[2][2];
        float[][] scaled = new float[2][2];
        // coset holds sin(theta), cos(theta/2) and sin(theta/2). Only angles of 5 to 30 degrees in
        // steps of 5 are supported; any other angle returns 1.
        switch (theta)
        {
            case 5:
                coset[0] = 0.087156f;
                coset[1] = 0.999048f;
                coset[2] = 0.043619f;
                break;
            case 10:
                coset[0] = 0.173648f;
                coset[1] = 0.996195f;
                coset[2] = 0.087156f;
                break;
            case 15:
                coset[0] = 0.258819f;
                coset[1] = 0.991445f;
                coset[2] = 0.130526f;
                break;
            case 20:
                coset[0] = 0.34202f;
                coset[1] = 0.984808f;
                coset[2] = 0.173648f;
                break;
            case 25:
                coset[0] = 0.422618f;
                coset[1] = 0.976296f;
                coset[2] = 0.21644f;
                break;
            case 30:
                coset[0] = 0.5f;
                coset[1] = 0.965926f;
                coset[2] = 0.258819f;
                break;
            default:
                return 1;
        }
        float tempY = corner[cornerIndex + 1] - pivot[pivotIndex + 1];
        float tempX = corner[cornerIndex + 0] - pivot[pivotIndex + 0];
        float distance = (float) Math.sqrt(tempY * tempY + tempX * tempX);
        unit[0] = tempX / distance;
        unit[1] = tempY / distance;
        // With u the unit vector from pivot to corner and n = (u1, -u0), the two vectors are
        // sin(theta/2) u + cos(theta/2) n and sin(theta/2) u - cos(theta/2) n, each 90 - theta/2
        // degrees from u.
        rotated[0][0] = coset[2] * unit[0] + coset[1] * unit[1];
        rotated[0][1] = coset[2] * unit[1] - coset[1] * unit[0];
        rotated[1][0] = coset[2] * unit[0] - coset[1] * unit[1];
        rotated[1][1] = coset[2] * unit[1] + coset[1] * unit[0];
        // Each direction is tried two units from the pivot, and the one landing closer to
        // reference gives nearPoint.
        float partial_y = 2.0f * rotated[0][1] + pivot[pivotIndex + 1] - reference[referenceIndex + 1];
        float partial_x = 2.0f * rotated[0][0] + pivot[pivotIndex + 0] - reference[referenceIndex + 0];
        float firstDistance = partial_y * partial_y + partial_x * partial_x;
        float partial_y2 = 2.0f * rotated[1][1] + pivot[pivotIndex + 1] - reference[referenceIndex + 1];
        float partial_x2 = 2.0f * rotated[1][0] + pivot[pivotIndex + 0] - reference[referenceIndex + 0];
        int nearer;
        if (firstDistance < partial_y2 * partial_y2 + partial_x2 * partial_x2)
            nearer = 1;
        else
            nearer = 2;

        float distY = corner[cornerIndex + 1] - pivot[pivotIndex + 1];
        float distX = corner[cornerIndex + 0] - pivot[pivotIndex + 0];
        // sin(theta) / cos(theta/2) equals 2 sin(theta/2), so both results lie on the circle
        // through pivot around corner, at plus and minus theta from pivot. For example, theta 30
        // and distance 20 give an offset of about 10.35.
        float length = (float) Math.sqrt(distY * distY + distX * distX) * coset[0] / coset[1];
        scaled[0][0] = rotated[0][0] * length;
        scaled[0][1] = rotated[0][1] * length;
        scaled[1][0] = rotated[1][0] * length;
        scaled[1][1] = rotated[1][1] * length;

        if (nearer == 1)
        {
            nearPoint[nearIndex + 0] = pivot[pivotIndex + 0] + scaled[0][0];
            nearPoint[nearIndex + 1] = pivot[pivotIndex + 1] + scaled[0][1];
            farPoint[farIndex + 0] = pivot[pivotIndex + 0] + scaled[1][0];
            farPoint[farIndex + 1] = pivot[pivotIndex + 1] + scaled[1][1];
        }
        else
        {
            nearPoint[nearIndex + 0] = pivot[pivotIndex + 0] + scaled[1][0];
            nearPoint[nearIndex + 1] = pivot[pivotIndex + 1] + scaled[1][1];
            farPoint[farIndex + 0] = pivot[pivotIndex + 0] + scaled[0][0];
            farPoint[farIndex + 1] = pivot[pivotIndex + 1] + scaled[0][1];
        }
        return 0;
    }

    /*
     * Finds the edge line through each of the two corners ex and ey by fanning candidate points around
     * them and choosing the best ridge, then intersects both lines into b1Out.
     */
    private int computeBisector(byte[] binarizedImage, int width, int height, float[] b1Out,
            int b1Off, float[] ex, int exOff, float[] ey, int eyOff, float[] p2, int p2Off)
    {
        float[][] bisectorLines = new float[2][2];
        float[] bisectorConstants = new float[2];
        float[] points = new float[6];
        int[] status = new int[1];
        int[] bestCandidate = new int[1];
        int[] sampleLength = new int[1];

        // Pass 0 works from ey with ex on the far side, and pass 1 swaps the two.
        for (int i = 0; i < 2; i++)
        {
            float[] candidates = new float[26];
            float[] normalPoint = new float[2];
            float[] perpVector = new float[2];
            if (i == 0)
            {
                points[0] = ex[exOff + 0];
                points[1] = ex[exOff + 1];
                points[2] = ey[eyOff + 0];
                points[3] = ey[eyOff + 1];
            }
            else
            {
                points[0] = ey[eyOff + 0];
                points[1] = ey[eyOff + 1];
                points[2] = ex[exOff + 0];
                points[3] = ex[exOff + 1];
            }
            points[4] = p2[p2Off + 0];
            points[5] = p2[p2Off + 1];

            // lineComponent is half the distance from the far-side point to p2 and sets how far
            // the fan of candidates reaches.
            float dy = points[1] - points[5];
            float dx = points[0] - points[4];
            float lineComponent = (float) Math.sqrt(dy * dy + dx * dx) / 2.0f;
            float baseDy = points[3] - points[5];
            float baseDx = points[2] - points[4];
            // Line through the corner and the reference point: a * x + b * y + c = 0
            bisectorLines[i][0] = baseDy;
            // The coefficients come from the vector from p2 to the working corner; both of these
            // points give 0.
            bisectorLines[i][1] = -baseDx;
            bisectorConstants[i] = points[5] * points[2] - points[3] * points[4];
            float baseLength = (float) Math.sqrt(baseDy * baseDy + baseDx * baseDx);
            normalPoint[0] = baseDy / baseLength;
            normalPoint[1] = -baseDx / baseLength;

            // Point the normal towards the side of the other corner
            float zfactor1;
            // Both the far-side point and a probe two units along the normal are tested against
            // the line. The normal is flipped when they land on opposite sides, so it points
            // toward the far-side point.
            if (points[0] * bisectorLines[i][0] + points[1] * bisectorLines[i][1] + bisectorConstants[i] > 0.0f)
                zfactor1 = 1.0f;
            else
                zfactor1 = -1.0f;

            perpVector[0] = points[2] + 2.0f * normalPoint[0];
            perpVector[1] = points[3] + 2.0f * normalPoint[1];

            float zfactor2;
            if (perpVector[0] * bisectorLines[i][0] + perpVector[1] * bisectorLines[i][1] + bisectorConstants[i] > 0.0f)
                zfactor2 = 1.0f;
            else
                zfactor2 = -1.0f;

            if (zfactor1 != zfactor2)
            {
                normalPoint[0] = -normalPoint[0];
                normalPoint[1] = -normalPoint[1];
            }

            // Candidate 6 (floats 12 and 13) sits lineComponent along the normal from the working
            // corner.
            candidates[12] = points[2] + lineComponent * normalPoint[0];
            candidates[13] = points[3] + lineComponent * normalPoint[1];

            // Fan out candidate points in steps of 5 degrees on both sides
            for (int n = 1; n <= 6; n++)
            {
                // Step n writes candidate 6-n on the side nearer p2 and 6+n on the other side. The
                // 13 candidates therefore cover plus and minus 30 degrees on a circle around the
                // working corner.
                status[0] = computeCornerPoints(points, 2, candidates, 12, 5 * n, points, 4,
                        candidates, 12 - 2 * n, candidates, 12 + 2 * n);
                if (status[0] != 0)
                {
                    return status[0];
                }
            }

            // The first choice uses mode 0 over all 13 candidates. The two ends, 0 and 12, are
            // rejected because the refinement needs a neighbour on each side.
            status[0] = ridgeFindBest(binarizedImage, width, height, points, 2, candidates, 13, bestCandidate, 0);
            if (status[0] != 0 || bestCandidate[0] == 0 || bestCandidate[0] == 12)
            {
                return 1;
            }
            int best = bestCandidate[0] << 1;
            // Samples the pixel line between the chosen candidate's two neighbours.
            int[] ray = sampleLine(candidates, best - 2, candidates, best + 2, status, sampleLength);
            if (status[0] != 0)
            {
                return status[0];
            }
            // With only two samples there is nothing to refine, so the line goes through the
            // chosen candidate itself.
            if (sampleLength[0] == 2)
            {
                bisectorLines[i][0] = candidates[best + 1] - points[3];
                bisectorLines[i][1] = points[2] - candidates[best];
                bisectorConstants[i] = points[3] * candidates[best] - candidates[best + 1] * points[2];
            }
            else
            {
                // Refine between the neighbouring candidates
                int sampleCount = sampleLength[0] << 1;
                // The ray is copied because it sits in shared scratch space that ridgeFindBest's
                // own sampleLine calls overwrite.
                float[] refined = new float[sampleCount];
                for (int k = 0; k < sampleCount; k++)
                {
                    refined[k] = ray[k];
                }
                // The refinement uses mode 1, which prefers points near the middle of the sampled
                // run.
                status[0] = ridgeFindBest(binarizedImage, width, height, points, 2, refined, sampleLength[0], bestCandidate, 1);
                if (status[0] != 0)
                {
                    return status[0];
                }
                int chosen = bestCandidate[0] << 1;
                bisectorLines[i][0] = refined[chosen + 1] - points[3];
                bisectorLines[i][1] = points[2] - refined[chosen];
                bisectorConstants[i] = points[3] * refined[chosen] - refined[chosen + 1] * points[2];
            }
        }

        // Intersects the line fitted from ey with the line fitted from ex. The result is written
        // second coordinate first, into b1Out[b1Off + 1] and then b1Out[b1Off].
        float internal_bis_det = bisectorLines[1][0] * bisectorLines[0][1] - bisectorLines[0][0] * bisectorLines[1][1];
        if (Math.abs(internal_bis_det) < 0.001)
        {
            return 1;
        }
        b1Out[b1Off + 1] = (bisectorLines[0][0] * bisectorConstants[1] - bisectorLines[1][0] * bisectorConstants[0]) / internal_bis_det;
        b1Out[b1Off + 0] = -(bisectorLines[0][1] * bisectorConstants[1] - bisectorLines[1][1] * bisectorConstants[0]) / internal_bis_det;
        return 0;
    }

    /*
     * Picks the point farthest from point0, either among the last window points of range or among
     * the points of point1, and stores it in result.
     */
    private void pickFarthestPoint(short[] result, short[] point0,
            int p0offs, short[] point1, int p1offs, int pointCount,
            short[] range, int rangeLength, int window)
    {
        // The starting best is the last point of range. The loop then checks window - 2 more
        // points back from it; for example, 30 points and a window of 9 check indices 28 down to
        // 22.
        int bp = rangeLength - 1 << 1;
        int lastIndex = rangeLength - 1 << 1;
        int dy = range[lastIndex + 1] - point0[p0offs + 1];
        int dx = range[lastIndex] - point0[p0offs + 0];
        int bd = dy * dy + dx * dx;
        // With two or fewer points in range, only its last point is considered.
        if (rangeLength > 2)
        {
            int comp;
            if (rangeLength >= window)
            {
                comp = rangeLength - window;
            }
            else
            {
                comp = 0;
            }
            for (int da = rangeLength - 2; da > comp; da--)
            {
                int d0 = da << 1;
                int ddy = range[d0 + 1] - point0[p0offs + 1];
                int ddx = range[d0] - point0[p0offs + 0];
                int displacement = ddy * ddy + ddx * ddx;
                if (displacement > bd)
                {
                    bd = displacement;
                    bp = d0;
                }
            }
        }
        // Short lists are searched point by point. A point1 entry must be strictly farther than
        // the best range point, so ties keep the range point.
        if (pointCount <= 5)
        {
            int best = 0;
            int bestIndex = -1;
            for (int i = 0; i < pointCount; i++)
            {
                int d0 = i << 1;
                int ddy = point1[p1offs + d0 + 1] - point0[p0offs + 1];
                int ddx = point1[p1offs + d0] - point0[p0offs + 0];
                int distance = ddy * ddy + ddx * ddx;
                if (distance > best)
                {
                    best = distance;
                    bestIndex = d0;
                }
            }
            if (best > bd)
            {
                result[0] = point1[p1offs + bestIndex];
                result[1] = point1[p1offs + bestIndex + 1];
            }
            else
            {
                result[0] = range[bp];
                result[1] = range[bp + 1];
            }
            return;
        }
        // Walk point1 in groups of five while the mean distance keeps growing
        int groupCount = pointCount / 5;
        // Longer lists are walked in groups of five, and only whole groups count: 8 points give
        // one group, points 0 to 4.
        int[] distances = new int[5];
        int dpcount = 0;
        int groupStart = -5;
        int sx = point1[p1offs + 0] - point0[p0offs + 0];
        int sy = point1[p1offs + 1] - point0[p0offs + 1];
        // The first group must beat the squared distance of point1's first point.
        int bestMean = sx * sx + sy * sy;
        while (dpcount < groupCount)
        {
            groupStart += 5;
            int total = 0;
            for (int k = 0; k < 5; k++)
            {
                int d0 = groupStart + k << 1;
                int ddx = point1[p1offs + d0] - point0[p0offs + 0];
                int ddy = point1[p1offs + d0 + 1] - point0[p0offs + 1];
                distances[k] = ddx * ddx + ddy * ddy;
                total += distances[k];
            }
            int av = total / 5;
            // While group means keep growing, the walk continues. If every group grows, the
            // farthest point of the last group is compared with the range's best.
            if (av > bestMean)
            {
                bestMean = av;
                if (++dpcount == groupCount)
                {
                    int current0 = 0;
                    int current1 = distances[0];
                    for (int k = 1; k < 5; k++)
                    {
                        if (distances[k] > current1)
                        {
                            current1 = distances[k];
                            current0 = k;
                        }
                    }
                    int d1 = groupStart + current0 << 1;
                    if (current1 > bd)
                    {
                        result[0] = point1[p1offs + d1];
                        result[1] = point1[p1offs + d1 + 1];
                    }
                    else
                    {
                        result[0] = range[bp];
                        result[1] = range[bp + 1];
                    }
                    return;
                }
                continue;
            }
            // If the very first group does not beat point1's first point, its own farthest point
            // is used.
            if (dpcount == 0)
            {
                int current0 = 0;
                int current1 = distances[0];
                for (int k = 1; k < 5; k++)
                {
                    if (distances[k] > current1)
                    {
                        current1 = distances[k];
                        current0 = k;
                    }
                }
                int d1 = groupStart + current0 << 1;
                if (current1 > bd)
                {
                    result[0] = point1[p1offs + d1];
                    result[1] = point1[p1offs + d1 + 1];
                }
                else
                {
                    result[0] = range[bp];
                    result[1] = range[bp + 1];
                }
            }
            else
            {
                // Go back to the previous group and take its farthest point
                groupStart -= 5;
                // A later group that stops growing sends the choice back to the previous group,
                // whose distances are recomputed here.
                int d0 = groupStart << 1;
                int current0 = 0;
                int ddx = point1[p1offs + d0] - point0[p0offs + 0];
                int ddy = point1[p1offs + d0 + 1] - point0[p0offs + 1];
                int current1 = ddx * ddx + ddy * ddy;
                for (int k = 1; k < 5; k++)
                {
                    int dk = groupStart + k << 1;
                    int kx = point1[p1offs + dk] - point0[p0offs + 0];
                    int ky = point1[p1offs + dk + 1] - point0[p0offs + 1];
                    distances[k] = kx * kx + ky * ky;
                    if (distances[k] > current1)
                    {
                        current1 = distances[k];
                        current0 = k;
                    }
                }
                int d1 = groupStart + current0 << 1;
                if (current1 > bd)
                {
                    result[0] = point1[p1offs + d1];
                    result[1] = point1[p1offs + d1 + 1];
                }
                else
                {
                    result[0] = range[bp];
                    result[1] = range[bp + 1];
                }
            }
            return;
        }
    }

    /*
     * Follows the outline from a seed in segments of segmentLength points for as long as the
     * segments stay straight and keep their direction. contourOutput[0] receives the straight part,
     * contourOutput[1] the segment that ended it. Returns 0 on success, otherwise 1.
     */
    private int traceContour(byte[] binarizedImage, int width, int height, int[] seed,
            int index, int axis, int segmentLength, short[][] contourOutput, int[] lineLengths, int whichLine)
    {
        int[] status = new int[1];
        // The loop continues while the status is 20, the code traceOutline reports when it has
        // filled a whole segment.
        status[0] = 20;
        int[] seedPoints = new int[4];
        int[] seedStep = new int[2];
        int[] startDirection = new int[1];
        float[] scan0 = new float[2];
        float[] scan1 = new float[2];
        int[] outlineLength = new int[1];
        // haveDirection marks whether the first straight segment has set the reference direction
        // in scan0.
        int haveDirection = 0;
        int finished = 0;
        for (int k = 0; k < 4; k++)
        {
            seedPoints[k] = seed[index + k];
        }
        // Points collect in the shared ArrayUtil.shortPool, starting with the seed, and are copied
        // out on success.
        short[] collected = ArrayUtil.shortPool;
        // Holds the segment that ended the contour, minus its first point: segmentLength - 1
        // points.
        contourOutput[1] = new short[segmentLength - 1 << 1];
        collected[0] = (short) seed[index + 0];
        collected[1] = (short) seed[index + 1];
        int count = 2;

        while (status[0] == 20)
        {
            // The starting direction is the step from the seed point to its neighbour, classified
            // for this axis; an invalid step ends the trace with 1.
            seedStep[0] = seedPoints[2] - seedPoints[0];
            seedStep[1] = seedPoints[3] - seedPoints[1];
            status[0] = classifyDirection(seedStep, axis, startDirection);
            if (status[0] != 0)
                break;
            short[] outline = ImageProcessor.getInstance().traceOutline(null, outlineLength, seedPoints[0],
                    seedPoints[1], startDirection[0], binarizedImage, width, height, 0,
                    status, segmentLength, axis);
            if (status[0] != 20)
                break;
            float[] direction = new float[2];
            float[] step = new float[2];
            float[] expected = new float[2];
            // Uses the segment's first and last points; if they coincide, the trace fails.
            int end = segmentLength << 1;
            float dy = outline[end - 1] - outline[1];
            float dx = outline[end - 2] - outline[0];
            float mag = (float) Math.sqrt(dy * dy + dx * dx);
            if (mag == 0.0f)
            {
                break;
            }
            direction[0] = dx / mag;
            direction[1] = dy / mag;
            // Points may stray from the straight line by mag / 3.5, but never by less than 1
            // pixel. For example, a segment whose ends are 9 apart allows about 2.57 pixels.
            float check_dist = mag / 3.5f;
            check_dist = check_dist * check_dist;
            int segments = segmentLength - 1;
            step[0] = dx / segments;
            step[1] = dy / segments;
            expected[0] = outline[0] + step[0];
            expected[1] = outline[1] + step[1];
            // The segment must stay close to the straight line between its ends
            for (int index0 = 1; index0 < segments; index0++)
            {
                // expected moves in equal steps from the first point toward the last, one step per
                // traced point.
                float dist0 = expected[1] - outline[(index0 << 1) + 1];
                float dist1 = expected[0] - outline[index0 << 1];
                float distSquared = dist0 * dist0 + dist1 * dist1;
                if (distSquared > check_dist && distSquared > 1.0f)
                {
                    status[0] = 1;
                    break;
                }
                expected[0] += step[0];
                expected[1] += step[1];
            }
            if (status[0] != 1)
            {
                int last = segmentLength << 1;
                // The first straight segment sets the reference direction. Its points from index 1
                // on are appended, since index 0 repeats the previous end. The next seed is the
                // last point, with the point before it as the neighbour.
                if (haveDirection == 0)
                {
                    scan0[0] = direction[0];
                    scan0[1] = direction[1];
                    haveDirection = 1;
                    for (int k = 2; k < last; k++)
                    {
                        collected[count++] = outline[k];
                    }
                    seedPoints[0] = outline[last - 2];
                    seedPoints[1] = outline[last - 1];
                    seedPoints[2] = outline[last - 4];
                    seedPoints[3] = outline[last - 3];
                    continue;
                }
                scan1[0] = direction[0];
                scan1[1] = direction[1];
                // Stop once the direction turns by more than about 25 degrees
                if (scan1[0] * scan0[0] + scan1[1] * scan0[1] < 0.9063)
                {
                    // Every segment is compared with the first segment's direction, not the
                    // previous one, so a slow bend still ends the ray once the total turn passes
                    // about 25 degrees (0.9063 is about cos 25).
                    for (int k = 2; k < last; k++)
                    {
                        contourOutput[1][k - 2] = outline[k];
                    }
                    finished = 1;
                    break;
                }
                // A segment that keeps the direction is appended, and tracing resumes from its
                // end.
                for (int k = 2; k < last; k++)
                {
                    collected[count++] = outline[k];
                }
                seedPoints[0] = outline[last - 2];
                seedPoints[1] = outline[last - 1];
                seedPoints[2] = outline[last - 4];
                seedPoints[3] = outline[last - 3];
                continue;
            }
            // A bent segment also ends the ray successfully, and the bent part goes to
            // contourOutput[1].
            int last = segmentLength << 1;
            for (int k = 2; k < last; k++)
            {
                contourOutput[1][k - 2] = outline[k];
            }
            finished = 1;
            break;
        }
        if (finished == 1)
        {
            contourOutput[0] = new short[count];
            for (int i = 0; i < count; i++)
                contourOutput[0][i] = collected[i];
            // The length counts points including the seed; a value of 1 means only the seed was
            // kept.
            lineLengths[whichLine] = count >> 1;
            return 0;
        }
        // On failure contourOutput[1] is cleared and contourOutput[0] is left as it was.
        contourOutput[1] = null;
        lineLengths[whichLine] = 0;
        return 1;
    }

    /*
     * Finds the first pixels with the given label along the middle row and column of the range,
     * scanning inwards from each side, and stores them with their neighbouring seed pixels.
     */
    private void locateExtremes(int[] extremes, short[] labelImage, int width, int height, int[] bounds, int index, int label)
    {
        // midX is the middle of bounds[0..1] and is used as the second coordinate. The first scan
        // walks the first coordinate from bounds[2] up to the first pixel carrying the label.
        int midX = bounds[0 + index] + (bounds[1 + index] - bounds[0 + index] >> 1);
        extremes[13] = midX;
        // pixIndex starts one row before bounds[2] and moves forward by height before each read.
        int pixIndex = (bounds[2 + index] - 1) * height + midX;
        for (int i = bounds[2 + index]; i <= bounds[3 + index]; i++)
        {
            pixIndex += height;
            if (labelImage[pixIndex] == label)
            {
                extremes[12] = i;
                break;
            }
        }

        extremes[9] = midX;
        // The second scan walks the first coordinate from bounds[3] downward.
        pixIndex = (bounds[3 + index] + 1) * height + midX;
        for (int i = bounds[3 + index]; i >= bounds[2 + index]; i--)
        {
            pixIndex -= height;
            if (labelImage[pixIndex] == label)
            {
                extremes[8] = i;
                break;
            }
        }

        // midY is the middle of bounds[2..3] and is used as the first coordinate while the second
        // coordinate is scanned.
        int midY = bounds[2 + index] + (bounds[3 + index] - bounds[2 + index] >> 1);
        extremes[4] = midY;
        // Walks the second coordinate from bounds[1] down. The last scan, below, walks it up from
        // bounds[0].
        pixIndex = midY * height + bounds[1 + index] + 1;
        for (int i = bounds[1 + index]; i >= bounds[0 + index]; i--)
        {
            pixIndex--;
            if (labelImage[pixIndex] == label)
            {
                extremes[5] = i;
                break;
            }
        }

        extremes[0] = midY;
        pixIndex = midY * height + bounds[0 + index] - 1;
        for (int i = bounds[0 + index]; i <= bounds[1 + index]; i++)
        {
            pixIndex++;
            if (labelImage[pixIndex] == label)
            {
                extremes[1] = i;
                break;
            }
        }

        // Each group ends with the pixel just before the hit on its scan, one step outside the
        // label, which traceContour uses as the seed neighbour. When a scan finds no labelled
        // pixel, its slot keeps the value it already held.
        extremes[2] = extremes[0];
        extremes[3] = extremes[1] - 1;
        extremes[6] = extremes[4];
        extremes[7] = extremes[5] + 1;
        extremes[10] = extremes[8] + 1;
        extremes[11] = extremes[9];
        extremes[14] = extremes[12] - 1;
        extremes[15] = extremes[13];
    }
}
