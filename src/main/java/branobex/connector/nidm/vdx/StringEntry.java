/*
 * Pairs a key string with a single values string as a serializable value. Both fields may be null.
 * equals compares them field by field and treats two nulls as equal. hashCode hashes the toString
 * text, which prints both fields, so entries that compare equal hash alike.
 */
package branobex.connector.nidm.vdx;

public class StringEntry implements java.io.Serializable {
  
  private String _Key;
  private String _Values;


  public String getKey() {
    return this._Key;
  }

  public void setKey(String KeyVal) {
    this._Key = KeyVal;
  }

  public String getValues() {
    return this._Values;
  }

  public void setValues(String ValuesVal) {
    this._Values = ValuesVal;
  }


  public String toString()  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("branobex.connector.nidm.vdx.StringEntry={");
    buffer.append("_Key=" + this._Key);
    buffer.append(",");
    buffer.append("_Values=" + this._Values);

    buffer.append("}");
    return buffer.toString();
  }

  /**
   * Subclass instances pass the type check, so equality depends only on the two fields.
   */
  public boolean equals(Object object) {
    if (object == null) return false;

    if (!(StringEntry.class.isAssignableFrom(object.getClass()))) 
      return false;
    else {

      StringEntry obj = (StringEntry)object;


      if (this._Key == null) {
        if (obj._Key != null)
          return false;
      }
      else if (!this._Key.equals(obj._Key)) 
        return false;

      if (this._Values == null) {
        if (obj._Values != null)
          return false;
      }
      else if (!this._Values.equals(obj._Values)) 
        return false;

      return true;
    }
  }

  /**
   * Example: key "a" with values "b" hashes the text ending in "_Key=a,_Values=b}".
   */
  public int hashCode() {
    return toString().hashCode();
  } 

  public StringEntry() { };


  public StringEntry(String KeyVal, String ValuesVal) {
    setKey(KeyVal);
    setValues(ValuesVal);
  };

}
