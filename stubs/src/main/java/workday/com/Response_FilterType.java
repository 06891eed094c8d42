// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Response_FilterType extends WdBean {

    public void setAs_Of_Effective_Date(java.util.Date v) { set("As_Of_Effective_Date", v); }
    public void setAs_Of_Entry_DateTime(java.util.Calendar v) { set("As_Of_Entry_DateTime", v); }
    public void setCount(Count_type1 v) { set("Count", v); }
    public void setPage(Page_type1 v) { set("Page", v); }
}
