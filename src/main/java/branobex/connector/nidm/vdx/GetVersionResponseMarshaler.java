/*
 * Converts a GetVersionResponse to and from XML as a single required element named VersionVO in
 * the service namespace. Unlike the optional fields in the other marshalers, a null value is an
 * error in both directions. serialize throws, and deserialize passes whatever readObject returns
 * to a setter that rejects null.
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

public class GetVersionResponseMarshaler implements Marshaler
{
	private final static QName _VERSIONVO = new QName("http://www.novell.com/vdx/service", "VersionVO");

	public void serialize(OutputStream os, Object object) throws IOException
	{
		GetVersionResponse obj = (GetVersionResponse)object;

		if (obj.getVersionVO() != null)
		{
			os.writeObject(obj.getVersionVO(), _VERSIONVO.getNamespaceURI(), _VERSIONVO.getLocalPart(), "http://www.novell.com/vdx/service", "VersionVO");
		}
		else 
		{
			// An instance made with the no-argument constructor and never filled ends up here,
			// because its field is still null.
			throw new IllegalArgumentException("value can not be null for VersionVO");
		}
	}

	public Object deserialize(InputStream is, Class javaType) throws IOException
	{
		if (!GetVersionResponse.class.isAssignableFrom(javaType))
		{
			throw new RuntimeException ("can not deserialize "+ javaType.getName());
		}
		GetVersionResponse obj = null;
		try
		{
			obj = (GetVersionResponse)javaType.newInstance();
		}
		catch(Throwable e)
		{
			throw new RuntimeException("error instantiating "+ javaType.getName());
		}
		is.setObject(null, obj);
		QName qname = null;
		String fName = null;
		qname = is.peek();
		VersionVO versionVO = null;
		// The element is read without first checking its name through peek, so it is treated as
		// mandatory. A null read result makes setVersionVO throw IllegalArgumentException.
		versionVO = (VersionVO) is.readObject(VersionVO.class, _VERSIONVO.getNamespaceURI(), _VERSIONVO.getLocalPart(), "http://www.novell.com/vdx/service", "VersionVO"); 
		obj.setVersionVO(versionVO);

		return obj;
	}

	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object)
	{
		return null;
	}

	private void deserializeAttributes(GetVersionResponse obj, Map attributes, InputStream is) throws IOException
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
