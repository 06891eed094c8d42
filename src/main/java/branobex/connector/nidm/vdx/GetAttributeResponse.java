/*
 * Serializable bean wrapping one Attribute result, which may be null; equals compares it
 * null-safely and hashCode is taken from the toString text.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class GetAttributeResponse implements Serializable
{
	private Attribute _Result;

	public GetAttributeResponse ()
	{
	}

	public GetAttributeResponse (
		 Attribute ResultVal
	)
	{
		setResult(ResultVal);
	}

	public Attribute getResult()
	{
		return(_Result);
	}

	public void setResult(Attribute ResultVal)
	{
		_Result = ResultVal;;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("branobex.connector.nidm.vdx.GetAttributeResponse={");
		buffer.append("_Result=" + _Result);
		buffer.append("}");
		return(buffer.toString());
	}

	public boolean equals(Object object)
	{
		if (object == null)
			return(false);
		// An instance of this class or of any subclass counts as equal when its result is equal.
		if (!(GetAttributeResponse.class.isAssignableFrom(object.getClass())) )
			return(false);
		GetAttributeResponse obj = (GetAttributeResponse)object;
		if (_Result == null)
		{
			if (obj._Result != null)
				return(false);
		}
		else if (!_Result.equals(obj._Result))
				return(false);
		return(true);
	}

	public int hashCode()
	{
		// Hashes the toString text, e.g. "…GetAttributeResponse={_Result=null}", so equal objects
		// hash alike as long as Attribute.toString agrees with Attribute.equals.
		return(toString().hashCode());
	}

}
