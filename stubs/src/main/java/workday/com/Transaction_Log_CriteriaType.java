// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Transaction_Log_CriteriaType extends WdBean {

    public void setTransaction_Date_Range_Data(Effective_And_Updated_DateTime_DataType v) { set("Transaction_Date_Range_Data", v); }
    public void setTransaction_Log_CriteriaTypeChoice_type0(Transaction_Log_CriteriaTypeChoice_type0 v) { set("Transaction_Log_CriteriaTypeChoice_type0", v); }
}
