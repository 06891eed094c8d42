// Stand-in for the host platform class branobex.integration.SOAPIntegration (base of SOAP integration executors); its subclass calls nothing of it.
package branobex.integration;

public class SOAPIntegration {
}
