/*
 * Maps Entry to and from the binding stream as two child elements in the vdx service namespace.
 * The first is key, an XML Schema string, and the second is values, the vdx type AttributeArray.
 * serialize writes key then values without null checks, and deserialize reads them back in the
 * same fixed order with no name check. Swapping either order would misread the stream. No XML
 * attributes are produced.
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

public class EntryMarshaler implements Marshaler {

	
    /**
     * Element name for the key string; paired with _VALUES it gives the fixed two-child layout.
     */
    private static final QName _KEY = new QName("http://www.novell.com/vdx/service", "key");

    private static final QName _VALUES = new QName("http://www.novell.com/vdx/service", "values");

    public void serialize(OutputStream os, Object object) throws IOException
     {
     
          // The cast requires an Entry; any other object fails with ClassCastException.
          Entry obj = (Entry)object;
             os.writeObject(obj.getKey(),_KEY.getNamespaceURI(), _KEY.getLocalPart() ,"http://www.w3.org/2001/XMLSchema","string");
             // AttributeArray is passed as the type name so the stream can pick the marshaler for
             // the nested values.
             os.writeObject(obj.getValues(),_VALUES.getNamespaceURI(), _VALUES.getLocalPart() ,"http://www.novell.com/vdx/service","AttributeArray");
     }

   public Object deserialize(InputStream is, Class javaType) throws IOException
     {
   	   // Unrelated target classes are refused before instantiation.
   	   if ( !Entry.class.isAssignableFrom(javaType))
 			throw new RuntimeException("can not deserialize " + javaType.getName());

		Entry obj = null;
		try {
	        // Needs a public no-argument constructor; any failure, including an Error, becomes a
	        // RuntimeException naming the type.
	        obj = (Entry)javaType.newInstance();
	    } catch ( java.lang.Throwable e) {
	       throw new RuntimeException("error instantiating " + javaType.getName());
	    }

        is.setObject(null,obj);

        QName qname = null;
        String fName = null;

		 qname = is.peek();

        String Key = (String)null;
		 // Read without peeking first, so key must be the next child; its value is stored as
		 // returned.
		 Key =  (String)is.readObject(String.class,_KEY.getNamespaceURI(), _KEY.getLocalPart() ,"http://www.w3.org/2001/XMLSchema","string");
        obj.setKey(Key);

		 qname = is.peek();

        AttributeArray Values = (AttributeArray)null;
		 // Values are read only after key, matching the order serialize writes them.
		 Values =  (AttributeArray)is.readObject(AttributeArray.class,_VALUES.getNamespaceURI(), _VALUES.getLocalPart() ,"http://www.novell.com/vdx/service","AttributeArray");
        obj.setValues(Values);
        return obj;
     }

	/**
	 * Returning null gives the binding no attributes for this type.
	 */
	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) 
    {
        return null;
     }

	 private void deserializeAttributes(Entry obj, Map attributes, InputStream is) throws IOException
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
