/*
 * Converts an Attribute to and from XML for the web-service binding layer. Each of the six fields
 * is written as its own child element in the service namespace: binaries, booleans, dates,
 * integers, strings and type, each paired with the type name in the matching string constant.
 * deserialize reads the same six elements back in the same order and sets each one on a fresh
 * Attribute. The order in serialize and deserialize must stay identical, because each readObject
 * call takes the element expected at that position.
 */
package branobex.connector.nidm.vdx;

import com.novell.soa.ws.binding.InputStream;
import com.novell.soa.ws.binding.Marshaler;
import com.novell.soa.ws.binding.OutputStream;

import javax.xml.namespace.QName;

public class AttributeMarshaler
	implements Marshaler
{
	/**
	 * Schema type names passed with each element name, one for each field type.
	 */
	private static final String ByteArrayArray = "ByteArrayArray";
	private static final String BooleanArray = "BooleanArray";
	private static final String DateArray = "DateArray";
	private static final String IntegerArray = "IntegerArray";
	private static final String StringArray = "StringArray";
	private static final String AttributeType = "AttributeType";

	/**
	 * Element names for the six fields; all share the same service namespace.
	 */
	private static final QName _BINARIES = new QName("http://www.novell.com/vdx/service", "binaries");
	private static final QName _BOOLEANS = new QName("http://www.novell.com/vdx/service", "booleans");
	private static final QName _DATES = new QName("http://www.novell.com/vdx/service", "dates");
	private static final QName _INTEGERS = new QName("http://www.novell.com/vdx/service", "integers");
	private static final QName _STRINGS = new QName("http://www.novell.com/vdx/service", "strings");
	private static final QName _TYPE = new QName("http://www.novell.com/vdx/service", "type");

	public void serialize(OutputStream os, java.lang.Object object)
		throws java.io.IOException
	{
		branobex.connector.nidm.vdx.Attribute obj = (branobex.connector.nidm.vdx.Attribute)object;
		// Every field is written, null ones included, with no null check here; how a null is
		// represented is left to the OutputStream.
		os.writeObject(obj.getBinaries(), _BINARIES.getNamespaceURI(), _BINARIES.getLocalPart(), "http://www.novell.com/vdx/service", ByteArrayArray);
		os.writeObject(obj.getBooleans(), _BOOLEANS.getNamespaceURI(), _BOOLEANS.getLocalPart(), "http://www.novell.com/vdx/service", BooleanArray);
		os.writeObject(obj.getDates(), _DATES.getNamespaceURI(), _DATES.getLocalPart(), "http://www.novell.com/vdx/service", DateArray);
		os.writeObject(obj.getIntegers(), _INTEGERS.getNamespaceURI(), _INTEGERS.getLocalPart(), "http://www.novell.com/vdx/service", IntegerArray);
		os.writeObject(obj.getStrings(), _STRINGS.getNamespaceURI(), _STRINGS.getLocalPart(), "http://www.novell.com/vdx/service", StringArray);
		os.writeObject(obj.getType(), _TYPE.getNamespaceURI(), _TYPE.getLocalPart(), "http://www.novell.com/vdx/service", AttributeType);
	}

    public java.lang.Object deserialize(InputStream is, java.lang.Class javaType)
		throws java.io.IOException
    {
		// Guards against registration for the wrong class: only Attribute or a subclass can be
		// built.
		if (!branobex.connector.nidm.vdx.Attribute.class.isAssignableFrom(javaType))
			throw new RuntimeException("can not deserialize " + javaType.getName());

		Attribute obj = null;
		try
		{
			// Reflection relies on the public no-argument constructor that Attribute provides; any
			// failure, including an Error since Throwable is caught, becomes a RuntimeException
			// without the cause.
			obj = (Attribute)javaType.newInstance();
		}
		catch (java.lang.Throwable e)
		{
			throw new RuntimeException("error instantiating " + javaType.getName());
		}

        is.setObject(null, obj);
		javax.xml.namespace.QName qname = null;
		String fName = null;

		qname = is.peek();
		branobex.connector.nidm.vdx.ByteArrayArray Binaries = null;
		// Each readObject reads the child named by the element and type constants and casts it to
		// the field type; a value of another class fails the cast with ClassCastException.
		Binaries = (branobex.connector.nidm.vdx.ByteArrayArray)is.readObject(branobex.connector.nidm.vdx.ByteArrayArray.class, _BINARIES.getNamespaceURI(), _BINARIES.getLocalPart(), "http://www.novell.com/vdx/service", ByteArrayArray);
		obj.setBinaries(Binaries);
		qname = is.peek();
		branobex.connector.nidm.vdx.BooleanArray Booleans = null;
		Booleans = (branobex.connector.nidm.vdx.BooleanArray)is.readObject(branobex.connector.nidm.vdx.BooleanArray.class, _BOOLEANS.getNamespaceURI(), _BOOLEANS.getLocalPart(), "http://www.novell.com/vdx/service", BooleanArray);
		obj.setBooleans(Booleans);
		qname = is.peek();
		branobex.connector.nidm.vdx.DateArray Dates = null;
		Dates = (branobex.connector.nidm.vdx.DateArray)is.readObject(branobex.connector.nidm.vdx.DateArray.class, _DATES.getNamespaceURI(), _DATES.getLocalPart(), "http://www.novell.com/vdx/service", DateArray);
		obj.setDates(Dates);
		qname = is.peek();
		branobex.connector.nidm.vdx.IntegerArray Integers = null;
		Integers = (branobex.connector.nidm.vdx.IntegerArray)is.readObject(branobex.connector.nidm.vdx.IntegerArray.class, _INTEGERS.getNamespaceURI(), _INTEGERS.getLocalPart(), "http://www.novell.com/vdx/service", IntegerArray);
		obj.setIntegers(Integers);
		qname = is.peek();
		branobex.connector.nidm.vdx.StringArray Strings = null;
		Strings = (branobex.connector.nidm.vdx.StringArray)is.readObject(branobex.connector.nidm.vdx.StringArray.class, _STRINGS.getNamespaceURI(), _STRINGS.getLocalPart(), "http://www.novell.com/vdx/service", StringArray);
		obj.setStrings(Strings);
		qname = is.peek();
		branobex.connector.nidm.vdx.AttributeType Type = null;
		Type = (branobex.connector.nidm.vdx.AttributeType)is.readObject(branobex.connector.nidm.vdx.AttributeType.class, _TYPE.getNamespaceURI(), _TYPE.getLocalPart(), "http://www.novell.com/vdx/service", AttributeType);
		// type is read last, matching the order in which serialize writes it.
		obj.setType(Type);

		return obj;
    }

	public com.novell.soa.ws.binding.Attribute[] getAttributes(java.lang.Object object)
	{
		return null;
	}

	private void deserializeAttributes(Attribute obj, java.util.Map attributes, InputStream is)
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
