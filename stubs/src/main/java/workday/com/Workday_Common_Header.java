// Stands in for the HR vendor's WSDL-generated Axis2 client class of the same name.
package workday.com;

public class Workday_Common_Header extends WdBean {
}
