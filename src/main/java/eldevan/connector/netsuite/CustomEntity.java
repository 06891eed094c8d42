/*
 * Holds one custom field's data: internal id, label, field type text, a boolean value, a string
 * value and an OURTYPE tag, all set and read through plain accessors. Nothing is validated, so
 * unset strings stay null, bValue false and the tag null.
 */
package eldevan.connector.netsuite;

/**
 * Class to hold the data for the custom fields.
 *
 */
public class CustomEntity
{
	/**
	 * Value kinds a field can be tagged with through setOurType.
	 */
	public enum OURTYPE {
        BOOLEAN,
        STRING,
        DATE,
        DATETIME,
        TIME,
        SELECT,
        MULTISELECT,
        DOUBLE,
        LONG };

	private String sInternalID;
	private String sLabel;
	private boolean bIsEmployee;
	private String sFieldType;
	/**
	 * Boolean and string values are kept in separate slots, and both can be set at once.
	 */
	private boolean bValue;
	private String sValue;
	private OURTYPE cOurType;

	public String getInternalID()
	{
		return sInternalID;
	}
	
	public String getLabel()
	{
		return sLabel;
	}

	public String getFieldType()
	{
		return sFieldType;
	}
	
	public boolean getBooleanValue()
	{
		return bValue;
	}
	
	public OURTYPE getOurType()
	{
		return cOurType;
	}
	
	public String getStringValue()
	{
		return sValue;
	}
	
	public void setInternalID(String id){
		this.sInternalID = id;
	}

	public void setLabel(String label){
		this.sLabel = label;
	}

	public void setfieldType(String fieldType){
		this.sFieldType = fieldType;
	}

	public void setBooleanValue(boolean val){
		this.bValue = val;
	}
	
	public void setOurType(CustomEntity.OURTYPE type){
		cOurType = type;
	}
	
	public void setStringValue(String val){
		sValue = val;
	}
}
