/* Stand-in for the generated Axis result bean GetRoleCollectionFromUserResponseGetRoleCollectionFromUserResult of the site's UserGroup service (not served). */
package branobex.connector.sharepoint.webservices.usergroup;

import org.apache.axis.message.MessageElement;

public class GetRoleCollectionFromUserResponseGetRoleCollectionFromUserResult {

    private final MessageElement[] any;

    public GetRoleCollectionFromUserResponseGetRoleCollectionFromUserResult(MessageElement[] any) {
        this.any = any;
    }

    public MessageElement[] get_any() {
        return any;
    }
}
