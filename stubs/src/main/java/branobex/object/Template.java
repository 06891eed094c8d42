// Stand-in for the host platform API class branobex.object.Template (a provisioning form of fields).
package branobex.object;

import java.util.List;
import java.util.Map;

public class Template extends BranoBexObject {

	public enum Usage { Create, Update, Delete, Enable, Disable, Unlock }

	private Usage _usage;
	private String _schemaObjectType;
	private String _formPath;
	private List<Field> _fields;

	public Template() {
	}

	public Usage getUsage() { return _usage; }
	public void setUsage(Usage u) { _usage = u; }
	public String getSchemaObjectType() { return _schemaObjectType; }
	public void setSchemaObjectType(String t) { _schemaObjectType = t; }
	public String getFormPath() { return _formPath; }
	public void setFormPath(String p) { _formPath = p; }
	public List<Field> getFields() { return _fields; }
	public void setFields(List<Field> f) { _fields = f; }

	protected void xmlProps(Map<String, Object> p) {
		super.xmlProps(p);
		p.put("usage", _usage);
		p.put("schemaObjectType", _schemaObjectType);
		p.put("formPath", _formPath);
		p.put("fields", _fields);
	}
}
