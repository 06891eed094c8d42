// Stand-in for the host platform's LDAP helpers (branobex.tools.ldap.LDAPUtil), on JNDI.
package branobex.tools.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import branobex.tools.GeneralException;

public class LDAPUtil {

    /** First value of the attribute on the entry, or null. A failed read (e.g. no such entry) is wrapped. */
    public static String getAttributeValue(DirContext ctx, String dn, String attrName) throws GeneralException {
        try {
            Attribute attr = ctx.getAttributes(dn, new String[] { attrName }).get(attrName);
            Object value = attr == null ? null : attr.get();
            return value instanceof byte[] ? new String((byte[]) value, "UTF-8") : (String) value;
        } catch (NamingException | java.io.UnsupportedEncodingException e) {
            throw new GeneralException(e);
        }
    }

    /** All values of the attribute as strings, in a new list; empty for a null attribute. */
    public static List<String> getAllAttributeValues(Attribute attr) throws NamingException {
        List<String> values = new ArrayList<String>();
        for (int i = 0; attr != null && i < attr.size(); i++) values.add(String.valueOf(attr.get(i)));
        return values;
    }

    /** Reads the directory's object classes and attribute types through the context's schema tree. */
    public static Schema getSchema(DirContext ctx) throws GeneralException {
        try {
            DirContext schemaCtx = ctx.getSchema("");
            Map<String, AttributeDefinition> attrs = new HashMap<String, AttributeDefinition>();
            for (String name : names(schemaCtx, "AttributeDefinition")) {
                Attributes a = schemaCtx.getAttributes("AttributeDefinition/" + name);
                attrs.put(name.toLowerCase(), new AttributeDefinition(name, first(a, "DESC"), !"true".equalsIgnoreCase(first(a, "SINGLE-VALUE"))));
            }
            Schema schema = new Schema();
            for (String name : names(schemaCtx, "ClassDefinition")) {
                Attributes a = schemaCtx.getAttributes("ClassDefinition/" + name);
                ObjectClass.Type type = "true".equalsIgnoreCase(first(a, "ABSTRACT")) ? ObjectClass.Type.ABSTRACT
                        : "true".equalsIgnoreCase(first(a, "AUXILIARY")) ? ObjectClass.Type.AUXILIARY : ObjectClass.Type.STRUCTURAL;
                List<AttributeDefinition> defs = new ArrayList<AttributeDefinition>();
                for (String attrName : values(a, "MUST", "MAY")) {
                    AttributeDefinition def = attrs.get(attrName.toLowerCase());
                    defs.add(def != null ? def : new AttributeDefinition(attrName, null, true));
                }
                schema.addObjectClass(new ObjectClass(name, type, values(a, "SUP"), defs));
            }
            schemaCtx.close();
            return schema;
        } catch (NamingException e) {
            throw new GeneralException(e);
        }
    }

    private static List<String> names(DirContext ctx, String tree) throws NamingException {
        List<String> names = new ArrayList<String>();
        NamingEnumeration<NameClassPair> ne = ctx.list(tree);
        while (ne.hasMore()) names.add(ne.next().getName());
        return names;
    }

    private static String first(Attributes a, String id) throws NamingException {
        Attribute attr = a.get(id);
        return attr == null || attr.size() == 0 ? null : String.valueOf(attr.get());
    }

    private static List<String> values(Attributes a, String... ids) throws NamingException {
        List<String> values = new ArrayList<String>();
        for (String id : ids) values.addAll(getAllAttributeValues(a.get(id)));
        return values;
    }
}
