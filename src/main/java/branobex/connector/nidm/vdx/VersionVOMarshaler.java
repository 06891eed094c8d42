/*
 * Converts a VersionVO to and from the text content of an XML element; the static block in
 * VdxServiceImpl registers this marshaler for VersionVO.
 */
package branobex.connector.nidm.vdx;

import com.novell.soa.ws.binding.InputStream;
import com.novell.soa.ws.binding.Marshaler;
import com.novell.soa.ws.binding.OutputStream;
import com.novell.soa.ws.impl.mapping.AnySimpleTypeMarshaler;

import java.io.IOException;

public class VersionVOMarshaler
  extends AnySimpleTypeMarshaler
  implements Marshaler
{
  public void serialize(OutputStream os, Object object)
    throws IOException
  {
    VersionVO obj = (VersionVO)object;
    
    os.writeContent(obj.toString());
  }
  
  public Object deserialize(InputStream is, Class javaType)
    throws IOException
  {
    // Any text other than 3.5.1 makes fromString throw IllegalArgumentException rather than
    // IOException.
    return VersionVO.fromString(is.readContent());
  }
  
  public com.novell.soa.ws.binding.Attribute[] getAttributes(Object object)
  {
    return null;
  }
  
  public static void validate(String val)
  {
    AnySimpleTypeMarshaler.validate(val);
  }
  
  public String getMechanismType()
  {
    return null;
  }
}
