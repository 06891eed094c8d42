// Stand-in for the host platform API class branobex.object.RpcRequest (a call to a service method on a remote agent).
package branobex.object;

import java.util.Map;

public class RpcRequest extends BranoBexObject {

	private String _service;
	private String _method;
	private String _requestId;
	private Map<String, Object> _arguments;

	public RpcRequest() {
	}

	public RpcRequest(String service, String method, Map<String, Object> arguments) {
		_service = service;
		_method = method;
		_arguments = arguments;
	}

	public String getServiceName() { return _service; }
	public void setServiceName(String s) { _service = s; }
	public String getMethod() { return _method; }
	public void setMethod(String m) { _method = m; }
	public String getRequestId() { return _requestId; }
	public void setRequestId(String id) { _requestId = id; }
	public Map<String, Object> getArguments() { return _arguments; }
	public void setArguments(Map<String, Object> a) { _arguments = a; }

	protected void xmlProps(Map<String, Object> p) {
		p.put("serviceName", _service);
		p.put("method", _method);
		p.put("requestId", _requestId);
		p.put("arguments", _arguments);
	}
}
