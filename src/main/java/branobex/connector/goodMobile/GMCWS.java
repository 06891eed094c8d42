package branobex.connector.goodMobile;

import java.net.URL;

import gmcclientapp.ws.PublicService;

/**
 * Opens the mobile control server's public web-service port at a WSDL location, signed in with the
 * given administrator.
 */
public class GMCWS {

    public static PublicService getPort(URL wsdlLocation, String username, String password) {
        return new PublicService(wsdlLocation, username, password);
    }
}
