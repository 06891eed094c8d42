package branobex.connector.sharepointonline.sharepointauthentication;

import connector.common.Util;

public class SharePointAuthenticationInstancefactory {

	/**
	 * This method return instance of any class which implements
	 * SharePointOnlineAuthentication
	 * 
	 * @param className
	 * @return instance of the named authenticator class, or
	 *         SPOClientSecretAuthorizer when no class name is given
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	public static SharePointOnlineAuthentication getAuthenticationInstance(String className)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {

		// The named class needs a no-argument constructor and must implement
		// SharePointOnlineAuthentication, or the cast fails. A null or empty name gives
		// SPOClientSecretAuthorizer.
		if (Util.isNotNullOrEmpty(className)) {
			return (SharePointOnlineAuthentication) Class.forName(className).newInstance();
		} else {
			return new SPOClientSecretAuthorizer();
		}

	}

}
