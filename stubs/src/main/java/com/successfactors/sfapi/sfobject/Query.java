// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class Query {
	private String queryString;
	private SFParameter[] param;

	public String getQueryString() { return queryString; }
	public void setQueryString(String value) { this.queryString = value; }
	public SFParameter[] getParam() { return param; }
	public void setParam(SFParameter[] value) { this.param = value; }

	public void addParam(SFParameter p) {
		SFParameter[] ps = param == null ? new SFParameter[0] : param;
		param = java.util.Arrays.copyOf(ps, ps.length + 1);
		param[ps.length] = p;
	}
}
