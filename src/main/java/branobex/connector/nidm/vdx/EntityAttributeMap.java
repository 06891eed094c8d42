/*
 * Wraps a single EntryArray of key and values entries as a serializable value handled by
 * EntityAttributeMapMarshaler. Equality delegates to EntryArray.equals with a null check. The hash
 * comes from the text form, which nests the EntryArray's own text.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class EntityAttributeMap  implements Serializable {

	
    /**
     * Held by reference; a null value is allowed and compares equal only to another null.
     */
    private EntryArray _Entries;

    public   EntityAttributeMap()  {
		super();
    }
    
  
    public EntityAttributeMap(EntryArray EntriesVal )  {
		super();
        setEntries(EntriesVal);
    }

     public EntryArray
     getEntries() 
    {
		return _Entries;
    }

     public void
     setEntries(EntryArray EntriesVal) 
    {
		_Entries = EntriesVal;
    }

   public String toString() 
     {
     	  StringBuffer buffer = new StringBuffer();

 		  buffer.append("branobex.connector.nidm.vdx.EntityAttributeMap={");
		  buffer.append( "_Entries=" + _Entries);
		  buffer.append("}");

		 return buffer.toString();
     }

    
	public boolean equals(Object object) 
     {
		  if (null == object)
			return false;

          // Instances of EntityAttributeMap or a subclass are accepted.
          if ( !EntityAttributeMap.class.isAssignableFrom (object.getClass())  )
			return false;

		  EntityAttributeMap obj = (EntityAttributeMap)object;

          if(_Entries == null) {
              if( obj._Entries != null ) 
				 return false;
               } else if( !_Entries.equals(obj._Entries)) {  
				 return false;
            }


		return true;
     }

   public int hashCode() 
     {
		// The toString text includes every Entry's key and values text, so equal content yields
		// equal text and hash.
		return this.toString().hashCode();
     }
}
