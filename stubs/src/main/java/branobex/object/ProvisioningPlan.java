// Stand-in for the host platform API class branobex.object.ProvisioningPlan (a set of changes to make on targets).
package branobex.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ProvisioningPlan extends BranoBexObject {

	// Name of the host's own application in a plan.
	public static final String APP_IDM = "BranoBex";

	public enum ObjectOperation { Create, Modify, Delete, Enable, Disable, Lock, Unlock }
	public enum Operation { Set, Add, Remove, Revoke, Retain }

	private String _nativeIdentity;
	private Identity _identity;
	private List<Identity> _requesters;
	private List<AccountRequest> _accounts = new ArrayList<AccountRequest>();
	private List<ObjectRequest> _objects = new ArrayList<ObjectRequest>();
	private Attributes<String, Object> _arguments;
	private ProvisioningResult _result;

	public ProvisioningPlan() {
	}

	// A copy of every request of the other plan.
	public ProvisioningPlan(ProvisioningPlan src) {
		_nativeIdentity = src._nativeIdentity;
		_identity = src._identity;
		_requesters = (src._requesters != null) ? new ArrayList<Identity>(src._requesters) : null;
		for (AccountRequest r : src._accounts) _accounts.add((AccountRequest) r.cloneRequest());
		for (ObjectRequest r : src._objects) _objects.add((ObjectRequest) r.cloneRequest());
		_arguments = (src._arguments != null) ? Application.copyAttributes(src._arguments) : null;
		_result = (src._result != null) ? src._result.deepCopy() : null;
	}

	// Builds the plan from a map as written by toMap.
	@SuppressWarnings("unchecked")
	public ProvisioningPlan(Map map) {
		if (map == null) return;
		_nativeIdentity = Attributes.str(map.get("nativeIdentity"));
		if (map.get("accounts") instanceof List)
			for (Object o : (List<Object>) map.get("accounts")) _accounts.add((AccountRequest) fromMap(new AccountRequest(), (Map) o));
		if (map.get("objectRequests") instanceof List)
			for (Object o : (List<Object>) map.get("objectRequests")) _objects.add((ObjectRequest) fromMap(new ObjectRequest(), (Map) o));
		if (map.get("arguments") instanceof Map) _arguments = new Attributes<String, Object>((Map<String, Object>) map.get("arguments"));
		if (map.get("result") instanceof Map) _result = new ProvisioningResult((Map) map.get("result"));
	}

	@SuppressWarnings("unchecked")
	static AbstractRequest fromMap(AbstractRequest r, Map m) {
		r._application = Attributes.str(m.get("application"));
		r._instance = Attributes.str(m.get("instance"));
		r._nativeIdentity = Attributes.str(m.get("nativeIdentity"));
		r._type = Attributes.str(m.get("type"));
		if (m.get("op") != null) r._op = ObjectOperation.valueOf(m.get("op").toString());
		if (m.get("arguments") instanceof Map) r._arguments = new Attributes<String, Object>((Map<String, Object>) m.get("arguments"));
		if (m.get("result") instanceof Map) r._result = new ProvisioningResult((Map) m.get("result"));
		if (m.get("attributeRequests") instanceof List)
			for (Object o : (List<Object>) m.get("attributeRequests")) r.add((AttributeRequest) fromMap(new AttributeRequest(), (Map) o));
		if (m.get("permissionRequests") instanceof List)
			for (Object o : (List<Object>) m.get("permissionRequests")) r.add((PermissionRequest) fromMap(new PermissionRequest(), (Map) o));
		return r;
	}

	@SuppressWarnings("unchecked")
	static GenericRequest fromMap(GenericRequest g, Map m) {
		g._name = Attributes.str(m.get("name"));
		if (m.get("op") != null) g._op = Operation.valueOf(m.get("op").toString());
		g._value = m.get("value");
		if (m.get("args") instanceof Map) g._args = new Attributes<String, Object>((Map<String, Object>) m.get("args"));
		if (m.get("result") instanceof Map) g._result = new ProvisioningResult((Map) m.get("result"));
		return g;
	}

	// Whether an attribute of this name holds a secret value (passwords and the like).
	public static boolean isSecret(String name) {
		if (name == null) return false;
		String n = name.toLowerCase();
		return n.contains("password") || n.contains("passwd") || n.contains("secret");
	}

	public String getNativeIdentity() { return _nativeIdentity; }
	public void setNativeIdentity(String s) { _nativeIdentity = s; }
	public Identity getIdentity() { return _identity; }
	public void setIdentity(Identity i) { _identity = i; }
	public List<Identity> getRequesters() { return _requesters; }
	public void setRequesters(List<Identity> l) { _requesters = l; }

	public List<AccountRequest> getAccountRequests() { return _accounts; }
	public void setAccountRequests(List<AccountRequest> l) { _accounts = (l != null) ? l : new ArrayList<AccountRequest>(); }
	public List<AccountRequest> getAccountRequests(String application) {
		List<AccountRequest> l = new ArrayList<AccountRequest>();
		for (AccountRequest r : _accounts)
			if (application != null && application.equals(r.getApplication())) l.add(r);
		return l;
	}
	public AccountRequest getAccountRequest(String application) {
		List<AccountRequest> l = getAccountRequests(application);
		return l.isEmpty() ? null : l.get(0);
	}
	public AccountRequest getIDMAccountRequest() { return getAccountRequest(APP_IDM); }
	public List<ObjectRequest> getObjectRequests() { return _objects; }
	public void setObjectRequests(List<ObjectRequest> l) { _objects = (l != null) ? l : new ArrayList<ObjectRequest>(); }
	public void add(AccountRequest r) { if (r != null) _accounts.add(r); }
	public void add(ObjectRequest r) { if (r != null) _objects.add(r); }
	public void addObjectRequest(ObjectRequest r) { add(r); }
	public void addRequest(AbstractRequest r) {
		if (r instanceof AccountRequest) add((AccountRequest) r);
		else if (r instanceof ObjectRequest) add((ObjectRequest) r);
	}
	public void remove(AbstractRequest r) { _accounts.remove(r); _objects.remove(r); }
	public List<AbstractRequest> getAllRequests() {
		List<AbstractRequest> l = new ArrayList<AbstractRequest>(_accounts);
		l.addAll(_objects);
		return l;
	}
	public List<String> getApplicationNames() {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (AbstractRequest r : getAllRequests()) if (r.getApplication() != null) names.add(r.getApplication());
		return new ArrayList<String>(names);
	}

	public Attributes<String, Object> getArguments() { return _arguments; }
	public void setArguments(Attributes<String, Object> a) { _arguments = a; }
	public Object get(String name) { return (_arguments != null) ? _arguments.get(name) : null; }
	public String getString(String name) { return (_arguments != null) ? _arguments.getString(name) : null; }
	public void put(String name, Object value) {
		if (_arguments == null) _arguments = new Attributes<String, Object>();
		_arguments.put(name, value);
	}

	public ProvisioningResult getResult() { return _result; }
	public void setResult(ProvisioningResult r) { _result = r; }

	public Object deepCopy(Object context) { return new ProvisioningPlan(this); }

	// A copy for logging, with secret attribute values and arguments masked.
	public static ProvisioningPlan getLoggingPlan(ProvisioningPlan src) {
		if (src == null) return null;
		ProvisioningPlan p = new ProvisioningPlan(src);
		for (AbstractRequest r : p.getAllRequests()) {
			for (AttributeRequest a : r.getAttributeRequests()) {
				if (isSecret(a.getName()) && a.getValue() != null) a.setValue("********");
				maskSecrets(a.getArgs());
			}
			maskSecrets(r.getArguments());
		}
		maskSecrets(p._arguments);
		return p;
	}

	static void maskSecrets(Map<String, Object> m) {
		if (m != null)
			for (Map.Entry<String, Object> e : m.entrySet())
				if (e.getValue() != null && isSecret(e.getKey())) e.setValue("********");
	}

	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (_nativeIdentity != null) m.put("nativeIdentity", _nativeIdentity);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (AccountRequest r : _accounts) l.add(r.toMap());
		m.put("accounts", l);
		l = new ArrayList<Map<String, Object>>();
		for (ObjectRequest r : _objects) l.add(r.toMap());
		m.put("objectRequests", l);
		if (_arguments != null) m.put("arguments", _arguments);
		if (_result != null) m.put("result", _result.toMap());
		return m;
	}

	protected void xmlProps(Map<String, Object> p) {
		p.put("nativeIdentity", _nativeIdentity);
		p.put("arguments", _arguments);
		p.put("accountRequests", _accounts);
		p.put("objectRequests", _objects);
		p.put("result", _result);
	}

	public static abstract class AbstractRequest extends BranoBexObject implements Cloneable {

		protected String _application;
		protected String _unmappedApplication;
		protected String _instance;
		protected String _nativeIdentity;
		protected ObjectOperation _op;
		protected String _trackingId;
		protected String _type;
		protected List<AttributeRequest> _attributeRequests = new ArrayList<AttributeRequest>();
		protected List<PermissionRequest> _permissionRequests = new ArrayList<PermissionRequest>();
		protected Attributes<String, Object> _arguments;
		protected ProvisioningResult _result;

		public ObjectOperation getOp() { return _op; }
		public void setOp(ObjectOperation op) { _op = op; }
		public String getTrackingId() { return _trackingId; }
		public void setTrackingId(String s) { _trackingId = s; }
		public String getApplication() { return _application; }
		public void setApplication(String s) { _application = s; }
		public String getApplicationName() { return _application; }
		public String getUnmappedApplication() { return _unmappedApplication; }
		public void setUnmappedApplication(String s) { _unmappedApplication = s; }
		public String getInstance() { return _instance; }
		public void setInstance(String s) { _instance = s; }
		public String getNativeIdentity() { return _nativeIdentity; }
		public void setNativeIdentity(String s) { _nativeIdentity = s; }
		public String getType() { return _type; }
		public void setType(String s) { _type = s; }
		// Without a type an AccountRequest is about an account and an ObjectRequest about a group.
		public boolean isAccountRequest() { return (_type == null) ? (this instanceof AccountRequest) : Application.SCHEMA_ACCOUNT.equals(_type); }
		public boolean isGroupRequest() { return !isAccountRequest(); }

		public List<AttributeRequest> getAttributeRequests() { return _attributeRequests; }
		public void setAttributeRequests(List<AttributeRequest> l) { _attributeRequests = (l != null) ? l : new ArrayList<AttributeRequest>(); }
		public List<AttributeRequest> getAttributeRequests(String name) {
			List<AttributeRequest> l = new ArrayList<AttributeRequest>();
			for (AttributeRequest a : _attributeRequests) if (name != null && name.equals(a.getName())) l.add(a);
			return l;
		}
		public AttributeRequest getAttributeRequest(String name) {
			List<AttributeRequest> l = getAttributeRequests(name);
			return l.isEmpty() ? null : l.get(0);
		}
		public List<PermissionRequest> getPermissionRequests() { return _permissionRequests.isEmpty() ? null : _permissionRequests; } // null when none, as the host gives it
		public void setPermissionRequests(List<PermissionRequest> l) { _permissionRequests = (l != null) ? l : new ArrayList<PermissionRequest>(); }
		public PermissionRequest getPermissionRequest(String target) {
			for (PermissionRequest p : _permissionRequests) if (target != null && target.equals(p.getTarget())) return p;
			return null;
		}
		public void add(AttributeRequest a) { if (a != null) _attributeRequests.add(a); }
		public void add(PermissionRequest p) { if (p != null) _permissionRequests.add(p); }
		public void add(GenericRequest g) {
			if (g instanceof AttributeRequest) add((AttributeRequest) g);
			else if (g instanceof PermissionRequest) add((PermissionRequest) g);
		}
		public void addAll(List<? extends GenericRequest> l) { if (l != null) for (GenericRequest g : l) add(g); }
		public void remove(GenericRequest g) { _attributeRequests.remove(g); _permissionRequests.remove(g); }
		public boolean isEmpty() { return _attributeRequests.isEmpty() && _permissionRequests.isEmpty(); }

		public Attributes<String, Object> getArguments() { return _arguments; }
		public void setArguments(Attributes<String, Object> a) { _arguments = a; }
		public Object getArgument(String name) { return (_arguments != null) ? _arguments.get(name) : null; }
		public Object get(String name) { return getArgument(name); }
		public String getString(String name) { return Attributes.str(getArgument(name)); }
		public void addArgument(String name, Object value) {
			if (_arguments == null) _arguments = new Attributes<String, Object>();
			_arguments.put(name, value);
		}
		public ProvisioningResult getResult() { return _result; }
		public void setResult(ProvisioningResult r) { _result = r; }

		// A new empty request of the same kind.
		public abstract AbstractRequest instantiate();

		// Copies everything but the attribute and permission requests and the result.
		public void cloneRequestProperties(AbstractRequest src) {
			_application = src._application; _unmappedApplication = src._unmappedApplication; _instance = src._instance;
			_nativeIdentity = src._nativeIdentity; _op = src._op; _type = src._type; _trackingId = src._trackingId;
			_arguments = (src._arguments != null) ? Application.copyAttributes(src._arguments) : null;
		}

		// A copy with copies of the attribute and permission requests.
		public AbstractRequest cloneRequest() {
			AbstractRequest r = instantiate();
			r.cloneRequestProperties(this);
			for (AttributeRequest a : _attributeRequests) r._attributeRequests.add(new AttributeRequest(a));
			for (PermissionRequest p : _permissionRequests) r._permissionRequests.add((PermissionRequest) p.clone());
			r._result = (_result != null) ? _result.deepCopy() : null;
			return r;
		}

		public Object deepCopy(Object context) { return cloneRequest(); }

		public Map<String, Object> toMap() {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("application", _application);
			if (_instance != null) m.put("instance", _instance);
			m.put("nativeIdentity", _nativeIdentity);
			m.put("op", (_op != null) ? _op.name() : null);
			if (_type != null) m.put("type", _type);
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (AttributeRequest a : _attributeRequests) l.add(a.toMap());
			m.put("attributeRequests", l);
			l = new ArrayList<Map<String, Object>>();
			for (PermissionRequest p : _permissionRequests) l.add(p.toMap());
			m.put("permissionRequests", l);
			if (_arguments != null) m.put("arguments", _arguments);
			if (_result != null) m.put("result", _result.toMap());
			return m;
		}

		protected void xmlProps(Map<String, Object> p) {
			p.put("application", _application);
			p.put("instance", _instance);
			p.put("nativeIdentity", _nativeIdentity);
			p.put("op", _op);
			p.put("type", _type);
			p.put("arguments", _arguments);
			p.put("attributeRequests", _attributeRequests);
			p.put("permissionRequests", _permissionRequests);
			p.put("result", _result);
		}
	}

	public static class AccountRequest extends AbstractRequest {

		// The account operations under their older names; they map one to one onto ObjectOperation.
		public enum Operation { Create, Modify, Delete, Enable, Disable, Lock, Unlock }

		public AccountRequest() {
		}

		public AccountRequest(ObjectOperation op, String application, String instance, String nativeIdentity) {
			_op = op;
			_application = application;
			_instance = instance;
			_nativeIdentity = nativeIdentity;
		}

		public AccountRequest(ObjectOperation op, String application, String nativeIdentity) {
			this(op, application, null, nativeIdentity);
		}

		public AccountRequest(Operation op, String application, String instance, String nativeIdentity) {
			this((op != null) ? ObjectOperation.valueOf(op.name()) : null, application, instance, nativeIdentity);
		}

		public Operation getOperation() { return (_op != null) ? Operation.valueOf(_op.name()) : null; }
		public void setOperation(Operation op) { _op = (op != null) ? ObjectOperation.valueOf(op.name()) : null; }

		public AbstractRequest instantiate() { return new AccountRequest(); }
	}

	public static class ObjectRequest extends AbstractRequest {

		public ObjectRequest() {
		}

		public ObjectRequest(ObjectOperation op, String application, String type, String nativeIdentity) {
			_op = op;
			_application = application;
			_type = type;
			_nativeIdentity = nativeIdentity;
		}

		public AbstractRequest instantiate() { return new ObjectRequest(); }
	}

	public static class GenericRequest extends BranoBexObject implements Cloneable {

		protected Operation _op;
		protected Object _value;
		protected String _unmappedName;
		protected Attributes<String, Object> _args;
		protected ProvisioningResult _result;

		public Operation getOp() { return _op; }
		public void setOp(Operation op) { _op = op; }
		public Operation getOperation() { return _op; }
		public void setOperation(Operation op) { _op = op; }
		public Object getValue() { return _value; }
		public void setValue(Object v) { _value = v; }
		public String getUnmappedName() { return _unmappedName; }
		public void setUnmappedName(String s) { _unmappedName = s; }
		public Attributes<String, Object> getArgs() { return _args; }
		public void setArgs(Attributes<String, Object> a) { _args = a; }
		public Attributes<String, Object> getArguments() { return _args; }
		public void setArguments(Attributes<String, Object> a) { _args = a; }
		public Object get(String arg) { return (_args != null) ? _args.get(arg) : null; }
		public String getString(String arg) { return Attributes.str(get(arg)); }
		public boolean getBoolean(String arg) { return Attributes.bool(get(arg), false); }
		public Object remove(String arg) { return (_args != null) ? _args.remove(arg) : null; }
		// The value as text, a list as its comma separated values.
		public String getValueXmlAttribute() { return Attributes.str(_value); }
		public void put(String arg, Object value) {
			if (_args == null) _args = new Attributes<String, Object>();
			_args.put(arg, value);
		}
		public ProvisioningResult getResult() { return _result; }
		public void setResult(ProvisioningResult r) { _result = r; }

		// A copy with its own arguments and list value.
		@SuppressWarnings("unchecked")
		public Object clone() {
			try {
				GenericRequest g = (GenericRequest) super.clone();
				g._args = (_args != null) ? Application.copyAttributes(_args) : null;
				if (_value instanceof List) g._value = new ArrayList<Object>((List<Object>) _value);
				g._result = (_result != null) ? _result.deepCopy() : null;
				return g;
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		public Map<String, Object> toMap() {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("name", _name);
			m.put("op", (_op != null) ? _op.name() : null);
			m.put("value", _value);
			if (_args != null) m.put("args", _args);
			if (_result != null) m.put("result", _result.toMap());
			return m;
		}

		protected void xmlProps(Map<String, Object> p) {
			p.put("name", _name);
			p.put("op", _op);
			p.put("value", _value);
			p.put("args", _args);
			p.put("result", _result);
		}
	}

	public static class AttributeRequest extends GenericRequest {

		public AttributeRequest() {
		}

		public AttributeRequest(String name, Operation op, Object value) {
			_name = name;
			_op = op;
			_value = value;
		}

		public AttributeRequest(String name, Object value) {
			this(name, Operation.Set, value);
		}

		public AttributeRequest(AttributeRequest src) {
			AttributeRequest c = (AttributeRequest) src.clone();
			_name = c._name; _op = c._op; _value = c._value; _unmappedName = c._unmappedName; _args = c._args; _result = c._result;
		}
	}

	public static class PermissionRequest extends GenericRequest {

		public PermissionRequest() {
		}

		public PermissionRequest(String target, Operation op, Object rights) {
			_name = target;
			_op = op;
			setRights(rights);
		}

		public String getTarget() { return _name; }
		public void setTarget(String t) { _name = t; }
		// Rights are held as a comma separated string.
		public String getRights() { return Attributes.str(_value); }
		public List<String> getRightsList() { return Attributes.strings(_value); }
		public void setRights(Object rights) { _value = (rights instanceof String) ? rights : Attributes.str(rights); }
	}
}
