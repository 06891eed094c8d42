package branobex.connector.cib.request;

/**
 * The request object used when the application talks SCIM to the bridge. Its fields start unset
 * and are filled through the setters.
 */
public class SCIMRequestObject extends AbstractRequestObject {

	public SCIMRequestObject() {
		_isTargetedRequest = false;
	}
}
