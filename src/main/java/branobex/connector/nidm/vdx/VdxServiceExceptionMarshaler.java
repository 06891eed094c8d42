/*
 * Converts VdxServiceException to and from the binding library's XML stream, mapping its reason to
 * an element named reason of XML Schema type string in the service namespace. serialize writes
 * only that element. deserialize checks the requested class, builds it through its no-argument
 * constructor and hands it to the input stream, then reads the reason element and stores it.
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

public class VdxServiceExceptionMarshaler implements Marshaler {
  private static final QName _REASON = new QName("http://www.novell.com/vdx/service", "reason");

  public void serialize(OutputStream os, Object object) throws IOException {
    // The cast throws ClassCastException for any object that is not a VdxServiceException.
    VdxServiceException obj = (VdxServiceException) object;

    os.writeObject(obj.getReason(), _REASON.getNamespaceURI(), _REASON.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string");
  }

  public Object deserialize(InputStream is, Class javaType) throws IOException {
    if (!VdxServiceException.class.isAssignableFrom(javaType))
      throw new RuntimeException("can not deserialize " + javaType.getName());
    VdxServiceException obj = null;
    try {
      // Needs a public no-argument constructor; any failure here becomes a RuntimeException naming
      // the class.
      obj = (VdxServiceException) javaType.newInstance();
    } catch (Throwable e) {
      throw new RuntimeException("error instantiating " + javaType.getName());
    }
    is.setObject(null, obj);

    QName qname = null;

    String fName = null;

    qname = is.peek();

    String Reason = null;

    Reason = (String)is.readObject(String.class, _REASON.getNamespaceURI(), _REASON.getLocalPart(), "http://www.w3.org/2001/XMLSchema", "string");
    obj.setReason(Reason);
    return obj;
  }

  public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {
    return null;
  }

  private void deserializeAttributes(VdxServiceException obj, Map attributes, InputStream is) throws IOException {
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
