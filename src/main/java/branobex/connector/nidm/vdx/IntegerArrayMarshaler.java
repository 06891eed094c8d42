/*
 * Converts IntegerArray to and from the binding's XML streams, using one element named int in the
 * service namespace. serialize writes the array only when it is non-null. deserialize reads it
 * only when the next element has that name, so a null array goes out as an absent element and
 * comes back null.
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

public class IntegerArrayMarshaler implements Marshaler {

  private final static QName _INT = new QName("http://www.novell.com/vdx/service", "int");

  public void serialize(OutputStream os, Object object) 
    throws IOException {

    IntegerArray obj = (IntegerArray)object;
      
      if (obj.getInt() !=null) 
	os.writeObject(obj.getInt(),
		       _INT.getNamespaceURI(),
		       _INT.getLocalPart(),
		       "http://www.w3.org/2001/XMLSchema",
		       "int");
      

  }

  /**
   * javaType must be IntegerArray or a subclass that has a no-argument constructor. A wrong type
   * or a failed instantiation each ends in a RuntimeException naming the class.
   */
  public Object deserialize(InputStream is, Class javaType) 
    throws IOException {


    if (IntegerArray.class.isAssignableFrom(javaType) == false) {
      throw new RuntimeException("can not deserialize " +
        javaType.getName());
    }

    IntegerArray obj  = null;
    
    try {
      obj  = (IntegerArray)javaType.newInstance();
    }
    catch (Throwable e) {
      throw new RuntimeException("error instantiating " +
					 javaType.getName());
    }

    is.setObject(null, obj);

    QName qname = null;
    String fName = null;


    qname = is.peek();

    int[] Int = null;

    qname = is.peek();
    // If the next element is missing or has another name, readObject is never called and the array
    // stays null.
    if (qname != null && qname.equals( _INT)) {

      Int= (int[])is.readObject(int[].class,
				  _INT.getNamespaceURI(), 
				  _INT.getLocalPart(), 
				  "http://www.w3.org/2001/XMLSchema",
				  "int");
      
      obj.setInt(Int);


    }

    return obj;

  }

  
  public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {

    return null;

  }

  private void deserializeAttributes(IntegerArray obj, 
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
