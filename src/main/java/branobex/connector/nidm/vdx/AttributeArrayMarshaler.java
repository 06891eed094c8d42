/*
 * Converts an AttributeArray to and from its XML form for the web-service binding layer. serialize
 * writes the attribute array as one element in the service namespace. deserialize builds an empty
 * AttributeArray by reflection, then fills it only when the next element in the stream is that
 * attribute element.
 */
package branobex.connector.nidm.vdx;

import com.novell.soa.ws.binding.InputStream;
import com.novell.soa.ws.binding.Marshaler;
import com.novell.soa.ws.binding.OutputStream;

import javax.xml.namespace.QName;

public class AttributeArrayMarshaler
	implements Marshaler
{
	private static final String Attribute = "Attribute";

	private static final QName _ATTRIBUTE = new QName("http://www.novell.com/vdx/service", "attribute");

	public void serialize(OutputStream os, java.lang.Object object)
		throws java.io.IOException
	{
		branobex.connector.nidm.vdx.AttributeArray obj = (branobex.connector.nidm.vdx.AttributeArray)object;
		// A null array writes nothing, so on reading the element is absent and the array stays
		// null.
		if (obj.getAttribute() != null)
			os.writeObject(obj.getAttribute(), _ATTRIBUTE.getNamespaceURI(), _ATTRIBUTE.getLocalPart(), "http://www.novell.com/vdx/service", Attribute);
	}

    public java.lang.Object deserialize(InputStream is, java.lang.Class javaType)
		throws java.io.IOException
    {
		if (!branobex.connector.nidm.vdx.AttributeArray.class.isAssignableFrom(javaType))
			throw new RuntimeException("can not deserialize " + javaType.getName());

		AttributeArray obj = null;
		try
		{
			// newInstance needs an accessible no-argument constructor; any failure is rethrown as
			// a RuntimeException that does not carry the cause.
			obj = (AttributeArray)javaType.newInstance();
		}
		catch (java.lang.Throwable e)
		{
			throw new RuntimeException("error instantiating " + javaType.getName());
		}

        is.setObject(null, obj);
		javax.xml.namespace.QName qname = null;
		String fName = null;

		qname = is.peek();
		branobex.connector.nidm.vdx.Attribute[] attributes = null;
		qname = is.peek();
		// When the next element is anything else, or there is none, nothing is read and the
		// returned object keeps a null array.
		if (qname != null && qname.equals(_ATTRIBUTE))
		{
			attributes = (branobex.connector.nidm.vdx.Attribute[])is.readObject(branobex.connector.nidm.vdx.Attribute[].class, _ATTRIBUTE.getNamespaceURI(), _ATTRIBUTE.getLocalPart(), "http://www.novell.com/vdx/service", Attribute);
			obj.setAttribute(attributes);
		}

		return obj;
    }

	public com.novell.soa.ws.binding.Attribute[] getAttributes(java.lang.Object object)
	{
		return null;
	}

	private void deserializeAttributes(AttributeArray obj, java.util.Map attributes, InputStream is)
		throws java.io.IOException
	{
		String attr = null;
	}

	private java.util.Map readAttributes(org.xml.sax.Attributes attributes)
	{
		java.util.Map attrs = new java.util.HashMap();
		return attrs;
	}

	public java.lang.String getMechanismType()
	{
		return null;
	}
}
