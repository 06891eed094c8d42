package connector.common.oauth2.response;

import java.util.Map;

/**
 * Reads the token server's answer into its fields (access_token, token_type, expires_in, ...).
 */
public interface ResponseProcessor {

	Map<String, Object> process(String response) throws Exception;
}
