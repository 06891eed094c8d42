// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
// The login module checks a user's id and password against the policy data of the default
// authorization context. Setting that context also adds the "pd" login entry (this module) to the
// JAAS configuration when none is configured, as the product's JAAS setup would.
package com.tivoli.pd.jazn;

import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.json.JSONObject;

public class PDLoginModule implements LoginModule {
	private static PDAuthorizationContext defaultContext;
	private CallbackHandler handler;

	public static synchronized void setDefaultAuthorizationContext(PDAuthorizationContext ctxt) {
		defaultContext = ctxt;
		Configuration current = null;
		try {
			current = Configuration.getConfiguration();
		} catch (SecurityException e) {
			// no JAAS configuration file: only the "pd" entry is known
		}
		if (current == null || current.getAppConfigurationEntry("pd") == null) {
			final Configuration previous = current;
			Configuration.setConfiguration(new Configuration() {
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					if ("pd".equals(name))
						return new AppConfigurationEntry[] { new AppConfigurationEntry(PDLoginModule.class.getName(),
								AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
					return previous == null ? null : previous.getAppConfigurationEntry(name);
				}
			});
		}
	}

	public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.handler = handler;
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("user");
		PasswordCallback password = new PasswordCallback("password", false);
		try {
			handler.handle(new Callback[] { name, password });
		} catch (Exception e) {
			throw new LoginException("Cannot read the credentials: " + e);
		}
		JSONObject user = defaultContext == null ? null : defaultContext.registry.data.getJSONObject("users").optJSONObject(name.getName());
		if (user == null || password.getPassword() == null || !new String(password.getPassword()).equals(user.optString("password", null)))
			throw new FailedLoginException("Authentication failed for " + name.getName() + ".");
		if (!user.optBoolean("accountValid", true))
			throw new FailedLoginException("The account of " + name.getName() + " is not valid.");
		if (!user.optBoolean("passwordValid", true))
			throw new FailedLoginException("The password of " + name.getName() + " has expired.");
		return true;
	}

	public boolean commit() { return true; }

	public boolean abort() { return true; }

	public boolean logout() { return true; }
}
