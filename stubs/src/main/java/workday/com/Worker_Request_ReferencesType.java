// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Worker_Request_ReferencesType extends WdBean {

    public void setWorker_Reference(WorkerObjectType[] v) { set("Worker_Reference", v); }
}
