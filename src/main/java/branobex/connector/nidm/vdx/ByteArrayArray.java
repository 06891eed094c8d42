/*
 * Wraps a nullable array of byte arrays, each inner array one base64Binary item, as a serializable
 * value read and written by ByteArrayArrayMarshaler. Equality and text compare and print the
 * nested bytes rather than array identities. For example, {{1,2},{3}} prints as [[1, 2], [3]].
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;
import java.util.Arrays;

public class ByteArrayArray  implements Serializable {

	
    /**
     * Held by reference, inner arrays included; nothing is copied on set or get.
     */
    private byte[][] _Base64Binary;

    public   ByteArrayArray()  {
		super();
    }
    
  
    public ByteArrayArray(byte[][] Base64BinaryVal )  {
		super();
        setBase64Binary(Base64BinaryVal);
    }

     public byte[][]
     getBase64Binary() 
    {
		return _Base64Binary;
    }

     public void
     setBase64Binary(byte[][] Base64BinaryVal) 
    {
		_Base64Binary = Base64BinaryVal;
    }

   public String toString() 
     {
     	  StringBuffer buffer = new StringBuffer();

 		  buffer.append("branobex.connector.nidm.vdx.ByteArrayArray={");
		  buffer.append( "_Base64Binary=" + Arrays.deepToString(_Base64Binary));
		  buffer.append("}");

		 return buffer.toString();
     }

    
	public boolean equals(Object object) 
     {
		  if (null == object)
			return false;

          // Instances of ByteArrayArray or a subclass are accepted; a null outer array equals only
          // another null one.
          if ( !ByteArrayArray.class.isAssignableFrom (object.getClass())  )
			return false;

		  ByteArrayArray obj = (ByteArrayArray)object;

          // Arrays.deepEquals compares the inner byte arrays by content. Two
          // separately read copies with the same bytes are therefore equal.
          if(_Base64Binary == null) {
              if( obj._Base64Binary != null ) 
				 return false;
               } else if( !Arrays.deepEquals(_Base64Binary,obj._Base64Binary)) {  
				 return false;
            }


		return true;
     }

   /**
    * Derived from toString, whose deepToString prints inner contents, so two instances equal under
    * deepEquals produce the same text and hash.
    */
   public int hashCode() 
     {
		return this.toString().hashCode();
     }
}
