/*
 * Finds and reads small square symbols of 11x11 or 8x8 modules in an image whose connected regions
 * are already labelled. decode builds one bounding box per label, then for each region runs
 * refineCandidate (11x11) or refineAlternate (8x8), chosen by bits 4 and 8 of flags. Both fit a
 * bar to the region with traceEdges, look up neighbouring labels with collectSamples and place
 * corners with locateBlob, leaving four corners as (row, column) pairs. fillGrid warps the image
 * through those corners into a module grid and binarizes it at two levels, and decodeGrid turns a
 * binarized grid into hex text in the caller's DecoderResult. The one-element counters and some
 * point buffers are static arrays in ArrayUtil, shared by every call.
 */
package unnamed;

public class EzcodeDecoder {

    /**
     * Created on the first getInstance call and returned by every later one; it is the only field
     * the class has.
     */
    private static EzcodeDecoder instance;

    /**
     * Singleton getter for EzcodeDecoder.
     */
    public static EzcodeDecoder getInstance() {
        if (instance == null) {
            instance = new EzcodeDecoder();
        }
        return instance;
    }

    private EzcodeDecoder() {
    }

    /**
     * Returns 0 as soon as one region decodes and 1 otherwise, including when numDistinctValues is
     * below 1. labelImage and imageData are row-major with imageWidth columns; label 0 is
     * background and every other label is expected to lie in 1..numDistinctValues, because it
     * indexes bounds directly. Bit 4 of flags enables the 11x11 search and bit 8 the 8x8 search;
     * with both set, the 8x8 search runs for a region only after the 11x11 one fails for it.
     */
    public int decode(DecoderResult state, short[] imageData, byte[] binaryImage, short[] labelImage, int numDistinctValues, int imageHeight, int imageWidth, int flags) {
        // Receives the four corners as (row, column) pairs; a successful refine call writes all
        // eight entries before they are used.
        float[] corners = new float[8];
        // Each grid holds one 11x11 result, or an 8x8 result in its first 64 entries, as written
        // by fillGrid from two binarization levels.
        byte[] lowLevelGrid = new byte[121];
        byte[] highLevelGrid = new byte[121];
        if (numDistinctValues < 1) {
            return 1;
        }

        // bounds holds one bounding box per label, in the order
        // minimum x, maximum x, minimum y, maximum y.
        int[] bounds = new int[4 * numDistinctValues];
        // Each box starts inverted, with the minimum at the far edge and the maximum at -1, so the
        // first pixel of a label sets all four values; a label with no pixels keeps its minimum
        // above its maximum.
        for (int labelIndex = 0; labelIndex < numDistinctValues; labelIndex++) {
            int clipIndex = labelIndex << 2;
            int minX = imageWidth;
            int maxX = -1;
            int minY = imageHeight;
            int maxY = -1;
            bounds[clipIndex] = minX;
            clipIndex++;
            bounds[clipIndex] = maxX;
            clipIndex++;
            bounds[clipIndex] = minY;
            clipIndex++;
            bounds[clipIndex] = maxY;
        }

        // rowStart begins one row before the image so the increment at the top of each row gives y
        // * imageWidth, e.g. 0, 640, 1280 for a 640-wide image.
        int rowStart = -imageWidth;
        for (int y = 0; y < imageHeight; y++) {
            rowStart += imageWidth;
            for (int x = 0; x < imageWidth; x++) {
                int pixel = rowStart + x;
                // Offset of the label's box, e.g. label 3 gives (3 - 1) << 2 = 8, since
                // subtraction binds tighter than the shift. For label 0 the value is -4, but it is
                // only used behind the check below.
                int clip = labelImage[pixel] - 1 << 2;
                // Label zero belongs to no region.
                if (labelImage[pixel] != 0) {
                    // The four comparisons widen the box in the order min x, max x, min y, max y,
                    // with clip stepping through the four slots.
                    if (bounds[clip] > x) {
                        bounds[clip] = x;
                    }
                    clip++;
                    if (bounds[clip] < x) {
                        bounds[clip] = x;
                    }
                    clip++;
                    if (bounds[clip] > y) {
                        bounds[clip] = y;
                    }
                    clip++;
                    if (bounds[clip] < y) {
                        bounds[clip] = y;
                    }
                }
            }
        }

        // Regions are tried in label order and the first one that decodes ends the search; result
        // stays 1 unless the 11x11 search succeeds.
        for (int region = 0; region < numDistinctValues; region++) {
            int result = 1;
            if ((flags & 4) != 0) {
                // On success holder.value is set to 11 below; on failure the region is dropped
                // unless the 8x8 search is also enabled.
                result = refineCandidate(corners, binaryImage, imageHeight, imageWidth, labelImage, region, bounds);
                if (result != 0) {
                    if ((flags & 8) == 0) {
                        continue;
                    }
                } else {
                    state.holder.value = 11;
                }
            }

            // Reached with result non-zero when the 11x11 search failed or was not enabled; a
            // region that found an 11x11 symbol never tries the 8x8 search.
            if (result != 0 && (flags & 8) != 0) {
                if (refineAlternate(corners, binaryImage, imageHeight, imageWidth, labelImage, region, bounds) != 0) {
                    continue;
                }
                state.holder.value = 8;
            }

            // Corners are published before the grid is read, so state.values holds the last
            // located corners even when decoding then fails. Adding 0.5 before the cast rounds
            // non-negative coordinates to the nearest integer, e.g. 12.6 becomes 13.
            state.format = 4;
            for (int corner = 0; corner < 8; corner++) {
                state.values[corner] = (int) (corners[corner] + 0.5);
            }

            // The grid size for this region is read back from holder.value: 11 after
            // refineCandidate succeeds, 8 after refineAlternate succeeds.
            if (state.holder.value == 11) {
                if (fillGrid(lowLevelGrid, highLevelGrid, imageData, corners, imageHeight, imageWidth, 11) != 0) {
                    continue;
                }

                // The high-level grid is tried first and the low-level one only if it fails;
                // either success returns 0 at once with the text already in state.
                if (decodeGrid(highLevelGrid, 11, state) == 0) {
                    return 0;
                }

                int status = decodeGrid(lowLevelGrid, 11, state);
                if (status == 0) {
                    return status;
                }
            } else {
                // Same order for the 8x8 grid; a region whose grid cannot be sampled moves on to
                // the next region.
                if (fillGrid(lowLevelGrid, highLevelGrid, imageData, corners, imageHeight, imageWidth, 8) != 0) {
                    continue;
                }

                int status = decodeGrid(highLevelGrid, 8, state);
                if (status == 0) {
                    return status;
                }

                int secondStatus = decodeGrid(lowLevelGrid, 8, state);
                if (secondStatus == 0) {
                    return secondStatus;
                }
            }
        }

        // No region produced a decodable symbol.
        return 1;
    }

    /**
     * Locates the corners of an 11x11 symbol around the given region.
     *
     * @return non-zero on failure
     */
    private int refineCandidate(float[] cornerMeans, byte[] binaryImage, int height, int width, short[] labelImage, int regionIndex, int[] bounds) {
        // Row 0 of the shared table supplies the finder bar's ratio and its lower-limit term; row
        // 1 is the ratio pair used when tracing the perpendicular bar.
        int[][] ratioTable = ArrayUtil.pairTable;
        // Limits for the eigenvalue ratio of a traced contour.
        float[][] ratioLimits = {{0.0F, 0.0F}, {0.0F, 0.0F}};
        Transform2D finder = new Transform2D();
        Transform2D neighbour = new Transform2D();
        int[] probe = new int[2];
        // Shared one-element counters; each is zeroed before its collectSamples call, which stores
        // the number of labels found in it.
        int[] nearCount = ArrayUtil.zeroColumns[0];
        int[] farCount = ArrayUtil.zeroColumns[1];
        // Scale of the larger of the two matched bars, kept after the matching loops to size the
        // search for the last corner.
        float largerScale = 0.0F;
        // Square of the shorter image side, e.g. a 640x480 image gives 230400, so maxArea is (int)
        // (230400 * 0.2066) = 47600 pixels of bounding box.
        int minSideSquared = height < width ? height * height : width * width;
        int smallAreaLimit = 100;
        int maxArea = (int) (minSideSquared * 0.2066);
        int minArea = 28;
        // Lower limit for the finder bar's minor/major eigenvalue ratio: 1 over the square of
        // ratioTable[0][1].
        ratioLimits[0][0] = (float) (1.0 / (ratioTable[0][1] * ratioTable[0][1]));
        // Module size if the symbol filled the shorter side, e.g. 480 / 11.0 truncates to 43; the
        // upper limit below is a closed form in this size and ratioTable[0][0].
        int moduleSize = (int) ((height < width ? height : width) / 11.0);
        float ratio = ratioTable[0][0];
        float size = moduleSize;
        float sizeLess = size - 1.0F;
        float scaled = ratio * size;
        float scaledLess = scaled - 1.0F;
        // With s = moduleSize and r the ratio, this is (rs(s² + s(s - 1) + (s - 1)²) + (s - 1)³) /
        // ((rs)³ + (s - 1)((rs)² + rs(rs - 1) + (rs - 1)²)); traceEdges rejects any contour whose
        // eigenvalue ratio lies above it.
        ratioLimits[0][1] = (scaled * (size * size + size * sizeLess + sizeLess * sizeLess) + sizeLess * sizeLess * sizeLess)
                / (scaled * scaled * scaled + sizeLess * (scaled * scaled + scaled * scaledLess + scaledLess * scaledLess));
        int clip = regionIndex << 2;
        // Box size from the inclusive bounds, e.g. min x 10 and max x 29 give a width of 20.
        int boxWidth = bounds[clip + 1] - bounds[clip] + 1;
        int boxHeight = bounds[clip + 3] - bounds[clip + 2] + 1;
        int area = boxWidth * boxHeight;
        // Size gates: at least 28 pixels of box, and under 100 pixels at least one side must reach
        // 10, so a 9x9 box (81) fails while 10x9 (90) passes; boxes above maxArea fail too.
        if (area < minArea) {
            return 1;
        }

        if (area < smallAreaLimit && boxWidth < 10 && boxHeight < 10) {
            return 1;
        }

        if (area > maxArea) {
            return 1;
        }

        // Regions touching the image border are rejected.
        if (bounds[clip] != 0 && bounds[clip + 1] != width - 1 && bounds[clip + 2] != 0 && bounds[clip + 3] != height - 1) {
            // Fits the finder bar to this region; on success finder holds its centre origin as
            // (row, column), its unit direction along the bar, its line normal and offset, and its
            // scale.
            if (traceEdges(finder, labelImage, binaryImage, bounds, clip, regionIndex + 1, ratioTable[0], ratioLimits[0], height, width) != 0) {
                return 1;
            }

            // The two probe points lie five scales either side of the bar centre along its
            // direction, e.g. scale 4 and direction (0, 1) put them 20 pixels left and right of
            // the centre.
            float offsetX = finder.scale * finder.directionX * 5.0F;
            float offsetY = finder.scale * finder.directionY * 5.0F;
            float startX = finder.origin[1] - offsetX;
            float startY = finder.origin[0] - offsetY;
            float endX = finder.origin[1] + offsetX;
            float endY = finder.origin[0] + offsetY;
            // The sign of each offset tells which endpoint has the smaller coordinate; both
            // endpoints must lie within 1..width-2 and 1..height-2 or the region is dropped.
            if (offsetX > 0.0F) {
                if (startX < 1.0F || endX > width - 2) {
                    return 1;
                }
            } else if (startX > width - 2 || endX < 1.0F) {
                return 1;
            }

            if (offsetY > 0.0F) {
                if (startY < 1.0F || endY > height - 2) {
                    return 1;
                }
            } else if (startY > height - 2 || endY < 1.0F) {
                return 1;
            }

            // probe is (row, column); collectSamples walks outward from it and leaves it at the
            // end of its spiral, so it is set again before every call.
            probe[0] = (int) startY;
            probe[1] = (int) startX;
            // Search radius of two bar scales, truncated, e.g. scale 4.7 gives 9.
            int searchRadius = (int) (finder.scale * 2.0F);
            int[] nearPoints = ArrayUtil.indexBuffer;
            nearCount[0] = 0;
            // nearPoints receives the (row, column) of the first pixel met of each distinct label
            // around the start point.
            int nearStatus = collectSamples(labelImage, height, width, nearPoints, probe, searchRadius, nearCount);
            if (nearStatus != 0) {
                return nearStatus;
            }

            if (nearCount[0] == 0) {
                return 1;
            }

            probe[0] = (int) endY;
            probe[1] = (int) endX;
            int[] farPoints = ArrayUtil.valueBuffer;
            farCount[0] = 0;
            int status = collectSamples(labelImage, height, width, farPoints, probe, searchRadius, farCount);
            if (status != 0) {
                return status;
            }

            if (farCount[0] == 0) {
                return 1;
            }

            // Limits for the perpendicular bar: the lower bound uses the closed form with a
            // quarter of the finder scale and ratio 9, the upper one the finder scale plus 1 and
            // ratio 3, so the neighbour's eigenvalue ratio must fall between them.
            float innerSize = (float) (finder.scale * 0.25);
            float innerRatio = 9.0F;
            float innerLess = innerSize - 1.0F;
            float innerScaled = innerRatio * innerSize;
            float innerScaledLess = innerScaled - 1.0F;
            ratioLimits[1][0] = (innerScaled * (innerSize * innerSize + innerSize * innerLess + innerLess * innerLess) + innerLess * innerLess * innerLess)
                    / (innerScaled * innerScaled * innerScaled + innerLess * (innerScaled * innerScaled + innerScaled * innerScaledLess + innerScaledLess * innerScaledLess));
            float outerSize = finder.scale + 1.0F;
            float outerRatio = 3.0F;
            float outerLess = outerSize - 1.0F;
            float outerScaled = outerRatio * outerSize;
            float outerScaledLess = outerScaled - 1.0F;
            ratioLimits[1][1] = (outerScaled * (outerSize * outerSize + outerSize * outerLess + outerLess * outerLess) + outerLess * outerLess * outerLess)
                    / (outerScaled * outerScaled * outerScaled + outerLess * (outerScaled * outerScaled + outerScaled * outerScaledLess + outerScaledLess * outerScaledLess));
            // Look for a perpendicular bar of similar scale, first near the start, then near the end.
            int nearMatched = 1;
            // Each candidate label is traced as a bar. It matches when its direction is between
            // about 60 and 120 degrees from the finder's (absolute dot product of the unit
            // directions below 0.5) and the smaller scale is at least half the larger. A match
            // breaks with status 0, leaving neighbour and largerScale describing it.
            for (int k = 0; k < nearCount[0]; k++) {
                int point = k << 1;
                // The sample's row and column index the label image; the candidate's box then sits
                // at (label - 1) << 2, as in decode.
                short label = labelImage[nearPoints[point] * width + nearPoints[point + 1]];
                status = traceEdges(neighbour, labelImage, binaryImage, bounds, label - 1 << 2, label, ratioTable[1], ratioLimits[1], height, width);
                if (status == 0) {
                    float dot = finder.directionY * neighbour.directionY + finder.directionX * neighbour.directionX;
                    // Perpendicular bars give a dot of 0 and pass; a dot of 0.7, about 45 degrees,
                    // is too close to parallel.
                    if (!(dot >= 0.5) && !(dot <= -0.5)) {
                        float smallerScale;
                        if (finder.scale > neighbour.scale) {
                            largerScale = finder.scale;
                            smallerScale = neighbour.scale;
                        } else {
                            largerScale = neighbour.scale;
                            smallerScale = finder.scale;
                        }
                        // Scales 4 and 2.5 pass (2.5 is not below 2.0); 4 and 1.9 fail, and status
                        // is forced to 1 so a failing last candidate still reads as a failure.
                        if (!(smallerScale < largerScale * 0.5)) {
                            break;
                        }
                        status = 1;
                    } else {
                        status = 1;
                    }
                }
            }

            // Runs only when no near label matched; nearMatched becomes 0 to record that the bar
            // was found at the far end.
            if (status != 0) {
                nearMatched = 0;
                for (int k = 0; k < farCount[0]; k++) {
                    int point = k << 1;
                    short label = labelImage[farPoints[point] * width + farPoints[point + 1]];
                    status = traceEdges(neighbour, labelImage, binaryImage, bounds, label - 1 << 2, label, ratioTable[1], ratioLimits[1], height, width);
                    if (status == 0) {
                        float dot = finder.directionY * neighbour.directionY + finder.directionX * neighbour.directionX;
                        if (!(dot >= 0.5) && !(dot <= -0.5)) {
                            float smallerScale;
                            if (finder.scale > neighbour.scale) {
                                largerScale = finder.scale;
                                smallerScale = neighbour.scale;
                            } else {
                                largerScale = neighbour.scale;
                                smallerScale = finder.scale;
                            }
                            if (!(smallerScale < largerScale * 0.5)) {
                                break;
                            }
                            status = 1;
                        } else {
                            status = 1;
                        }
                    }
                }
            }

            if (status != 0) {
                return status;
            }

            // The corner blob lies at the end opposite the matched bar.
            int count;
            // The corner blob is sought among the labels around the other endpoint, and its centre
            // goes to cornerMeans[2..3].
            if (nearMatched == 1) {
                count = farCount[0];
            } else {
                count = nearCount[0];
            }

            for (int k = 0; k < count; k++) {
                int point = k << 1;
                short label;
                if (nearMatched == 1) {
                    label = labelImage[farPoints[point] * width + farPoints[point + 1]];
                } else {
                    label = labelImage[nearPoints[point] * width + nearPoints[point + 1]];
                }
                // scale bounds the blob's contour length inside locateBlob; the first compact
                // label of the right size wins.
                status = locateBlob(labelImage, binaryImage, height, width, bounds, label - 1 << 2, label, finder.scale, cornerMeans, 2);
                if (status == 0) {
                    break;
                }
            }

            if (status != 0) {
                return status;
            }

            // Intersection of the two bar axes.
            float det = finder.normals[0][1] * neighbour.normals[0][0] - neighbour.normals[0][1] * finder.normals[0][0];
            if (det < 0.001 && det > -0.001) {
                return 1;
            }

            float invDet = 1.0F / det;
            // Cramer's rule puts the crossing, as (row, column), in cornerMeans[4..5]; e.g. lines
            // row - 5 = 0 and column - 8 = 0 give det -1 and the crossing (5, 8).
            cornerMeans[4] = (finder.offsets[0] * neighbour.normals[0][1] - neighbour.offsets[0] * finder.normals[0][1]) * invDet;
            cornerMeans[5] = (neighbour.offsets[0] * finder.normals[0][0] - finder.offsets[0] * neighbour.normals[0][0]) * invDet;
            // Signed distance of the neighbour's centre from the finder line, then of a point one
            // unit further along the neighbour's direction; if that step moves away from the line
            // direction is +1, otherwise -1, and equal distances fail the region.
            float nearDistance = neighbour.origin[0] * finder.normals[0][0] + neighbour.origin[1] * finder.normals[0][1] + finder.offsets[0];
            float farDistance = nearDistance + neighbour.directionY * finder.normals[0][0] + neighbour.directionX * finder.normals[0][1];
            float absNear = nearDistance > 0.0F ? nearDistance : -nearDistance;
            float absFar = farDistance > 0.0F ? farDistance : -farDistance;
            int direction;
            if (absFar > absNear) {
                direction = 1;
            } else {
                if (!(absFar < absNear)) {
                    return 1;
                }
                direction = -1;
            }

            // Steps 8.5 neighbour scales from its centre, away from the finder line, to where the
            // third corner blob is expected, e.g. scale 4 puts the probe 34 pixels out.
            float step = (float) (direction * 8.5 * neighbour.scale);
            probe[0] = (int) (neighbour.origin[0] + step * neighbour.directionY);
            probe[1] = (int) (neighbour.origin[1] + step * neighbour.directionX);
            int cornerRadius = (int) (neighbour.scale * 2.0F);
            // Sized with the formula collectSamples uses, 1 + (1 + r) * r entries, doubled for
            // (row, column) pairs since the shift applies to the whole sum; the spiral visits r *
            // (r + 1) cells, so the buffer cannot overflow.
            int[] cornerPoints = new int[1 + (1 + cornerRadius) * cornerRadius << 1];
            nearCount[0] = 0;
            int cornerStatus = collectSamples(labelImage, height, width, cornerPoints, probe, cornerRadius, nearCount);
            if (cornerStatus != 0) {
                return cornerStatus;
            }

            if (nearCount[0] == 0) {
                return 1;
            }

            for (int k = 0; k < nearCount[0]; k++) {
                int point = k << 1;
                short label = labelImage[cornerPoints[point] * width + cornerPoints[point + 1]];
                // The corner blob found here goes to cornerMeans[6..7].
                cornerStatus = locateBlob(labelImage, binaryImage, height, width, bounds, label - 1 << 2, label, neighbour.scale, cornerMeans, 6);
                if (cornerStatus == 0) {
                    break;
                }
            }

            if (cornerStatus != 0) {
                return cornerStatus;
            }

            // The remaining corner completes the parallelogram.
            cornerMeans[1] = cornerMeans[7] + cornerMeans[3] - cornerMeans[5];
            cornerMeans[0] = cornerMeans[6] + cornerMeans[2] - cornerMeans[4];
            probe[0] = (int) cornerMeans[0];
            probe[1] = (int) cornerMeans[1];
            // The last corner is only estimated, so its search radius is three scales of the
            // larger bar, wider than the two-scale searches above.
            int lastRadius = (int) (largerScale * 3.0F);
            int[] lastPoints = new int[1 + (1 + lastRadius) * lastRadius << 1];
            nearCount[0] = 0;
            int lastStatus = collectSamples(labelImage, height, width, lastPoints, probe, lastRadius, nearCount);
            if (lastStatus != 0) {
                return lastStatus;
            }

            if (nearCount[0] == 0) {
                return 1;
            }

            for (int k = 0; k < nearCount[0]; k++) {
                int point = k << 1;
                short label = labelImage[lastPoints[point] * width + lastPoints[point + 1]];
                // On success cornerMeans[0..1] is replaced by the measured blob centre; on failure
                // it keeps the estimate, but the non-zero status still fails the region.
                lastStatus = locateBlob(labelImage, binaryImage, height, width, bounds, label - 1 << 2, label, largerScale, cornerMeans, 0);
                if (lastStatus == 0) {
                    break;
                }
            }

            return lastStatus;
        }

        return 1;
    }

    /**
     * Locates the corners of an 8x8 symbol around the given region.
     *
     * @return non-zero on failure
     */
    private int refineAlternate(float[] cornerRefs, byte[] binaryImage, int height, int width, short[] labelImage, int regionIndex, int[] bounds) {
        // Fixed ratios for the 8x8 finder: ratios[0] = 3 sets the arc test and crossing window in
        // traceEdges, and the sum 12 turns bar length into scale.
        int[] ratios = {3, 9};
        // Limits for the eigenvalue ratio of a traced contour.
        float[] ratioLimits = {0.0F, 0.0F};
        Transform2D finder = new Transform2D();
        Transform2D neighbour = new Transform2D();
        int[] probe = new int[2];
        int[] nearCount = ArrayUtil.zeroColumns[0];
        int[] farCount = ArrayUtil.zeroColumns[1];
        float largerScale = 0.0F;
        int minSideSquared = height < width ? height * height : width * width;
        // Gates for 8x8: box area at least 24, under 64 pixels at least one side of 7 or more, and
        // at most the square of the shorter image side.
        int smallAreaLimit = 64;
        int maxArea = minSideSquared;
        int minArea = 24;
        // Lower eigenvalue-ratio limit 1 / (9 * 9), about 0.0123.
        ratioLimits[0] = (float) (1.0 / (ratios[1] * ratios[1]));
        int moduleSize = (int) ((height < width ? height : width) / 8.0);
        float ratio = ratios[0];
        float size = moduleSize;
        float sizeLess = size - 1.0F;
        float scaled = ratio * size;
        float scaledLess = scaled - 1.0F;
        // For a 64x64 image moduleSize is 8, so s = 8, s - 1 = 7, rs = 24 and rs - 1 = 23, giving
        // (24 * 169 + 343) / (13824 + 7 * 1657) = 4399 / 25423, about 0.173.
        ratioLimits[1] = (scaled * (size * size + size * sizeLess + sizeLess * sizeLess) + sizeLess * sizeLess * sizeLess)
                / (scaled * scaled * scaled + sizeLess * (scaled * scaled + scaled * scaledLess + scaledLess * scaledLess));
        int clip = regionIndex << 2;
        int boxWidth = bounds[clip + 1] - bounds[clip] + 1;
        int boxHeight = bounds[clip + 3] - bounds[clip + 2] + 1;
        int area = boxWidth * boxHeight;
        if (area < minArea) {
            return 1;
        }

        if (area < smallAreaLimit && boxWidth < 7 && boxHeight < 7) {
            return 1;
        }

        if (area > maxArea) {
            return 1;
        }

        // Regions touching the image border are rejected.
        if (bounds[clip] != 0 && bounds[clip + 1] != width - 1 && bounds[clip + 2] != 0 && bounds[clip + 3] != height - 1) {
            // Unlike refineCandidate, the finder and the neighbour share one ratioLimits array;
            // the finder is traced with the size-based limits before they are overwritten for the
            // neighbour.
            if (traceEdges(finder, labelImage, binaryImage, bounds, clip, regionIndex + 1, ratios, ratioLimits, height, width) != 0) {
                return 1;
            }

            // The endpoints lie 4.5 scales either side of the centre, e.g. scale 6 puts them 27
            // pixels out.
            float offsetX = (float) (finder.scale * finder.directionX * 4.5);
            float offsetY = (float) (finder.scale * finder.directionY * 4.5);
            float startX = finder.origin[1] - offsetX;
            float startY = finder.origin[0] - offsetY;
            float endX = finder.origin[1] + offsetX;
            float endY = finder.origin[0] + offsetY;
            if (offsetX > 0.0F) {
                if (startX < 1.0F || endX > width - 2) {
                    return 1;
                }
            } else if (startX > width - 2 || endX < 1.0F) {
                return 1;
            }

            if (offsetY > 0.0F) {
                if (startY < 1.0F || endY > height - 2) {
                    return 1;
                }
            } else if (startY > height - 2 || endY < 1.0F) {
                return 1;
            }

            probe[0] = (int) startY;
            probe[1] = (int) startX;
            int searchRadius = (int) (finder.scale * 2.0F);
            int[] nearPoints = ArrayUtil.indexBuffer;
            nearCount[0] = 0;
            // Unlike the 11x11 search, an empty result at one end is allowed as long as the other
            // end found a label.
            int nearStatus = collectSamples(labelImage, height, width, nearPoints, probe, searchRadius, nearCount);
            if (nearStatus != 0) {
                return nearStatus;
            }

            probe[0] = (int) endY;
            probe[1] = (int) endX;
            int[] farPoints = ArrayUtil.valueBuffer;
            farCount[0] = 0;
            int farStatus = collectSamples(labelImage, height, width, farPoints, probe, searchRadius, farCount);
            if (farStatus != 0) {
                return farStatus;
            }

            if (nearCount[0] == 0 && farCount[0] == 0) {
                return 1;
            }

            // Neighbour limits as in refineCandidate, but with ratio 4 instead of 3 for the upper
            // bound.
            float innerSize = (float) (finder.scale * 0.25);
            float innerRatio = 9.0F;
            float innerLess = innerSize - 1.0F;
            float innerScaled = innerRatio * innerSize;
            float innerScaledLess = innerScaled - 1.0F;
            ratioLimits[0] = (innerScaled * (innerSize * innerSize + innerSize * innerLess + innerLess * innerLess) + innerLess * innerLess * innerLess)
                    / (innerScaled * innerScaled * innerScaled + innerLess * (innerScaled * innerScaled + innerScaled * innerScaledLess + innerScaledLess * innerScaledLess));
            float outerSize = finder.scale + 1.0F;
            float outerRatio = 4.0F;
            float outerLess = outerSize - 1.0F;
            float outerScaled = outerRatio * outerSize;
            float outerScaledLess = outerScaled - 1.0F;
            ratioLimits[1] = (outerScaled * (outerSize * outerSize + outerSize * outerLess + outerLess * outerLess) + outerLess * outerLess * outerLess)
                    / (outerScaled * outerScaled * outerScaled + outerLess * (outerScaled * outerScaled + outerScaled * outerScaledLess + outerScaledLess * outerScaledLess));
            // Look for a perpendicular bar of similar scale, first near the start, then near the end.
            int status = 1;
            // status starts at 1, so skipping an empty near list falls through to the far list.
            if (nearCount[0] > 0) {
                for (int k = 0; k < nearCount[0]; k++) {
                    int point = k << 1;
                    short label = labelImage[nearPoints[point] * width + nearPoints[point + 1]];
                    status = traceEdges(neighbour, labelImage, binaryImage, bounds, label - 1 << 2, label, ratios, ratioLimits, height, width);
                    if (status == 0) {
                        float dot = finder.directionY * neighbour.directionY + finder.directionX * neighbour.directionX;
                        if (!(dot >= 0.5) && !(dot <= -0.5)) {
                            float smallerScale;
                            if (finder.scale > neighbour.scale) {
                                largerScale = finder.scale;
                                smallerScale = neighbour.scale;
                            } else {
                                largerScale = neighbour.scale;
                                smallerScale = finder.scale;
                            }
                            if (!(smallerScale < largerScale * 0.5)) {
                                break;
                            }
                            status = 1;
                        } else {
                            status = 1;
                        }
                    }
                }
            }

            // A near match leaves status 0 and skips this; otherwise the far list is searched, and
            // an empty one fails at once.
            if (status != 0) {
                if (farCount[0] == 0) {
                    return 1;
                }

                for (int k = 0; k < farCount[0]; k++) {
                    int point = k << 1;
                    short label = labelImage[farPoints[point] * width + farPoints[point + 1]];
                    status = traceEdges(neighbour, labelImage, binaryImage, bounds, label - 1 << 2, label, ratios, ratioLimits, height, width);
                    if (status == 0) {
                        float dot = finder.directionY * neighbour.directionY + finder.directionX * neighbour.directionX;
                        if (!(dot >= 0.5) && !(dot <= -0.5)) {
                            float smallerScale;
                            if (finder.scale > neighbour.scale) {
                                largerScale = finder.scale;
                                smallerScale = neighbour.scale;
                            } else {
                                largerScale = neighbour.scale;
                                smallerScale = finder.scale;
                            }
                            if (!(smallerScale < largerScale * 0.5)) {
                                break;
                            }
                            status = 1;
                        } else {
                            status = 1;
                        }
                    }
                }
            }

            if (status != 0) {
                return 1;
            }

            // Intersection of the two bar axes.
            float det = finder.normals[0][1] * neighbour.normals[0][0] - neighbour.normals[0][1] * finder.normals[0][0];
            if (det < 0.001 && det > -0.001) {
                return 1;
            }

            float invDet = 1.0F / det;
            cornerRefs[4] = (finder.offsets[0] * neighbour.normals[0][1] - neighbour.offsets[0] * finder.normals[0][1]) * invDet;
            cornerRefs[5] = (neighbour.offsets[0] * finder.normals[0][0] - finder.offsets[0] * neighbour.normals[0][0]) * invDet;
            // Instead of searching for a blob, the corner on the finder bar is placed 2.5 scales
            // from its centre along the bar.
            float halfLength = (float) (finder.scale * 2.5);
            float halfX = halfLength * finder.directionX;
            float halfY = halfLength * finder.directionY;
            // Squared distances from each truncated endpoint to the truncated crossing choose the
            // side: the corner goes toward the end farther from the crossing. E.g. crossing (10,
            // 10), start (10, 12) and end (10, 40) put it at origin plus the half-length.
            int startDx = (int) startX - (int) cornerRefs[5];
            int startDxSquared = startDx * startDx;
            int startDy = (int) startY - (int) cornerRefs[4];
            int startDistance = startDxSquared + startDy * startDy;
            int endDx = (int) endX - (int) cornerRefs[5];
            int endDxSquared = endDx * endDx;
            int endDy = (int) endY - (int) cornerRefs[4];
            if (startDistance < endDxSquared + endDy * endDy) {
                cornerRefs[3] = finder.origin[1] + halfX;
                cornerRefs[2] = finder.origin[0] + halfY;
            } else {
                cornerRefs[3] = finder.origin[1] - halfX;
                cornerRefs[2] = finder.origin[0] - halfY;
            }

            // The placed corner must lie within 1..width-2 and 1..height-2 before the remaining
            // corners are searched.
            if (!(cornerRefs[3] < 1.0F) && !(cornerRefs[3] > width - 2) && !(cornerRefs[2] < 1.0F) && !(cornerRefs[2] > height - 2)) {
                float nearDistance = neighbour.origin[0] * finder.normals[0][0] + neighbour.origin[1] * finder.normals[0][1] + finder.offsets[0];
                float farDistance = nearDistance + neighbour.directionY * finder.normals[0][0] + neighbour.directionX * finder.normals[0][1];
                float absNear = nearDistance > 0.0F ? nearDistance : -nearDistance;
                float absFar = farDistance > 0.0F ? farDistance : -farDistance;
                int direction;
                if (absFar > absNear) {
                    direction = 1;
                } else {
                    if (!(absFar < absNear)) {
                        return 1;
                    }
                    direction = -1;
                }

                // Five neighbour scales out from the neighbour's centre, away from the finder
                // line, e.g. scale 6 gives 30 pixels.
                float step = direction * 5 * neighbour.scale;
                probe[0] = (int) (neighbour.origin[0] + step * neighbour.directionY);
                probe[1] = (int) (neighbour.origin[1] + step * neighbour.directionX);
                int cornerRadius = (int) (neighbour.scale * 2.0F);
                // Reuses the same shared buffer as nearPoints; the near samples are not read after
                // the matching loops.
                int[] cornerPoints = ArrayUtil.indexBuffer;
                nearCount[0] = 0;
                int cornerStatus = collectSamples(labelImage, height, width, cornerPoints, probe, cornerRadius, nearCount);
                if (cornerStatus != 0) {
                    return cornerStatus;
                }

                if (nearCount[0] == 0) {
                    return 1;
                }

                for (int k = 0; k < nearCount[0]; k++) {
                    int point = k << 1;
                    short label = labelImage[cornerPoints[point] * width + cornerPoints[point + 1]];
                    cornerStatus = locateBlob(labelImage, binaryImage, height, width, bounds, label - 1 << 2, label, neighbour.scale, cornerRefs, 6);
                    if (cornerStatus == 0) {
                        break;
                    }
                }

                if (cornerStatus != 0) {
                    return 1;
                }

                // The remaining corner completes the parallelogram.
                cornerRefs[1] = cornerRefs[7] + cornerRefs[3] - cornerRefs[5];
                cornerRefs[0] = cornerRefs[6] + cornerRefs[2] - cornerRefs[4];
                probe[0] = (int) cornerRefs[0];
                probe[1] = (int) cornerRefs[1];
                // Three scales of the larger bar, as in refineCandidate; lastPoints again shares
                // ArrayUtil.indexBuffer.
                int lastRadius = (int) (largerScale * 3.0F);
                int[] lastPoints = ArrayUtil.indexBuffer;
                nearCount[0] = 0;
                int lastStatus = collectSamples(labelImage, height, width, lastPoints, probe, lastRadius, nearCount);
                if (lastStatus != 0) {
                    return lastStatus;
                }

                if (nearCount[0] == 0) {
                    return 1;
                }

                for (int k = 0; k < nearCount[0]; k++) {
                    int point = k << 1;
                    short label = labelImage[lastPoints[point] * width + lastPoints[point + 1]];
                    lastStatus = locateBlob(labelImage, binaryImage, height, width, bounds, label - 1 << 2, label, largerScale, cornerRefs, 0);
                    if (lastStatus == 0) {
                        break;
                    }
                }

                return lastStatus;
            }

            return 1;
        }

        return 1;
    }

    /**
     * Traces the contour of a labelled region and fits a bar model (centre, axes, scale) to it.
     *
     * @return non-zero on failure
     */
    private int traceEdges(Transform2D edgeModel, short[] labelImage, byte[] binaryImage, int[] bounds, int boundsOffset, int label, int[] ratios, float[] ratioLimits, int height, int width) {
        int[] contourLength = new int[1];
        short[] contour = null;
        int[] traceError = {0};
        int sampleCount = 20;
        int lastSample = sampleCount - 1;
        // The index and projection arrays hold 60 entries, while at most 20 samples are used.
        int[] sampleIndex = new int[60];
        float[][] axes = new float[2][2];
        float[] offsets = new float[2];
        float[] projections = new float[60];
        int[] order = new int[60];
        int[] crossings = {-1, -1};
        float[][] ends = {{0.0F, 0.0F}, {0.0F, 0.0F}};
        int[][] ranges = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        int[] extremes = new int[2];
        int found = 0;
        // The search starts on the box's top row, where a pixel of the label lies if the box came
        // from decode.
        int startRow = bounds[boundsOffset + 2];
        int rowOffset = startRow * width;
        int startColumn;
        // Find the first pixel of the region on its top row.
        for (startColumn = bounds[boundsOffset + 0]; startColumn <= bounds[boundsOffset + 1]; startColumn++) {
            if (labelImage[rowOffset + startColumn] == label) {
                found = 1;
                break;
            }
        }

        if (found == 0) {
            return 1;
        }

        int minSide = height < width ? height : width;
        int minLength = 20;
        // Upper bound on contour length, e.g. 480 * 16 / 11 = 698 with integer division; contours
        // shorter than 20 points are also rejected after tracing.
        int maxLength = minSide * 16 / 11;
        // The outline starts at the region's first top-row pixel; the returned array is read as
        // interleaved (row, column) pairs, with contourLength[0] holding the number of points and
        // traceError[0] non-zero on failure.
        short[] points = ImageProcessor.getInstance().traceOutline(contour, contourLength, startRow, startColumn, 0, binaryImage, height, width, 0, traceError, maxLength, 0);
        if (traceError[0] != 0) {
            return 1;
        }

        int lastPoint = contourLength[0] - 1;
        if (contourLength[0] < minLength || contourLength[0] > maxLength) {
            return 1;
        }

        // Pick evenly spaced samples along the contour.
        if (contourLength[0] > sampleCount) {
            // stride is length / 20, e.g. a length of 50 gives stride 2.5 and indices 0, 2, 5, 7,
            // 10 ... 47.
            float stride = (float) contourLength[0] / sampleCount;
            float position = 0.0F;
            sampleIndex[0] = (int) position;
            for (int k = 1; k < sampleCount; k++) {
                position += stride;
                sampleIndex[k] = (int) position;
            }
            if (sampleIndex[lastSample] > contourLength[0]) {
                sampleIndex[lastSample] = contourLength[0];
            }
        } else {
            // Given the length check above, this branch runs only for a contour of exactly 20
            // points, all of which are used.
            sampleCount = contourLength[0];
            lastSample = sampleCount - 1;
            for (int k = 0; k < sampleCount; k++) {
                sampleIndex[k] = k;
            }
        }

        // Centroid of the sampled points, where points[index] is the row and points[index + 1] the
        // column.
        float sumX = 0.0F;
        float sumY = 0.0F;
        for (int k = 0; k < sampleCount; k++) {
            int index = sampleIndex[k] << 1;
            sumY += points[index];
            sumX += points[index + 1];
        }

        float meanX = sumX / sampleCount;
        float meanY = sumY / sampleCount;
        float varianceX = 0.0F;
        float varianceY = 0.0F;
        float covariance = 0.0F;
        for (int k = 0; k < sampleCount; k++) {
            int index = sampleIndex[k] << 1;
            float dx = points[index + 1] - meanX;
            float dy = points[index] - meanY;
            varianceX += dx * dx;
            varianceY += dy * dy;
            covariance += dx * dy;
        }

        // Sample covariance, dividing by n - 1, i.e. by 19 for 20 samples.
        float norm = (float) (1.0 / lastSample);
        float covXX = varianceX * norm;
        float covYY = varianceY * norm;
        float covXY = covariance * norm;
        // Rejects contours with almost no spread in either coordinate.
        if (covXX < 0.001 || covYY < 0.001) {
            return 1;
        }

        // Eigenvalues of the covariance matrix.
        float difference = covXX - covYY;
        // Closed-form eigenvalues of the 2x2 matrix [[covXX, covXY], [covXY, covYY]]: (trace ±
        // sqrt((covXX - covYY)² + 4 covXY²)) / 2.
        float root = (float) Math.sqrt(difference * difference + 4.0F * covXY * covXY);
        float majorEigen = (covXX + covYY + root) / 2.0F;
        // A positive determinant keeps the minor eigenvalue above zero, so the ratio below lies in
        // (0, 1].
        if (!(covXX * covYY > covXY * covXY)) {
            return 1;
        }

        float minorEigen = (covXX + covYY - root) / 2.0F;
        float eigenRatio = minorEigen / majorEigen;
        // The ratio measures how thin the contour is, a long thin bar giving a small value; it
        // must lie inside the limits the caller set.
        if (eigenRatio < ratioLimits[0] || eigenRatio > ratioLimits[1]) {
            return 1;
        }

        // Fits a least-squares line through the centroid: when columns spread more, row is
        // regressed on column (slope covXY / covXX), otherwise column on row. axes[0] is the
        // line's normal, its first entry multiplying the row and its second the column, and
        // offsets[0] makes the line pass through the centroid.
        if (covXX > covYY) {
            axes[0][0] = covXX;
            axes[0][1] = -covXY;
            offsets[0] = covXY * meanX - covXX * meanY;
        } else {
            axes[0][0] = -covXY;
            axes[0][1] = covYY;
            offsets[0] = covXY * meanY - covYY * meanX;
        }

        float length = (float) Math.sqrt(axes[0][0] * axes[0][0] + axes[0][1] * axes[0][1]);
        if (length < 0.001) {
            return 1;
        }

        // After normalising, axes[0] · (row, column) + offsets[0] is the signed perpendicular
        // distance from the line.
        float invLength = 1.0F / length;
        axes[0][0] = axes[0][0] * invLength;
        axes[0][1] = axes[0][1] * invLength;
        offsets[0] *= invLength;
        // axes[1] is the unit direction along the line; with offsets[1] it gives each point's
        // signed position along the line relative to the centroid.
        axes[1][0] = axes[0][1];
        axes[1][1] = -axes[0][0];
        offsets[1] = -axes[0][1] * meanY + axes[0][0] * meanX;
        for (int k = 0; k < sampleCount; k++) {
            order[k] = k;
            int index = sampleIndex[k] << 1;
            projections[k] = points[index] * axes[1][0] + points[index + 1] * axes[1][1] + offsets[1];
        }

        // Sorts the positions together with their sample numbers in order; the code then treats
        // projections[0] as the most negative end and projections[lastSample] as the most
        // positive.
        ImageProcessor.getInstance().quickSortFloatByKey(projections, order, 0, lastSample);
        // The two extremes along the main axis must be roughly symmetric.
        if (-projections[0] >= projections[lastSample]) {
            // The shorter extent must be at least 0.7 of the longer, e.g. extents 10 and 6 fail (6
            // is below 7) while 10 and 8 pass.
            if (projections[lastSample] < -0.7 * projections[0]) {
                return 1;
            }
        } else if (-projections[0] < 0.7 * projections[lastSample]) {
            return 1;
        }

        // Contour indices of the two extreme samples; the contour between them splits into two
        // arcs.
        int first = sampleIndex[order[0]];
        int last = sampleIndex[order[lastSample]];
        int shortArc;
        if (first > last) {
            shortArc = first - last;
        } else {
            shortArc = last - first;
        }

        int longArc = contourLength[0] - shortArc;
        if (shortArc > longArc) {
            int swap = shortArc;
            shortArc = longArc;
            longArc = swap;
        }

        // The shorter arc must be at least (ratios[0] - 0.5) / (ratios[0] + 2.5) of the longer;
        // for ratio 3 that is 2.5 / 5.5, about 0.45, so arcs 40 and 60 pass and 30 and 70 fail (30
        // is below 31.8).
        if (shortArc < (float) ((ratios[0] - 0.5) / (ratios[0] + 2.5)) * longArc) {
            return 1;
        }

        int maxIndex = sampleIndex[order[lastSample]];
        int minIndex = sampleIndex[order[0]];
        int dx = points[(maxIndex << 1) + 1] - points[(minIndex << 1) + 1];
        int dxSquared = dx * dx;
        int dy = points[maxIndex << 1] - points[minIndex << 1];
        // Search window in contour points: the straight distance between the extreme points over
        // ratios[0], e.g. 30 / 3 gives 10.
        int window = (int) ((float) Math.sqrt(dxSquared + dy * dy) / ratios[0]);
        if (window < 1) {
            return 1;
        }

        // Search ranges forward and backward from both extremes, wrapping around the contour.
        extremes[0] = maxIndex;
        extremes[1] = minIndex;
        // Each range row is (start, end, wrapped start, wrapped end), with -1 in the wrapped slots
        // meaning no wrap. E.g. length 50, extreme 45, window 10: forward is 45..49 then 0..5; for
        // extreme 3, backward is 3 down to 0 then 49 down to 43.
        for (int e = 0; e < 2; e++) {
            int range = e << 1;
            ranges[range][0] = extremes[e];
            int forward = extremes[e] + window;
            if (forward > lastPoint) {
                ranges[range][1] = lastPoint;
                ranges[range][2] = 0;
                ranges[range][3] = forward - contourLength[0];
            } else {
                ranges[range][1] = forward;
                ranges[range][2] = -1;
                ranges[range][3] = -1;
            }
            range++;
            ranges[range][0] = extremes[e];
            int backward = extremes[e] - window;
            if (backward < 0) {
                ranges[range][1] = 0;
                ranges[range][2] = lastPoint;
                ranges[range][3] = contourLength[0] + backward;
            } else {
                ranges[range][1] = backward;
                ranges[range][2] = -1;
                ranges[range][3] = -1;
            }
        }

        // Find where the contour crosses the main axis near each extreme.
        for (int e = 0; e < 2; e++) {
            int range = e << 1;
            // steps counts points examined forward and backward, starting at -1 so the first point
            // counts as 0; a crossing is a contour point within 0.5 pixel of the main line.
            int[] steps = {-1, -1};
            for (int k = ranges[range][0]; k <= ranges[range][1]; k++) {
                int index = k << 1;
                float distance = points[index] * axes[0][0] + points[index + 1] * axes[0][1] + offsets[0];
                steps[0]++;
                if (distance <= 0.5 && distance >= -0.5) {
                    crossings[e] = k;
                    break;
                }
            }

            if (crossings[e] == -1 && ranges[range][2] != -1) {
                for (int k = ranges[range][2]; k <= ranges[range][3]; k++) {
                    int index = k << 1;
                    float distance = points[index] * axes[0][0] + points[index + 1] * axes[0][1] + offsets[0];
                    steps[0]++;
                    if (distance <= 0.5 && distance >= -0.5) {
                        crossings[e] = k;
                        break;
                    }
                }
            }

            range++;
            int foundBackward = 0;
            int backIndex = ranges[range][0];
            // Backward search: a hit replaces the forward crossing only if it was reached in
            // strictly fewer steps, so on a tie the forward one stays.
            while (backIndex >= ranges[range][1]) {
                int index = backIndex << 1;
                float distance = points[index] * axes[0][0] + points[index + 1] * axes[0][1] + offsets[0];
                steps[1]++;
                if (!(distance <= 0.5) || !(distance >= -0.5)) {
                    backIndex--;
                    continue;
                }
                foundBackward = 1;
                if (crossings[e] != -1) {
                    if (steps[0] > steps[1]) {
                        crossings[e] = backIndex;
                    }
                } else {
                    crossings[e] = backIndex;
                }
                break;
            }

            // The wrapped backward part runs when the direct backward part found nothing, with the
            // same tie rule.
            if (crossings[e] == -1 || foundBackward != 1) {
                if (ranges[range][2] != -1) {
                    for (int k = ranges[range][2]; k >= ranges[range][3]; k--) {
                        int index = k << 1;
                        float distance = points[index] * axes[0][0] + points[index + 1] * axes[0][1] + offsets[0];
                        steps[1]++;
                        if (distance <= 0.5 && distance >= -0.5) {
                            if (crossings[e] != -1) {
                                if (steps[0] > steps[1]) {
                                    crossings[e] = k;
                                }
                                break;
                            }
                            crossings[e] = k;
                            break;
                        }
                    }
                }
                // Without a crossing at the first extreme the loop stops early and the check below
                // fails the trace.
                if (e == 0 && crossings[e] == -1) {
                    break;
                }
            }
        }

        if (crossings[0] == -1 || crossings[1] == -1) {
            return 1;
        }

        // Project both crossings onto the main axis.
        float[] normal = {0.0F, 0.0F};
        for (int e = 0; e < 2; e++) {
            normal[0] = axes[0][1];
            normal[1] = -axes[0][0];
            // normal equals the line direction, so cross is axes[0][0]² + axes[0][1]², about 1 for
            // the unit normal.
            float cross = axes[0][1] * normal[0] - normal[1] * axes[0][0];
            if (cross < 0.001 && cross > -0.001) {
                return 1;
            }
            float invCross = 1.0F / cross;
            int index = crossings[e] << 1;
            // ends[e] is the foot of the perpendicular from each crossing onto the line, as (row,
            // column): the point minus its signed distance times the unit normal.
            float along = axes[0][0] * points[index + 1] - axes[0][1] * points[index];
            ends[e][0] = (offsets[0] * normal[1] - along * axes[0][1]) * invCross;
            ends[e][1] = (along * axes[0][0] - offsets[0] * normal[0]) * invCross;
        }

        float endDx = ends[0][0] - ends[1][0];
        float endDxSquared = endDx * endDx;
        float endDy = ends[0][1] - ends[1][1];
        // Scale is the tip-to-tip length over the mean of the two ratios, e.g. 36 pixels with
        // ratios 3 and 9 gives 36 * 2 / 12 = 6.
        edgeModel.scale = (float) Math.sqrt(endDxSquared + endDy * endDy) * 2.0F / (ratios[0] + ratios[1]);
        edgeModel.origin[0] = meanY;
        edgeModel.origin[1] = meanX;
        edgeModel.eigenvalues[0] = majorEigen;
        edgeModel.eigenvalues[1] = minorEigen;
        // The direction along the bar is the normal turned a right angle, (row, column) =
        // (axes[0][1], -axes[0][0]); the refine methods step along it to the bar's ends.
        edgeModel.directionY = axes[0][1];
        edgeModel.directionX = -axes[0][0];
        edgeModel.normals[0][0] = axes[0][0];
        edgeModel.normals[0][1] = axes[0][1];
        edgeModel.normals[1][0] = axes[1][0];
        edgeModel.normals[1][1] = axes[1][1];
        edgeModel.offsets[0] = offsets[0];
        edgeModel.offsets[1] = offsets[1];
        return 0;
    }

    /**
     * Walks square rings of growing radius around a point and records the first pixel
     * of every distinct non-zero label met, as row/column pairs.
     *
     * @return zero
     */
    private int collectSamples(short[] labels, int height, int width, int[] points, int[] position, int radius, int[] foundCount) {
        int found = 0;
        // direction is (row step, column step) and starts upward.
        int[] direction = {-1, 0};
        int[] from = new int[2];
        int[] to = new int[2];
        // Capacity 1 + (1 + radius) * radius exceeds the radius * (radius + 1) cells the spiral
        // visits, so seenLabels, and any points buffer sized twice this, can hold every label
        // found.
        int cells = 1 + (1 + radius) * radius;
        int[] seenLabels = new int[cells];
        for (int k = 0; k < cells; k++) {
            seenLabels[k] = 0;
        }

        // A square spiral whose legs run 1, 1, 2, 2, 3, 3 ... cells. E.g. radius 2 from (5, 5)
        // reads (5, 5), (4, 5), (4, 6), (5, 6), (6, 6), (6, 5) and stops at (6, 4) without reading
        // it.
        for (int ring = 1; ring <= radius; ring++) {
            for (int side = 0; side <= 1; side++) {
                from[0] = position[0];
                from[1] = position[1];
                to[0] = position[0] + ring * direction[0];
                to[1] = position[1] + ring * direction[1];
                int row = from[0];
                int column = from[1];
                for (; row != to[0] || column != to[1]; row += direction[0], column += direction[1]) {
                    // Cells outside the image are stepped over but not read, so the spiral may
                    // start near an edge.
                    if (row >= 0 && row < height && column >= 0 && column < width) {
                        short label = labels[row * width + column];
                        if (label != 0) {
                            int isNew = 1;
                            // Linear search of the labels kept so far; only the first pixel met of
                            // each label is recorded, so points lists labels in spiral order.
                            for (int k = 0; k < found; k++) {
                                if (label == seenLabels[k]) {
                                    isNew = 0;
                                    break;
                                }
                            }
                            if (isNew == 1) {
                                int slot = found << 1;
                                seenLabels[found] = label;
                                points[slot] = row;
                                points[slot + 1] = column;
                                found++;
                            }
                        }
                    }
                }
                // Turn by a right angle and continue from where this side ended.
                int turn = direction[0];
                direction[0] = direction[1];
                direction[1] = -turn;
                // The caller's position array is moved to the end of each leg and is left at the
                // spiral's end after the call.
                position[0] = row;
                position[1] = column;
            }
        }

        foundCount[0] = found;
        return 0;
    }

    /**
     * Checks that a labelled region is a compact blob of the expected size and stores its centre.
     *
     * @return non-zero on failure
     */
    private int locateBlob(short[] labels, byte[] binaryImage, int height, int width, int[] bounds, int boundsOffset, int label, float scale, float[] cornerRefs, int cornerOffset) {
        int[] boxSize = new int[2];
        short[] contour = null;
        int[] contourLength = {0};
        int sampleCount = 20;
        int[] sampleIndex = new int[60];
        int[] traceError = {0};
        // Box width and height from the inclusive bounds; the shorter over the longer must be at
        // least 0.5, e.g. 12x20 gives 0.6 and passes, 8x20 gives 0.4 and fails.
        boxSize[0] = bounds[boundsOffset + 1] - bounds[boundsOffset + 0] + 1;
        boxSize[1] = bounds[boundsOffset + 3] - bounds[boundsOffset + 2] + 1;
        float aspect;
        if (boxSize[0] < boxSize[1]) {
            aspect = (float) boxSize[0] / boxSize[1];
        } else {
            aspect = (float) boxSize[1] / boxSize[0];
        }

        if (aspect < 0.5) {
            return 1;
        }

        int rowOffset = bounds[boundsOffset + 2] * width;
        int startColumn;
        // Finds the first pixel of the label on the box's top row, as traceEdges does.
        for (startColumn = bounds[boundsOffset + 0]; startColumn <= bounds[boundsOffset + 1] && labels[rowOffset + startColumn] != label; startColumn++) {
        }

        // Traced with -1 as the length argument where traceEdges passes its limit; a trace error
        // is returned to the caller as the status.
        short[] outline = ImageProcessor.getInstance().traceOutline(contour, contourLength, bounds[boundsOffset + 2], startColumn, 0, binaryImage, height, width, 0, traceError, -1, 0);
        if (traceError[0] != 0) {
            return traceError[0];
        }

        // Contour length must lie between 2 and 9 times the expected scale, e.g. 12 to 54 points
        // for scale 6.
        if (!(contourLength[0] < scale * 2.0F) && !(contourLength[0] > scale * 9.0F) && contourLength[0] >= 2) {
            if (contourLength[0] > sampleCount) {
                float stride = (float) contourLength[0] / sampleCount;
                // Sampling starts at point 1 and the last index is clamped to length - 1, e.g.
                // length 30 gives stride 1.5 and indices 1, 2, 4, 5, 7 ... 29.
                float position = 1.0F;
                sampleIndex[0] = (int) position;
                for (int k = 1; k < sampleCount; k++) {
                    position += stride;
                    sampleIndex[k] = (int) position;
                }
                if (sampleIndex[sampleCount - 1] >= contourLength[0]) {
                    sampleIndex[sampleCount - 1] = contourLength[0] - 1;
                }
            } else {
                sampleCount = contourLength[0];
                for (int k = 0; k < sampleCount; k++) {
                    sampleIndex[k] = k;
                }
            }

            float sumX = 0.0F;
            float sumY = 0.0F;
            for (int k = 0; k < sampleCount; k++) {
                int index = sampleIndex[k] << 1;
                sumX += outline[index + 1];
                sumY += outline[index];
            }

            float meanX = sumX / sampleCount;
            float meanY = sumY / sampleCount;
            float varianceX = 0.0F;
            float varianceY = 0.0F;
            float covariance = 0.0F;
            for (int k = 0; k < sampleCount; k++) {
                int index = sampleIndex[k] << 1;
                float dx = outline[index + 1] - meanX;
                float dy = outline[index] - meanY;
                varianceX += dx * dx;
                varianceY += dy * dy;
                covariance += dx * dy;
            }

            // Same sample covariance as in traceEdges; the blob's centre is the mean of the
            // sampled outline points, not of its area.
            float norm = 1.0F / (sampleCount - 1);
            float covXX = varianceX * norm;
            float covYY = varianceY * norm;
            float covXY = covariance * norm;
            if (covXX != 0.0F && covYY != 0.0F) {
                float difference = covXX - covYY;
                float differenceSquared = difference * difference;
                float covXYSquared = covXY * covXY;
                float root = (float) Math.sqrt(differenceSquared + 4.0F * covXYSquared);
                float majorEigen = (covXX + covYY + root) / 2.0F;
                // A positive determinant keeps the minor eigenvalue above zero; then the minor
                // variance must be at least a quarter of the major one, so the short spread is at
                // least half the long spread.
                if (covXX * covYY > covXYSquared) {
                    // Reject elongated shapes.
                    if ((covXX + covYY - root) / 2.0F / majorEigen < 0.25) {
                        return 1;
                    }
                    // Stores the centre as (row, column) at cornerOffset and cornerOffset + 1.
                    cornerRefs[cornerOffset + 0] = meanY;
                    cornerRefs[cornerOffset + 1] = meanX;
                    return 0;
                }
                return 1;
            }
            return 1;
        }

        return 1;
    }

    /**
     * Samples the module grid inside the located corners and binarizes it at two levels.
     *
     * @return non-zero on failure
     */
    private int fillGrid(byte[] lowLevelGrid, byte[] highLevelGrid, short[] imageData, float[] cornerRefs, int imageHeight, int imageWidth, int gridSize) {
        float[] corners = new float[8];
        float[] transform = new float[8];
        // Sample ranges in module coordinates from -2 to gridSize + 1, a two-module margin: 15x15
        // = 225 samples for 11x11 and 12x12 = 144 for 8x8.
        int[] largeRange = {-2, 12, -2, 12};
        int[] smallRange = {-2, 9, -2, 9};
        byte[][] outputs = new byte[2][2];
        short[] samples = new short[225];
        byte[] binary = new byte[225];
        short[] innerSamples = new short[121];
        int padded = 0;
        outputs[0] = lowLevelGrid;
        outputs[1] = highLevelGrid;
        // Reorders the (row, column) corners into four columns followed by four rows for
        // computeHomography.
        for (int k = 0; k < 4; k++) {
            int source = k << 1;
            corners[k] = cornerRefs[source + 1];
            corners[k + 4] = cornerRefs[source];
        }

        // transform receives the mapping built from the four corners, which warpBilinear uses to
        // place the samples.
        ImageProcessor.getInstance().computeHomography(corners, transform);
        int[] range;
        // range aliases one of the two arrays, so rewriting their entries below also changes
        // range.
        if (gridSize == 11) {
            range = largeRange;
        } else {
            range = smallRange;
        }

        // If the padded grid cannot be sampled, sample the bare grid and rebuild the border.
        if (ImageProcessor.getInstance().warpBilinear(range, gridSize, gridSize, transform, imageData, imageHeight, imageWidth, samples) != 0) {
            // The bare ranges 0..10 and 0..7 cover only the symbol's own modules, 121 or 64
            // samples.
            padded = 1;
            largeRange[0] = 0;
            largeRange[1] = 10;
            largeRange[2] = 0;
            largeRange[3] = 10;
            smallRange[0] = 0;
            smallRange[1] = 7;
            smallRange[2] = 0;
            smallRange[3] = 7;
            int status = ImageProcessor.getInstance().warpBilinear(range, gridSize, gridSize, transform, imageData, imageHeight, imageWidth, innerSamples);
            if (status != 0) {
                return status;
            }

            // Inner sample (r, c) is finally copied to samples[(r + 2) * 15 + c + 2]; first the
            // two-module margin is rebuilt from the border modules. Each 2x2 outer corner block
            // gets one value, mostly the mean of two inner samples next to it, e.g. top-left is
            // the mean of inner (0, 1) and (1, 0).
            if (gridSize == 11) {
                short topLeft = (short) (innerSamples[1] + innerSamples[11] >> 1);
                samples[16] = topLeft;
                samples[15] = topLeft;
                samples[1] = topLeft;
                samples[0] = topLeft;
                short topRight = (short) (innerSamples[9] + innerSamples[21] >> 1);
                samples[29] = topRight;
                samples[28] = topRight;
                samples[14] = topRight;
                samples[13] = topRight;
                short bottomLeft = (short) (innerSamples[99] + innerSamples[111] >> 1);
                samples[211] = bottomLeft;
                samples[210] = bottomLeft;
                samples[196] = bottomLeft;
                samples[195] = bottomLeft;
                short bottomRight = innerSamples[109];
                samples[224] = bottomRight;
                samples[223] = bottomRight;
                samples[209] = bottomRight;
                samples[208] = bottomRight;
                samples[18] = innerSamples[1];
                samples[26] = innerSamples[9];
                samples[17] = innerSamples[1];
                samples[27] = innerSamples[9];
                // Margin row 1 runs from inner (0, 1) at column 3 to inner (0, 9) at column 11 in
                // steps of an eighth of the difference, e.g. 40 to 120 gives steps of 10; margin
                // row 0 then copies row 1.
                int topStep = samples[26] - samples[18] >> 3;
                for (int k = 19; k < 26; k++) {
                    samples[k] = (short) (samples[k - 1] + topStep);
                }
                for (int k = 2; k < 13; k++) {
                    samples[k] = samples[k + 15];
                }
                samples[46] = innerSamples[11];
                samples[166] = innerSamples[99];
                samples[31] = innerSamples[11];
                samples[181] = innerSamples[99];
                // Left margin column 1 is interpolated the same way from inner (1, 0) at row 3 to
                // inner (9, 0) at row 11; column 0 copies column 1.
                int leftStep = samples[166] - samples[46] >> 3;
                for (int k = 61; k < 166; k += 15) {
                    samples[k] = (short) (samples[k - 15] + leftStep);
                }
                for (int k = 30; k < 195; k += 15) {
                    samples[k] = samples[k + 1];
                }
                // Right margin column 13 takes inner samples directly, rows 2..3 from inner (1,
                // 10), rows 4..10 from inner column 9 and rows 11..12 from inner (9, 10); column
                // 14 copies it.
                samples[43] = innerSamples[21];
                samples[58] = innerSamples[21];
                int source = 20;
                for (int k = 73; k <= 163; k += 15) {
                    source += 11;
                    samples[k] = innerSamples[source];
                }
                samples[178] = innerSamples[109];
                samples[193] = innerSamples[109];
                for (int k = 44; k <= 194; k += 15) {
                    samples[k] = samples[k - 1];
                }
                // Bottom margin row 13 holds inner (10, 1) at columns 2 and 3, inner (10, 5) at
                // column 7 with three interpolated values between, and inner (9, 6..10) at columns
                // 8..12; row 14 copies it.
                samples[197] = innerSamples[111];
                samples[198] = innerSamples[111];
                samples[202] = innerSamples[115];
                int bottomStep = innerSamples[115] - innerSamples[111] >> 2;
                samples[199] = (short) (samples[198] + bottomStep);
                samples[200] = (short) (samples[199] + bottomStep);
                samples[201] = (short) (samples[200] + bottomStep);
                int bottomSource = 105;
                for (int k = 203; k <= 207; k++) {
                    samples[k] = innerSamples[bottomSource++];
                }
                for (int k = 212; k <= 222; k++) {
                    samples[k] = samples[k - 15];
                }
                // The 11x11 inner block is copied in last, starting at samples[32], i.e. row 2,
                // column 2.
                int target = 17;
                int from = 0;
                for (int row = 0; row < 11; row++) {
                    target += 15;
                    for (int column = 0; column < 11; column++) {
                        samples[target + column] = innerSamples[from++];
                    }
                }
            } else {
                // The 8x8 layout uses rows of 12, with inner (r, c) at samples[(r + 2) * 12 + c +
                // 2]; its margin is rebuilt by the same kinds of copies and steps, interpolating
                // in fifths instead of eighths.
                short topLeft = (short) (innerSamples[1] + innerSamples[8] >> 1);
                samples[13] = topLeft;
                samples[12] = topLeft;
                samples[1] = topLeft;
                samples[0] = topLeft;
                short topRight = innerSamples[6];
                samples[23] = topRight;
                samples[22] = topRight;
                samples[11] = topRight;
                samples[10] = topRight;
                short bottomLeft = (short) (innerSamples[48] + innerSamples[57] >> 1);
                samples[133] = bottomLeft;
                samples[132] = bottomLeft;
                samples[121] = bottomLeft;
                samples[120] = bottomLeft;
                short bottomRight = innerSamples[55];
                samples[143] = bottomRight;
                samples[142] = bottomRight;
                samples[131] = bottomRight;
                samples[130] = bottomRight;
                samples[14] = samples[15] = innerSamples[1];
                samples[20] = samples[21] = innerSamples[6];
                int topStep = (samples[20] - samples[15]) / 5;
                for (int k = 16; k <= 19; k++) {
                    samples[k] = (short) (samples[k - 1] + topStep);
                }
                for (int k = 2; k <= 9; k++) {
                    samples[k] = samples[k + 12];
                }
                samples[25] = samples[37] = innerSamples[8];
                samples[109] = samples[97] = innerSamples[48];
                int leftStep = (samples[97] - samples[37]) / 5;
                for (int k = 49; k < 97; k += 12) {
                    samples[k] = (short) (samples[k - 12] + leftStep);
                }
                for (int k = 24; k <= 108; k += 12) {
                    samples[k] = samples[k + 1];
                }
                int source = -2;
                for (int k = 34; k <= 94; k += 12) {
                    source += 8;
                    short value = innerSamples[source];
                    samples[k + 1] = value;
                    samples[k] = value;
                }
                short corner = innerSamples[55];
                samples[119] = corner;
                samples[118] = corner;
                samples[107] = corner;
                samples[106] = corner;
                int bottomSource = 48;
                for (int k = 122; k < 130; k++) {
                    short value = innerSamples[bottomSource++];
                    samples[k + 12] = value;
                    samples[k] = value;
                }
                // Copies the 8x8 inner block in, starting at samples[26], i.e. row 2, column 2.
                int target = 14;
                int from = 0;
                for (int row = 0; row < 8; row++) {
                    target += 12;
                    for (int column = 0; column < 8; column++) {
                        samples[target + column] = innerSamples[from++];
                    }
                }
            }
        }

        int side;
        // Either way side is 15 for 11x11 and 12 for 8x8: unpadded 12 - (-2) + 1 = 15, padded 10 -
        // 0 + 1 + 4 = 15.
        if (padded == 1) {
            side = range[1] - range[0] + 1 + 4;
        } else {
            side = range[1] - range[0] + 1;
        }

        // Binarize at two levels and strip the two-module border.
        for (int level = 0; level < 2; level++) {
            // Level argument 1 fills lowLevelGrid and 2 fills highLevelGrid; rows and columns
            // 2..side-3 are kept, leaving 11x11 or 8x8 values.
            int status = ImageProcessor.getInstance().filterLocalMaxima(samples, null, binary, side, side, level + 1, 5);
            if (status != 0) {
                return status;
            }
            int out = 0;
            for (int row = 2; row < side - 2; row++) {
                int rowStart = row * side;
                for (int column = 2; column < side - 2; column++) {
                    outputs[level][out++] = binary[rowStart + column];
                }
            }
        }

        return 0;
    }

    /**
     * Reads the data modules of a sampled grid and decodes them into the result text.
     *
     * @return zero on success
     */
    private int decodeGrid(byte[] grid, int gridSize, DecoderResult dest) {
        // An 11x11 grid yields 83 bits, the count requested from createBits: 6 from rows 10..9,
        // columns 4..2, 63 from rows 8..2, columns 8..0, and 14 from rows 1..0, columns 8..2;
        // other modules are not read.
        if (gridSize == 11) {
            BitBuffer bits = BchCodec.getInstance().createBits(null, 83);
            int bitIndex = bits.length;
            // Dark modules set their bit, filled from the last bit backwards.
            for (int row = 10; row > 8; row--) {
                for (int column = 4; column > 1; column--) {
                    bitIndex--;
                    // A zero in the binarized grid counts as dark and sets the bit.
                    if (grid[row * 11 + column] == 0) {
                        BchCodec.getInstance().setBit(bits, bitIndex);
                    }
                }
            }

            for (int row = 8; row > 1; row--) {
                for (int column = 8; column >= 0; column--) {
                    bitIndex--;
                    if (grid[row * 11 + column] == 0) {
                        BchCodec.getInstance().setBit(bits, bitIndex);
                    }
                }
            }

            for (int row = 1; row >= 0; row--) {
                for (int column = 8; column > 1; column--) {
                    bitIndex--;
                    if (grid[row * 11 + column] == 0) {
                        BchCodec.getInstance().setBit(bits, bitIndex);
                    }
                }
            }

            // A null context is reported as 2, distinct from a decoding failure.
            BchContext context = BchCodec.getInstance().createContext(null, 1);
            if (context == null) {
                return 2;
            }

            // A zero from decodeBlock fails this grid; otherwise bits is passed on to toHex.
            int decoded = BchCodec.getInstance().decodeBlock(context, bits);
            if (decoded == 0) {
                return 1;
            }

            // toHex is given dest.buffer and 23, and the text is recorded as 22 characters long.
            BchCodec.getInstance().toHex(bits, dest.buffer, 23);
            dest.bufferLength = 22;
            return 0;
        }

        // An 8x8 grid yields 32 bits: 24 from rows 5..2, columns 5..0, and 8 from rows 1..0,
        // columns 5..2, set straight into the words of bits.data.
        if (gridSize == 8) {
            short checksum = 0;
            BitBuffer bits = BchCodec.getInstance().createBits(null, 32);
            int bitIndex = bits.length;
            short[] words = bits.data;
            for (int row = 5; row >= 2; row--) {
                for (int column = 5; column >= 0; column--) {
                    bitIndex--;
                    if (grid[row * 8 + column] == 0) {
                        // Bits are packed most significant first within each 8-bit word: bitIndex
                        // 31 sets 0x01 in word 3, bitIndex 24 sets 0x80 in word 3.
                        int mask = 1 << 7 - bitIndex % 8;
                        words[bitIndex >> 3] = (short) (words[bitIndex >> 3] | mask);
                    }
                }
            }

            for (int row = 1; row >= 0; row--) {
                for (int column = 5; column >= 2; column--) {
                    bitIndex--;
                    if (grid[row * 8 + column] == 0) {
                        int mask = 1 << 7 - bitIndex % 8;
                        words[bitIndex >> 3] = (short) (words[bitIndex >> 3] | mask);
                    }
                }
            }

            // The XOR of the four words must equal 84, e.g. words 0x12, 0x34 and 0x56 pass only
            // with 0x24 as the fourth.
            for (int k = 0; k < 4; k++) {
                checksum ^= words[k];
            }

            if (checksum != 84) {
                return 1;
            }

            // Write the first three bytes as upper-case hex digits.
            int out = -1;
            // Only the first three words become text, the fourth entering just the check; values
            // 0..9 map from 48 ('0') and 10..15 from 65 ('A'), so 0x3C gives '3' then 'C'.
            for (int k = 0; k < 3; k++) {
                short high = (short) (bits.data[k] >> 4 & 0xf);
                if (high >= 0 && high <= 9) {
                    out++;
                    dest.buffer[out] = (short) (high + 48);
                } else {
                    out++;
                    dest.buffer[out] = (short) (high + 65 - 10);
                }
                short low = (short) (bits.data[k] & 0xf);
                if (low >= 0 && low <= 9) {
                    out++;
                    dest.buffer[out] = (short) (low + 48);
                } else {
                    out++;
                    dest.buffer[out] = (short) (low + 65 - 10);
                }
            }

            dest.bufferLength = 6;
            return 0;
        }

        // Any other grid size is not decoded.
        return 1;
    }
}
