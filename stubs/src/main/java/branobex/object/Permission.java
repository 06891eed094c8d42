// Stand-in for the host platform API class branobex.object.Permission (rights on a target).
package branobex.object;

import java.util.List;
import java.util.Map;

public class Permission extends BranoBexObject implements Cloneable {

	private String _target;
	private String _rights;
	private String _annotation;

	public Permission() {
	}

	public Permission(String rights, String target) {
		_rights = rights;
		_target = target;
	}

	public Permission(List<String> rights, String target) {
		_rights = Attributes.str(rights);
		_target = target;
	}

	public String getTarget() { return _target; }
	public void setTarget(String t) { _target = t; }
	// Rights are held as a comma separated string.
	public String getRights() { return _rights; }
	public void setRights(String r) { _rights = r; }
	public void setRights(List<String> r) { _rights = Attributes.str(r); }
	public List<String> getRightsList() { return Attributes.strings(_rights); }
	public String getAnnotation() { return _annotation; }
	public void setAnnotation(String a) { _annotation = a; }

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void xmlProps(Map<String, Object> p) {
		p.put("target", _target);
		p.put("rights", _rights);
		p.put("annotation", _annotation);
	}
}
