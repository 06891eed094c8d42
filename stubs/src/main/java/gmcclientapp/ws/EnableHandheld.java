/* Stand-in for the mobile control server web-service request bean EnableHandheld (JAX-WS generated, not served). */
package gmcclientapp.ws;

import java.util.ArrayList;
import java.util.List;

public class EnableHandheld {

    final List<String> serverGUIDs = new ArrayList<String>();
    String userDN;
    String policySetGUID;

    public List<String> getServerGUIDs() {
        return serverGUIDs;
    }

    public void setUserDN(String userDN) {
        this.userDN = userDN;
    }

    public void setPolicySetGUID(String policySetGUID) {
        this.policySetGUID = policySetGUID;
    }
}
