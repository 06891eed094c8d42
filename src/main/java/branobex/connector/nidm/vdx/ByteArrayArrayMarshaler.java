/*
 * Maps ByteArrayArray to and from the binding stream as one optional element named base64binary in
 * the vdx service namespace, typed as XML Schema base64Binary. serialize writes the element only
 * for a non-null array, and deserialize reads it only when the next element name matches, so a
 * null array is written as no element and read back as null. No XML attributes are produced.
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

public class ByteArrayArrayMarshaler implements Marshaler {

	
    /**
     * The same name is used for writing and for recognising the element on read.
     */
    private static final QName _BASE64BINARY = new QName("http://www.novell.com/vdx/service", "base64binary");

    public void serialize(OutputStream os, Object object) throws IOException
     {
     
          // The cast requires a ByteArrayArray; any other object fails with ClassCastException.
          ByteArrayArray obj = (ByteArrayArray)object;
        if(obj.getBase64Binary() != null)
           {
              os.writeObject(obj.getBase64Binary(),_BASE64BINARY.getNamespaceURI(), _BASE64BINARY.getLocalPart() ,"http://www.w3.org/2001/XMLSchema","base64Binary");
            }
     }

   public Object deserialize(InputStream is, Class javaType) throws IOException
     {
   	   // Unrelated target classes are refused before any instance is created.
   	   if ( !ByteArrayArray.class.isAssignableFrom(javaType))
 			throw new RuntimeException("can not deserialize " + javaType.getName());

		ByteArrayArray obj = null;
		try {
	        // Needs a public no-argument constructor; any failure, including an Error, becomes a
	        // RuntimeException naming the type.
	        obj = (ByteArrayArray)javaType.newInstance();
	    } catch ( java.lang.Throwable e) {
	       throw new RuntimeException("error instantiating " + javaType.getName());
	    }

        is.setObject(null,obj);

        QName qname = null;
        String fName = null;

		 qname = is.peek();

        byte[][] Base64Binary = (byte[][])null;
		 // Peek leaves the element unread; with no match the field stays null and the element
		 // remains for the enclosing reader.
		 qname = is.peek();
        if (qname != null && qname.equals(_BASE64BINARY))
           {
              // The schema type base64Binary tells the stream to decode the element's items into
              // byte arrays.
              Base64Binary =  (byte[][]) is.readObject(byte[][].class,_BASE64BINARY.getNamespaceURI(), _BASE64BINARY.getLocalPart() ,"http://www.w3.org/2001/XMLSchema","base64Binary");
             obj.setBase64Binary(Base64Binary);
            }
        return obj;
     }

	/**
	 * Returning null gives the binding no attributes for this type.
	 */
	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) 
    {
        return null;
     }

	 private void deserializeAttributes(ByteArrayArray obj, Map attributes, InputStream is) throws IOException
      {
        String attr = null;

     }

    private Map readAttributes(Attributes attributes)
     {
	 	Map attrs = new HashMap();

		return attrs;
     }

	public String getMechanismType(){
		return null;
	}
}
