/*
 * Wraps the StringArray result of a global query as a serializable bean with value-based equality,
 * filled by its marshaler through the no-arg constructor and setter.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class GlobalQueryResponse implements Serializable { 

	private StringArray _Result;

	public GlobalQueryResponse() {
	}

	public GlobalQueryResponse(StringArray ResultVal) {
		setResult(ResultVal); 
	}

	public StringArray getResult() { 
		return _Result; 
	}

	public void setResult(StringArray ResultVal) { 
		_Result = ResultVal; 
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("branobex.connector.nidm.vdx.GlobalQueryResponse={");
		buffer.append("_Result=" + _Result);
		buffer.append("}");
		return buffer.toString(); 
	}

	public boolean equals(Object object) { 
		if (object == null)
			return false;

		if (!GlobalQueryResponse.class.isAssignableFrom(object.getClass()))
			return false;

		GlobalQueryResponse obj = (GlobalQueryResponse)object;


		if (this._Result == null) {
			if (obj._Result != null)
				return false;
		}
		else if (!this._Result.equals(obj._Result))
			return false;

		return true;
	}

	/**
	 * The hash comes from the toString text, so it follows the printed form of the result rather
	 * than a field-by-field combination.
	 */
	public int hashCode() { 
		return this.toString().hashCode(); 
	}
}
