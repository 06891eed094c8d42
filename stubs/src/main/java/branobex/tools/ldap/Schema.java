// Stand-in for the host platform's LDAP directory schema (branobex.tools.ldap.Schema).
package branobex.tools.ldap;

import java.util.LinkedHashMap;
import java.util.Map;

public class Schema {
    private final Map<String, ObjectClass> classes = new LinkedHashMap<String, ObjectClass>();

    public void addObjectClass(ObjectClass oc) { classes.put(oc.getName().toLowerCase(), oc); }

    /** The class of that name (any case), or null. */
    public ObjectClass getObjectClass(String name) { return name == null ? null : classes.get(name.toLowerCase()); }
}
