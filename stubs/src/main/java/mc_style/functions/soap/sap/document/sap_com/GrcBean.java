// Stands in for the common part of the beans generated (Axis2 ADB) from the GRC web services' WSDL;
// not served by any registry. A bean keeps the fields set on it (and a table its rows) and writes
// them as the child elements of its XML element: a value as its text, a table's rows as "item".
package mc_style.functions.soap.sap.document.sap_com;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

public abstract class GrcBean {

	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	private final List<GrcBean> items = new ArrayList<GrcBean>();

	protected void set(String name, Object value) {
		fields.put(name, value);
	}

	protected void add(GrcBean item) {
		items.add(item);
	}

	OMElement toOM(OMFactory factory, OMNamespace ns, String name) {
		OMElement element = factory.createOMElement(name, ns);
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			if (field.getValue() instanceof GrcBean) {
				element.addChild(((GrcBean) field.getValue()).toOM(factory, null, field.getKey()));
			} else if (field.getValue() != null) {
				factory.createOMElement(field.getKey(), null, element).setText(String.valueOf(field.getValue()));
			}
		}
		for (GrcBean item : items) {
			element.addChild(item.toOM(factory, null, "item"));
		}
		return element;
	}
}
