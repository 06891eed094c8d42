/*
 * Converts a GetAttributeResponse to and from XML. serialize writes the result as one element
 * named result, typed as the service's Attribute type, and deserialize reads it back into a new
 * instance made from the requested class. A null result produces no element, and a missing result
 * element leaves the result null.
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

public class GetAttributeResponseMarshaler implements Marshaler
{
	private final static QName _RESULT = new QName("http://www.novell.com/vdx/service", "result");

	public void serialize(OutputStream os, Object object) throws IOException
	{
		GetAttributeResponse obj = (GetAttributeResponse)object;

		if (obj.getResult() != null)
		{
			// The Attribute value is marshaled by whatever the stream uses for that XML type; this
			// method only names and types the wrapping element.
			os.writeObject(obj.getResult(), _RESULT.getNamespaceURI(), _RESULT.getLocalPart(), "http://www.novell.com/vdx/service", "Attribute");
		}
	}

	public Object deserialize(InputStream is, Class javaType) throws IOException
	{
		if (!GetAttributeResponse.class.isAssignableFrom(javaType))
		{
			throw new RuntimeException ("can not deserialize "+ javaType.getName());
		}
		GetAttributeResponse obj = null;
		try
		{
			obj = (GetAttributeResponse)javaType.newInstance();
		}
		catch(Throwable e)
		{
			throw new RuntimeException("error instantiating "+ javaType.getName());
		}
		is.setObject(null, obj);
		QName qname = null;
		String fName = null;
		qname = is.peek();
		Attribute Result = null;
		qname = is.peek();

		// Only a next element named result in the service namespace is read. Anything else is left
		// in the stream untouched, and the result stays null.
		if ((qname != null) && (qname.equals(_RESULT)))
		{
			Result = (Attribute) is.readObject(Attribute.class, _RESULT.getNamespaceURI(), _RESULT.getLocalPart(), "http://www.novell.com/vdx/service", "Attribute"); 
			obj.setResult(Result);
		}

		return obj;
	}

	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object)
	{
		return null;
	}

	private void deserializeAttributes(GetAttributeResponse obj, Map attributes, InputStream is) throws IOException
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
