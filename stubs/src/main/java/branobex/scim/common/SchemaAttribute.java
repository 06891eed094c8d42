// Stand-in for the host platform class branobex.scim.common.SchemaAttribute (one attribute of a SCIM schema).
package branobex.scim.common;

import java.util.ArrayList;
import java.util.List;

public class SchemaAttribute {

	public enum Type {
		STRING("string"), BOOLEAN("boolean"), DECIMAL("decimal"), INTEGER("integer"), DATE_TIME("dateTime"),
		BINARY("binary"), REFERENCE("reference"), COMPLEX("complex");
		final String _json;
		Type(String json) { _json = json; }
	}

	public enum Mutability { readOnly, readWrite, immutable, writeOnly }

	public enum Returned { ALWAYS, NEVER, DEFAULT, REQUEST }

	private String _name;
	private Type _type = Type.STRING;
	boolean _multiValued;
	String _description;
	private boolean _required;
	private boolean _caseExact;
	private Mutability _mutability = Mutability.readWrite;
	private Returned _returned = Returned.DEFAULT;
	final List<SchemaAttribute> _subAttributes = new ArrayList<SchemaAttribute>();
	final List<String> _canonicalValues = new ArrayList<String>();

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public Type getType() { return _type; }
	public void setType(Type type) { _type = type; }
	public boolean isMultiValued() { return _multiValued; }
	public String getDescription() { return _description; }
	public boolean isRequired() { return _required; }
	public void setRequired(boolean required) { _required = required; }
	public void setCaseExact(boolean caseExact) { _caseExact = caseExact; }
	public Mutability getMutability() { return _mutability; }
	public void setMutability(Mutability mutability) { _mutability = mutability; }
	public Returned getReturned() { return _returned; }
	public void setReturned(Returned returned) { _returned = returned; }
	public List<SchemaAttribute> getSubAttributes() { return _subAttributes; }
	public List<String> getCanonicalValues() { return _canonicalValues; }
}
