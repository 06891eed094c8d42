// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Transaction_Log_CriteriaTypeChoice_type0 extends WdBean {

    @Override
    protected boolean inline() {
        return true;
    }

    public void setTransaction_Type_References(Transaction_Type_ReferencesType v) { set("Transaction_Type_References", v); }
}
