// Stand-in for the host platform class branobex.scim.common.ServiceProviderConfig (a SCIM server's /ServiceProviderConfig).
package branobex.scim.common;

import java.util.Map;

public class ServiceProviderConfig extends Resource {

	public boolean isPatchSupported() {
		Object patch = getAttribute("patch");
		return patch instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) patch).get("supported"));
	}
}
