package connector.common.oauth2.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OAuthConstants {

	/**
	 * Lowercased token_type value of a token response to the form used in an Authorization header,
	 * e.g. "bearer" to "Bearer".
	 */
	public static final Map<String, String> AUTHZ_TYPE_MAP;

	static {
		Map<String, String> map = new HashMap<String, String>();
		for (TokenType type : TokenType.values()) {
			map.put(type.toString().toLowerCase(), type.toString());
		}
		AUTHZ_TYPE_MAP = Collections.unmodifiableMap(map);
	}
}
