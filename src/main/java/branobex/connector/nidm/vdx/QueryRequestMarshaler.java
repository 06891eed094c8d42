/*
 * Converts QueryRequest to and from the binding's XML streams as up to three child elements: arg0,
 * arg1 and arg2, in that order. serialize writes each field only when it is non-null, the two
 * strings as XML Schema strings and arg1 as the service's StringArray type. deserialize checks the
 * same three names in the same order and reads an element only when the next element's name
 * matches, so null fields go out as missing elements and come back null.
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

public class QueryRequestMarshaler implements Marshaler {

  private final static QName _ARG0 = new QName("http://www.novell.com/vdx/service", "arg0");
  private final static QName _ARG1 = new QName("http://www.novell.com/vdx/service", "arg1");
  private final static QName _ARG2 = new QName("http://www.novell.com/vdx/service", "arg2");

  public void serialize(OutputStream os, Object object) 
    throws IOException {

    QueryRequest obj = (QueryRequest)object;
      
      if (obj.getArg0() !=null) 
	os.writeObject(obj.getArg0(),
		       _ARG0.getNamespaceURI(),
		       _ARG0.getLocalPart(),
		       "http://www.w3.org/2001/XMLSchema",
		       "string");
      

      if (obj.getArg1() !=null) 
	os.writeObject(obj.getArg1(),
		       _ARG1.getNamespaceURI(),
		       _ARG1.getLocalPart(),
		       "http://www.novell.com/vdx/service",
		       "StringArray");
      

      if (obj.getArg2() !=null) 
	os.writeObject(obj.getArg2(),
		       _ARG2.getNamespaceURI(),
		       _ARG2.getLocalPart(),
		       "http://www.w3.org/2001/XMLSchema",
		       "string");
      

  }

  /**
   * A type outside QueryRequest and its subclasses, or one that cannot be built through a
   * no-argument constructor, ends in a RuntimeException naming the class.
   */
  public Object deserialize(InputStream is, Class javaType) 
    throws IOException {


    if (QueryRequest.class.isAssignableFrom(javaType) == false) {
      throw new RuntimeException("can not deserialize " +
        javaType.getName());
    }

    QueryRequest obj  = null;
    
    try {
      obj  = (QueryRequest)javaType.newInstance();
    }
    catch (Throwable e) {
      throw new RuntimeException("error instantiating " +
					 javaType.getName());
    }

    is.setObject(null, obj);

    QName qname = null;
    String fName = null;


    qname = is.peek();

    String Arg0 = null;

    qname = is.peek();
    // Example: input holding only arg0 and arg2. arg0 matches here and is read. The arg1 check
    // then sees arg2 and skips. The arg2 check reads arg2, so arg1 stays null.
    if (qname != null && qname.equals( _ARG0)) {

      Arg0= (String)is.readObject(String.class,
				  _ARG0.getNamespaceURI(), 
				  _ARG0.getLocalPart(), 
				  "http://www.w3.org/2001/XMLSchema",
				  "string");
      
      obj.setArg0(Arg0);


    }

    qname = is.peek();
    StringArray Arg1 = null;

    qname = is.peek();
    if (qname != null && qname.equals( _ARG1)) {

      Arg1= (StringArray)is.readObject(StringArray.class,
				  _ARG1.getNamespaceURI(), 
				  _ARG1.getLocalPart(), 
				  "http://www.novell.com/vdx/service",
				  "StringArray");
      
      obj.setArg1(Arg1);


    }

    qname = is.peek();
    String Arg2 = null;

    qname = is.peek();
    // The checks run in a fixed order, so an element that comes after a later name has already
    // been read is never matched. For example, input with arg1 followed by arg0 reads arg1 and
    // leaves both arg0 and arg2 null.
    if (qname != null && qname.equals( _ARG2)) {

      Arg2= (String)is.readObject(String.class,
				  _ARG2.getNamespaceURI(), 
				  _ARG2.getLocalPart(), 
				  "http://www.w3.org/2001/XMLSchema",
				  "string");
      
      obj.setArg2(Arg2);


    }

    return obj;

  }

  
  public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) {

    return null;

  }

  private void deserializeAttributes(QueryRequest obj, 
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
