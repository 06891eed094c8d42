// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
// A context is an administrator's authenticated session with the policy server of the
// configuration URL.
package com.tivoli.pd.jutil;

import java.net.URL;
import java.util.Locale;

public class PDContext {
	private final PDRegistry registry;

	public PDContext(Locale locale, String admin, char[] password, String domain, URL configURL) throws PDException {
		registry = PDRegistry.of(configURL);
		if (admin == null || password == null || !new String(password).equals(registry.data.getJSONObject("admins").optString(admin, null)))
			throw new PDException(PDRegistry.AUTH_FAILED, "Authentication failed for " + admin + ".");
		if (!registry.data.getJSONArray("domains").toList().contains(domain))
			throw new PDException(PDRegistry.AUTH_FAILED, "The domain " + domain + " does not exist.");
	}

	public PDRegistry getRegistry() { return registry; }

	public void close() throws PDException {
	}
}
