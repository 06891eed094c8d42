/*
 * Holds a record id and an ordered list of LineRecordField column definitions, plus two flags.
 * Fields enter through addField, addBooleanField or addMultiValuedField (add and addBoolean just
 * forward), and getField finds one by exact name. The multi-valued flag is set by addField when
 * the field is already multi and by addMultiValuedField, and it is never cleared.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.Util;

public class LineRecord {

	private String _id;
	private List<LineRecordField> _fields;
	private boolean _isPermissionAttribute;
	private boolean _multiValuedField;
	
	public LineRecord(String id) {
		_id = id;
		_fields = new ArrayList<LineRecordField>();
		_isPermissionAttribute = false;
		_multiValuedField = false;
	}
	
	public LineRecord(String id, LineRecordField field) {
		this(id);
		addField(field);
	}
	
	public String getId() {
		return _id;
	}
	
	public void setId(String id) {
		_id = id;
	}
	
	public LineRecordField getField(String name) {
		if (Util.size(_fields) > 0)
		{
			for (LineRecordField field : _fields)
			{
				String fieldName = field.getName();
				// Exact, case-sensitive match via compareTo; fields with a null name are skipped,
				// and the first match in insertion order wins.
				if ((fieldName != null) && (fieldName.compareTo(name) == 0))
					return field;
			}
		}
		
		return null;
	}
	
	public List<LineRecordField> getFields() {
		return _fields;
	}
	
	public void setFields(List<LineRecordField> fields) {
		// Replaces the list outright without recomputing the multi-valued flag.
		_fields = fields;
	}

	public boolean isPermissionAttribute() {
		return _isPermissionAttribute;
	}

	public void setPermissionAttribute(boolean is) {
		_isPermissionAttribute = is;
	}

	public void add(LineRecordField field){
		addField(field);
	}
	
	public void addField(LineRecordField field){
		if (field.isMulti()) {
			_multiValuedField = true;
		}
		_fields.add(field);
	}
	
	public void addBoolean(LineRecordField field){
		addBooleanField(field);
	}

	public void addBooleanField(LineRecordField field){
		// Marks the caller's field object itself as boolean; its multi flag is not consulted, so
		// it does not affect hasMultiValuedField.
		field.setBoolean(true);
		_fields.add(field);
	}
	
	public void addMultiValuedField(LineRecordField field){
		field.setMulti(true);
		_multiValuedField = true;
		_fields.add(field);
	}
	
	public boolean hasMultiValuedField() {
		return _multiValuedField;
	}
    
}
