/*
 * A closed set of attribute kinds written as a class with named constants: eight shared instances,
 * each wrapping the text used in XML, plus lookups from that text back to the constant.
 * NovellUtil.examineAttributeData compares getValue() with these same texts to choose how to copy
 * values.
 */
package branobex.connector.nidm.vdx;

public class AttributeType
	implements java.io.Serializable
{
	public static final String _Integer = "Integer";
	/**
	 * Protected, so only this class and subclasses create values; the static constants below are
	 * the instances that fromValue and fromString hand out.
	 */
	protected AttributeType(java.lang.String value)
	{
		_value = value;
	}
	public static final AttributeType Integer = new AttributeType(_Integer);

	public static final String _Boolean = "Boolean";
	public static final AttributeType Boolean = new AttributeType(_Boolean);

	public static final String _Binary = "Binary";
	public static final AttributeType Binary = new AttributeType(_Binary);

	public static final String _String = "String";
	public static final AttributeType String = new AttributeType(_String);

	public static final String _Calculate = "Calculate";
	public static final AttributeType Calculate = new AttributeType(_Calculate);

	public static final String _Time = "Time";
	public static final AttributeType Time = new AttributeType(_Time);

	public static final String _DN = "DN";
	public static final AttributeType DN = new AttributeType(_DN);

	public static final String _LocalizedString = "LocalizedString";
	public static final AttributeType LocalizedString = new AttributeType(_LocalizedString);

	/**
	 * Matches case-sensitively against the eight texts and returns the shared constant, so 'DN'
	 * gives DN but 'dn' throws IllegalArgumentException; null also throws.
	 */
	public static AttributeType fromValue(java.lang.String value)
	{
		if (value == null)
			throw new java.lang.IllegalArgumentException("can not instantiate enumeration with null value");

		if (value.equals(_Integer))
			return Integer;

		if (value.equals(_Boolean))
			return Boolean;

		if (value.equals(_Binary))
			return Binary;

		if (value.equals(_String))
			return String;

		if (value.equals(_Calculate))
			return Calculate;

		if (value.equals(_Time))
			return Time;

		if (value.equals(_DN))
			return DN;

		if (value.equals(_LocalizedString))
			return LocalizedString;

		throw new java.lang.IllegalArgumentException(">" + value + "< not in enumeration");
	}

	/**
	 * Same lookup as fromValue; AttributeTypeMarshaler calls this one when reading XML.
	 */
	public static AttributeType fromString(java.lang.String value)
	{
		if (value == null)
			throw new java.lang.IllegalArgumentException("can not instantiate enumeration with null value");

		if (value.equals(_Integer))
			return Integer;

		if (value.equals(_Boolean))
			return Boolean;

		if (value.equals(_Binary))
			return Binary;

		if (value.equals(_String))
			return String;

		if (value.equals(_Calculate))
			return Calculate;

		if (value.equals(_Time))
			return Time;

		if (value.equals(_DN))
			return DN;

		if (value.equals(_LocalizedString))
			return LocalizedString;

		throw new java.lang.IllegalArgumentException(">" + value + "< not in enumeration");
	}

	public java.lang.String getValue()
	{
		return _value;
	}

	public java.lang.String toString()
	{
		return _value.toString();
	}

	/**
	 * Equality is by text value, so two instances with the same text are equal even when one is
	 * not a shared constant; hashCode hashes the same text, which keeps the two consistent.
	 */
	public boolean equals(java.lang.Object obj)
	{
		if (obj == null)
			return false;

		if (!AttributeType.class.isAssignableFrom(obj.getClass()))
			return false;

		AttributeType object = (AttributeType)obj;
		return object.getValue().equals(getValue());
	}

	public int hashCode()
	{
		return toString().hashCode();
	}

	private java.lang.String _value;
}
