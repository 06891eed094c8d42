package branobex.connector.nidm.vdx;

/**
 * Serializable holder for one attribute's values. The type field says which of the typed arrays
 * holds the data.
 */
public class Attribute
	implements java.io.Serializable
{
	/**
	 * Constructor.
	 */
	public Attribute()
	{
	}

	/**
	 * Returns a comma delimited, human readable representation of this branobex.connector.nidm.vdx.Attribute.
	 * @return	The the human readable branobex.connector.nidm.vdx.Attribute representation as a string.
	 */
	public java.lang.String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("branobex.connector.nidm.vdx.Attribute={");
		buffer.append("_Binaries=" + _Binaries);
		buffer.append(",");
		buffer.append("_Booleans=" + _Booleans);
		buffer.append(",");
		buffer.append("_Dates=" + _Dates);
		buffer.append(",");
		buffer.append("_Integers=" + _Integers);
		buffer.append(",");
		buffer.append("_Strings=" + _Strings);
		buffer.append(",");
		buffer.append("_Type=" + _Type);
		buffer.append("}");
		return buffer.toString();
	}

	/**
	 * Constructor that accepts values to be set into branobex.connector.nidm.vdx.Attribute.
	 * @param BinariesVal  A branobex.connector.nidm.vdx.ByteArrayArray to set.
	 * @param BooleansVal  A branobex.connector.nidm.vdx.BooleanArray to set.
	 * @param DatesVal  A branobex.connector.nidm.vdx.DateArray to set.
	 * @param IntegersVal  A branobex.connector.nidm.vdx.IntegerArray to set.
	 * @param StringsVal  A branobex.connector.nidm.vdx.StringArray to set.
	 * @param TypeVal  A branobex.connector.nidm.vdx.AttributeType to set.
	 */
	public Attribute(ByteArrayArray BinariesVal, BooleanArray BooleansVal, DateArray DatesVal, IntegerArray IntegersVal, StringArray StringsVal, AttributeType TypeVal)
	{
		// Goes through the setters, so a subclass overriding them sees these values too.
		setBinaries(BinariesVal);
		setBooleans(BooleansVal);
		setDates(DatesVal);
		setIntegers(IntegersVal);
		setStrings(StringsVal);
		setType(TypeVal);
	}

	/**
	 * Returns the branobex.connector.nidm.vdx.ByteArrayArray of this branobex.connector.nidm.vdx.Attribute.
	 * @return	The branobex.connector.nidm.vdx.ByteArrayArray representing the Binaries.
	 */
	public ByteArrayArray getBinaries()
	{
		return _Binaries;
	}

	/**
	 * Sets the branobex.connector.nidm.vdx.ByteArrayArray of this branobex.connector.nidm.vdx.Attribute.
	 * @param	BinariesVal  A branobex.connector.nidm.vdx.ByteArrayArray to set.
	 */
	public void setBinaries(ByteArrayArray BinariesVal)
	{
		_Binaries = BinariesVal;
	}

	/**
	 * Returns the branobex.connector.nidm.vdx.BooleanArray of this branobex.connector.nidm.vdx.Attribute.
	 * @return	The branobex.connector.nidm.vdx.BooleanArray representing the Booleans.
	 */
	public BooleanArray getBooleans()
	{
		return _Booleans;
	}

	/**
	 * Sets the branobex.connector.nidm.vdx.BooleanArray of this branobex.connector.nidm.vdx.Attribute.
	 * @param	BooleansVal  A branobex.connector.nidm.vdx.BooleanArray to set.
	 */
	public void setBooleans(BooleanArray BooleansVal)
	{
		_Booleans = BooleansVal;
	}

	/**
	 * Returns the branobex.connector.nidm.vdx.DateArray of this branobex.connector.nidm.vdx.Attribute.
	 * @return	The branobex.connector.nidm.vdx.DateArray representing the Dates.
	 */
	public DateArray getDates()
	{
		return _Dates;
	}

	/**
	 * Sets the branobex.connector.nidm.vdx.DateArray of this branobex.connector.nidm.vdx.Attribute.
	 * @param	DatesVal  A branobex.connector.nidm.vdx.DateArray to set.
	 */
	public void setDates(DateArray DatesVal)
	{
		_Dates = DatesVal;
	}

	/**
	 * Returns the branobex.connector.nidm.vdx.IntegerArray of this branobex.connector.nidm.vdx.Attribute.
	 * @return	The branobex.connector.nidm.vdx.IntegerArray representing the Integers.
	 */
	public IntegerArray getIntegers()
	{
		return _Integers;
	}

	/**
	 * Sets the branobex.connector.nidm.vdx.IntegerArray of this branobex.connector.nidm.vdx.Attribute.
	 * @param	IntegersVal  A branobex.connector.nidm.vdx.IntegerArray to set.
	 */
	public void setIntegers(IntegerArray IntegersVal)
	{
		_Integers = IntegersVal;
	}

	/**
	 * Returns the branobex.connector.nidm.vdx.StringArray of this branobex.connector.nidm.vdx.Attribute.
	 * @return	The branobex.connector.nidm.vdx.StringArray representing the Strings.
	 */
	public StringArray getStrings()
	{
		return _Strings;
	}

	/**
	 * Sets the branobex.connector.nidm.vdx.StringArray of this branobex.connector.nidm.vdx.Attribute.
	 * @param	StringsVal  A branobex.connector.nidm.vdx.StringArray to set.
	 */
	public void setStrings(StringArray StringsVal)
	{
		_Strings = StringsVal;
	}

	/**
	 * Returns the branobex.connector.nidm.vdx.AttributeType of this branobex.connector.nidm.vdx.Attribute.
	 * @return	The branobex.connector.nidm.vdx.AttributeType representing the Type.
	 */
	public AttributeType getType()
	{
		return _Type;
	}

	/**
	 * Sets the branobex.connector.nidm.vdx.AttributeType of this branobex.connector.nidm.vdx.Attribute.
	 * @param	TypeVal  A branobex.connector.nidm.vdx.AttributeType to set.
	 */
	public void setType(AttributeType TypeVal)
	{
		_Type = TypeVal;
	}

	/**
	 * Compares a branobex.connector.nidm.vdx.Attribute with this branobex.connector.nidm.vdx.Attribute for equality, and returns true if they are the same.
	 * @return	true if the branobex.connector.nidm.vdx.Attribute instances are the same, else false.
	 */
	public boolean equals(java.lang.Object object)
	{
		if (object == null)
			return false;

		// isAssignableFrom accepts subclass instances, so a subclass object can compare equal to a
		// plain Attribute.
		if (!branobex.connector.nidm.vdx.Attribute.class.isAssignableFrom(object.getClass()))
			return false;

		branobex.connector.nidm.vdx.Attribute obj = (branobex.connector.nidm.vdx.Attribute)object;

		// Each field counts as equal when both sides are null or its own equals returns true. All
		// six fields must match.
		if (_Binaries == null)
		{
			if (obj._Binaries != null)
				return false;
		}
		else
		{
			if (!_Binaries.equals(obj._Binaries))
				return false;
		}

		if (_Booleans == null)
		{
			if (obj._Booleans != null)
				return false;
		}
		else
		{
			if (!_Booleans.equals(obj._Booleans))
				return false;
		}

		if (_Dates == null)
		{
			if (obj._Dates != null)
				return false;
		}
		else
		{
			if (!_Dates.equals(obj._Dates))
				return false;
		}

		if (_Integers == null)
		{
			if (obj._Integers != null)
				return false;
		}
		else
		{
			if (!_Integers.equals(obj._Integers))
				return false;
		}

		if (_Strings == null)
		{
			if (obj._Strings != null)
				return false;
		}
		else
		{
			if (!_Strings.equals(obj._Strings))
				return false;
		}

		if (_Type == null)
		{
			if (obj._Type != null)
				return false;
		}
		else
		{
			if (!_Type.equals(obj._Type))
				return false;
		}

		return true;
	}

	/**
	 * Returns a hash code value for this branobex.connector.nidm.vdx.Attribute.
	 * @return	The hash code value for this branobex.connector.nidm.vdx.Attribute.
	 */
	public int hashCode()
	{
		// The hash comes from the toString text of every field. Changing any field after the
		// object is put in a hash-based collection can strand it under its old hash.
		return toString().hashCode();
	}

	/**
	 * Any of these may be null. The marshaler reads and writes them in declaration order:
	 * binaries, booleans, dates, integers, strings, type.
	 */
	private branobex.connector.nidm.vdx.ByteArrayArray _Binaries;
	private branobex.connector.nidm.vdx.BooleanArray _Booleans;
	private branobex.connector.nidm.vdx.DateArray _Dates;
	private branobex.connector.nidm.vdx.IntegerArray _Integers;
	private branobex.connector.nidm.vdx.StringArray _Strings;
	private branobex.connector.nidm.vdx.AttributeType _Type;
}
