/*
 * Carries three string arguments as a serializable request value. Construction sets them in order
 * Arg0, Arg1, Arg2, and each may be null. Equality compares the three fields in that order with
 * null-safe String.equals. The hash comes from the text form.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class GetAttributeRequest  implements Serializable {

	
    /**
     * May be null; null is equal only to another null in equals.
     */
    private String _Arg0;

    private String _Arg1;

    private String _Arg2;

    public   GetAttributeRequest()  {
		super();
    }
    
  
    public GetAttributeRequest(String Arg0Val , String Arg1Val , String Arg2Val )  {
		super();
        setArg0(Arg0Val);
        setArg1(Arg1Val);
        setArg2(Arg2Val);
    }

     public String
     getArg0() 
    {
		return _Arg0;
    }

     public void
     setArg0(String Arg0Val) 
    {
		_Arg0 = Arg0Val;
    }

     public String
     getArg1() 
    {
		return _Arg1;
    }

     public void
     setArg1(String Arg1Val) 
    {
		_Arg1 = Arg1Val;
    }

     public String
     getArg2() 
    {
		return _Arg2;
    }

     public void
     setArg2(String Arg2Val) 
    {
		_Arg2 = Arg2Val;
    }

   public String toString() 
     {
     	  StringBuffer buffer = new StringBuffer();

 		  buffer.append("branobex.connector.nidm.vdx.GetAttributeRequest={");
		  buffer.append( "_Arg0=" + _Arg0);
		  buffer.append(",");
		  buffer.append( "_Arg1=" + _Arg1);
		  buffer.append(",");
		  buffer.append( "_Arg2=" + _Arg2);
		  buffer.append("}");

		 return buffer.toString();
     }

    
	public boolean equals(Object object) 
     {
		  if (null == object)
			return false;

          // Instances of GetAttributeRequest or a subclass are accepted.
          if ( !GetAttributeRequest.class.isAssignableFrom (object.getClass())  )
			return false;

		  GetAttributeRequest obj = (GetAttributeRequest)object;

          // Each field is checked in turn; the first mismatch returns false without checking the
          // rest.
          if(_Arg0 == null) {
              if( obj._Arg0 != null ) 
				 return false;
               } else if( !_Arg0.equals(obj._Arg0)) {  
				 return false;
            }

          if(_Arg1 == null) {
              if( obj._Arg1 != null ) 
				 return false;
               } else if( !_Arg1.equals(obj._Arg1)) {  
				 return false;
            }

          if(_Arg2 == null) {
              if( obj._Arg2 != null ) 
				 return false;
               } else if( !_Arg2.equals(obj._Arg2)) {  
				 return false;
            }


		return true;
     }

   public int hashCode() 
     {
		// Equal fields give the same text and so the same hash. For example, ("a",null,"c") hashes
		// the string
		// "branobex.connector.nidm.vdx.GetAttributeRequest={_Arg0=a,_Arg1=null,_Arg2=c}". A
		// literal "null" string prints the same way as a null field, so such pairs share a hash
		// while equals still tells them apart.
		return this.toString().hashCode();
     }
}
