/*
 * Supplies the form-based RequestFormatter for token requests. Its setters collect the URL,
 * headers, parameters and exclusion sets. init() then removes the excluded headers and adds a form
 * Content-Type, and getBody() encodes the remaining parameters. init() must run after setHeaders,
 * because setHeaders replaces the whole header map.
 */
package connector.common.oauth2.request;

import connector.common.oauth2.common.credentials.Credentials;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestFormatterFactory {

	/**
	 * Private, so the class is used only through its static method.
	 */
	private RequestFormatterFactory() {
	}

	/**
	 * Returns a formatter that POSTs the request parameters as an URL-encoded form, leaving out
	 * the excluded parameters and headers.
	 */
	public static RequestFormatter getDefaultFormatter() {
		return new FormRequestFormatter();
	}

	private static class FormRequestFormatter implements RequestFormatter {
		private String url;
		private Map<String, String> headers = new HashMap<>();
		private Map<String, Object> requestParams = new HashMap<>();
		private Set<String> bodyAttrsToExclude;
		private Set<String> headersToExclude;

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.POST;
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public Map<String, String> getHeaders() {
			return headers;
		}

		@Override
		public String getBody() throws Exception {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, Object> param : requestParams.entrySet()) {
				// Null values and excluded keys are skipped. For example,
				// {grant_type=refresh_token, scope=null} gives the body
				// "grant_type=refresh_token". HashMap order decides the order of the pairs.
				if (param.getValue() == null || (bodyAttrsToExclude != null && bodyAttrsToExclude.contains(param.getKey()))) {
					continue;
				}
				// The '&' goes before each pair except the first one written, so skipped entries
				// never leave a stray separator.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue().toString(), "UTF-8"));
			}
			return body.toString();
		}

		@Override
		public void setCredentials(Credentials credentials) {
			// The grant's builder has already turned the credentials into parameters and headers.
		}

		@Override
		public void setHeaders(Map<String, String> headers) {
			// Copies the map so that init()'s removals and additions leave the caller's map
			// unchanged.
			this.headers = new HashMap<>(headers);
		}

		@Override
		public void setRequestParams(Map<String, Object> requestParams) {
			// Kept by reference, unlike the headers, so the caller's later edits appear in
			// getBody().
			this.requestParams = requestParams;
		}

		@Override
		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public void setBodyAttrsToExclude(Set<String> bodyAttrsToExclude) {
			this.bodyAttrsToExclude = bodyAttrsToExclude;
		}

		@Override
		public void setHeadersToExclude(Set<String> headersToExclude) {
			this.headersToExclude = headersToExclude;
		}

		@Override
		public void init() {
			if (headersToExclude != null) {
				headers.keySet().removeAll(headersToExclude);
			}
			// The key check is case-sensitive, so a header spelled "content-type" would not stop
			// the form type being added.
			if (!headers.containsKey("Content-Type")) {
				headers.put("Content-Type", "application/x-www-form-urlencoded");
			}
		}
	}
}
