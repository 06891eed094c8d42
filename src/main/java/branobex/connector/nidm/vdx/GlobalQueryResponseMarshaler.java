/*
 * Converts a GlobalQueryResponse to and from XML for the binding, using one result element of type
 * StringArray in the service namespace. serialize writes that element only when the result is set.
 * deserialize creates the response through its no-arg constructor and then reads the element if it
 * comes next.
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

public class GlobalQueryResponseMarshaler implements Marshaler {

	private static final QName _RESULT = new QName("http://www.novell.com/vdx/service", "result");

	public GlobalQueryResponseMarshaler() { }

	public void serialize(OutputStream os, Object object) throws IOException {
		GlobalQueryResponse obj = (GlobalQueryResponse)object;
		if (obj.getResult() != null)
			os.writeObject(obj.getResult(), _RESULT.getNamespaceURI(), _RESULT.getLocalPart(), "http://www.novell.com/vdx/service", "StringArray");
	}

	public Object deserialize(InputStream is, Class javaType) throws IOException {
		// Rejects any target type that is not this response class or a subclass before trying to
		// instantiate it.
		if (!GlobalQueryResponse.class.isAssignableFrom(javaType))
			throw new RuntimeException("can not deserialize " + javaType.getName());

		GlobalQueryResponse obj = null;
		try {
			obj = (GlobalQueryResponse)javaType.newInstance();
		}
		catch (Throwable e) {
			throw new RuntimeException("error instantiating " + javaType.getName());
		}

		is.setObject(null, obj);
		QName qname = null;
		String fName = null;

		qname = is.peek();
		StringArray Result = null;
		qname = is.peek();
		// When the next element is not the result element, or there is none, the response is
		// returned with a null result, matching what serialize writes for a null result.
		if (qname != null && qname.equals(_RESULT)) {
			Result = (StringArray)is.readObject(branobex.connector.nidm.vdx.StringArray.class, _RESULT.getNamespaceURI(), _RESULT.getLocalPart(), "http://www.novell.com/vdx/service", "StringArray");
			obj.setResult(Result);
		}

		return obj; 
	}

	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {
		return null; 
	}

	private void deserializeAttributes(GlobalQueryResponse obj, Map attributes, InputStream is) throws IOException {
		String attr = null;
	}

	private Map readAttributes(Attributes attributes) {
		Map attrs = new HashMap();
		return attrs;
	}

	public String getMechanismType() {
		return null;
	}
}
