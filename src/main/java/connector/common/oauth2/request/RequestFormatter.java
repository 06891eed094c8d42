package connector.common.oauth2.request;

import connector.common.oauth2.common.credentials.Credentials;

import java.util.Map;
import java.util.Set;

/**
 * Builds the HTTP request for a token: method, URL, headers and body. The setters take the
 * builder's configuration; init() is called after them.
 */
public interface RequestFormatter {

	enum HttpMethod {
		POST;

		public String getValue() {
			return name();
		}
	}

	HttpMethod getHttpMethod();

	String getUrl();

	Map<String, String> getHeaders();

	String getBody() throws Exception;

	void setCredentials(Credentials credentials);

	void setHeaders(Map<String, String> headers);

	void setRequestParams(Map<String, Object> requestParams);

	void setUrl(String url);

	void setBodyAttrsToExclude(Set<String> bodyAttrsToExclude);

	void setHeadersToExclude(Set<String> headersToExclude);

	void init() throws Exception;
}
