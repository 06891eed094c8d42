/*
 * Wraps an array of StringEntry objects as a serializable value. Arrays.equals compares the
 * entries pairwise with StringEntry.equals, and Arrays.hashCode combines their hashes. Two
 * wrappers with equal entries in the same order are therefore equal and hash alike, and a null
 * array hashes to zero.
 */
package branobex.connector.nidm.vdx;

import java.util.Arrays;

public class StringEntryArray implements java.io.Serializable {
  
  private StringEntry[] _Stringentry;


  public StringEntry[] getStringentry() {
    return this._Stringentry;
  }

  public void setStringentry(StringEntry[] StringentryVal) {
    this._Stringentry = StringentryVal;
  }


  public String toString()  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("branobex.connector.nidm.vdx.StringEntryArray={");
    buffer.append("_Stringentry=" + Arrays.toString(this._Stringentry));

    buffer.append("}");
    return buffer.toString();
  }

  /**
   * Order matters: the same entries in a different order are not equal.
   */
  public boolean equals(Object object) {
    if (object == null) return false;

    if (!(StringEntryArray.class.isAssignableFrom(object.getClass()))) 
      return false;
    else {

      StringEntryArray obj = (StringEntryArray)object;


      if (this._Stringentry == null) {
        if (obj._Stringentry != null)
          return false;
      }
      else if (!Arrays.equals(this._Stringentry, obj._Stringentry)) 
        return false;

      return true;
    }
  }

  public int hashCode() {
    return Arrays.hashCode(this._Stringentry);
  } 

  public StringEntryArray() { };


  public StringEntryArray(StringEntry[] StringentryVal) {
    setStringentry(StringentryVal);
  };

}
