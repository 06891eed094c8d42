/* Stand-in for the generated Axis result bean GetGroupCollectionFromSiteResponseGetGroupCollectionFromSiteResult of the site's UserGroup service (not served). */
package branobex.connector.sharepoint.webservices.usergroup;

import org.apache.axis.message.MessageElement;

public class GetGroupCollectionFromSiteResponseGetGroupCollectionFromSiteResult {

    private final MessageElement[] any;

    public GetGroupCollectionFromSiteResponseGetGroupCollectionFromSiteResult(MessageElement[] any) {
        this.any = any;
    }

    public MessageElement[] get_any() {
        return any;
    }
}
