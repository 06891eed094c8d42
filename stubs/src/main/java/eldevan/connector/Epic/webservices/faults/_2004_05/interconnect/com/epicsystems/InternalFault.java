package eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems;

/** Stand-in for the generated web-service class of the same name (the WSDL is not in the tree): called members only, kept in memory. */
public class InternalFault extends FaultType {
}
