// Stand-in for the host platform class branobex.scim.mapping.AttributeMapping (maps one SCIM attribute to an object property).
package branobex.scim.mapping;

import java.util.List;

import branobex.object.Attributes;

public class AttributeMapping {

	private String _name;
	private String _property;
	private String _getter;
	private String _setter;
	private List<AttributeMapping> _childAttributeMappingList;
	private Attributes<String, Object> _attributes;

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public String getProperty() { return _property; }
	public void setProperty(String property) { _property = property; }
	public String getGetter() { return _getter; }
	public void setGetter(String getter) { _getter = getter; }
	public String getSetter() { return _setter; }
	public void setSetter(String setter) { _setter = setter; }
	public List<AttributeMapping> getChildAttributeMappingList() { return _childAttributeMappingList; }
	public void setChildAttributeMappingList(List<AttributeMapping> list) { _childAttributeMappingList = list; }
	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Attributes<String, Object> attributes) { _attributes = attributes; }
}
