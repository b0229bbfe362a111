package unnamed;

/**
 * The content could not be encoded (wraps zxing's WriterException).
 */
public class EncodeException extends Exception {

    public EncodeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
