/*
 * Converts a GetAttributesResponse to and from XML. serialize writes the result as an element
 * named result with the service's AttributeArray type, and deserialize reads that element back
 * into a fresh instance created from the requested class. A null result writes nothing, and input
 * without a result element yields an instance whose result is null.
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

public class GetAttributesResponseMarshaler implements Marshaler
{
	private final static QName _RESULT = new QName("http://www.novell.com/vdx/service", "result");

	public void serialize(OutputStream os, Object object) throws IOException
	{
		GetAttributesResponse obj = (GetAttributesResponse)object;

		if (obj.getResult() != null)
		{
			// This type name must match the one deserialize passes to readObject, or the array
			// would not be read back as an AttributeArray.
			os.writeObject(obj.getResult(), _RESULT.getNamespaceURI(), _RESULT.getLocalPart(), "http://www.novell.com/vdx/service", "AttributeArray");
		}
	}

	public Object deserialize(InputStream is, Class javaType) throws IOException
	{
		if (!GetAttributesResponse.class.isAssignableFrom(javaType))
		{
			throw new RuntimeException ("can not deserialize "+ javaType.getName());
		}
		GetAttributesResponse obj = null;
		try
		{
			// This requires a public no-argument constructor, and any failure is rethrown as a
			// RuntimeException naming the class.
			obj = (GetAttributesResponse)javaType.newInstance();
		}
		catch(Throwable e)
		{
			throw new RuntimeException("error instantiating "+ javaType.getName());
		}
		is.setObject(null, obj);
		QName qname = null;
		String fName = null;
		qname = is.peek();
		AttributeArray Result = null;
		qname = is.peek();

		if ((qname != null) && (qname.equals(_RESULT)))
		{
			Result = (AttributeArray) is.readObject(AttributeArray.class, _RESULT.getNamespaceURI(), _RESULT.getLocalPart(), "http://www.novell.com/vdx/service", "AttributeArray"); 
			obj.setResult(Result);
		}

		return obj;
	}

	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object)
	{
		return null;
	}

	private void deserializeAttributes(GetAttributesResponse obj, Map attributes, InputStream is) throws IOException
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
