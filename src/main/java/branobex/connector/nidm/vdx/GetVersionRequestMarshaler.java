/*
 * Marshaler for the field-less GetVersionRequest. serialize writes no child elements, and
 * deserialize only checks the requested class, creates an empty instance and hands it to the
 * stream. No element is read from the input, so any content inside the request element is not
 * consumed here.
 */
package branobex.connector.nidm.vdx;

import com.novell.soa.ws.binding.InputStream;
import com.novell.soa.ws.binding.Marshaler;
import com.novell.soa.ws.binding.OutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class GetVersionRequestMarshaler implements Marshaler
{

	public void serialize(OutputStream os, Object object) throws IOException
	{
		GetVersionRequest obj = (GetVersionRequest)object;
	}

	public Object deserialize(InputStream is, Class javaType) throws IOException
	{
		// The requested class must be GetVersionRequest or a subclass; any other class fails
		// before construction.
		if (!GetVersionRequest.class.isAssignableFrom(javaType))
		{
			throw new RuntimeException ("can not deserialize "+ javaType.getName());
		}
		GetVersionRequest obj = null;
		try
		{
			obj = (GetVersionRequest)javaType.newInstance();
		}
		catch(Throwable e)
		{
			throw new RuntimeException("error instantiating "+ javaType.getName());
		}
		is.setObject(null, obj);

		return obj;
	}

	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object)
	{
		return null;
	}

	private void deserializeAttributes(GetVersionRequest obj, Map attributes, InputStream is) throws IOException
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
