// Stand-in for the host platform class branobex.integration.ProvisioningPlan (a plan in the map form that ProvisioningPlan.toMap writes and a server returns).
package branobex.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProvisioningPlan {

	private final List<AccountRequest> _accountRequests = new ArrayList<AccountRequest>();

	public ProvisioningPlan(Map map) {
		if (map != null && map.get("accounts") instanceof List)
			for (Object o : (List) map.get("accounts")) _accountRequests.add(o instanceof Map ? new AccountRequest((Map) o) : null);
	}

	public List getAccountRequests() { return _accountRequests; }

	public static class AttributeRequest {
		protected final Map _map;
		AttributeRequest(Map map) { _map = map; }
		public Map getResult() { return _map.get("result") instanceof Map ? (Map) _map.get("result") : null; }
	}

	public static class AccountRequest extends AttributeRequest {
		private final List<AttributeRequest> _attributes = new ArrayList<AttributeRequest>();
		AccountRequest(Map map) {
			super(map);
			if (map.get("attributeRequests") instanceof List)
				for (Object o : (List) map.get("attributeRequests")) _attributes.add(o instanceof Map ? new AttributeRequest((Map) o) : null);
		}
		public String getOperation() { return _map.get("op") == null ? null : _map.get("op").toString(); }
		public List getAttributeRequests() { return _attributes; }
	}
}
