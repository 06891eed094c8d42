/*
 * Single-value enumeration for the service version: the only instance is value1, which wraps
 * 3.5.1, and lookups by string return that shared constant.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class VersionVO
  implements Serializable
{
  public static final String _value1 = "3.5.1";
  public static final VersionVO value1 = new VersionVO("3.5.1");
  private String _value;
  
  protected VersionVO(String value)
  {
    this._value = value;
  }
  
  /**
   * fromValue and fromString behave identically: null, or any string other than exactly 3.5.1,
   * throws IllegalArgumentException; for example "3.5" gives ">3.5< not in enumeration".
   */
  public static VersionVO fromValue(String value)
  {
    if (value == null) {
      throw new IllegalArgumentException("can not instantiate enumeration with null value");
    }
    if (value.equals("3.5.1")) {
      return value1;
    }
    throw new IllegalArgumentException(">" + value + "< not in enumeration");
  }
  
  public static VersionVO fromString(String value)
  {
    if (value == null) {
      throw new IllegalArgumentException("can not instantiate enumeration with null value");
    }
    if (value.equals("3.5.1")) {
      return value1;
    }
    throw new IllegalArgumentException(">" + value + "< not in enumeration");
  }
  
  public String getValue()
  {
    return this._value;
  }
  
  @Override
  public String toString()
  {
    return this._value.toString();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) {
      return false;
    }
    // Subclass instances also pass this check; equality and hashCode both depend only on the
    // wrapped string, so the two stay consistent.
    if (!VersionVO.class.isAssignableFrom(obj.getClass())) {
      return false;
    }
    VersionVO object = (VersionVO)obj;
    
    return object.getValue().equals(getValue());
  }
  
  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }
}
