/*
 * Holds the bit matrix the pattern detector searched, together with the eight-point rows it found
 * there, and returns both unchanged.
 */
package barcode.detector;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import java.util.List;

public final class DetectorResult {

    private final BitMatrix matrix;
    private final List<ResultPoint[]> rows;

    public DetectorResult(BitMatrix matrix, List<ResultPoint[]> rows) {
        this.matrix = matrix;
        this.rows = rows;
    }

    public BitMatrix getMatrix() {
        return matrix;
    }

    public List<ResultPoint[]> getRows() {
        return rows;
    }
}
