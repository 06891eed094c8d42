/*
 * Holds one StringEntryArray as a serializable bean, the Java form that StringMapMarshaler writes
 * to and reads from XML; equality and hashing both go through that single entries field.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class StringMap implements Serializable {
  public StringMap() {}

  public StringMap(StringEntryArray EntriesVal) {
    setEntries(EntriesVal);
  }
  private StringEntryArray _Entries;

  public StringEntryArray getEntries() {
    return this._Entries;
  }

  public void setEntries(StringEntryArray EntriesVal) {
    this._Entries = EntriesVal;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("branobex.connector.nidm.vdx.StringMap={");
    buffer.append("_Entries=" + this._Entries);
    buffer.append("}");
    return buffer.toString();
  }

  public boolean equals(Object object) {
    if (object == null)
      return false;
    // Instances of StringMap subclasses pass this check too.
    if (!StringMap.class.isAssignableFrom(object.getClass()))
      return false;
    StringMap obj = (StringMap) object;

    // Null entries match only null entries; otherwise StringEntryArray.equals decides.
    if (this._Entries == null) {
      if (obj._Entries != null)
        return false;
    } else if (!this._Entries.equals(obj._Entries))
      return false;
    return true;
  }

  public int hashCode() {
    // Hashes the toString text, for example
    // "branobex.connector.nidm.vdx.StringMap={_Entries=null}" when entries are null.
    return toString().hashCode();
  }
}
