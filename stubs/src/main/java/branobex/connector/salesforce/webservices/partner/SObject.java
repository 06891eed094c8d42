// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
package branobex.connector.salesforce.webservices.partner;

import org.apache.axis.message.MessageElement;

public class SObject {
	private String type;
	private String[] fieldsToNull;
	private String Id;
	private MessageElement[] _any;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String[] getFieldsToNull() { return fieldsToNull; }
	public void setFieldsToNull(String[] fieldsToNull) { this.fieldsToNull = fieldsToNull; }
	public String getId() { return Id; }
	public void setId(String id) { this.Id = id; }
	public MessageElement[] get_any() { return _any; }
	public void set_any(MessageElement[] any) { this._any = any; }
}
