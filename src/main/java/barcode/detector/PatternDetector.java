/*
 * Finds start and stop bar patterns in a binarized image and returns their corner points. detect
 * calls findPatternRows and, if it finds nothing, retries on a copy rotated by 180 degrees.
 * findPatternRows calls findRowPoints. findRowPoints runs findSidePoints once for the start
 * pattern, then once for the stop pattern, beginning where the start pattern ends. findSidePoints
 * uses findPattern row by row to get the top and bottom edges of a vertical stack of matches, and
 * findPattern scores each candidate with computeMismatch.
 */
package barcode.detector;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class PatternDetector {
    /**
     * Relative widths of alternating runs, starting with black; only the ratios matter. The start
     * pattern spans 17 units, the stop pattern 18.
     */
    private static final int[] START_PATTERN = {8, 1, 1, 1, 1, 1, 1, 3};
    private static final int[] STOP_PATTERN = {7, 1, 1, 3, 1, 1, 1, 2, 1};
    /**
     * findSidePoints yields {top start, top end, bottom start, bottom end}. These maps put slots 0
     * to 3 at the outer corners (top-left, bottom-left, top-right, bottom-right) and slots 4 to 7
     * at the inner edges.
     */
    private static final int[] LEFT_INDEX_ORDER = {0, 4, 1, 5};
    private static final int[] RIGHT_INDEX_ORDER = {6, 2, 7, 3};

    private static void placeResults(ResultPoint[] results, ResultPoint[] points, int[] order) {
        for (int i = 0; i < order.length; i++) {
            results[order[i]] = points[i];
        }
    }

    /**
     * A row counts as a hit when slot 0 or slot 3 is set. With findMultiple, the next search
     * starts at the same top row, further right. After a miss it drops 5 rows below the lowest
     * bottom corner recorded so far and starts again from x = 0. A second consecutive miss ends
     * the search.
     */
    private static List<ResultPoint[]> findPatternRows(boolean findMultiple, BitMatrix image) {

        List<ResultPoint[]> results = new ArrayList<ResultPoint[]>();
        int searchFrom = 0;
        int searchY = 0;
        boolean nextRow = false;
        while (searchY < image.getHeight()) {
            ResultPoint[] points = findRowPoints(image, searchY, searchFrom);
            if (points[0] != null || points[3] != null) {
                results.add(points);
                if (findMultiple) {
                    nextRow = true;
                    if (points[2] != null) {
                        searchFrom = (int) points[2].getX();
                        searchY = (int) points[2].getY();
                    } else {
                        searchFrom = (int) points[4].getX();
                        searchY = (int) points[4].getY();
                    }
                } else {
                    break;
                }
            } else {
                if (nextRow) {
                    searchFrom = 0;
                    for (ResultPoint[] old : results) {
                        if (old[1] != null) {
                            searchY = Math.max(searchY, (int) old[1].getY());
                        }
                        if (old[3] != null) {
                            searchY = Math.max(searchY, (int) old[3].getY());
                        }
                    }
                    searchY += 5;
                    nextRow = false;
                } else {
                    break;
                }
            }
        }

        return results;
    }

    public static DetectorResult detect(BinaryBitmap image, final Map<DecodeHintType, ?> hints, boolean findMultiple)
            throws NotFoundException {

        BitMatrix origBlackOffsetMatrix = image.getBlackMatrix();
        List<ResultPoint[]> results = findPatternRows(findMultiple, origBlackOffsetMatrix);
        if (results.isEmpty()) {
            // Rotating a clone leaves the matrix returned by getBlackMatrix unchanged; returned
            // points refer to whichever matrix was searched.
            origBlackOffsetMatrix = origBlackOffsetMatrix.clone();
            origBlackOffsetMatrix.rotate180();
            results = findPatternRows(findMultiple, origBlackOffsetMatrix);
        }


        return new DetectorResult(origBlackOffsetMatrix, results);
    }

    /**
     * Returns {first x, x just past the match} for the first window of runs on row y that fits
     * pattern, or null. counters is scratch of pattern.length entries and is reset here.
     */
    private static int[] findPattern(BitMatrix image, int patternStart, int y, int width, boolean reverse, int[] pattern, int[] counters) {
        Arrays.fill(counters, 0, counters.length, 0);
        boolean isWhite = reverse;
        int counterPosition = 0;
        int i = patternStart;
        int skip = 0;
        while (image.get(i, y) && i > 0 && skip++ < 3) {
            i--;
        }
        patternStart = i;
        int patternLength = pattern.length;

        for (int x = patternStart; x < width; x++) {
            boolean pixel = image.get(x, y);
            if (pixel ^ isWhite) {
                counters[counterPosition]++;
            } else {
                // Once every run is filled, the window is accepted if its mismatch is below 0.42.
                // Otherwise the first black and white runs are dropped and the rest shift left by
                // two, so the window still starts on black.
                if (counterPosition == patternLength - 1) {
                    float[] pattern_height = {0.8F};
                    if (computeMismatch(counters, pattern, pattern_height[0]) < 0.42F) {
                        return new int[]{patternStart, x};
                    }
                    patternStart += counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, patternLength - 2);
                    counters[patternLength - 2] = 0;
                    counters[patternLength - 1] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        if (counterPosition == patternLength - 1) {
            float[] pattern_height = {0.8F};
            if (computeMismatch(counters, pattern, pattern_height[0]) < 0.42F) {
                return new int[]{patternStart, width - 1};
            }
        }
        return null;
    }

    /**
     * Steps down in 5-row increments to the first matching row, then climbs upward to the top
     * matching row. From there it walks down, accepting rows whose ends stay within 4 pixels and
     * tolerating up to 26 misses. All four points are cleared when the stack is under 10 rows
     * tall, including the not-found case.
     */
    private static ResultPoint[] findSidePoints(BitMatrix image, int maxRows, int maxCols, int searchY, int searchX, int[] pattern) {

        ResultPoint[] result = new ResultPoint[4];

        int[] counters = new int[pattern.length];
        boolean found = false;
        while (searchY < maxRows) {
            int[] range = findPattern(image, searchX, searchY, maxCols, false, pattern, counters);
            if (range != null) {
                found = true;
                while (searchY > 0) {
                    searchY--;
                    int[] next_range = findPattern(image, searchX, searchY, maxCols, false, pattern, counters);
                    if (next_range != null) {
                        range = next_range;
                    } else {
                        searchY++;
                        break;
                    }
                }
                result[0] = new ResultPoint(range[0], searchY);
                result[1] = new ResultPoint(range[1], searchY);
                break;
            }
            searchY += 5;
        }
        int stopRow = searchY + 1;
        if (found) {
            int skippedY = 0;
            int[] range = {(int) result[0].getX(), (int) result[1].getX()};
            for (; stopRow < maxRows; stopRow++) {
                int[] next_range = findPattern(image, range[0], stopRow, maxCols, false, pattern, counters);
                if (next_range != null && Math.abs(range[0] - next_range[0]) < 5 && Math.abs(range[1] - next_range[1]) < 5) {
                    range = next_range;
                    skippedY = 0;
                } else {
                    if (skippedY > 25) {
                        break;
                    }
                    skippedY++;
                }
            }
            // Example: last match at row 100, then misses on rows 101 to 127. The break comes at
            // 127, with skippedY at 26, and 127 - 27 gives back row 100.
            stopRow -= skippedY + 1;
            result[2] = new ResultPoint(range[0], stopRow);
            result[3] = new ResultPoint(range[1], stopRow);
        }
        if (stopRow - searchY < 10) {
            for (int i = 0; i < 4; i++) {
                result[i] = null;
            }
        }
        return result;
    }

    private static ResultPoint[] findRowPoints(BitMatrix image, int y, int searchStart) {

        int maxRows = image.getHeight();
        int maxCols = image.getWidth();

        ResultPoint[] result = new ResultPoint[8];

        placeResults(result, findSidePoints(image, maxRows, maxCols, y, searchStart, START_PATTERN), LEFT_INDEX_ORDER);

        if (result[4] != null) {
            searchStart = (int) result[4].getX();
            y = (int) result[4].getY();
        }
        placeResults(result, findSidePoints(image, maxRows, maxCols, y, searchStart, STOP_PATTERN), RIGHT_INDEX_ORDER);

        return result;
    }

    /**
     * Returns the summed absolute error against pattern scaled to the same total width, divided by
     * total pixels. Example: counters {15,3,2,2,2,2,2,6} total 34 over 17 units, so one unit is 2
     * pixels. Two runs are off by 1, within 0.8 × 2 = 1.6, giving 2 / 34 ≈ 0.059.
     */
    private static float computeMismatch(int[] counters, int[] pattern, float maxIndividualVariance) {
        int patternLength = counters.length;
        int total = 0;
        int patternSize = 0;
        for (int i = 0; i < patternLength; i++) {
            total += counters[i];
            patternSize += pattern[i];
        }
        if (total < patternSize) {
            return Float.POSITIVE_INFINITY;
        }

        float unitBarWidth = (float) total / patternSize;
        maxIndividualVariance *= unitBarWidth;
        float totalVariance = 0.0F;
        for (int x = 0; x < patternLength; x++) {
            int counter = counters[x];
            float scaledPattern = pattern[x] * unitBarWidth;
            float variance = counter > scaledPattern ? counter - scaledPattern : scaledPattern - counter;
            if (variance > maxIndividualVariance) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += variance;
        }
        return totalVariance / total;
    }
}
