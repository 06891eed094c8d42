// Stand-in for the host platform's LDAP schema object class (branobex.tools.ldap.ObjectClass).
package branobex.tools.ldap;

import java.util.ArrayList;
import java.util.List;

public class ObjectClass {
    public enum Type { ABSTRACT, STRUCTURAL, AUXILIARY }

    private final String name;
    private final Type type;
    private final List<String> supers;
    private final List<AttributeDefinition> attributes;

    public ObjectClass(String name, Type type, List<String> supers, List<AttributeDefinition> attributes) {
        this.name = name;
        this.type = type;
        this.supers = supers;
        this.attributes = attributes;
    }

    public String getName() { return name; }
    public Type getType() { return type; }
    public List<String> getSupers() { return supers; }

    /** The class's own required and optional attributes, not those of its superclasses. */
    public List<AttributeDefinition> getAllAttributes() { return new ArrayList<AttributeDefinition>(attributes); }
}
