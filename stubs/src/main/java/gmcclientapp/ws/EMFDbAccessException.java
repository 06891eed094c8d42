/* Stand-in for the mobile control server web-service fault EMFDbAccessException (JAX-WS generated, not served). */
package gmcclientapp.ws;

public class EMFDbAccessException extends Exception {
    public EMFDbAccessException(String message) {
        super(message);
    }
}
