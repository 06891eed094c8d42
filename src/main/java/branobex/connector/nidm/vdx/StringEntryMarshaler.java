/*
 * Converts a StringEntry to and from the binding's XML streams as two child elements, key and then
 * values, both XML Schema strings. Unlike the other marshalers here, neither side checks for null
 * or for the element name. serialize always writes both elements, and deserialize always reads
 * both in that fixed order.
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

public class StringEntryMarshaler implements Marshaler {

  private final static QName _KEY = new QName("http://www.novell.com/vdx/service", "key");
  private final static QName _VALUES = new QName("http://www.novell.com/vdx/service", "values");

  public void serialize(OutputStream os, Object object) 
    throws IOException {

    StringEntry obj = (StringEntry)object;
      
      os.writeObject(obj.getKey(),
		       _KEY.getNamespaceURI(),
		       _KEY.getLocalPart(),
		       "http://www.w3.org/2001/XMLSchema",
		       "string");
      

      os.writeObject(obj.getValues(),
		       _VALUES.getNamespaceURI(),
		       _VALUES.getLocalPart(),
		       "http://www.w3.org/2001/XMLSchema",
		       "string");
      

  }

  /**
   * Only StringEntry or a subclass with a no-argument constructor can be produced. Any other type,
   * or a failed construction, raises a RuntimeException naming the class.
   */
  public Object deserialize(InputStream is, Class javaType) 
    throws IOException {


    if (StringEntry.class.isAssignableFrom(javaType) == false) {
      throw new RuntimeException("can not deserialize " +
        javaType.getName());
    }

    StringEntry obj  = null;
    
    try {
      obj  = (StringEntry)javaType.newInstance();
    }
    catch (Throwable e) {
      throw new RuntimeException("error instantiating " +
					 javaType.getName());
    }

    is.setObject(null, obj);

    QName qname = null;
    String fName = null;


    qname = is.peek();

    String Key = null;

      // The key is read without checking the peeked name, so the code expects the input to start
      // with the key element, followed directly by the values element.
      Key= (String)is.readObject(String.class,
				  _KEY.getNamespaceURI(), 
				  _KEY.getLocalPart(), 
				  "http://www.w3.org/2001/XMLSchema",
				  "string");
      
      obj.setKey(Key);



    qname = is.peek();
    String Values = null;

      // Values is read second, also without a name check, so the code relies on it coming directly
      // after key.
      Values= (String)is.readObject(String.class,
				  _VALUES.getNamespaceURI(), 
				  _VALUES.getLocalPart(), 
				  "http://www.w3.org/2001/XMLSchema",
				  "string");
      
      obj.setValues(Values);



    return obj;

  }

  
  public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {

    return null;

  }

  private void deserializeAttributes(StringEntry obj, 
				    Map attributes,
				    InputStream is) 
    throws IOException {

    String attr = null;

  }

  private Map readAttributes(Attributes attributes) {

    Map attrs = new HashMap();

    return attrs;

  }

  public String getMechanismType(){return null;}

  
}
