package unnamed;

import com.google.zxing.EncodeHintType;

/**
 * Options for {@link QrEncoder#encode}.
 */
public enum EncodeHint {
    /** Character set of the content, e.g. "UTF-8". */
    CHARACTER_SET(EncodeHintType.CHARACTER_SET),
    /** Error correction level: "L", "M", "Q" or "H". */
    ERROR_CORRECTION(EncodeHintType.ERROR_CORRECTION),
    /** Quiet zone around the code, in modules, e.g. "1". */
    MARGIN(EncodeHintType.MARGIN);

    final EncodeHintType zxingHint;

    EncodeHint(EncodeHintType zxingHint) {
        this.zxingHint = zxingHint;
    }
}
