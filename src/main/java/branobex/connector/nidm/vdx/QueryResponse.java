/*
 * Carries a single EntityAttributeMap result as a serializable value. equals compares the result
 * with its own equals and treats two nulls as equal. hashCode hashes the toString text, which
 * includes the result's toString.
 */
package branobex.connector.nidm.vdx;

public class QueryResponse implements java.io.Serializable {
  
  private EntityAttributeMap _Result;


  public EntityAttributeMap getResult() {
    return this._Result;
  }

  public void setResult(EntityAttributeMap ResultVal) {
    this._Result = ResultVal;
  }


  public String toString()  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("branobex.connector.nidm.vdx.QueryResponse={");
    buffer.append("_Result=" + this._Result);

    buffer.append("}");
    return buffer.toString();
  }

  public boolean equals(Object object) {
    if (object == null) return false;

    if (!(QueryResponse.class.isAssignableFrom(object.getClass()))) 
      return false;
    else {

      QueryResponse obj = (QueryResponse)object;


      if (this._Result == null) {
        if (obj._Result != null)
          return false;
      }
      else if (!this._Result.equals(obj._Result)) 
        return false;

      return true;
    }
  }

  public int hashCode() {
    return toString().hashCode();
  } 

  public QueryResponse() { };


  /**
   * Stores the given map by reference through setResult. Null is accepted and leaves the response
   * without a result.
   */
  public QueryResponse(EntityAttributeMap ResultVal) {
    setResult(ResultVal);
  };

}
