// Stands in for the HR vendor's WSDL-generated Axis2 ADB bean of the same name (urn:com.workday/bsvc):
// only the members the connector calls; WdBean writes what was set.
package workday.com;

public class Get_Organizations_RequestType extends WdBean {

    public void setRequest_Criteria(Organization_Request_CriteriaType v) { set("Request_Criteria", v); }
    public void setResponse_Filter(Response_FilterType v) { set("Response_Filter", v); }
    public void setResponse_Group(Organization_Response_GroupType v) { set("Response_Group", v); }
}
