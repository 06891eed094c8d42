// Stand-in for the host platform API class branobex.object.RpcResponse (the answer of a remote agent to an RpcRequest).
package branobex.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RpcResponse extends BranoBexObject {

	private String _requestId;
	private boolean _complete = true;
	private List<String> _errors;
	private List<String> _messages;
	private Map<String, Object> _resultAttributes;

	public RpcResponse() {
	}

	public String getRequestId() { return _requestId; }
	public void setRequestId(String id) { _requestId = id; }
	public boolean isComplete() { return _complete; }
	public void setComplete(boolean b) { _complete = b; }
	public List<String> getErrors() { return _errors; }
	public void setErrors(List<String> l) { _errors = l; }
	public void addError(String e) {
		if (_errors == null) _errors = new ArrayList<String>();
		_errors.add(e);
	}
	public boolean hasErrors() { return _errors != null && !_errors.isEmpty(); }
	public List<String> getMessages() { return _messages; }
	public void setMessages(List<String> l) { _messages = l; }
	public void addMessage(String m) {
		if (_messages == null) _messages = new ArrayList<String>();
		_messages.add(m);
	}
	public boolean hasMessages() { return _messages != null && !_messages.isEmpty(); }
	public Map<String, Object> getResultAttributes() { return _resultAttributes; }
	public void setResultAttributes(Map<String, Object> m) { _resultAttributes = m; }

	protected void xmlProps(Map<String, Object> p) {
		p.put("requestId", _requestId);
		p.put("complete", _complete);
		p.put("errors", _errors);
		p.put("messages", _messages);
		p.put("resultAttributes", _resultAttributes);
	}
}
