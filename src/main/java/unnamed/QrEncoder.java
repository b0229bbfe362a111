package unnamed;

import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Encodes text as a barcode image; the work is done by zxing's MultiFormatWriter.
 */
public class QrEncoder {

    public QrEncoder() {
    }

    /**
     * @return a width x height matrix of the encoded content
     */
    public BitMatrix encode(String contents, CodeFormat format, int width, int height,
                            Hashtable<EncodeHint, String> hints) throws EncodeException {
        Map<EncodeHintType, Object> zxingHints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        if (hints != null) {
            for (Map.Entry<EncodeHint, String> entry : hints.entrySet()) {
                zxingHints.put(entry.getKey().zxingHint, entry.getValue());
            }
        }
        try {
            return new BitMatrix(new MultiFormatWriter().encode(contents, format.zxingFormat, width, height, zxingHints));
        } catch (WriterException e) {
            throw new EncodeException(e);
        }
    }
}
