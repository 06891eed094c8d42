// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Response_ResultsType extends WdBean {

    public Total_Pages_type1 getTotal_Pages() { return (Total_Pages_type1) get("Total_Pages"); }
}
