/*
 * Pairs a string key with an AttributeArray of values as a serializable value handled by
 * EntryMarshaler, and EntryArray holds these in order. Equality compares key and values field by
 * field, treating null only as equal to null. The hash comes from the text form, so equal fields
 * give equal hashes.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class Entry  implements Serializable {

	
    private String _Key;

    /**
     * Compared with AttributeArray.equals, so how values match depends on that class.
     */
    private AttributeArray _Values;

    public   Entry()  {
		super();
    }
    
  
    /**
     * Runs both setters in order; either argument may be null.
     */
    public Entry(String KeyVal , AttributeArray ValuesVal )  {
		super();
        setKey(KeyVal);
        setValues(ValuesVal);
    }

     public String
     getKey() 
    {
		return _Key;
    }

     public void
     setKey(String KeyVal) 
    {
		_Key = KeyVal;
    }

     public AttributeArray
     getValues() 
    {
		return _Values;
    }

     public void
     setValues(AttributeArray ValuesVal) 
    {
		_Values = ValuesVal;
    }

   public String toString() 
     {
     	  StringBuffer buffer = new StringBuffer();

 		  buffer.append("branobex.connector.nidm.vdx.Entry={");
		  buffer.append( "_Key=" + _Key);
		  buffer.append(",");
		  buffer.append( "_Values=" + _Values);
		  buffer.append("}");

		 return buffer.toString();
     }

    
	public boolean equals(Object object) 
     {
		  if (null == object)
			return false;

          // Instances of Entry or a subclass are accepted.
          if ( !Entry.class.isAssignableFrom (object.getClass())  )
			return false;

		  Entry obj = (Entry)object;

          // The key is checked first; a mismatch returns before the values are compared.
          if(_Key == null) {
              if( obj._Key != null ) 
				 return false;
               } else if( !_Key.equals(obj._Key)) {  
				 return false;
            }

          if(_Values == null) {
              if( obj._Values != null ) 
				 return false;
               } else if( !_Values.equals(obj._Values)) {  
				 return false;
            }


		return true;
     }

   public int hashCode() 
     {
		// The text is built from the key and the values' own text. For example, key a with null
		// values hashes the string "branobex.connector.nidm.vdx.Entry={_Key=a,_Values=null}".
		return this.toString().hashCode();
     }
}
