// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Page_type1 extends WdBean {

    public void setPage_type0(java.math.BigDecimal v) { text = v; }
}
