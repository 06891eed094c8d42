/*
 * Wraps a single int array as a serializable value whose equality and hash follow the array's
 * contents, using Arrays.equals and Arrays.hashCode, rather than array identity. The array is
 * stored and returned by reference.
 */
package branobex.connector.nidm.vdx;

import java.util.Arrays;

public class IntegerArray implements java.io.Serializable {
  
  private int[] _Int;


  public int[] getInt() {
    return this._Int;
  }

  public void setInt(int[] IntVal) {
    this._Int = IntVal;
  }


  public String toString()  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("branobex.connector.nidm.vdx.IntegerArray={");
    buffer.append("_Int=" + Arrays.toString(this._Int));

    buffer.append("}");
    return buffer.toString();
  }

  /**
   * Any instance of IntegerArray or a subclass may compare equal. Two null arrays are equal, and a
   * null array never equals a non-null one.
   */
  public boolean equals(Object object) {
    if (object == null) return false;

    if (!(IntegerArray.class.isAssignableFrom(object.getClass()))) 
      return false;
    else {

      IntegerArray obj = (IntegerArray)object;


      if (this._Int == null) {
        if (obj._Int != null)
          return false;
      }
      else if (!Arrays.equals(this._Int, obj._Int)) 
        return false;

      return true;
    }
  }

  public int hashCode() {
    return Arrays.hashCode(this._Int);
  } 

  public IntegerArray() { };


  public IntegerArray(int[] IntVal) {
    setInt(IntVal);
  };

}
