package branobex.connector.cib;

import connector.common.JsonUtil;
import connector.common.http.client.RestClient;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ExpiredPasswordException;
import branobex.object.ResourceObject;
import branobex.tools.Util;

/**
 * REST client that parses JSON responses. Any status other than 200 becomes an exception, rebuilt
 * from the response body when possible.
 */
public class CIBRestClient extends RestClient {
	private static Log log = LogFactory.getLog(CIBRestClient.class);
	/*
	 * Retrieves a resource as parsed JSON
	 */
	@Override
	public Object get(String resource) throws Exception {
		return get(resource, null, null, null);
	}

	/*
	 * Retrieves a single record as parsed JSON
	 */
	@Override
	public Object get(String resource, String identity) throws Exception {
		return get(resource, identity, null, null);
	}

	/*
	 * Retrieves a resource as parsed JSON, optionally for an identity and with
	 * one query argument
	 */
	@Override
	public Object get(String resource, String identity, String arg, String value) throws Exception {
		Object response = null;
		// Encode the identity only when it has a value
		if (Util.isNotNullOrEmpty(identity)) {
			identity = URLEncoder.encode(identity, "UTF-8");
		}
		// Only this get encodes the identity; post and the three-argument get send it as given.
		addHeader("nativeId", identity);
		String url = formatUrl(resource, arg, value);
		if (log.isDebugEnabled()) {
			log.debug("Requesting : " + url);
		}
		int status = _client.get(url);
		// Only 200 counts as success, so 201 or 204 are also thrown as errors.
		if (status != HttpURLConnection.HTTP_OK) {
			throwHttpException(status);
		} else {
			String body = _client.getBody();
			if (log.isDebugEnabled()) {
				log.debug(body);
			}
			response = JsonUtil.parse(body);
		}
		return response;
	}

	/*
	 * Posts a payload to a resource
	 */
	@Override
	public Object post(String resource, Object payload) throws Exception {
		return post(resource, null, null, null, payload);
	}

	/*
	 * Posts a payload to a resource for an identity
	 */
	@Override
	public Object post(String resource, String identity, Object payload) throws Exception {
		return post(resource, identity, null, null, payload);
	}

	/*
	 * Posts a payload rendered as JSON and returns the parsed response
	 */
	@Override
	public Object post(String resource, String identity, String arg, String value, Object payload) throws Exception {
		Object response = null;
		
		// The identity is sent without URL encoding here.
		addHeader("nativeId", identity);
		String url = formatUrl(resource, arg, value);
		String json = JsonUtil.render(payload);
		log.info("Posting: " + url);

		int status = _client.post(url, json);
		if (status != HttpURLConnection.HTTP_OK) {
			throwHttpException(status);
		} else {
			String body = _client.getBody();
			response = JsonUtil.parse(body);
		}
		return response;
	}

	/*
	 * Method to build URL for access REST API
	 */
	private String formatUrl(String resource, String arg1, String value1) {
		// _builder is a shared field and is cleared before each URL is built.
		_builder.setLength(0);
		if (_baseUrl != null) {
			_builder.append(_baseUrl);
		}
		// A slash is added only when the base lacks one; e.g. base "api" and resource "users" give
		// "api/users".
		if (_baseUrl != null && !_baseUrl.endsWith("/")) {
			_builder.append("/");
		}
		_builder.append(resource);
		// A query is added only when both arg and value are non-null. Only the value is encoded,
		// so "a b" gives "?arg=a+b".
		if (arg1 != null && value1 != null) {
			_builder.append("?");
			_builder.append(arg1);
			_builder.append("=");
			try {

				_builder.append(URLEncoder.encode(value1, "UTF-8"));

			} catch (UnsupportedEncodingException e) {
				// Fall back to the platform default encoding

				log.info("Using native encoding as UTF-8 is not supported ");

				_builder.append(URLEncoder.encode(value1));

			}

		}
		return _builder.toString();
	}

	/*
	 * Retrieves a resource using a prebuilt query string
	 */
	public Object get(String resource, String identity, String params) throws Exception {
		Object response = null;
		addHeader("nativeId", identity);
		// params are appended as given, so the caller must encode them.
		String url = formatUrl(resource, params);
		if (log.isDebugEnabled()) {
			log.debug("Requesting : " + url);
		}
		int status = _client.get(url);
		if (status != HttpURLConnection.HTTP_OK) {
			throwHttpException(status);
		} else {
			String body = _client.getBody();
			if (log.isDebugEnabled()) {
				log.debug(body);
			}
			response = JsonUtil.parse(body);
		}
		return response;
	}

	/*
	 * Method to build URL for access REST API
	 */
	private String formatUrl(String resource, String paramString) {
		_builder.setLength(0);
		if (_baseUrl != null) {
			_builder.append(_baseUrl);
		}
		if (_baseUrl != null && !_baseUrl.endsWith("/")) {
			_builder.append("/");
		}
		_builder.append(resource);
		if (paramString != null) {
			_builder.append("?");
			_builder.append(paramString);
		}
		return _builder.toString();
	}

	/**
	 * Throws an exception describing a failed HTTP status, rebuilt from the
	 * response body when one is present.
	 */
	private void throwHttpException(int status) throws Exception {
		// Statuses without a listed text leave info empty. This method always throws.
		String info = "";

		if (status == 400)
			info = "Request is unparseable, syntatically incorrect or violates schema";
		else if (status == 401)
			info = "User name or password is not correct.";
		else if (status == 403)
			info = "Server does not support the requested operation";
		else if (status == 404)
			info = "Requested object not found";
		else if (status == 408)
			info = "Request Timeout";
		else if (status == 409)
			info = "Cannot create a duplicate record";
		else if (status == 412)
			info = "Failed to update resource";
		else if (status == 413)
			info = "Request too large. Supported limit :- {maxOperation=1000} , {maxPayload=1048576}";
		else if (status == 500)
			info = "Internal Server error. Please contact your system administrator";
		else if (status == 501)
			info = "Requested operation not supported";
		else if (status == 503)
			info = "Service Unavailable";

		if (log.isErrorEnabled()) {
			log.error("Response Information :- " + "Status=" + status + " , " + "Description=" + info);
		}

		// The body is used only when it parses to a JSON string holding a serialized exception. If
		// no exception can be rebuilt from it, a plain Exception with info is thrown.
		Object parsed = null;
		try {
			parsed = JsonUtil.parse(_client.getBody());
		} catch (Exception pe) {
			parsed = null;
		}
		String body = (parsed instanceof String) ? (String) parsed : null;
		Exception e = null;
		if(body==null){
			e = new Exception(info); 
		}else{
			e = buildExceptionObjectFromString(body);
			if (e == null) {
				e = new Exception(info);
			}
		}
		throw e;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Exception buildExceptionObjectFromString(String exceptionString) {
		Map<String, Object> exceptionInfoMap = splitExceptionString(exceptionString);
		String name = null;
		Object value = null;

		String exceptionType = null;
		String message = null;
		ResourceObject res = null;
		StackTraceElement[] stackTrace = null;

		for (Map.Entry<String, Object> entry : exceptionInfoMap.entrySet()) {

			name = entry.getKey();
			value = entry.getValue();
			if (null != value) {
				if ("ExceptionType".equals(name)) {
					exceptionType = (String) value;
				} else if ("LocalizedMessage".equals(name)) {
					message = (String) value;
				} else if ("StackTrace".equals(name)) {
					stackTrace = buildStackTraceFromString((String) value);
				} else if ("ResourceObject".equals(name)) {
					Map resMap = (Map) value;
					if (resMap == null) {
						res = null;
					} else {
						res = new ResourceObject(resMap);
					}

				}
			}
		}
		try {
			// The class is loaded without running its static initializers.
			Class clazz = Class.forName(exceptionType, false, CIBRestClient.class.getClassLoader());
			if (!Exception.class.isAssignableFrom(clazz)) {
				return null;
			}
			Class[] partypes = new Class[1];
			partypes[0] = String.class;
			Constructor ct = clazz.getConstructor(partypes);
			Object[] arglist = new Object[1];
			// With no message, the constructor receives null.
			if (null != message)
				arglist[0] = new String(message);
			Exception retobj = (Exception) ct.newInstance(arglist);
			if (null != stackTrace)
				retobj.setStackTrace(stackTrace);
			// If the exception is ExpiredPasswordException and
			// ResourceObject
			// is there then we need it as part
			// of the exception
			if (exceptionType.equals("branobex.connector.ExpiredPasswordException")) {
				if (res != null) {
					ExpiredPasswordException exception = (ExpiredPasswordException) retobj;
					exception.setResourceObject(res);
				}
			}
			if (log.isErrorEnabled()) {
				log.error("Received the below exception from the IdentityIQ Cloud Gateway", retobj);
			}
			return retobj;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the text between attrName and nextAttrName, or up to the end
	 * when nextAttrName is null; null when the attribute is missing or empty.
	 */
	private String extractValueFromString(String exceptionString, String attrName, String nextAttrName) {
		String value = null;
		int startIndex = exceptionString.indexOf(attrName);
		if (startIndex == -1)
			return null;
		// +1 skips the single character that follows the attribute name.
		startIndex = startIndex + attrName.length() + 1;
		int endIndex = -1;
		if (nextAttrName != null) {
			endIndex = exceptionString.indexOf(nextAttrName);
			// The value ends two characters before the next name, which is searched from the start
			// of the string. An empty or reversed span returns null.
			endIndex = endIndex - 2;
			if (endIndex <= startIndex) {
				return null;
			}
			value = exceptionString.substring(startIndex, endIndex);
		} else {
			value = exceptionString.substring(startIndex);
		}
		boolean startsWithBrace = false;
		boolean endsWithBrace = false;
		if (value.startsWith("[") || value.startsWith("{")) {
			startsWithBrace = true;
		}
		if (value.endsWith("]") || value.endsWith("}")) {
			endsWithBrace = true;
		}
		// When trimming the braces do not remove them as part of the
		// Map else we won't be able to convert it into JSON.
		if (startsWithBrace && endsWithBrace && !attrName.equals("ResourceObject")) {
			// Strips one outer bracket pair; e.g. "[x, y]" becomes "x, y".
			value = value.substring(1, value.length() - 1);
		}

		return value;
	}

	/**
	 * Splits a serialized exception into its type, message, optional
	 * resource object and stack trace.
	 */

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map splitExceptionString(String exceptionString) {

		Map exceptionInfoMap = new LinkedHashMap();
		String value = null;
		// Remove the extra brackets.
		String exception = exceptionString.substring(1, exceptionString.length() - 1);

		// Attributes are read in a fixed order: ExceptionType, LocalizedMessage, ResourceObject
		// and StackTrace. Each value runs until the next name. The input must be at least two
		// characters long.
		String attrName = "ExceptionType";
		String nextAttrName = "LocalizedMessage";
		value = extractValueFromString(exception, attrName, nextAttrName);
		exceptionInfoMap.put(attrName, value);
		attrName = "LocalizedMessage";
		// ResourceObject is looked for only for ExpiredPasswordException. If it is missing, no
		// entry is stored; if it cannot be parsed, null is stored.
		if ("branobex.connector.ExpiredPasswordException".equals(value)) {
			nextAttrName = "ResourceObject";
			value = extractValueFromString(exception, attrName, nextAttrName);
			exceptionInfoMap.put(attrName, value);
			attrName = "ResourceObject";
			nextAttrName = "StackTrace";
			value = extractValueFromString(exception, attrName, nextAttrName);
			if (value != null) {
				Map<String, Object> res = null;
				try {
					res = (Map<String, Object>) JsonUtil.parse(value);
				} catch (Exception e) {
					if (log.isErrorEnabled())
						log.error("Unable to parse the resourceOjbect in the exception." + e);
				}
				exceptionInfoMap.put(attrName, res);
			}
		} else {
			nextAttrName = "StackTrace";
			value = extractValueFromString(exception, attrName, nextAttrName);
			exceptionInfoMap.put(attrName, value);
		}
		attrName = "StackTrace";
		nextAttrName = null;
		value = extractValueFromString(exception, attrName, nextAttrName);
		exceptionInfoMap.put(attrName, value);
		return exceptionInfoMap;
	}

	/**
	 * Parses a comma separated list of stack frames into stack trace elements.
	 */
	private StackTraceElement[] buildStackTraceFromString(String stackMessage) {
		List<StackTraceElement> stackTraceList = new ArrayList<StackTraceElement>();
		String declaringClass;
		String methodName;
		String fileName = null;
		int lineNumber = -1;
		String[] result;
		String fileAndLineNum;
		int endIndex = -1;
		int startIndex = 0;

		String[] stackElements = stackMessage.split(",");
		for (int i = 0; i < stackElements.length; i++) {
			result = stackElements[i].split("\\(");
			startIndex = 0;
			endIndex = -1;
			endIndex = stackElements[i].lastIndexOf('.', stackElements[i].indexOf('('));
			// The class name ends at the last dot before the opening parenthesis, so a dotted
			// class name is kept whole.
			declaringClass = stackElements[i].substring(startIndex, endIndex);
			startIndex = endIndex + 1;
			endIndex = stackElements[i].indexOf('(');
			methodName = stackElements[i].substring(startIndex, endIndex);

			startIndex = endIndex + 1;
			if (stackElements[i].indexOf(':') > 0) {
				endIndex = stackElements[i].indexOf(':');
				fileName = stackElements[i].substring(startIndex, endIndex);

				startIndex = endIndex + 1;
				// The line number runs up to, but not including, the last character.
				lineNumber = Integer.parseInt(stackElements[i].substring(startIndex, stackElements[i].length() - 1));
			} else {
				lineNumber = -1;
				fileAndLineNum = result[1];
				endIndex = fileAndLineNum.indexOf(')');
				if (endIndex > -1) {
					fileName = fileAndLineNum.substring(0, endIndex);
				}
			}

			stackTraceList.add(new StackTraceElement(declaringClass, methodName, fileName, lineNumber));

		}
		int numOfElements = stackTraceList.size();
		StackTraceElement[] stackTrace = new StackTraceElement[numOfElements];

		int i = 0;
		for (StackTraceElement element : stackTraceList) {
			stackTrace[i] = element;
			i = i + 1;
		}
		return stackTrace;
	}

	public List getCookies() {
		return _client.getCookies();
	}

	public void addCookies(List cookies) {
		_client.addCookies(cookies);
	}

}
