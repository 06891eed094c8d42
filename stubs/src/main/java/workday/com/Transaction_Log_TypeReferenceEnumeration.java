// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Transaction_Log_TypeReferenceEnumeration extends WdBean {

    public void setTransaction_Log_TypeReferenceEnumeration(String v) { text = v; }
}
