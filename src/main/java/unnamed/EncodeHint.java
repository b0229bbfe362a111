package unnamed;

import com.google.zxing.EncodeHintType;

/**
 * Options for {@link QrEncoder#encode}.
 */
public enum EncodeHint {
    /** Character set of the content, e.g. "UTF-8". */
    CHARACTER_SET(EncodeHintType.CHARACTER_SET);

    final EncodeHintType zxingHint;

    EncodeHint(EncodeHintType zxingHint) {
        this.zxingHint = zxingHint;
    }
}
