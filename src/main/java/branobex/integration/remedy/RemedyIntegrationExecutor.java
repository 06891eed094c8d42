package branobex.integration.remedy;

import branobex.integration.SOAPIntegration;

/**
 * Remedy integration executor built on the SOAP integration support.
 */
public class RemedyIntegrationExecutor extends SOAPIntegration {

}
