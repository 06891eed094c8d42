/*
 * Holds the two arguments of a global query, a string and a StringMap, as a serializable bean. A
 * marshaler can fill it field by field through the no-arg constructor and setters, and equality
 * and hashing are value-based.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class GlobalQueryRequest implements Serializable { 

	private String _Arg0;
	private StringMap _Arg1;

	public GlobalQueryRequest() {
	}

	public GlobalQueryRequest(String Arg0Val, StringMap Arg1Val) {
		setArg0(Arg0Val); 
		setArg1(Arg1Val); 
	}

	public String getArg0() { 
		return _Arg0; 
	}

	public void setArg0(String Arg0Val) { 
		_Arg0 = Arg0Val; 
	}

	public StringMap getArg1() { 
		return _Arg1; 
	}

	public void setArg1(StringMap Arg1Val) { 
		_Arg1 = Arg1Val; 
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("branobex.connector.nidm.vdx.GlobalQueryRequest={");
		buffer.append("_Arg0=" + _Arg0);
		buffer.append(",");
		buffer.append("_Arg1=" + _Arg1);
		buffer.append("}");
		return buffer.toString(); 
	}

	/**
	 * Accepts this class or any subclass. Two fields count as equal when both are null or when
	 * equals holds on them.
	 */
	public boolean equals(Object object) { 
		if (object == null)
			return false;

		if (!GlobalQueryRequest.class.isAssignableFrom(object.getClass()))
			return false;

		GlobalQueryRequest obj = (GlobalQueryRequest)object;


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

		return true;
	}

	/**
	 * The hash is taken from the toString text, so any change to that format changes every hash
	 * value.
	 */
	public int hashCode() { 
		return this.toString().hashCode(); 
	}
}
