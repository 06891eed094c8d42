package connector.common.http.exception;

/**
 * A failed HTTP exchange: either the request could not be made, or the server answered with a
 * status that the request does not allow (then getErrorCode gives that status).
 */
public class HttpException extends Exception {

    private int errorCode;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
