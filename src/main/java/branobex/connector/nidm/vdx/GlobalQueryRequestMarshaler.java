/*
 * Converts a GlobalQueryRequest to and from its XML form for the web-service binding. serialize
 * writes arg0 as an XML Schema string element and arg1 as a StringMap element, both in the service
 * namespace. deserialize builds an empty request and reads the same two elements back in that
 * order. Both directions use the same QName constants, so the element names written and the names
 * looked up stay matched.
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

public class GlobalQueryRequestMarshaler implements Marshaler {

	private static final QName _ARG0 = new QName("http://www.novell.com/vdx/service", "arg0");
	private static final QName _ARG1 = new QName("http://www.novell.com/vdx/service", "arg1");

	public GlobalQueryRequestMarshaler() { }

	public void serialize(OutputStream os, Object object) throws IOException {
		GlobalQueryRequest obj = (GlobalQueryRequest)object;
		// A null field is left out of the output rather than written as an empty element, and
		// deserialize then leaves that field null.
		if (obj.getArg0() != null)
			os.writeObject(obj.getArg0(), _ARG0.getNamespaceURI(), _ARG0.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string");
		if (obj.getArg1() != null)
			os.writeObject(obj.getArg1(), _ARG1.getNamespaceURI(), _ARG1.getLocalPart(), "http://www.novell.com/vdx/service", "StringMap");
	}

	public Object deserialize(InputStream is, Class javaType) throws IOException {
		if (!GlobalQueryRequest.class.isAssignableFrom(javaType))
			throw new RuntimeException("can not deserialize " + javaType.getName());

		GlobalQueryRequest obj = null;
		try {
			// Needs a public no-arg constructor; any instantiation failure is reported as a
			// RuntimeException naming the type, without the original cause.
			obj = (GlobalQueryRequest)javaType.newInstance();
		}
		catch (Throwable e) {
			throw new RuntimeException("error instantiating " + javaType.getName());
		}

		is.setObject(null, obj);
		QName qname = null;
		String fName = null;

		qname = is.peek();
		String Arg0 = null;
		qname = is.peek();
		// Each element is read only if it is the next one in the stream, so arg0 must come before
		// arg1; a missing or differently named element leaves that field null.
		if (qname != null && qname.equals(_ARG0)) {
			Arg0 = (String)is.readObject(java.lang.String.class, _ARG0.getNamespaceURI(), _ARG0.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string");
			obj.setArg0(Arg0);
		}

		qname = is.peek();
		StringMap Arg1 = null;
		qname = is.peek();
		if (qname != null && qname.equals(_ARG1)) {
			Arg1 = (StringMap)is.readObject(branobex.connector.nidm.vdx.StringMap.class, _ARG1.getNamespaceURI(), _ARG1.getLocalPart(), "http://www.novell.com/vdx/service", "StringMap");
			obj.setArg1(Arg1);
		}

		return obj; 
	}

	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {
		return null; 
	}

	private void deserializeAttributes(GlobalQueryRequest obj, Map attributes, InputStream is) throws IOException {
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
