// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Get_Organizations_ResponseType extends WdBean {

    public Organization_Response_DataType getResponse_Data() { return (Organization_Response_DataType) get("Response_Data"); }
    public Response_ResultsType getResponse_Results() { return (Response_ResultsType) get("Response_Results"); }
}
