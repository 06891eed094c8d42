/* Stand-in for the mobile control server web-service fault EMFException (JAX-WS generated, not served). */
package gmcclientapp.ws;

public class EMFException extends Exception {
    public EMFException(String message) {
        super(message);
    }
}
