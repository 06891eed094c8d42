/*
 * Maps DateArray to and from the binding stream as one optional element named datetime in the vdx
 * service namespace, typed as XML Schema dateTime. serialize writes the element only when the
 * array is non-null. deserialize reads it only when the next element name matches, so a null array
 * is written as no element and read back as null. No XML attributes are produced.
 */
package branobex.connector.nidm.vdx;

import com.novell.soa.ws.binding.InputStream;
import com.novell.soa.ws.binding.Marshaler;
import com.novell.soa.ws.binding.OutputStream;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class DateArrayMarshaler implements Marshaler {

	
    /**
     * The same name is used to write the element and to recognise it when reading.
     */
    private static final QName _DATETIME = new QName("http://www.novell.com/vdx/service", "datetime");

    public void serialize(OutputStream os, Object object) throws IOException
     {
     
          // The cast requires a DateArray; any other object fails with ClassCastException.
          DateArray obj = (DateArray)object;
        if(obj.getDatetime() != null)
           {
              os.writeObject(obj.getDatetime(),_DATETIME.getNamespaceURI(), _DATETIME.getLocalPart() ,"http://www.w3.org/2001/XMLSchema","dateTime");
            }
     }

   public Object deserialize(InputStream is, Class javaType) throws IOException
     {
   	   // Unrelated target classes are refused before any instance is built.
   	   if ( !DateArray.class.isAssignableFrom(javaType))
 			throw new RuntimeException("can not deserialize " + javaType.getName());

		DateArray obj = null;
		try {
	        // Needs a public no-argument constructor; any failure, including an Error, is rethrown
	        // as RuntimeException naming the type.
	        obj = (DateArray)javaType.newInstance();
	    } catch ( java.lang.Throwable e) {
	       throw new RuntimeException("error instantiating " + javaType.getName());
	    }

        is.setObject(null,obj);

        QName qname = null;
        String fName = null;

		 qname = is.peek();

        Calendar[] Datetime = (Calendar[])null;
		 // Peek does not consume; a missing or different name leaves the array null and the
		 // element for the enclosing reader.
		 qname = is.peek();
        if (qname != null && qname.equals(_DATETIME))
           {
              // The dateTime schema type has the stream build Calendar values from the element
              // text.
              Datetime =  (Calendar[]) is.readObject(Calendar[].class,_DATETIME.getNamespaceURI(), _DATETIME.getLocalPart() ,"http://www.w3.org/2001/XMLSchema","dateTime");
             obj.setDatetime(Datetime);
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

	 private void deserializeAttributes(DateArray obj, Map attributes, InputStream is) throws IOException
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
