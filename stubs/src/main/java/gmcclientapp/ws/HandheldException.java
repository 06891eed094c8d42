/* Stand-in for the mobile control server web-service fault HandheldException (JAX-WS generated, not served). */
package gmcclientapp.ws;

public class HandheldException extends Exception {
    public HandheldException(String message) {
        super(message);
    }
}
