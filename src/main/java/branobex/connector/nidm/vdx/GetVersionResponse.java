/*
 * Serializable response bean holding one VersionVO. The setter, and through it the one-argument
 * constructor, rejects null with IllegalArgumentException. The no-argument constructor leaves the
 * field null, so equals and toString still handle null.
 */
package branobex.connector.nidm.vdx;

import java.io.Serializable;

public class GetVersionResponse implements Serializable
{
	private VersionVO _VersionVO;

	public GetVersionResponse ()
	{
	}

	public GetVersionResponse (
		 VersionVO VersionVOVal
	)
	{
		setVersionVO(VersionVOVal);
	}

	public VersionVO getVersionVO()
	{
		return(_VersionVO);
	}

	public void setVersionVO(VersionVO VersionVOVal)
	{
		// Null is refused here so that a filled response always carries a version object; the
		// marshaler applies the same rule when writing.
		if (VersionVOVal == null)
			throw new IllegalArgumentException("value can not be null for VersionVO");;
		_VersionVO = VersionVOVal;;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("branobex.connector.nidm.vdx.GetVersionResponse={");
		buffer.append("_VersionVO=" + _VersionVO);
		buffer.append("}");
		return(buffer.toString());
	}

	public boolean equals(Object object)
	{
		if (object == null)
			return(false);
		if (!(GetVersionResponse.class.isAssignableFrom(object.getClass())) )
			return(false);
		GetVersionResponse obj = (GetVersionResponse)object;
		if (_VersionVO == null)
		{
			if (obj._VersionVO != null)
				return(false);
		}
		else if (!_VersionVO.equals(obj._VersionVO))
				return(false);
		return(true);
	}

	public int hashCode()
	{
		return(toString().hashCode());
	}

}
