// Stands in for the fault class generated (Axis2) from the GRC user access web service's WSDL; not
// served by any registry.
package mc_style.functions.soap.sap.document.sap_com;

public class GracIdmUsrAccsReqServicesExceptionException extends Exception {
}
