/*
 * Maps BooleanArray to and from the binding stream as one optional element named boolean in the
 * vdx service namespace, typed as XML Schema boolean. serialize writes the element only when the
 * array is non-null. deserialize reads it only when the next element name matches, so a null array
 * is written as no element and read back as null. No XML attributes are produced.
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

public class BooleanArrayMarshaler implements Marshaler {

	
    /**
     * Used both to name the written element and to recognise it when reading.
     */
    private static final QName _BOOLEAN = new QName("http://www.novell.com/vdx/service", "boolean");

    public void serialize(OutputStream os, Object object) throws IOException
     {
     
          // The cast requires a BooleanArray; any other object fails here with ClassCastException.
          BooleanArray obj = (BooleanArray)object;
        if(obj.getBoolean() != null)
           {
              os.writeObject(obj.getBoolean(),_BOOLEAN.getNamespaceURI(), _BOOLEAN.getLocalPart() ,"http://www.w3.org/2001/XMLSchema","boolean");
            }
     }

   public Object deserialize(InputStream is, Class javaType) throws IOException
     {
   	   // The type check runs before instantiation, so an unrelated class is refused without
   	   // constructing anything.
   	   if ( !BooleanArray.class.isAssignableFrom(javaType))
 			throw new RuntimeException("can not deserialize " + javaType.getName());

		BooleanArray obj = null;
		try {
	        // Needs a public no-argument constructor; any failure, including a thrown Error, is
	        // rethrown as RuntimeException naming the type.
	        obj = (BooleanArray)javaType.newInstance();
	    } catch ( java.lang.Throwable e) {
	       throw new RuntimeException("error instantiating " + javaType.getName());
	    }

        is.setObject(null,obj);

        QName qname = null;
        String fName = null;

		 qname = is.peek();

        boolean[] Boolean = (boolean[])null;
		 // Peek does not consume the element; when the next name is absent or differs, the array
		 // stays null and the element is left for the enclosing reader.
		 qname = is.peek();
        if (qname != null && qname.equals(_BOOLEAN))
           {
              Boolean =  (boolean[]) is.readObject(boolean[].class,_BOOLEAN.getNamespaceURI(), _BOOLEAN.getLocalPart() ,"http://www.w3.org/2001/XMLSchema","boolean");
             obj.setBoolean(Boolean);
            }
        return obj;
     }

	/**
	 * Returning null means the binding gets no attributes for this type.
	 */
	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) 
    {
        return null;
     }

	 private void deserializeAttributes(BooleanArray obj, Map attributes, InputStream is) throws IOException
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
