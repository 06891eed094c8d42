/*
 * Converts StringEntryArray to and from the binding's XML streams, placing the whole entry array
 * under the element name stringentry, with the service's StringEntry type for its items. A null
 * array writes nothing. On reading, the array is set only when the next element has that name, so
 * missing input leaves it null.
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

public class StringEntryArrayMarshaler implements Marshaler {

  private final static QName _STRINGENTRY = new QName("http://www.novell.com/vdx/service", "stringentry");

  public void serialize(OutputStream os, Object object) 
    throws IOException {

    StringEntryArray obj = (StringEntryArray)object;
      
      if (obj.getStringentry() !=null) 
	os.writeObject(obj.getStringentry(),
		       _STRINGENTRY.getNamespaceURI(),
		       _STRINGENTRY.getLocalPart(),
		       "http://www.novell.com/vdx/service",
		       "StringEntry");
      

  }

  /**
   * The requested type must be StringEntryArray or a subclass that can be built through a
   * no-argument constructor. Otherwise a RuntimeException naming the type is thrown.
   */
  public Object deserialize(InputStream is, Class javaType) 
    throws IOException {


    if (StringEntryArray.class.isAssignableFrom(javaType) == false) {
      throw new RuntimeException("can not deserialize " +
        javaType.getName());
    }

    StringEntryArray obj  = null;
    
    try {
      obj  = (StringEntryArray)javaType.newInstance();
    }
    catch (Throwable e) {
      throw new RuntimeException("error instantiating " +
					 javaType.getName());
    }

    is.setObject(null, obj);

    QName qname = null;
    String fName = null;


    qname = is.peek();

    StringEntry[] Stringentry = null;

    qname = is.peek();
    if (qname != null && qname.equals( _STRINGENTRY)) {

      // The stream returns the finished StringEntry[]. This method supplies only the element name
      // and item type and does not inspect the entries.
      Stringentry= (StringEntry[])is.readObject(StringEntry[].class,
				  _STRINGENTRY.getNamespaceURI(), 
				  _STRINGENTRY.getLocalPart(), 
				  "http://www.novell.com/vdx/service",
				  "StringEntry");
      
      obj.setStringentry(Stringentry);


    }

    return obj;

  }

  
  public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {

    return null;

  }

  private void deserializeAttributes(StringEntryArray obj, 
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
