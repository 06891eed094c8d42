// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class WorkerObjectType extends WdBean {

    public void addID(WorkerObjectIDType v) { add("ID", v); }
}
