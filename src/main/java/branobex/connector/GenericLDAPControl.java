package branobex.connector;

import javax.naming.ldap.Control;

/**
 * Generic LDAP control allows us to pass msgID --OID string along with
 * additional values in the byte case.
 * 
 */
public class GenericLDAPControl implements Control {

  // ~ Instance Fields -------------------------------------------------------

  String _id;

  /**
   * False by default. In LDAP, a server that does not support a critical control rejects the whole
   * operation instead of ignoring the control.
   */
  boolean _isCritical;

  /**
   * Null means the control carries no value. The array is stored and returned as given, so later
   * changes made by the caller show through.
   */
  byte[] _value;

  /**
   * Control is Serializable. Changing this value stops instances serialized earlier from being
   * read back.
   */
  private static final long serialVersionUID = 13182730817201L;

  // ~ Constructors ----------------------------------------------------------

  /**
   * Initilalize the control based on id
   * 
   * @param id
   */
  public GenericLDAPControl(String id) {
    this._id = id;
    this._isCritical = false;
    this._value = null;
  }

  /**
   * Initialize the control based on id, and critical flag
   * 
   * @param id
   * @param isCritical
   */
  public GenericLDAPControl(String id, boolean isCritical) {
    this._id = id;
    this._isCritical = isCritical;
    this._value = null;
  }

  /**
   * Initialize control based on id,isCritical flag, and value.
   * 
   * @param id
   * @param isCritical
   * @param value
   */
  public GenericLDAPControl(String id, boolean isCritical, byte[] value) {
    this._id = id;
    this._isCritical = isCritical;
    this._value = value;
  }

  // ~ Methods ---------------------------------------------------------------

  /** {@inheritDoc} */
  public byte[] getEncodedValue() {

    return _value;
  }

  /** {@inheritDoc} */
  public String getID() {

    return _id;
  }

  /** {@inheritDoc} */
  public boolean isCritical() {

    return _isCritical;
  }
}
