// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

import java.util.ArrayList;
import java.util.List;

public abstract class SpmlRequest {
	private final List<Attribute> operational = new ArrayList<Attribute>();
	protected final List<Attribute> attributes = new ArrayList<Attribute>();
	private String identifier;

	public List<Attribute> getOperationalAttributes() { return operational; }

	public Object getOperationalAttribute(String name) {
		for (Attribute a : operational)
			if (a.getName().equals(name))
				return a.getValue();
		return null;
	}

	public void setOperationalAttribute(String name, Object value) {
		operational.removeIf(a -> a.getName().equals(name));
		operational.add(new Attribute(name, value));
	}

	public String getIdentifier() { return identifier; }
	public void setIdentifier(String identifier) { this.identifier = identifier; }

	public List<Attribute> getAttributes() { return attributes; }

	public Object getAttribute(String name) {
		for (Attribute a : attributes)
			if (a.getName().equals(name))
				return a.getValue();
		return null;
	}

	/**
	 * Builds a simplified element named after the request class, with plain child tags for
	 * attributes, rather than the namespaced SPML protocol XML the toolkit writes.
	 */
	public String toXml() {
		StringBuilder b = new StringBuilder("<" + getClass().getSimpleName());
		if (identifier != null)
			b.append(" identifier='").append(identifier).append("'");
		b.append(">");
		for (Attribute a : operational)
			b.append("<operational name='").append(a.getName()).append("'>").append(a.getValue()).append("</operational>");
		for (Attribute a : attributes)
			b.append("<attr name='").append(a.getName()).append("'>").append("password.password".equals(a.getName()) || "password".equals(a.getName()) ? "***" : a.getValue()).append("</attr>");
		return b.append("</").append(getClass().getSimpleName()).append(">").toString();
	}
}
