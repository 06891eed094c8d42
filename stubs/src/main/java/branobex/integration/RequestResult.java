// Stand-in for the host platform class branobex.integration.RequestResult (status and errors of an integration request).
package branobex.integration;

import java.util.List;
import java.util.Map;

public class RequestResult {

	private String _status;
	private List _errors;

	public RequestResult() {
	}

	public RequestResult(Map map) {
		if (map != null) {
			_status = map.get("status") == null ? null : map.get("status").toString();
			if (map.get("errors") instanceof List) _errors = (List) map.get("errors");
		}
	}

	public void setStatus(String status) { _status = status; }
	public void setErrors(List errors) { _errors = errors; }
}
