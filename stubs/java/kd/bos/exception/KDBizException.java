package kd.bos.exception;

/**
 * Stand-in for the platform's business exception, carrying an error code.
 */
public class KDBizException extends RuntimeException {

    private final transient ErrorCode errorCode;

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public KDBizException(String message) {
        this(new ErrorCode("", message));
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
