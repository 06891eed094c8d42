/*
 * Turns an EndPoint template into a concrete HTTP request by filling $name$ placeholders in its
 * URL, headers and other strings. init reads the context URL, previous response map, application
 * attributes, data map, pagination info and a clone of the EndPoint from a parameter map, and
 * every other method reads those fields, so init has to run first. getTokenMap splits a string on
 * $ and resolves each name through searchValue, which picks a source from the name's prefix.
 * buildUrl, buildHeader, replacePlaceholderFromFormData and replacePlaceholder then splice the
 * values in, each with its own rules for encoding, quoting and unresolved names.
 */
package branobex.connector.webservices;

import com.google.gson.Gson;

import connector.common.Util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.webservices.paging.PaginationInfo;
import branobex.object.Attributes;

@SuppressWarnings("unchecked")
public abstract class AbstractHttpRequestBuilder implements HttpRequestBuilder {

	private static final Log		LOG								= LogFactory.getLog(AbstractHttpRequestBuilder.class);

	protected static final String	DEFAULT_PLACEHOLDER				= "$";
	protected static final String	DEFAULT_SEPERATOR				= ".";
	protected static final String	DOUBLE_QUOTE					= "\"";
	protected static final String	DOUBLE_QUOTE_WITH_ESCAPE_CHAR	= "\\\"";
	/**
	 * Sentinel that replacePlaceholderFromFormData returns for an unresolved placeholder;
	 * removeNullOrEmptyFormData deletes map entries whose value equals it.
	 */
	protected static final String	FORM_DATA_TO_BE_REMOVED			= "$NULL$";

	protected String				contextUrl;
	protected EndPoint				endPoint;
	protected PaginationInfo		paginationInfo;
	protected Map<String, Object>	preResponseMap;
	protected Attributes<String,Object>	appAttributes;
	protected Map<String, Object>	dataMap;
	/**
	 * Stays null unless a subclass assigns it; while null, response values become text through
	 * toString and no cleanup of leftover placeholders runs.
	 */
	protected ValueConverter valueConverter;

	protected void init(Map<String, Object> parameters) throws CloneNotSupportedException {
		contextUrl = (String) parameters.get("request_contextURL");
		preResponseMap = (Map<String, Object>) parameters.get("request_preResponseMap");
		appAttributes = (Attributes) parameters.get("request_appAttributes");
		dataMap = (Map<String, Object>) parameters.get("request_dataMap");
		// The builder works on a clone of the supplied EndPoint, so setFullUrl and setAttribute
		// change the clone, not the object held in parameters.
		endPoint = (EndPoint) ((EndPoint) parameters.get("request_endPoint")).clone();
		boolean isQuotesEnabled = appAttributes.getBoolean("isQuotesEnabled");
		endPoint.setAttribute("isQuotesEnabled", isQuotesEnabled);
		paginationInfo = (PaginationInfo) parameters.get("paginationInfo");
	}

	/*
	 * Building URL for each request of pagination i.e. for each offset value
	 */
	protected void buildUrl() throws ConnectorException {

		String url = (String) appAttributes.get("genericWebServiceBaseUrl");
		try {
			// Base and context URL are joined when both are present; with only a context URL it is
			// used alone, otherwise the base URL stays as it is.
			if (Util.isNotNullOrEmpty(url) && Util.isNotNullOrEmpty(contextUrl)) {
				url = url + contextUrl;
			} else if (Util.isNotNullOrEmpty(contextUrl)) {
				url = contextUrl;
			}

			// XML entities are decoded before substitution, e.g. "&amp;" becomes "&".
			url = StringEscapeUtils.unescapeXml(url);

			Map<String, Object> tokenMap = getTokenMap(url);
			if (!Util.isEmpty(tokenMap)) {

				Set<Entry<String, Object>> entryTokenSet = tokenMap.entrySet();
				for (Iterator<Entry<String, Object>> itrToken = entryTokenSet.iterator(); itrToken.hasNext();) {
					Entry<String, Object> entry = itrToken.next();
					if (null != entry.getValue()) {
						// Each value is URL-encoded as UTF-8 before replacing $name$, e.g.
						// "/users?start=$offset$" with offset 50 becomes "/users?start=50" and a
						// value "a b" goes in as "a+b". Placeholders that resolve to null stay in
						// the URL untouched.
						url = url.replace(DEFAULT_PLACEHOLDER + entry.getKey() + DEFAULT_PLACEHOLDER, URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8.name()));
					}

				}

			}

		} catch (ConnectorException e) {
			// ConnectorException passes through unchanged, while any other failure, such as an
			// encoding error, is wrapped in one.
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), e);
		}

		endPoint.setFullUrl(url);
	}

	/**
	 * The prefix before the first dot picks the source and is matched case-insensitively, while
	 * the rest is a case-sensitive key, e.g. "Plan.userId" reads dataMap key "userId". Null is
	 * returned when no branch matches or the map a branch needs is empty.
	 */
	private Object searchValue(String value) throws ConnectorException {

		try {
			String newTokenValue = returnNewTokenValue(value);

			Object newValue = null;
			String strValue = null;
			String lowerCaseValue = value.toLowerCase();

			if (lowerCaseValue.startsWith("application.")) {
				strValue = objectConversionToString(appAttributes.get(newTokenValue));
				return strValue;
			} else if (lowerCaseValue.startsWith("response.") && !Util.isEmpty(preResponseMap)) {
				newValue = preResponseMap.get(newTokenValue);
				if (newValue != null) {
					// Response values go through valueConverter when one is set, and its result is
					// cast to String.
					strValue = null != valueConverter ? (String) valueConverter.convert(newValue) : newValue.toString();
				}
				return strValue;
			} else if (lowerCaseValue.startsWith("body.")) {
				Map<String, String> bodyMap = endPoint.getBody();
				if (!Util.isEmpty(bodyMap)) {
					strValue = objectConversionToString(bodyMap.get(newTokenValue));
				}
				return strValue;
			} else if (lowerCaseValue.startsWith("header.")) {
				Map<String, String> headerMap = endPoint.getHeader();
				if (!Util.isEmpty(headerMap)) {
					strValue = objectConversionToString(headerMap.get(newTokenValue));
				}
				return strValue;
			} else if (lowerCaseValue.startsWith("plan.") && !Util.isEmpty(dataMap)) {
				Object obj = dataMap.get(newTokenValue);
				// With quotes enabled, Boolean, number or List plan values are returned as
				// objects, which lets replacePlaceholder and replacePlaceholderFromFormData insert
				// them without quotes.
				if (appAttributes.getBoolean("isQuotesEnabled") && Util.isBooleanOrNumberOrList(obj)) {
					return obj;
				}
				strValue = objectConversionToString(obj);
				return strValue;
			} else if (lowerCaseValue.startsWith("getobject.") && !Util.isEmpty(dataMap)) {
				strValue = objectConversionToString(dataMap.get(newTokenValue));
				return strValue;
			} else if (lowerCaseValue.startsWith("authenticate.") && !Util.isEmpty(dataMap)) {
				strValue = objectConversionToString(dataMap.get(newTokenValue));
				return strValue;
			} else if ("offset".equalsIgnoreCase(value) || "limit".equalsIgnoreCase(value)) {
				if (null != paginationInfo) {
					Object val = paginationInfo.getVariableMap().get(value);
					if (null != val) {
						strValue = objectConversionToString(val);
						return strValue;
					} else if ("offset".equalsIgnoreCase(value) || "limit".equalsIgnoreCase(value)) {
						strValue = String.valueOf(0);
						return strValue;
					}
				} else {
					strValue = "offset".equalsIgnoreCase(value) ? String.valueOf(endPoint.getPagingInitialOffset()) : String.valueOf(endPoint.getPagingSize());
					return strValue;
				}
			}

			return strValue;

		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * Drops the first dot-separated segment: "application.a.b" gives "a.b" and "plan.id" gives
	 * "id", while a name with no dot yields no text.
	 */
	private static String returnNewTokenValue(String value) {

		String newTokenValue = "";
		String[] token = value.split("\\" + DEFAULT_SEPERATOR);

		// split returns no elements only for input made entirely of dots, such as "..", which is
		// logged.
		if (token.length == 0) {
			LOG.error("Invalid value for search :" + value);
		} else if (token.length != 2) {
			int i = 0;
			for (String strToken : token) {
				if (i > 0) {
					if (i == 1) {
						newTokenValue = strToken;
					} else {
						newTokenValue += DEFAULT_SEPERATOR + strToken;
					}
				}
				i++;
			}

		} else {
			newTokenValue = token[1];
		}

		return newTokenValue;
	}

	/**
	 * Boolean, Integer, Float and Long go through their text helpers, a List becomes JSON via
	 * Gson, e.g. [1, 2] gives "[1,2]", and anything else, null included, goes to Util.otos.
	 */
	protected static String objectConversionToString(Object obj) {
		String strValue = new String();
		if (obj instanceof Boolean) {
			strValue = String.valueOf(obj);
		} else if (obj instanceof Integer) {
			strValue = Util.itoa(((Integer) obj).intValue());
		} else if (obj instanceof Float) {
			strValue = branobex.tools.Util.ftoa(((Float) obj).floatValue());
		} else if (obj instanceof Long) {
			strValue = branobex.tools.Util.ltoa(((Long) obj).longValue());
		} else if (obj instanceof List<?>) {
			Gson gson = new Gson();
			strValue = gson.toJson(obj);
		} else {
			strValue = Util.otos(obj);
		}
		return strValue;
	}

	/**
	 * Header values are first XML-unescaped in place, then each value containing $ is resolved.
	 * Results gather in attribueMap, are merged into the header map after the scan, and entries
	 * left holding the removal sentinel are dropped.
	 */
	protected EndPoint buildHeader() throws ConnectorException {

		Map<String, String> headerMap = endPoint.getHeader();
		Map<String, String> attribueMap = new HashMap<String, String>();

		if (!Util.isEmpty(headerMap)) {

			for (String key : headerMap.keySet()) {
				headerMap.put(key, StringEscapeUtils.unescapeXml(headerMap.get(key)));
			}

			Set<Entry<String, String>> entryHeaderSet = headerMap.entrySet();

			for (Iterator<Entry<String, String>> itrHeader = entryHeaderSet.iterator(); itrHeader.hasNext();) {

				Entry<String, String> entry = itrHeader.next();
				String value = entry.getValue();

				if (!Util.isEmpty(value) && value.contains(DEFAULT_PLACEHOLDER)) {

					Object tokenValue = null;

					// For Authorization only the second word of a two-word template is resolved
					// and the scheme word is kept: "Bearer $application.accessToken$" whose value
					// is "Bearer xyz" or plain "xyz" becomes "Bearer xyz" either way.
					if (entry.getKey().equals("Authorization")) {

						String[] tokenSplit = entry.getValue().trim().split(" ");

						boolean override = false;
						if (tokenSplit.length == 2) {
							value = tokenSplit[1];
							override = true;
						}

						tokenValue = replacePlaceholderFromFormData(value);

						if (tokenValue != null) {
							if (override && !FORM_DATA_TO_BE_REMOVED.equals(tokenValue)) {
								String[] internalSplit = tokenValue.toString().split(" ");
								if (internalSplit.length == 2) {
									tokenValue = tokenSplit[0] + " " + internalSplit[1];
								} else {
									tokenValue = tokenSplit[0] + " " + internalSplit[0];
								}

							} else {
								tokenValue.toString();
							}

						}

					} else {
						tokenValue = replacePlaceholderFromFormData(value);
					}
					attribueMap.put(entry.getKey(), tokenValue != null ? tokenValue.toString() : null);

				}
			}

			headerMap.putAll(attribueMap);
			headerMap = (Map<String, String>) removeNullOrEmptyFormData(headerMap);
			endPoint.setHeader(headerMap);
		} else {
			// A missing or empty header map is replaced by a fresh empty one, so the endpoint
			// holds a map either way.
			endPoint.setHeader(new HashMap<String, String>());
		}

		return endPoint;

	}

	/**
	 * Returns as soon as one placeholder resolves to non-blank text; an unresolved one logs a
	 * warning and sets the result to the removal sentinel. With quotes enabled, a Boolean or
	 * number plan value is returned as the object itself and a List as JSON, unless the template
	 * starts with a double quote, in which case only the value's text is returned.
	 */
	protected Object replacePlaceholderFromFormData(String value) throws ConnectorException {

		try {

			Map<String, Object> tokenMap = getTokenMap(value);
			Set<Entry<String, Object>> entryTokenSet = tokenMap.entrySet();

			for (Iterator<Entry<String, Object>> itrToken = entryTokenSet.iterator(); itrToken.hasNext();) {
				Entry<String, Object> entry = itrToken.next();
				Object tokenValue = entry.getValue();
				String tokenKey = entry.getKey();

				if (isObjectNotNullorEmptyString(tokenValue)) {

					if (tokenKey.toLowerCase().startsWith("plan.") && Util.isBooleanOrNumberOrList(tokenValue) && appAttributes.getBoolean("isQuotesEnabled")) {
						if (!value.startsWith(DOUBLE_QUOTE)) {
							return (tokenValue instanceof List<?>) ? objectConversionToString(tokenValue) : tokenValue;
						}
						return tokenValue.toString();
					} else {
						return value.replace(DEFAULT_PLACEHOLDER + tokenKey + DEFAULT_PLACEHOLDER, tokenValue.toString());
					}
				} else {
					LOG.warn("Replace Value : " + value + " not found for " + tokenKey + ". Please check operation configuration " + endPoint);
					value = FORM_DATA_TO_BE_REMOVED;
				}
			}
			return value;

		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), e);
		}

	}

	protected Map<String, Object> getTokenMap(String value) throws ConnectorException {

		// Every odd segment between '$' delimiters is a placeholder name
		String[] replacetoken = value.split("\\" + DEFAULT_PLACEHOLDER);
		Map<String, Object> tokenMap = new HashMap<String, Object>();

		// For "a/$plan.id$/b" the split gives "a/", "plan.id" and "/b", so only "plan.id" is
		// resolved; keys hold names without the $ signs, and a name used twice is resolved once.
		for (int i = 0, replacetokenLength = replacetoken.length; i < replacetokenLength; i++) {
			if (i % 2 == 1) {
				Object tokenValue = searchValue(replacetoken[i]);
				tokenMap.put(replacetoken[i], tokenValue);
			}
		}

		return tokenMap;
	}

	protected static boolean isObjectNotNullorEmptyString(Object tokenValue) {
		// Text made only of whitespace counts as empty.
		return null != tokenValue && tokenValue.toString().trim().length() != 0;
	}

	protected static Map<String, ?> removeNullOrEmptyFormData(Map<String, ?> dataMap) {
		// Entries are deleted through the iterator during the scan, and the same map instance is
		// changed and returned.
		for (Iterator<?> iterator = dataMap.entrySet().iterator(); iterator.hasNext();) {
			@SuppressWarnings("unchecked")
			Entry<String, ?> entry = (Entry<String, ?>) iterator.next();
			if (FORM_DATA_TO_BE_REMOVED.equals(entry.getValue())) {
				iterator.remove();
			}
		}
		return dataMap;
	}

	/**
	 * Fills every resolved placeholder in the string and removes each filled one from tokenMap, so
	 * only unresolved names reach cleanupMissingPlaceholders.
	 */
	protected String replacePlaceholder(String value) throws ConnectorException {

		try {

			Map<String, Object> tokenMap = getTokenMap(value);
			Set<Entry<String, Object>> entryTokenSet = tokenMap.entrySet();

			for (Iterator<Entry<String, Object>> itrToken = entryTokenSet.iterator(); itrToken.hasNext();) {
				Entry<String, Object> entry = itrToken.next();
				Object tokenValue = entry.getValue();
				String tokenKey = entry.getKey();
				// An application.accesstoken value such as "Bearer abc" is cut to its second word
				// "abc"; the key match is case-sensitive.
				if (tokenKey.contains("application.accesstoken") && !Util.isEmpty((String) tokenValue)) {
					String[] split = ((String) tokenValue).split(" ");
					if (split.length == 2) {
						tokenValue = split[1];
					}
				}
				if (isObjectNotNullorEmptyString(tokenValue)) {

					// With quotes enabled, Boolean, number or List plan values replace the
					// placeholder together with its surrounding quotes, escaped form first, then
					// plain: a quoted $plan.count$ with count 5 becomes the bare 5.
					if (tokenKey.toLowerCase().startsWith("plan.") && Util.isBooleanOrNumberOrList(tokenValue) && appAttributes.getBoolean("isQuotesEnabled")) {
						if (tokenValue instanceof List<?>) {
							tokenValue = objectConversionToString(tokenValue);
						}
						value = value.replace(DOUBLE_QUOTE_WITH_ESCAPE_CHAR + DEFAULT_PLACEHOLDER + tokenKey + DEFAULT_PLACEHOLDER + DOUBLE_QUOTE_WITH_ESCAPE_CHAR, tokenValue.toString());
						value = value.replace(DOUBLE_QUOTE + DEFAULT_PLACEHOLDER + tokenKey + DEFAULT_PLACEHOLDER + DOUBLE_QUOTE, tokenValue.toString());
					} else {
						value = value.replace(DEFAULT_PLACEHOLDER + tokenKey + DEFAULT_PLACEHOLDER, tokenValue.toString());
					}
					itrToken.remove();
				}

			}

			// Runs only when some placeholders stayed unresolved and a converter exists.
			if (!tokenMap.isEmpty() && null != valueConverter) {
				value = (String) valueConverter.cleanupMissingPlaceholders(value, tokenMap);
			}

			return value;

		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * Subclass hook: convert turns response values into text in searchValue, and
	 * cleanupMissingPlaceholders receives the final string plus the placeholders still unresolved.
	 */
	protected abstract class ValueConverter {
		abstract Object convert(Object value);

		abstract Object cleanupMissingPlaceholders(String newValue, Map<String, Object> tokenList);
	}
}
