package owt.base;

/**
 * Stand-in for OWT's OwtError (the OWT client is not rebuilt): an error code and its message.
 */
public class OwtError {
    public final int errorCode;
    public final String errorMessage;

    public OwtError(String errorMessage) {
        this(0, errorMessage);
    }

    public OwtError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
