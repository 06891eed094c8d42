/*
 * Wraps a single String array as a serializable value whose equality and hash follow the array's
 * contents element by element, using Arrays.equals and Arrays.hashCode, rather than array
 * identity.
 */
package branobex.connector.nidm.vdx;

import java.util.Arrays;

public class StringArray implements java.io.Serializable {
  
  private String[] _String;


  public String[] getString() {
    return this._String;
  }

  public void setString(String[] StringVal) {
    this._String = StringVal;
  }


  public String toString()  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("branobex.connector.nidm.vdx.StringArray={");
    buffer.append("_String=" + Arrays.toString(this._String));

    buffer.append("}");
    return buffer.toString();
  }

  /**
   * A null array equals only another null array. A subclass instance with the same contents also
   * compares equal, because the type check accepts subclasses.
   */
  public boolean equals(Object object) {
    if (object == null) return false;

    if (!(StringArray.class.isAssignableFrom(object.getClass()))) 
      return false;
    else {

      StringArray obj = (StringArray)object;


      if (this._String == null) {
        if (obj._String != null)
          return false;
      }
      else if (!Arrays.equals(this._String, obj._String)) 
        return false;

      return true;
    }
  }

  public int hashCode() {
    return Arrays.hashCode(this._String);
  } 

  public StringArray() { };


  public StringArray(String[] StringVal) {
    setString(StringVal);
  };

}
