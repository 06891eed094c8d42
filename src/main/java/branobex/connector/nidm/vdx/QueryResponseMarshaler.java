/*
 * Converts QueryResponse to and from the binding's XML streams as one optional child element named
 * result, typed as the service's EntityAttributeMap. serialize leaves the element out when the
 * result is null. deserialize reads it only when the next element has that name; otherwise it
 * returns a response whose result stays null.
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

public class QueryResponseMarshaler implements Marshaler {

  private final static QName _RESULT = new QName("http://www.novell.com/vdx/service", "result");

  public void serialize(OutputStream os, Object object) 
    throws IOException {

    QueryResponse obj = (QueryResponse)object;
      
      if (obj.getResult() !=null) 
	os.writeObject(obj.getResult(),
		       _RESULT.getNamespaceURI(),
		       _RESULT.getLocalPart(),
		       "http://www.novell.com/vdx/service",
		       "EntityAttributeMap");
      

  }

  /**
   * Rejects any javaType that is not QueryResponse or a subclass, then builds the instance
   * reflectively, so the target type needs a no-argument constructor. Either failure is rethrown
   * as a RuntimeException that carries only the class name.
   */
  public Object deserialize(InputStream is, Class javaType) 
    throws IOException {


    if (QueryResponse.class.isAssignableFrom(javaType) == false) {
      throw new RuntimeException("can not deserialize " +
        javaType.getName());
    }

    QueryResponse obj  = null;
    
    try {
      obj  = (QueryResponse)javaType.newInstance();
    }
    catch (Throwable e) {
      throw new RuntimeException("error instantiating " +
					 javaType.getName());
    }

    is.setObject(null, obj);

    QName qname = null;
    String fName = null;


    qname = is.peek();

    EntityAttributeMap Result = null;

    qname = is.peek();
    if (qname != null && qname.equals( _RESULT)) {

      // Decoding the map itself is left to the stream's readObject. This method supplies only the
      // element name and the EntityAttributeMap type.
      Result= (EntityAttributeMap)is.readObject(EntityAttributeMap.class,
				  _RESULT.getNamespaceURI(), 
				  _RESULT.getLocalPart(), 
				  "http://www.novell.com/vdx/service",
				  "EntityAttributeMap");
      
      obj.setResult(Result);


    }

    return obj;

  }

  
  public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {

    return null;

  }

  private void deserializeAttributes(QueryResponse obj, 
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
