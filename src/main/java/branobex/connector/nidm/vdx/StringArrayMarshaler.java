/*
 * Converts StringArray to and from the binding's XML streams, writing the whole array under the
 * element name string with XML Schema string as the item type. A null array is not written at all.
 * On reading, the array is set only when the next element has that name, so missing input gives a
 * StringArray whose array is null.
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

public class StringArrayMarshaler implements Marshaler {

  private final static QName _STRING = new QName("http://www.novell.com/vdx/service", "string");

  public void serialize(OutputStream os, Object object) 
    throws IOException {

    StringArray obj = (StringArray)object;
      
      if (obj.getString() !=null) 
	os.writeObject(obj.getString(),
		       _STRING.getNamespaceURI(),
		       _STRING.getLocalPart(),
		       "http://www.w3.org/2001/XMLSchema",
		       "string");
      

  }

  public Object deserialize(InputStream is, Class javaType) 
    throws IOException {


    // Only StringArray or a subclass is accepted, and the instance is built through its
    // no-argument constructor. Either failure surfaces as a RuntimeException naming the class.
    if (StringArray.class.isAssignableFrom(javaType) == false) {
      throw new RuntimeException("can not deserialize " +
        javaType.getName());
    }

    StringArray obj  = null;
    
    try {
      obj  = (StringArray)javaType.newInstance();
    }
    catch (Throwable e) {
      throw new RuntimeException("error instantiating " +
					 javaType.getName());
    }

    is.setObject(null, obj);

    QName qname = null;
    String fName = null;


    qname = is.peek();

    String[] strings = null;

    qname = is.peek();
    if (qname != null && qname.equals( _STRING)) {

      // readObject is asked for a String[] directly, so the stream produces the finished array and
      // this method does not assemble it element by element.
      strings= (String[])is.readObject(String[].class,
				  _STRING.getNamespaceURI(), 
				  _STRING.getLocalPart(), 
				  "http://www.w3.org/2001/XMLSchema",
				  "string");
      
      obj.setString(strings);


    }

    return obj;

  }

  
  public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {

    return null;

  }

  private void deserializeAttributes(StringArray obj, 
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
