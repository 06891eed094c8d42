/* Stand-in for the generated Axis result bean GetUserCollectionFromSiteResponseGetUserCollectionFromSiteResult of the site's UserGroup service (not served). */
package branobex.connector.sharepoint.webservices.usergroup;

import org.apache.axis.message.MessageElement;

public class GetUserCollectionFromSiteResponseGetUserCollectionFromSiteResult {

    private final MessageElement[] any;

    public GetUserCollectionFromSiteResponseGetUserCollectionFromSiteResult(MessageElement[] any) {
        this.any = any;
    }

    public MessageElement[] get_any() {
        return any;
    }
}
