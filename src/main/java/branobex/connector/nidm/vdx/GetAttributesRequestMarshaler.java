/*
 * Converts a GetAttributesRequest to and from XML through the binding's streams. serialize writes
 * each non-null field as a child element in the order arg0, arg1, arg2, with the first two typed
 * as XML Schema strings and arg2 as the service's StringArray type. deserialize builds an empty
 * instance from the requested class and fills a field only when the next element carries the
 * expected name, so fields absent from the input stay null.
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

public class GetAttributesRequestMarshaler implements Marshaler
{
	private final static QName _ARG0 = new QName("http://www.novell.com/vdx/service", "arg0");
	private final static QName _ARG1 = new QName("http://www.novell.com/vdx/service", "arg1");
	private final static QName _ARG2 = new QName("http://www.novell.com/vdx/service", "arg2");

	public void serialize(OutputStream os, Object object) throws IOException
	{
		GetAttributesRequest obj = (GetAttributesRequest)object;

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
			// Unlike the other two fields, arg2 is written as a complex StringArray value, and
			// deserialize must read it with the same type name for the two to match.
			os.writeObject(obj.getArg2(), _ARG2.getNamespaceURI(), _ARG2.getLocalPart(), "http://www.novell.com/vdx/service", "StringArray");
		}
	}

	public Object deserialize(InputStream is, Class javaType) throws IOException
	{
		// The requested class must be GetAttributesRequest or a subclass, because the new instance
		// is cast to it and filled through its setters.
		if (!GetAttributesRequest.class.isAssignableFrom(javaType))
		{
			throw new RuntimeException ("can not deserialize "+ javaType.getName());
		}
		GetAttributesRequest obj = null;
		try
		{
			obj = (GetAttributesRequest)javaType.newInstance();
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
		StringArray Arg2 = null;
		qname = is.peek();

		// Because peek does not consume, a next element other than arg2 is left in the stream. For
		// input with only arg0 and arg2, arg1 stays null and the other two are set.
		if ((qname != null) && (qname.equals(_ARG2)))
		{
			Arg2 = (StringArray) is.readObject(StringArray.class, _ARG2.getNamespaceURI(), _ARG2.getLocalPart(), "http://www.novell.com/vdx/service", "StringArray"); 
			obj.setArg2(Arg2);
		}

		return obj;
	}

	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object)
	{
		return null;
	}

	private void deserializeAttributes(GetAttributesRequest obj, Map attributes, InputStream is) throws IOException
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
