package eldevan.connector;

/**
 * An error reply body as JiveConnector reads it with Gson: {"error": {"status", "message"}} or a
 * flat {"status", "message"}.
 */
public class Error {

    private Error error;
    private String message;

    public Error getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
