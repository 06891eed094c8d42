/*
 * Serializable request bean with no fields. Every instance of it or of a subclass equals every
 * other, and all share one hash code taken from the fixed toString text.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class GetVersionRequest implements Serializable
{

	public GetVersionRequest ()
	{
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("branobex.connector.nidm.vdx.GetVersionRequest={");
		buffer.append("}");
		return(buffer.toString());
	}

	public boolean equals(Object object)
	{
		if (object == null)
			return(false);
		if (!(GetVersionRequest.class.isAssignableFrom(object.getClass())) )
			return(false);
		GetVersionRequest obj = (GetVersionRequest)object;
		return(true);
	}

	public int hashCode()
	{
		return(toString().hashCode());
	}

}
