/*
 * Holds the three arguments of a query request, two strings and a StringArray, as a serializable
 * value with field-by-field equality. Each field may be null on its own, and equals treats two
 * nulls as equal. hashCode hashes the toString text, which prints every field, so requests that
 * compare equal print the same text and hash alike.
 */
package branobex.connector.nidm.vdx;

public class QueryRequest implements java.io.Serializable {
  
  private String _Arg0;
  private StringArray _Arg1;
  private String _Arg2;


  public String getArg0() {
    return this._Arg0;
  }

  public void setArg0(String Arg0Val) {
    this._Arg0 = Arg0Val;
  }

  public StringArray getArg1() {
    return this._Arg1;
  }

  public void setArg1(StringArray Arg1Val) {
    this._Arg1 = Arg1Val;
  }

  public String getArg2() {
    return this._Arg2;
  }

  public void setArg2(String Arg2Val) {
    this._Arg2 = Arg2Val;
  }


  public String toString()  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("branobex.connector.nidm.vdx.QueryRequest={");
    buffer.append("_Arg0=" + this._Arg0);
    buffer.append(",");
    buffer.append("_Arg1=" + this._Arg1);
    buffer.append(",");
    buffer.append("_Arg2=" + this._Arg2);

    buffer.append("}");
    return buffer.toString();
  }

  /**
   * Subclass instances pass the type check, so a subclass with the same three fields compares
   * equal to a plain QueryRequest.
   */
  public boolean equals(Object object) {
    if (object == null) return false;

    if (!(QueryRequest.class.isAssignableFrom(object.getClass()))) 
      return false;
    else {

      QueryRequest obj = (QueryRequest)object;


      if (this._Arg0 == null) {
        if (obj._Arg0 != null)
          return false;
      }
      else if (!this._Arg0.equals(obj._Arg0)) 
        return false;

      if (this._Arg1 == null) {
        if (obj._Arg1 != null)
          return false;
      }
      else if (!this._Arg1.equals(obj._Arg1)) 
        return false;

      if (this._Arg2 == null) {
        if (obj._Arg2 != null)
          return false;
      }
      else if (!this._Arg2.equals(obj._Arg2)) 
        return false;

      return true;
    }
  }

  public int hashCode() {
    return toString().hashCode();
  } 

  public QueryRequest() { };


  /**
   * Assigns the fields through the setters in the order arg0, arg1, arg2. Any of them may be null.
   */
  public QueryRequest(String Arg0Val, StringArray Arg1Val, String Arg2Val) {
    setArg0(Arg0Val);
    setArg1(Arg1Val);
    setArg2(Arg2Val);
  };

}
