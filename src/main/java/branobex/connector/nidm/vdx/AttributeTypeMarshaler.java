/*
 * Writes an AttributeType as its bare text content and reads it back through
 * AttributeType.fromString, so the text must be one of the eight known values or reading throws
 * IllegalArgumentException.
 */
package branobex.connector.nidm.vdx;

import com.novell.soa.ws.binding.InputStream;
import com.novell.soa.ws.binding.Marshaler;
import com.novell.soa.ws.binding.OutputStream;
import com.novell.soa.ws.impl.mapping.AnySimpleTypeMarshaler;

public class AttributeTypeMarshaler
	extends AnySimpleTypeMarshaler
	implements Marshaler
{
	public void serialize(OutputStream os, java.lang.Object object)
		throws java.io.IOException
	{
		branobex.connector.nidm.vdx.AttributeType obj = (branobex.connector.nidm.vdx.AttributeType)object;
		os.writeContent(obj.toString());
	}

    public java.lang.Object deserialize(InputStream is, java.lang.Class javaType)
		throws java.io.IOException
    {
		return AttributeType.fromString(is.readContent());
    }

	public com.novell.soa.ws.binding.Attribute[] getAttributes(java.lang.Object object)
	{
		return null;
	}

	/**
	 * Validation is left entirely to the simple-type base class.
	 */
	public static void validate(java.lang.String val)
	{
		AnySimpleTypeMarshaler.validate(val);
	}

	public java.lang.String getMechanismType()
	{
		return null;
	}
}
