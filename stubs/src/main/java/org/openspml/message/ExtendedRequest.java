// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

public class ExtendedRequest extends SpmlRequest {
	public void setAttribute(String name, Object value) {
		attributes.removeIf(a -> a.getName().equals(name));
		attributes.add(new Attribute(name, value));
	}
	private String operationIdentifier;

	public String getOperationIdentifier() { return operationIdentifier; }
	public void setOperationIdentifier(String id) { this.operationIdentifier = id; }
}
