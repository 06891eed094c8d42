package branobex.connector.sharepointonline.sharepointauthentication;

import branobex.connector.ConnectorException;
import branobex.object.Attributes;

/**
 * A source of access tokens for the SharePoint Online REST API, chosen by the application's
 * "authenticationClass" attribute.
 */
public interface SharePointOnlineAuthentication {

	/** Requests an access token with the settings in the application's attributes. */
	String getAccessToken(Attributes currentMap) throws ConnectorException;
}
