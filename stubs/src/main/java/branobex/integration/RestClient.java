// Stand-in for the host platform class branobex.integration.RestClient (JSON over HTTP to an integration server).
package branobex.integration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestClient {

	public static class ConnectionProblemException extends Exception {
		private final int _status;
		private final String _error;
		public ConnectionProblemException(String message, int status, String error) {
			super(message);
			_status = status;
			_error = error;
		}
		public int getStatus() { return _status; }
		public String getError() { return _error; }
	}

	private String _url;
	private String _username;
	private String _password;

	public void configure(Map config) {
		_url = (String) config.get("url");
		_username = (String) config.get("username");
		_password = (String) config.get("password");
	}

	public Object get(String... path) throws Exception {
		return call("GET", path, null);
	}

	public Object post(String resource, String id, Map body) throws Exception {
		return call("POST", new String[] { resource, id }, new JSONObject(body).toString());
	}

	private Object call(String method, String[] path, String body) throws Exception {
		StringBuilder url = new StringBuilder(_url);
		for (String p : path)
			if (p != null) url.append('/').append(URLEncoder.encode(p, "UTF-8").replace("+", "%20"));
		HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
		con.setRequestMethod(method);
		con.setRequestProperty("Accept", "application/json");
		if (_username != null && _password != null)
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((_username + ":" + _password).getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		String text = "";
		if (in != null) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			in.close();
			text = buf.toString("UTF-8");
		}
		con.disconnect();
		if (status >= 400) throw new ConnectionProblemException(method + " " + url + " returned " + status, status, text);
		if (text.trim().isEmpty()) return null;
		Object json = new JSONTokener(text).nextValue();
		if (json instanceof JSONObject) return ((JSONObject) json).toMap();
		if (json instanceof JSONArray) return ((JSONArray) json).toList();
		return json == JSONObject.NULL ? null : json;
	}
}
