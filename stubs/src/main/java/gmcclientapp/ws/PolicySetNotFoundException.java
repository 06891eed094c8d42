/* Stand-in for the mobile control server web-service fault PolicySetNotFoundException (JAX-WS generated, not served). */
package gmcclientapp.ws;

public class PolicySetNotFoundException extends Exception {
    public PolicySetNotFoundException(String message) {
        super(message);
    }
}
