package unnamed;

/**
 * A barcode image as a grid of modules, read through zxing's BitMatrix.
 */
public class BitMatrix {

    private final com.google.zxing.common.BitMatrix matrix;

    BitMatrix(com.google.zxing.common.BitMatrix matrix) {
        this.matrix = matrix;
    }

    /** true when the module at (x, y) is dark. */
    public boolean b(int x, int y) {
        return matrix.get(x, y);
    }
}
