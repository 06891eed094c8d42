/*
 * Converts StringMap to and from the binding library's XML stream, mapping its single entries
 * field to an element named entries of schema type StringEntryArray in the service namespace.
 * serialize writes that one element. deserialize checks the requested class, builds it through its
 * no-argument constructor and hands it to the input stream, then reads the element back and stores
 * it as the entries.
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

public class StringMapMarshaler implements Marshaler {
  private static final QName _ENTRIES = new QName("http://www.novell.com/vdx/service", "entries");

  public void serialize(OutputStream os, Object object) throws IOException {
    // The cast throws ClassCastException for any object that is not a StringMap.
    StringMap obj = (StringMap) object;

    os.writeObject(obj.getEntries(), _ENTRIES.getNamespaceURI(), _ENTRIES.getLocalPart(), "http://www.novell.com/vdx/service", "StringEntryArray");
  }

  public Object deserialize(InputStream is, Class javaType) throws IOException {
    if (!StringMap.class.isAssignableFrom(javaType))
      throw new RuntimeException("can not deserialize " + javaType.getName());
    StringMap obj = null;
    try {
      // Needs a public no-argument constructor; any failure here becomes a RuntimeException naming
      // the class.
      obj = (StringMap) javaType.newInstance();
    } catch (Throwable e) {
      throw new RuntimeException("error instantiating " + javaType.getName());
    }
    is.setObject(null, obj);

    QName qname = null;

    String fName = null;

    qname = is.peek();

    StringEntryArray Entries = null;

    Entries = (StringEntryArray)is.readObject(StringEntryArray.class, _ENTRIES.getNamespaceURI(), _ENTRIES.getLocalPart(), "http://www.novell.com/vdx/service", "StringEntryArray");
    obj.setEntries(Entries);
    return obj;
  }

  public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {
    return null;
  }

  private void deserializeAttributes(StringMap obj, Map attributes, InputStream is) throws IOException {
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
