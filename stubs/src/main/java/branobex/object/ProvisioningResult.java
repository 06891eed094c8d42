// Stand-in for the host platform API class branobex.object.ProvisioningResult (outcome of a provisioning request).
package branobex.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.tools.Message;

public class ProvisioningResult extends BranoBexObject {

	public static final String STATUS_COMMITTED = "committed";
	public static final String STATUS_QUEUED = "queued";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_RETRY = "retry";

	private String _status;
	private List<Message> _errors;
	private List<Message> _warnings;
	private ResourceObject _object;
	private String _requestID;
	private int _retryInterval;
	private String _targetIntegration;

	public ProvisioningResult() {
	}

	// Builds a result from a map with status, requestID, errors and warnings (as written by toMap).
	public ProvisioningResult(Map map) {
		if (map == null) return;
		_status = Attributes.str(map.get("status"));
		_requestID = Attributes.str(map.get("requestID"));
		_retryInterval = Attributes.toInt(map.get("retryInterval"), 0);
		List<String> l = Attributes.strings(map.get("errors"));
		if (l != null) for (String s : l) addError(s);
		l = Attributes.strings(map.get("warnings"));
		if (l != null) for (String s : l) addWarning(s);
	}

	public String getStatus() { return _status; }
	public void setStatus(String s) { _status = s; }
	public boolean isCommitted() { return STATUS_COMMITTED.equals(_status); }
	public boolean isQueued() { return STATUS_QUEUED.equals(_status); }
	public boolean isFailed() { return STATUS_FAILED.equals(_status); }
	public boolean isRetry() { return STATUS_RETRY.equals(_status); }
	public void fail() { _status = STATUS_FAILED; }

	static Message toMessage(Object o, Message.Type type) {
		if (o instanceof Message) return (Message) o;
		if (o instanceof Throwable) {
			Throwable t = (Throwable) o;
			return new Message(type, t.getMessage() != null ? t.getMessage() : t.toString());
		}
		return new Message(type, String.valueOf(o));
	}

	public void addError(Object error) {
		if (error == null) return;
		if (_errors == null) _errors = new ArrayList<Message>();
		_errors.add(toMessage(error, Message.Type.Error));
	}
	public void addWarning(Object warning) {
		if (warning == null) return;
		if (_warnings == null) _warnings = new ArrayList<Message>();
		_warnings.add(toMessage(warning, Message.Type.Warn));
	}
	public List<Message> getErrors() { return _errors; }
	public void setErrors(List errors) {
		_errors = null;
		if (errors != null) for (Object e : errors) addError(e);
	}
	public List<Message> getWarnings() { return _warnings; }
	public void setWarnings(List warnings) {
		_warnings = null;
		if (warnings != null) for (Object w : warnings) addWarning(w);
	}

	public ResourceObject getObject() { return _object; }
	public void setObject(ResourceObject o) { _object = o; }
	public String getRequestID() { return _requestID; }
	public void setRequestID(String id) { _requestID = id; }
	public int getRetryInterval() { return _retryInterval; }
	public void setRetryInterval(Integer seconds) { _retryInterval = (seconds != null) ? seconds : 0; }
	public String getTargetIntegration() { return _targetIntegration; }
	public void setTargetIntegration(String s) { _targetIntegration = s; }

	static List<String> texts(List<Message> msgs) {
		if (msgs == null) return null;
		List<String> l = new ArrayList<String>();
		for (Message m : msgs) l.add(m.toString());
		return l;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", _status);
		if (_requestID != null) m.put("requestID", _requestID);
		if (_retryInterval != 0) m.put("retryInterval", _retryInterval);
		if (_errors != null) m.put("errors", texts(_errors));
		if (_warnings != null) m.put("warnings", texts(_warnings));
		if (_object != null) m.put("object", _object.toMap());
		return m;
	}

	public ProvisioningResult deepCopy() {
		ProvisioningResult r = new ProvisioningResult();
		r._status = _status; r._requestID = _requestID; r._retryInterval = _retryInterval; r._targetIntegration = _targetIntegration;
		r._errors = (_errors != null) ? new ArrayList<Message>(_errors) : null;
		r._warnings = (_warnings != null) ? new ArrayList<Message>(_warnings) : null;
		r._object = (_object != null) ? (ResourceObject) _object.deepCopy(null) : null;
		return r;
	}

	protected void xmlProps(Map<String, Object> p) {
		p.put("status", _status);
		p.put("requestID", _requestID);
		if (_retryInterval != 0) p.put("retryInterval", _retryInterval);
		p.put("targetIntegration", _targetIntegration);
		p.put("errors", texts(_errors));
		p.put("warnings", texts(_warnings));
		p.put("object", _object);
	}
}
