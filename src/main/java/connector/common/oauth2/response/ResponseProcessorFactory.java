package connector.common.oauth2.response;

import connector.common.JsonUtil;

import java.util.Map;

public class ResponseProcessorFactory {

	private ResponseProcessorFactory() {
	}

	/**
	 * Returns a processor that parses the answer as a JSON object.
	 */
	public static ResponseProcessor getDefaultProcessor() {
		return response -> {
			Object parsed = JsonUtil.parse(response);
			if (!(parsed instanceof Map)) {
				throw new Exception("Token response is not a JSON object: " + response);
			}
			return (Map<String, Object>) parsed;
		};
	}
}
