/*
 * Checked exception carrying one reason string, which VdxServiceExceptionMarshaler writes and
 * reads as an XML string element. The reason is kept in its own field and is not passed to
 * Exception's constructor, so getMessage stays null.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class VdxServiceException extends Exception
  implements Serializable {
  public VdxServiceException() {
  }

  public VdxServiceException(String ReasonVal) {
    setReason(ReasonVal);
  }
  private String _Reason;

  public String getReason()
  {
    return this._Reason;
  }

  public void setReason(String ReasonVal) {
    this._Reason = ReasonVal;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("branobex.connector.nidm.vdx.VdxServiceException={");
    buffer.append("_Reason=" + this._Reason);
    buffer.append("}");
    return buffer.toString();
  }

  public boolean equals(Object object)
  {
    if (object == null)
      return false;
    // Instances of subclasses pass this check. Reasons are then compared, and null matches only
    // null.
    if (!VdxServiceException.class.isAssignableFrom(object.getClass()))
      return false;
    VdxServiceException obj = (VdxServiceException)object;

    if (this._Reason == null) {
      if (obj._Reason != null)
        return false;
    }
    else if (!this._Reason.equals(obj._Reason))
      return false;
    return true;
  }

  public int hashCode()
  {
    // Hashes the toString text, for example
    // "branobex.connector.nidm.vdx.VdxServiceException={_Reason=x}" for reason "x".
    return toString().hashCode();
  }
}
