package unnamed;

import com.google.zxing.BarcodeFormat;

/**
 * Barcode formats {@link QrEncoder} can write.
 */
public enum CodeFormat {
    QR_CODE(BarcodeFormat.QR_CODE);

    final BarcodeFormat zxingFormat;

    CodeFormat(BarcodeFormat zxingFormat) {
        this.zxingFormat = zxingFormat;
    }
}
