package branobex.connector.nidm.vdx;

/**
 * Serializable wrapper around an array of Attribute, used for the repeated "attribute" element.
 */
public class AttributeArray
	implements java.io.Serializable
{
	/**
	 * Constructor.
	 */
	public AttributeArray()
	{
	}

	/**
	 * Returns a comma delimited, human readable representation of this branobex.connector.nidm.vdx.AttributeArray.
	 * @return	The the human readable branobex.connector.nidm.vdx.AttributeArray representation as a string.
	 */
	public java.lang.String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("branobex.connector.nidm.vdx.AttributeArray={");
		buffer.append("_Attribute=" + java.util.Arrays.toString(_Attribute));
		buffer.append("}");
		return buffer.toString();
	}

	/**
	 * Constructor that accepts values to be set into branobex.connector.nidm.vdx.AttributeArray.
	 * @param AttributeVal  A branobex.connector.nidm.vdx.Attribute[] to set.
	 */
	public AttributeArray(Attribute[] AttributeVal)
	{
		// Stores the given array itself, so later changes to it show through getAttribute.
		setAttribute(AttributeVal);
	}

	/**
	 * Returns the branobex.connector.nidm.vdx.Attribute[] of this branobex.connector.nidm.vdx.AttributeArray.
	 * @return	The branobex.connector.nidm.vdx.Attribute[] representing the Attribute.
	 */
	public Attribute[] getAttribute()
	{
		return _Attribute;
	}

	/**
	 * Sets the branobex.connector.nidm.vdx.Attribute[] of this branobex.connector.nidm.vdx.AttributeArray.
	 * @param	AttributeVal  A branobex.connector.nidm.vdx.Attribute[] to set.
	 */
	public void setAttribute(Attribute[] AttributeVal)
	{
		_Attribute = AttributeVal;
	}

	/**
	 * Compares a branobex.connector.nidm.vdx.AttributeArray with this branobex.connector.nidm.vdx.AttributeArray for equality, and returns true if they are the same.
	 * @return	true if the branobex.connector.nidm.vdx.AttributeArray instances are the same, else false.
	 */
	public boolean equals(java.lang.Object object)
	{
		if (object == null)
			return false;

		if (!branobex.connector.nidm.vdx.AttributeArray.class.isAssignableFrom(object.getClass()))
			return false;

		branobex.connector.nidm.vdx.AttributeArray obj = (branobex.connector.nidm.vdx.AttributeArray)object;

		if (_Attribute == null)
		{
			if (obj._Attribute != null)
				return false;
		}
		else
		{
			// Compares element by element with Attribute.equals, not by array identity.
			if (!java.util.Arrays.equals(_Attribute, obj._Attribute))
				return false;
		}

		return true;
	}

	/**
	 * Returns a hash code value for this branobex.connector.nidm.vdx.AttributeArray.
	 * @return	The hash code value for this branobex.connector.nidm.vdx.AttributeArray.
	 */
	public int hashCode()
	{
		// The hash is built element by element, matching equals.
		return java.util.Arrays.hashCode(_Attribute);
	}

	private branobex.connector.nidm.vdx.Attribute[] _Attribute;
}
