// Stand-in for the Axis2 ADB stub generated from the HR suite's SFAPI WSDL (not served by any
// registry). Each call goes as a small JSON request over HTTP to the endpoint (the StandInServer),
// which answers CompoundEmployee records as XML; the stub turns them into SFObjects.
package com.successfactors.sfapi.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.json.JSONArray;
import org.json.JSONObject;

import com.successfactors.sfapi.fault.SFWebServiceFault;
import com.successfactors.sfapi.sfobject.Error;
import com.successfactors.sfapi.sfobject.IsValidSession;
import com.successfactors.sfapi.sfobject.IsValidSessionResponse;
import com.successfactors.sfapi.sfobject.Login;
import com.successfactors.sfapi.sfobject.LoginResponse;
import com.successfactors.sfapi.sfobject.LoginResult;
import com.successfactors.sfapi.sfobject.Logout;
import com.successfactors.sfapi.sfobject.LogoutResponse;
import com.successfactors.sfapi.sfobject.Query;
import com.successfactors.sfapi.sfobject.QueryMore;
import com.successfactors.sfapi.sfobject.QueryMoreResponse;
import com.successfactors.sfapi.sfobject.QueryResponse;
import com.successfactors.sfapi.sfobject.QueryResult;
import com.successfactors.sfapi.sfobject.SFObject;
import com.successfactors.sfapi.sfobject.SFObjectChoice_type0;
import com.successfactors.sfapi.sfobject.SFParameter;

public class SFAPIServiceStub {
	/** The client options the connector sets (session, timeout, chunking). */
	public static class ServiceClient {
		/**
		 * Only the options are kept here. Unlike Axis2's ServiceClient, nothing is sent through
		 * this class, and call reads only the timeout, which it uses for both the connect and the
		 * read timeout.
		 */
		private final Options options = new Options();

		public Options getOptions() { return options; }
	}

	private final String endpoint;
	private final ServiceClient client = new ServiceClient();
	/**
	 * Set by login and sent in every request body, whatever the Options say. Axis2 itself carries
	 * a session only when session management is switched on in its options.
	 */
	private String session;

	/**
	 * The generated Axis2 stub builds its service client and endpoint reference here. This one
	 * only stores the URL, so a malformed endpoint first shows up as an AxisFault from call.
	 */
	public SFAPIServiceStub(String endpoint) throws AxisFault {
		this.endpoint = endpoint;
	}

	public ServiceClient _getServiceClient() { return client; }

	private JSONObject call(JSONObject request) throws RemoteException, SFWebServiceFaultException {
		JSONObject answer;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
			int timeout = (int) client.getOptions().getTimeOutInMilliSeconds();
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(request.put("session", session == null ? JSONObject.NULL : session).toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = c.getResponseCode();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				if (in != null)
					in.transferTo(b);
			}
			if (status != 200)
				throw new AxisFault("Transport error: " + status + " " + b.toString("UTF-8"));
			answer = new JSONObject(b.toString("UTF-8"));
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new AxisFault("Transport error: " + e, e);
		}
		JSONObject fault = answer.optJSONObject("fault");
		if (fault != null) {
			com.successfactors.sfapi.fault.SFWebServiceFaultException detail = new com.successfactors.sfapi.fault.SFWebServiceFaultException();
			detail.setErrorCode(fault.getString("errorCode"));
			detail.setErrorMessage(fault.getString("errorMessage"));
			SFWebServiceFault f = new SFWebServiceFault();
			f.setSFWebServiceFault(detail);
			throw new SFWebServiceFaultException(f);
		}
		return answer;
	}

	public LoginResponse login(Login login) throws RemoteException, SFWebServiceFaultException {
		JSONObject a = call(new JSONObject().put("op", "login").put("companyId", login.getCredential().getCompanyId())
				.put("username", login.getCredential().getUsername()).put("password", login.getCredential().getPassword()));
		LoginResult result = new LoginResult();
		session = a.optString("sessionId", null);
		result.setSessionId(session);
		JSONArray errors = a.optJSONArray("error");
		if (errors != null) {
			Error[] list = new Error[errors.length()];
			for (int i = 0; i < list.length; i++) {
				list[i] = new Error();
				list[i].setErrorCode(errors.getJSONObject(i).getString("errorCode"));
				list[i].setErrorMessage(errors.getJSONObject(i).getString("errorMessage"));
			}
			result.setError(list);
		}
		LoginResponse response = new LoginResponse();
		response.setResult(result);
		return response;
	}

	public IsValidSessionResponse isValidSession(IsValidSession request) throws RemoteException, SFWebServiceFaultException {
		IsValidSessionResponse response = new IsValidSessionResponse();
		response.setResult(call(new JSONObject().put("op", "isValidSession")).getBoolean("result"));
		return response;
	}

	public LogoutResponse logout(Logout request) throws RemoteException, SFWebServiceFaultException {
		LogoutResponse response = new LogoutResponse();
		response.setResult(call(new JSONObject().put("op", "logout")).getBoolean("result"));
		session = null;
		return response;
	}

	public QueryResponse query(Query query) throws RemoteException, SFWebServiceFaultException {
		JSONObject request = new JSONObject().put("op", "query").put("query", query.getQueryString());
		// Only the maxRows parameter reaches the server. Every other SFParameter is dropped here,
		// while the generated stub passes all of them to the service.
		for (SFParameter p : query.getParam() == null ? new SFParameter[0] : query.getParam())
			if ("maxRows".equals(p.getName()))
				request.put("maxRows", Integer.parseInt(p.getValue()));
		QueryResponse response = new QueryResponse();
		response.setResult(result(call(request)));
		return response;
	}

	public QueryMoreResponse queryMore(QueryMore more) throws RemoteException, SFWebServiceFaultException {
		QueryMoreResponse response = new QueryMoreResponse();
		response.setResult(result(call(new JSONObject().put("op", "queryMore").put("querySessionId", more.getQuerySessionId()))));
		return response;
	}

	private static QueryResult result(JSONObject a) throws RemoteException {
		QueryResult r = new QueryResult();
		r.setQuerySessionId(a.getString("querySessionId"));
		r.setHasMore(a.getBoolean("hasMore"));
		r.setNumResults(a.getInt("numResults"));
		JSONArray records = a.getJSONArray("records");
		SFObject[] objects = new SFObject[records.length()];
		try {
			for (int i = 0; i < objects.length; i++) {
				OMElement person = AXIOMUtil.stringToOM(records.getString(i));
				SFObjectChoice_type0 id = new SFObjectChoice_type0();
				id.setId(person.getFirstChildWithName(new javax.xml.namespace.QName("person_id")).getText());
				id.setType("CompoundEmployee");
				objects[i] = new SFObject();
				objects[i].setSFObjectChoice_type0(id);
				objects[i].setExtraElement(new OMElement[] { person });
			}
		} catch (Exception e) {
			throw new AxisFault("Cannot read the records: " + e, e);
		}
		r.setSfobject(objects);
		return r;
	}
}
