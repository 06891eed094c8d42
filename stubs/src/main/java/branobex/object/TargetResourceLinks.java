// Stand-in for the host platform API class branobex.object.TargetResourceLinks (account attributes per application of one person).
package branobex.object;

import java.util.LinkedHashMap;
import java.util.Map;

public class TargetResourceLinks extends BranoBexObject {

	private Map<String, Object> _resultAttributes = new LinkedHashMap<String, Object>();

	public Map<String, Object> getResultAttributes() { return _resultAttributes; }
	public void setResultAttributes(Map<String, Object> m) { _resultAttributes = (m != null) ? m : new LinkedHashMap<String, Object>(); }

	protected void xmlProps(Map<String, Object> p) {
		p.put("resultAttributes", _resultAttributes);
	}
}
