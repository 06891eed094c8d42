/*
 * Maps EntityAttributeMap to and from the binding stream as one element named entries, typed as
 * the vdx service type EntryArray. The entries are written without a null check. On read, the
 * element is read with no check of the next name first, and whatever readObject returns is stored.
 * This differs from the array marshalers, which skip a missing element. No XML attributes are
 * produced.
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

public class EntityAttributeMapMarshaler implements Marshaler {

	
    /**
     * Names the element both when writing and when reading.
     */
    private static final QName _ENTRIES = new QName("http://www.novell.com/vdx/service", "entries");

    public void serialize(OutputStream os, Object object) throws IOException
     {
     
          // The cast requires an EntityAttributeMap; any other object fails with
          // ClassCastException.
          EntityAttributeMap obj = (EntityAttributeMap)object;
             // The EntryArray type name tells the stream which registered marshaler handles the
             // nested value.
             os.writeObject(obj.getEntries(),_ENTRIES.getNamespaceURI(), _ENTRIES.getLocalPart() ,"http://www.novell.com/vdx/service","EntryArray");
     }

   public Object deserialize(InputStream is, Class javaType) throws IOException
     {
   	   // Unrelated target classes are refused before instantiation.
   	   if ( !EntityAttributeMap.class.isAssignableFrom(javaType))
 			throw new RuntimeException("can not deserialize " + javaType.getName());

		EntityAttributeMap obj = null;
		try {
	        // Needs a public no-argument constructor; any failure, including an Error, becomes a
	        // RuntimeException naming the type.
	        obj = (EntityAttributeMap)javaType.newInstance();
	    } catch ( java.lang.Throwable e) {
	       throw new RuntimeException("error instantiating " + javaType.getName());
	    }

        is.setObject(null,obj);

        QName qname = null;
        String fName = null;

		 qname = is.peek();

        EntryArray Entries = (EntryArray)null;
		 // Read unconditionally, so the entries element is expected as the next child.
		 Entries =  (EntryArray)is.readObject(EntryArray.class,_ENTRIES.getNamespaceURI(), _ENTRIES.getLocalPart() ,"http://www.novell.com/vdx/service","EntryArray");
        obj.setEntries(Entries);
        return obj;
     }

	/**
	 * Returning null gives the binding no attributes for this type.
	 */
	public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object) 
    {
        return null;
     }

	 private void deserializeAttributes(EntityAttributeMap obj, Map attributes, InputStream is) throws IOException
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
