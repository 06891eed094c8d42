package connector.common.oauth2;

import connector.common.Base64;
import connector.common.Util;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.oauth2.common.OAuthConstants;
import connector.common.oauth2.common.credentials.Credentials;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;
import connector.common.oauth2.request.RequestFormatter;
import connector.common.oauth2.request.RequestFormatterFactory;
import connector.common.oauth2.response.ResponseProcessor;
import connector.common.oauth2.response.ResponseProcessorFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An OAuth 2 client that can be used to generate access tokens for a specific grant type and the supplied credentials.
 */
public abstract class BaseTokenClient implements TokenGenerator {

	protected RequestFormatter requestFormatter;
	protected ResponseProcessor responseProcessor;
	protected BaseOAuth2Token tokenInfo;
	protected Map<String, Object> httpOptions;

	/**
	 * Sets the request processor to format a token request with.
	 * @param requestFormatter Request formatter implementation of {@link RequestFormatter}
	 */
	public void setRequestFormatter(RequestFormatter requestFormatter) {
		this.requestFormatter = requestFormatter;
	}

	/**
	 * Sets the response processor to format a token response with.
	 * @param responseProcessor Response formatter implementation of {@link ResponseProcessor}
	 */
	public void setResponseProcessor(ResponseProcessor responseProcessor) {
		this.responseProcessor = responseProcessor;
	}

	@Override
	public OAuthToken getTokenInfo() throws Exception {
		// Every call sends a new token request; the current token is never reused here. Callers
		// that want to reuse a token should check needsRefresh first.
		generateToken();
		return this.tokenInfo;
	}

	@Override
	public boolean needsRefresh() {
		return // no token was generated yet, or no expiry timestamp, or it is already expired
				null == this.tokenInfo || null == this.tokenInfo.getExpiresAt() ||
						this.tokenInfo.getExpiresAt() < Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Generates an access token corresponding to the grant type of concrete implementation.
	 *
	 * @throws Exception Any exception which might occur during processing
	 */
	protected void generateToken() throws Exception {
		// The formatter's HTTP method value must match the name of a HttpRequestWrapper.Type
		// constant exactly, or valueOf throws IllegalArgumentException.
		HttpRequestWrapper request = new HttpRequestWrapper(
				HttpRequestWrapper.Type.valueOf(this.requestFormatter.getHttpMethod().getValue()),
				this.requestFormatter.getUrl(),
				this.requestFormatter.getHeaders(),
				this.requestFormatter.getBody(),
				null,
				null,
				null
		);
		HttpResponseWrapper response;

		// The response is read at the processing step after this block, when the client is already
		// closed, so getResponse must not depend on an open client.
		try ( HttpClientWrapper client = new HttpClientWrapper()) { // Autoclose this with try-resource
			response = client.execute(request, this.httpOptions);
		} catch (HttpException | IOException e) {
			// An HttpException with an empty message is reported by its error code instead. The
			// original exception is kept as the cause.
			throw new Exception("Unable to generate access token. Response returned: " +
					((e instanceof HttpException && Util.isEmpty(e.getMessage())) ?
							((HttpException) e).getErrorCode() : e.getMessage()), e);
		}
		Map<String, Object> returnAttrs = this.responseProcessor.process(response.getResponse());
		// expires_in may be a string or a number; parse it through its string form
		Object expiresInObject = returnAttrs.get("expires_in");
		// Parsing through Double accepts both numbers and numeric strings and then truncates:
		// "3600" gives 3600, 3599.9 gives 3599, and a missing or empty value gives 0. Any other
		// text throws NumberFormatException.
		Long expiresIn = (null != expiresInObject && !expiresInObject.toString().isEmpty())
				? Double.valueOf(expiresInObject.toString()).longValue(): 0L;
		// Normalize token_type, defaulting to bearer when absent
		Object objectTokenType = returnAttrs.get("token_type");
		String tokenType = null;
		if (null == objectTokenType) {
			tokenType = "Bearer"; // assume it to be bearer
		} else {
			// The lookup key is lowercased. When the map has no non-empty entry for it, the
			// server's value is kept with its original case.
			String tokenTypeValue = OAuthConstants.AUTHZ_TYPE_MAP.get(objectTokenType.toString().toLowerCase());
			tokenType = Util.isNullOrEmpty(tokenTypeValue) ? objectTokenType.toString() : tokenTypeValue;
		}
		Object obj;
		// A missing field stays null rather than becoming the text "null". A missing access_token
		// is not rejected here.
		String accessToken = (obj = returnAttrs.get("access_token")) != null ? obj.toString() : null;
		String refreshToken = (obj = returnAttrs.get("refresh_token")) != null ? obj.toString() : null;
		String scope = (obj =returnAttrs.get("scope")) != null ? obj.toString() : null;
		// tokenInfo is replaced only after every earlier step succeeds. If any step throws, the
		// previous token stays in place.
		this.tokenInfo = new BaseOAuth2Token(accessToken, tokenType, expiresIn, refreshToken, scope);
	}

	/**
	 * A subclass's build() must assign client; init() then wires the formatter, the processor and
	 * the HTTP options into it.
	 */
	public static abstract class OAuth2TokenClientBuilder {

		protected Map<String, String> headers = new HashMap<>();
		protected Map<String, Object> requestParams = new HashMap<>();
		protected String tokenUrl;
		protected Credentials credentials;
		protected RequestFormatter requestFormatter = null;
		protected ResponseProcessor responseProcessor = null;
		protected BaseTokenClient client;
		protected Set<String> bodyAttrsToExclude = Collections.emptySet();
		protected Set<String> headersToExclude = Collections.emptySet();
		protected Map<String, Object> httpOptions = new HashMap<>();
		/**
		 * Sets the OAuth token URL to generate an access token from.
		 * @param tokenUrl The API URL of the OAuth token server (authorization server).
		 * @return Chainable builder
		 */
		public OAuth2TokenClientBuilder setTokenUrl(String tokenUrl) {
			this.tokenUrl = tokenUrl;
			return this;
		}

		/**
		 * Adds a custom header to the access token request.
		 * @param type The header name
		 * @param value The value of the header
		 * @return Chainable builder
		 */
		public OAuth2TokenClientBuilder addHeader(final String type, final String value) {
			// Putting the same name again replaces the earlier value. Both authorization helpers
			// write "Authorization", so the last call wins.
			headers.put(type, value);
			return this;
		}

		/**
		 * Adds a basic authorization header to the token request.
		 *
		 * @param user The basic header username value
		 * @param password The basic header password value
		 * @return Chainable builder
		 * @throws Exception Any exception that might occur during processing
		 */
		public OAuth2TokenClientBuilder addBasicAuthorizationHeader(String user, String password) throws Exception {
			// For user "id" and password "secret", the header is "Basic aWQ6c2VjcmV0". A null
			// argument is joined as the text "null".
			String value = user + ':' + password;
			try {
				addHeader("Authorization",
						"Basic " + Base64.encodeBytes(value.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				throw new Exception(e.getMessage(), e);
			}
			return this;
		}

		/**
		 * Adds an authorization header to the access token request with authorization type as bearer
		 * @param authzValue The value of the authz header to use alongwith bearer keyword
		 * @return Chainable builder
		 */
		public OAuth2TokenClientBuilder addBearerAuthorizationHeader(String authzValue) {
			addHeader("Authorization",
						"Bearer " + authzValue);
			return this;
		}

		/**
		 * Sets the OAuth 2 grant credentials to generate an access token from
		 * @param credentials Credentials corresponding to the grant type
		 * @return Chainable builder
		 */
		public OAuth2TokenClientBuilder setOAuthCredentials(Credentials credentials) {
			this.credentials = credentials;
			return this;
		}

		/**
		 * Adds a request parameter to the access token generation request
		 *
		 * @param paramKey The parameter name
		 * @param paramValue The parameter value
		 * @return Chainable builder
		 */
		public OAuth2TokenClientBuilder addRequestParameter(String paramKey, String paramValue) {
			requestParams.put(paramKey, paramValue);
			return this;
		}

		/**
		 * Sets the request processor with which the token generation request will be formatted.
		 * @param requestProcessor Request formatter implementing {@link RequestFormatter}
		 * @return Chainable builder
		 */
		public OAuth2TokenClientBuilder setRequestProcessor(RequestFormatter requestProcessor) {
			this.requestFormatter = requestProcessor;
			return this;
		}

		/**
		 * Sets the response processor to parse the OAuth token response with.
		 *
		 * @param responseProcessor Response formatter implementing {@link ResponseProcessor}
		 * @return Chainable builder
		 */
		public OAuth2TokenClientBuilder setResponseProcessor(ResponseProcessor responseProcessor) {
			this.responseProcessor = responseProcessor;
			return this;
		}

		/**
		 * This replaces the whole set. The default is an immutable empty set.
		 */
		public void setBodyAttrsToExclude(Set<String> bodyAttrsToExclude) {
			this.bodyAttrsToExclude = bodyAttrsToExclude;
		}

		public void setHeadersToExclude(Set<String> headersToExclude) {
			this.headersToExclude = headersToExclude;
		}

		/**
		 * Adds a HTTP option as a name-value pair for APIs on the token endpoints that may require custom HTTP options
		 *
		 * @param optionKey Name of the HTTP option
		 * @param optionValue Value of the HTTP option
		 */
		public void addHttpOption(String optionKey, Object optionValue) {
			this.httpOptions.put(optionKey, optionValue);
		}

		/**
		 * Initializes the OAuth client with the provided configuration to provide a valid access token.
		 * @return Initialized OAuth client
		 * @throws Exception Any exception that may occur during client initialization
		 */
		public final TokenGenerator init() throws Exception {
			// Order matters: build() must set client before it is used, and the defaults must be
			// filled in before the formatter is configured. The formatter's init() runs last, so
			// it sees every setting.
			validate();
			build();
			if (null == this.responseProcessor) {
				this.responseProcessor = ResponseProcessorFactory.getDefaultProcessor();
			}
			if (null == this.requestFormatter) {
				this.requestFormatter = RequestFormatterFactory.getDefaultFormatter();
			}
			this.requestFormatter.setCredentials(this.credentials);
			this.requestFormatter.setHeaders(this.headers);
			this.requestFormatter.setRequestParams(this.requestParams);
			this.requestFormatter.setUrl(this.tokenUrl);
			this.requestFormatter.setBodyAttrsToExclude(this.bodyAttrsToExclude);
			this.requestFormatter.setHeadersToExclude(this.headersToExclude);
			this.requestFormatter.init();
			this.client.setResponseProcessor(this.responseProcessor);
			this.client.setRequestFormatter(this.requestFormatter);
			// The builder and the client share this same map object, so options added to the
			// builder later also reach the client.
			this.client.httpOptions = this.httpOptions;
			return this.client;
		}

		/**
		 * The default accepts any configuration.
		 */
		protected void validate() throws Exception {
			// Implementations to validate the respective instance of OAuth client
		}

		protected abstract void build() throws Exception;
	}
}
