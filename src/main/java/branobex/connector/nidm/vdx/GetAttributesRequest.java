/*
 * Serializable bean carrying three request values: two strings and a StringArray, any of which may
 * be null. The all-argument constructor routes through the setters, which accept null without
 * checks. equals compares each field null-safely and hashCode hashes the toString text, which
 * keeps the two consistent.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class GetAttributesRequest implements Serializable
{
	private String _Arg0;
	private String _Arg1;
	private StringArray _Arg2;

	public GetAttributesRequest ()
	{
	}

	public GetAttributesRequest (
		 String Arg0Val
		,String Arg1Val
		,StringArray Arg2Val
	)
	{
		setArg0(Arg0Val);
		setArg1(Arg1Val);
		setArg2(Arg2Val);
	}

	public String getArg0()
	{
		return(_Arg0);
	}

	public void setArg0(String Arg0Val)
	{
		_Arg0 = Arg0Val;;
	}

	public String getArg1()
	{
		return(_Arg1);
	}

	public void setArg1(String Arg1Val)
	{
		_Arg1 = Arg1Val;;
	}

	public StringArray getArg2()
	{
		return(_Arg2);
	}

	public void setArg2(StringArray Arg2Val)
	{
		_Arg2 = Arg2Val;;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("branobex.connector.nidm.vdx.GetAttributesRequest={");
		buffer.append("_Arg0=" + _Arg0);
		buffer.append(",");
		buffer.append("_Arg1=" + _Arg1);
		buffer.append(",");
		// The StringArray appears through its own toString, so hashCode depends on that output
		// agreeing with StringArray.equals.
		buffer.append("_Arg2=" + _Arg2);
		buffer.append("}");
		return(buffer.toString());
	}

	public boolean equals(Object object)
	{
		if (object == null)
			return(false);
		// This accepts instances of this class or any subclass. The fields are then compared in
		// order, and the first mismatch returns false.
		if (!(GetAttributesRequest.class.isAssignableFrom(object.getClass())) )
			return(false);
		GetAttributesRequest obj = (GetAttributesRequest)object;
		if (_Arg0 == null)
		{
			if (obj._Arg0 != null)
				return(false);
		}
		else if (!_Arg0.equals(obj._Arg0))
				return(false);
		if (_Arg1 == null)
		{
			if (obj._Arg1 != null)
				return(false);
		}
		else if (!_Arg1.equals(obj._Arg1))
				return(false);
		if (_Arg2 == null)
		{
			if (obj._Arg2 != null)
				return(false);
		}
		else if (!_Arg2.equals(obj._Arg2))
				return(false);
		return(true);
	}

	public int hashCode()
	{
		return(toString().hashCode());
	}

}
