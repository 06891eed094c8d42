// Stand-in for the host platform's XML serializer (branobex.tools.xml.XMLObjectFactory); host objects render and parse through branobex.object.BranoBexObject.
package branobex.tools.xml;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import branobex.object.BranoBexObject;
import branobex.tools.GeneralException;

public class XMLObjectFactory {
    private static final XMLObjectFactory INSTANCE = new XMLObjectFactory();

    public static XMLObjectFactory getInstance() { return INSTANCE; }

    /** Maps as Map/entry elements, collections as List, simple values as typed elements, host objects by their own toXml. */
    public String toXml(Object o) throws GeneralException {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    /** Builds the object that the XML describes, as written by toXml. */
    public Object parseXml(Object context, String xml, boolean validate) throws GeneralException {
        return xml == null ? null : BranoBexObject.parseXml(context, xml);
    }

    private static boolean simple(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Enum
                || v instanceof Date || v instanceof Character;
    }

    private static String esc(Object o) {
        String s = (o instanceof Date) ? String.valueOf(((Date) o).getTime()) : String.valueOf(o);
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void write(StringBuilder sb, Object v) throws GeneralException {
        if (v == null) {
            sb.append("<null/>");
        } else if (v instanceof AbstractXmlObject) {
            sb.append(((AbstractXmlObject) v).toXml());
        } else if (v instanceof Map) {
            sb.append("<Map>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append("<entry key=\"").append(esc(e.getKey())).append('"');
                if (simple(e.getValue())) {
                    sb.append(" value=\"").append(esc(e.getValue())).append("\"/>");
                } else {
                    sb.append("><value>");
                    write(sb, e.getValue());
                    sb.append("</value></entry>");
                }
            }
            sb.append("</Map>");
        } else if (v instanceof Collection || v instanceof Object[]) {
            sb.append("<List>");
            for (Object o : (v instanceof Object[]) ? Arrays.asList((Object[]) v) : (Collection<?>) v)
                write(sb, o);
            sb.append("</List>");
        } else {
            String tag = simple(v) && !(v instanceof Enum) ? v.getClass().getSimpleName() : "String";
            sb.append('<').append(tag).append('>').append(esc(v)).append("</").append(tag).append('>');
        }
    }
}
