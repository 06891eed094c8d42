// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Total_Pages_type1 extends WdBean {

    public java.math.BigDecimal getTotal_Pages_type0() { return new java.math.BigDecimal(String.valueOf(text)); }
}
