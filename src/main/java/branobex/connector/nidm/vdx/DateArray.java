/*
 * Wraps a nullable array of Calendar values as a serializable value read and written by
 * DateArrayMarshaler. Equality and hash go element by element through Arrays, so they rest on
 * Calendar.equals and Calendar.hashCode. Two calendars for the same instant but with different
 * settings such as time zone therefore make the arrays unequal.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class DateArray  implements Serializable {

	
    /**
     * Held by reference; the Calendar objects are mutable and shared with the caller.
     */
    private Calendar[] _Datetime;

    public   DateArray()  {
		super();
    }
    
  
    public DateArray(Calendar[] DatetimeVal )  {
		super();
        setDatetime(DatetimeVal);
    }

     public Calendar[]
     getDatetime() 
    {
		return _Datetime;
    }

     public void
     setDatetime(Calendar[] DatetimeVal) 
    {
		_Datetime = DatetimeVal;
    }

   public String toString() 
     {
     	  StringBuffer buffer = new StringBuffer();

 		  buffer.append("branobex.connector.nidm.vdx.DateArray={");
		  buffer.append( "_Datetime=" + Arrays.toString(_Datetime));
		  buffer.append("}");

		 return buffer.toString();
     }

    
	public boolean equals(Object object) 
     {
		  if (null == object)
			return false;

          // Instances of DateArray or a subclass are accepted; two null arrays count as equal.
          if ( !DateArray.class.isAssignableFrom (object.getClass())  )
			return false;

		  DateArray obj = (DateArray)object;

          if(_Datetime == null) {
              if( obj._Datetime != null ) 
				 return false;
               } else if( !Arrays.equals(_Datetime,obj._Datetime)) {  
				 return false;
            }


		return true;
     }

   public int hashCode() 
     {
		return Arrays.hashCode(_Datetime);
     }
}
