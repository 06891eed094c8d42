/*
 * Maps EntryArray to and from the binding stream as one optional repeated element named entry,
 * typed as the vdx service type Entry. serialize writes the element only when the array is
 * non-null. deserialize reads it only when the next element name matches, so a null array is
 * written as no element and read back as null. Each Entry inside is handled through the stream
 * with the Entry type.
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

public class EntryArrayMarshaler implements Marshaler {

	
    /**
     * The same name is used for writing and for recognising the element on read.
     */
    private static final QName _ENTRY = new QName("http://www.novell.com/vdx/service", "entry");

    public void serialize(OutputStream os, Object object) throws IOException
     {
     
          // The cast requires an EntryArray; any other object fails with ClassCastException.
          EntryArray obj = (EntryArray)object;
        if(obj.getEntry() != null)
           {
              os.writeObject(obj.getEntry(),_ENTRY.getNamespaceURI(), _ENTRY.getLocalPart() ,"http://www.novell.com/vdx/service","Entry");
            }
     }

   public Object deserialize(InputStream is, Class javaType) throws IOException
     {
   	   // Unrelated target classes are refused before instantiation.
   	   if ( !EntryArray.class.isAssignableFrom(javaType))
 			throw new RuntimeException("can not deserialize " + javaType.getName());

		EntryArray obj = null;
		try {
	        // Needs a public no-argument constructor; any failure, including an Error, becomes a
	        // RuntimeException naming the type.
	        obj = (EntryArray)javaType.newInstance();
	    } catch ( java.lang.Throwable e) {
	       throw new RuntimeException("error instantiating " + javaType.getName());
	    }

        is.setObject(null,obj);

        QName qname = null;
        String fName = null;

		 qname = is.peek();

        Entry[] entries = (Entry[])null;
		 // Peek leaves the element unread; with no match the array stays null and the element
		 // remains for the enclosing reader.
		 qname = is.peek();
        if (qname != null && qname.equals(_ENTRY))
           {
              entries =  (Entry[]) is.readObject(Entry[].class,_ENTRY.getNamespaceURI(), _ENTRY.getLocalPart() ,"http://www.novell.com/vdx/service","Entry");
             obj.setEntry(entries);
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

	 private void deserializeAttributes(EntryArray obj, Map attributes, InputStream is) throws IOException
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
