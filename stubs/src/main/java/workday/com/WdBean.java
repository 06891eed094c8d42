// Stands in for the serialization that the HR vendor's WSDL-generated Axis2 ADB beans carry: one
// shared base that writes the fields a caller set, in the order set, as elements of the
// urn:com.workday/bsvc namespace (a bean value as a nested element, an array as repeated elements,
// a choice bean inline in its parent, a Calendar/Date as xsd:dateTime, wd: attributes, text content).
package workday.com;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBException;

public abstract class WdBean implements ADBBean {

    public static final String NS = "urn:com.workday/bsvc";

    /** Child elements by name, in the order first set. */
    protected final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    /** wd: attributes by name. */
    protected final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    /** Text content of a simple-content type, or null. */
    protected Object text;

    protected void set(String name, Object value) {
        if (value == null) fields.remove(name); else fields.put(name, value);
    }

    @SuppressWarnings("unchecked")
    protected void add(String name, Object value) {
        Object list = fields.get(name);
        if (!(list instanceof java.util.List)) fields.put(name, list = new java.util.ArrayList<Object>());
        ((java.util.List<Object>) list).add(value);
    }

    protected Object get(String name) {
        return fields.get(name);
    }

    /** A choice bean writes its fields into its parent, without an element of its own. */
    protected boolean inline() {
        return false;
    }

    public OMElement getOMElement(QName name, OMFactory factory) {
        OMNamespace ns = factory.createOMNamespace(NS, "wd");
        OMElement e = factory.createOMElement(name.getLocalPart(), ns);
        write(e, factory, ns);
        return e;
    }

    void write(OMElement e, OMFactory factory, OMNamespace ns) {
        for (Map.Entry<String, Object> a : attributes.entrySet()) {
            e.addAttribute(a.getKey(), format(a.getValue()), ns);
        }
        if (text != null) {
            e.setText(format(text));
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Object v = f.getValue();
            if (v instanceof Iterable) {
                for (Object o : (Iterable<?>) v) child(e, factory, ns, f.getKey(), o);
            } else if (v.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(v); i++) child(e, factory, ns, f.getKey(), Array.get(v, i));
            } else {
                child(e, factory, ns, f.getKey(), v);
            }
        }
    }

    private void child(OMElement parent, OMFactory factory, OMNamespace ns, String name, Object v) {
        if (v instanceof WdBean && ((WdBean) v).inline()) {
            ((WdBean) v).write(parent, factory, ns);
            return;
        }
        OMElement c = factory.createOMElement(name, ns, parent);
        if (v instanceof WdBean) ((WdBean) v).write(c, factory, ns); else c.setText(format(v));
    }

    static String format(Object v) {
        if (v instanceof WdBean) return format(((WdBean) v).text);
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        if (v instanceof Calendar) {
            v = ((Calendar) v).getTime();
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format((Date) v);
        }
        if (v instanceof Boolean) return ((Boolean) v) ? "true" : "false";
        if (v instanceof java.math.BigDecimal) return ((java.math.BigDecimal) v).toPlainString();
        return String.valueOf(v);
    }

    public void serialize(QName name, XMLStreamWriter writer) throws XMLStreamException, ADBException {
        serialize(name, writer, false);
    }

    public void serialize(QName name, XMLStreamWriter writer, boolean serializeType) throws XMLStreamException, ADBException {
        getOMElement(name, org.apache.axiom.om.OMAbstractFactory.getOMFactory()).serialize(writer);
    }
}
