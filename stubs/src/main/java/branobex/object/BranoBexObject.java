// Stand-in for the host platform API class branobex.object.BranoBexObject (base of the host's persistent objects).
package branobex.object;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import branobex.tools.GeneralException;
import branobex.tools.xml.AbstractXmlObject;

public class BranoBexObject extends AbstractXmlObject {

	protected String _id;
	protected String _name;
	protected Date _created = new Date();
	protected Date _modified;

	public String getId() { return _id; }
	public void setId(String id) { _id = id; }
	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public Date getCreated() { return _created; }
	public Date getModified() { return _modified; }
	public void setModified(Date d) { _modified = d; }

	// Properties written by toXml, in order; subclasses add theirs.
	protected void xmlProps(Map<String, Object> p) {
		p.put("id", _id);
		p.put("name", _name);
	}

	// Called by parseXml for each nested object element.
	protected void xmlAdd(Object child) {
	}

	public String toXml() throws GeneralException {
		StringBuilder sb = new StringBuilder();
		writeXml(sb, this);
		return sb.toString();
	}

	static String xmlTag(Object o) {
		Class<?> c = o.getClass();
		while (c.isAnonymousClass()) c = c.getSuperclass();
		return c.getSimpleName();
	}

	static String esc(Object o) {
		String s = (o instanceof Date) ? String.valueOf(((Date) o).getTime()) : String.valueOf(o);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static boolean simple(Object v) {
		return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Enum || v instanceof Date || v instanceof Character;
	}

	// Writes a value: objects as their element, maps as Map/entry, collections as List, simple values as typed elements.
	@SuppressWarnings("rawtypes")
	static void writeXml(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("<null/>");
		} else if (v instanceof BranoBexObject) {
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			((BranoBexObject) v).xmlProps(p);
			StringBuilder body = new StringBuilder();
			sb.append('<').append(xmlTag(v));
			for (Map.Entry<String, Object> e : p.entrySet()) {
				Object pv = e.getValue();
				if (pv == null || (pv instanceof Collection && ((Collection) pv).isEmpty()) || (pv instanceof Map && ((Map) pv).isEmpty()))
					continue;
				if (simple(pv))
					sb.append(' ').append(e.getKey()).append("=\"").append(esc(pv)).append('"');
				else if (pv instanceof BranoBexObject)
					writeXml(body, pv);
				else {
					String tag = Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
					body.append('<').append(tag).append('>');
					writeXml(body, pv);
					body.append("</").append(tag).append('>');
				}
			}
			if (body.length() == 0) sb.append("/>");
			else sb.append('>').append(body).append("</").append(xmlTag(v)).append('>');
		} else if (v instanceof Map) {
			sb.append("<Map>");
			for (Object o : ((Map) v).entrySet()) {
				Map.Entry e = (Map.Entry) o;
				sb.append("<entry key=\"").append(esc(e.getKey())).append('"');
				if (e.getValue() != null && simple(e.getValue()))
					sb.append(" value=\"").append(esc(e.getValue())).append("\"/>");
				else {
					sb.append("><value>");
					writeXml(sb, e.getValue());
					sb.append("</value></entry>");
				}
			}
			sb.append("</Map>");
		} else if (v instanceof Collection || v instanceof Object[]) {
			Iterable it = (v instanceof Object[]) ? java.util.Arrays.asList((Object[]) v) : (Collection) v;
			sb.append("<List>");
			for (Object o : it) writeXml(sb, o);
			sb.append("</List>");
		} else {
			String tag = (v instanceof Enum) ? "String" : v.getClass().getSimpleName();
			sb.append('<').append(tag).append('>').append(esc(v)).append("</").append(tag).append('>');
		}
	}

	// Builds an object from XML as written by toXml: element name gives the class, attributes go to setters.
	public static Object parseXml(Object context, String xml) throws GeneralException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			return readXml(root);
		} catch (GeneralException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralException(e);
		}
	}

	static Object readXml(Element el) throws Exception {
		String tag = el.getTagName();
		if ("Map".equals(tag)) {
			Attributes<String, Object> m = new Attributes<String, Object>();
			for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) continue;
				Element e = (Element) n;
				Element val = firstChild(firstChild(e));
				m.put(e.getAttribute("key"), e.hasAttribute("value") ? e.getAttribute("value") : (val == null ? null : readXml(val)));
			}
			return m;
		}
		if ("List".equals(tag)) {
			java.util.List<Object> l = new java.util.ArrayList<Object>();
			for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) l.add(readXml((Element) n));
			return l;
		}
		if ("null".equals(tag)) return null;
		if ("String".equals(tag)) return el.getTextContent();
		if ("Integer".equals(tag)) return Integer.valueOf(el.getTextContent().trim());
		if ("Long".equals(tag)) return Long.valueOf(el.getTextContent().trim());
		if ("Boolean".equals(tag)) return Boolean.valueOf(el.getTextContent().trim());
		if ("Double".equals(tag)) return Double.valueOf(el.getTextContent().trim());
		if ("Date".equals(tag)) return new Date(Long.parseLong(el.getTextContent().trim()));
		Class<?> cls = classOf(tag);
		if (cls == null && firstChild(el) == null) return el.getTextContent();
		if (cls == null) throw new GeneralException("Unknown element " + tag);
		Object obj = cls.getDeclaredConstructor().newInstance();
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			setProp(obj, attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			if (isClass(e.getTagName()) && obj instanceof BranoBexObject)
				((BranoBexObject) obj).xmlAdd(readXml(e));
			else if (firstChild(e) != null)
				setProp(obj, e.getTagName(), readXml(firstChild(e)));
		}
		return obj;
	}

	private static boolean isClass(String tag) {
		Class<?> c = classOf(tag);
		return c != null && BranoBexObject.class.isAssignableFrom(c);
	}

	// The host class an element names: top level, or nested in ProvisioningPlan or ManagedResource.
	private static Class<?> classOf(String tag) {
		for (String n : new String[] { "branobex.object." + tag, "branobex.object.ProvisioningPlan$" + tag, "branobex.object.ManagedResource$" + tag }) {
			try { return Class.forName(n); } catch (ClassNotFoundException e) { }
		}
		return null;
	}

	private static Element firstChild(Element e) {
		if (e == null) return null;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	// Calls the one-argument setter named after prop, converting a String to the setter's type.
	@SuppressWarnings("unchecked")
	static void setProp(Object obj, String prop, Object value) throws Exception {
		String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
		for (Method m : obj.getClass().getMethods()) {
			if (!m.getName().equals(setter) || m.getParameterCount() != 1) continue;
			Class<?> t = m.getParameterTypes()[0];
			Object v = value;
			if (value instanceof String) {
				String s = (String) value;
				if (t == boolean.class || t == Boolean.class) v = Boolean.valueOf(s);
				else if (t == int.class || t == Integer.class) v = Integer.valueOf(s);
				else if (t == long.class || t == Long.class) v = Long.valueOf(s);
				else if (t == Date.class) v = new Date(Long.parseLong(s));
				else if (t.isEnum()) v = enumValue(t, s);
				else if (t != String.class && t != Object.class) continue;
			} else if (value != null && !t.isInstance(value)) {
				if (value instanceof Map && t.isAssignableFrom(Attributes.class)) v = new Attributes<String, Object>((Map<String, Object>) value);
				else continue;
			}
			m.invoke(obj, v);
			return;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class t, String s) {
		return Enum.valueOf(t, s);
	}
}
