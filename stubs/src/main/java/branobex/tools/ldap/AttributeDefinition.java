// Stand-in for the host platform's LDAP schema attribute type (branobex.tools.ldap.AttributeDefinition).
package branobex.tools.ldap;

public class AttributeDefinition {
    private final String name;
    private final String description;
    private final boolean multi;

    public AttributeDefinition(String name, String description, boolean multi) {
        this.name = name;
        this.description = description;
        this.multi = multi;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public boolean isMulti() { return multi; }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeDefinition && name.equalsIgnoreCase(((AttributeDefinition) o).name);
    }

    @Override
    public int hashCode() { return name.toLowerCase().hashCode(); }

    @Override
    public String toString() { return name; }
}
