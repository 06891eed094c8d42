// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jazn;

import java.net.URL;

import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDRegistry;

public class PDAuthorizationContext {
	final PDRegistry registry;

	public PDAuthorizationContext(URL configURL) throws PDException {
		registry = PDRegistry.of(configURL);
	}

	public void close() throws PDException {
	}
}
