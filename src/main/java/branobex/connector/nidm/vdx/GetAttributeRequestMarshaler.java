/*
 * Converts a GetAttributeRequest to and from XML through the binding's stream interface. serialize
 * writes each non-null field as a child element in the order arg0, arg1, arg2, and deserialize
 * reads them back in that same order. All three fields are typed as XML Schema strings and named
 * in the service namespace held by the QName constants. A null field is written as nothing, and on
 * reading, an absent element leaves its field null.
 */
package branobex.connector.nidm.vdx;

import com.novell.soa.ws.binding.InputStream;
import com.novell.soa.ws.binding.Marshaler;
import com.novell.soa.ws.binding.OutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class GetAttributeRequestMarshaler implements Marshaler
{
	/**
	 * serialize and deserialize share these element names, so changing one side alone would stop
	 * the other from finding the element.
	 */
	private final static QName _ARG0 = new QName("http://www.novell.com/vdx/service", "arg0");
	private final static QName _ARG1 = new QName("http://www.novell.com/vdx/service", "arg1");
	private final static QName _ARG2 = new QName("http://www.novell.com/vdx/service", "arg2");

	public void serialize(OutputStream os, Object object) throws IOException
	{
		GetAttributeRequest obj = (GetAttributeRequest)object;

		if (obj.getArg0() != null)
		{
			os.writeObject(obj.getArg0(), _ARG0.getNamespaceURI(), _ARG0.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string");
		}
		if (obj.getArg1() != null)
		{
			os.writeObject(obj.getArg1(), _ARG1.getNamespaceURI(), _ARG1.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string");
		}
		if (obj.getArg2() != null)
		{
			os.writeObject(obj.getArg2(), _ARG2.getNamespaceURI(), _ARG2.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string");
		}
	}

	public Object deserialize(InputStream is, Class javaType) throws IOException
	{
		// The requested class must be GetAttributeRequest or a subclass, because the new instance
		// is cast to it and filled through its setters.
		if (!GetAttributeRequest.class.isAssignableFrom(javaType))
		{
			throw new RuntimeException ("can not deserialize "+ javaType.getName());
		}
		GetAttributeRequest obj = null;
		try
		{
			// This needs a public no-argument constructor, and any failure here is rethrown as a
			// RuntimeException naming the class.
			obj = (GetAttributeRequest)javaType.newInstance();
		}
		catch(Throwable e)
		{
			throw new RuntimeException("error instantiating "+ javaType.getName());
		}
		is.setObject(null, obj);
		QName qname = null;
		String fName = null;
		qname = is.peek();
		String Arg0 = null;
		qname = is.peek();

		// peek looks at the next element without consuming it, so an absent arg0 is skipped and
		// the same element is then tested against arg1. Elements arriving as arg1 then arg0 would
		// leave arg0 unread and null.
		if ((qname != null) && (qname.equals(_ARG0)))
		{
			Arg0 = (String) is.readObject(String.class, _ARG0.getNamespaceURI(), _ARG0.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string"); 
			obj.setArg0(Arg0);
		}
		qname = is.peek();
		String Arg1 = null;
		qname = is.peek();

		if ((qname != null) && (qname.equals(_ARG1)))
		{
			Arg1 = (String) is.readObject(String.class, _ARG1.getNamespaceURI(), _ARG1.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string"); 
			obj.setArg1(Arg1);
		}
		qname = is.peek();
		String Arg2 = null;
		qname = is.peek();

		if ((qname != null) && (qname.equals(_ARG2)))
		{
			Arg2 = (String) is.readObject(String.class, _ARG2.getNamespaceURI(), _ARG2.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string"); 
			obj.setArg2(Arg2);
		}

		return obj;
	}

	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object)
	{
		return null;
	}

	private void deserializeAttributes(GetAttributeRequest obj, Map attributes, InputStream is) throws IOException
	{
		String attr = null;
	}

	private Map readAttributes(Attributes attributes)
	{
		Map attrs = new HashMap();
		return(attrs);
	}

	public String getMechanismType()
	{
		return(null);
	}
}
