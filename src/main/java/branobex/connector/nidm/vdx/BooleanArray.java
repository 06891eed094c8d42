/*
 * Holds one nullable boolean array as a serializable value that BooleanArrayMarshaler fills on
 * read and writes out. Equality and hash follow the array's elements through java.util.Arrays, so
 * two wrappers of separate {true,false} arrays are equal and hash alike.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;
import java.util.Arrays;

public class BooleanArray  implements Serializable {

	
    /**
     * Stored by reference, so later changes to the caller's array show through getBoolean.
     */
    private boolean[] _Boolean;

    public   BooleanArray()  {
		super();
    }
    
  
    public BooleanArray(boolean[] BooleanVal )  {
		super();
        setBoolean(BooleanVal);
    }

     public boolean[]
     getBoolean() 
    {
		return _Boolean;
    }

     public void
     setBoolean(boolean[] BooleanVal) 
    {
		_Boolean = BooleanVal;
    }

   public String toString() 
     {
     	  StringBuffer buffer = new StringBuffer();

 		  buffer.append("branobex.connector.nidm.vdx.BooleanArray={");
		  buffer.append( "_Boolean=" + Arrays.toString(_Boolean));
		  buffer.append("}");

		 return buffer.toString();
     }

    
	/**
	 * Accepts BooleanArray or any subclass; two null arrays count as equal, and a null array never
	 * equals a non-null one.
	 */
	public boolean equals(Object object) 
     {
		  if (null == object)
			return false;

          if ( !BooleanArray.class.isAssignableFrom (object.getClass())  )
			return false;

		  BooleanArray obj = (BooleanArray)object;

          if(_Boolean == null) {
              if( obj._Boolean != null ) 
				 return false;
               } else if( !Arrays.equals(_Boolean,obj._Boolean)) {  
				 return false;
            }


		return true;
     }

   public int hashCode() 
     {
		return Arrays.hashCode(_Boolean);
     }
}
