/*
 * Wraps a nullable array of Entry objects as a serializable value handled by EntryArrayMarshaler.
 * Equality and hash run element by element through Arrays, so they rest on Entry.equals and
 * Entry.hashCode. Order matters: [a,b] and [b,a] are unequal.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;
import java.util.Arrays;

public class EntryArray  implements Serializable {

	
    /**
     * Held by reference; neither set nor get makes a copy.
     */
    private Entry[] _Entry;

    public   EntryArray()  {
		super();
    }
    
  
    public EntryArray(Entry[] EntryVal )  {
		super();
        setEntry(EntryVal);
    }

     public Entry[]
     getEntry() 
    {
		return _Entry;
    }

     public void
     setEntry(Entry[] EntryVal) 
    {
		_Entry = EntryVal;
    }

   public String toString() 
     {
     	  StringBuffer buffer = new StringBuffer();

 		  buffer.append("branobex.connector.nidm.vdx.EntryArray={");
		  buffer.append( "_Entry=" + Arrays.toString(_Entry));
		  buffer.append("}");

		 return buffer.toString();
     }

    
	public boolean equals(Object object) 
     {
		  if (null == object)
			return false;

          // Instances of EntryArray or a subclass are accepted; two null arrays are equal.
          if ( !EntryArray.class.isAssignableFrom (object.getClass())  )
			return false;

		  EntryArray obj = (EntryArray)object;

          if(_Entry == null) {
              if( obj._Entry != null ) 
				 return false;
               } else if( !Arrays.equals(_Entry,obj._Entry)) {  
				 return false;
            }


		return true;
     }

   public int hashCode() 
     {
		return Arrays.hashCode(_Entry);
     }
}
