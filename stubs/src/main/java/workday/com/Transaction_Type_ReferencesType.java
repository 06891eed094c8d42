// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Transaction_Type_ReferencesType extends WdBean {

    public void addTransaction_Type_Reference(Transaction_Log_TypeObjectType v) { add("Transaction_Type_Reference", v); }
}
