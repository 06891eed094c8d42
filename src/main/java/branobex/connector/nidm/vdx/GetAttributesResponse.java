/*
 * Serializable bean wrapping one AttributeArray result, which may be null; equals compares it
 * null-safely and accepts subclass instances.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class GetAttributesResponse implements Serializable
{
	private AttributeArray _Result;

	public GetAttributesResponse ()
	{
	}

	public GetAttributesResponse (
		 AttributeArray ResultVal
	)
	{
		setResult(ResultVal);
	}

	public AttributeArray getResult()
	{
		return(_Result);
	}

	public void setResult(AttributeArray ResultVal)
	{
		_Result = ResultVal;;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("branobex.connector.nidm.vdx.GetAttributesResponse={");
		// The array is shown through its own toString, and that text also feeds hashCode.
		buffer.append("_Result=" + _Result);
		buffer.append("}");
		return(buffer.toString());
	}

	public boolean equals(Object object)
	{
		if (object == null)
			return(false);
		if (!(GetAttributesResponse.class.isAssignableFrom(object.getClass())) )
			return(false);
		GetAttributesResponse obj = (GetAttributesResponse)object;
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
		// Hashing the toString text makes equal objects hash alike. For example, two empty
		// instances both hash "…GetAttributesResponse={_Result=null}".
		return(toString().hashCode());
	}

}
