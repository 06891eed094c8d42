/*
 * Runs a handheld lifecycle against a console through GoodClient from the command line: it picks
 * the GMM server, enables a handheld for a test user DN, lists and exports handhelds, wipes app
 * data and then disables the handheld. Any Throwable along the way is logged at SEVERE instead of
 * being thrown.
 */
package branobex.connector.goodMobile;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestGood {

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {

		// connection information
		try {
			URL wsdlLocation = new URL(
					"https://gmc.example/19005/PublicService?wsdl");
			String username = "corp\\test.admin";
			String password = "<password>";

			// test user DNs
			String testUserDn100 = "CN=Test User3,OU=Test,DC=corp,DC=example";
			String testUserDn101 = "CN=Test User4,OU=Test,DC=corp,DC=example";
			String testUserDn102 = "CN=Test User5,OU=Test,DC=corp,DC=example";

			GoodClient client = new GoodClient(wsdlLocation, username, password);

			String gmmServerGuid;
			String serverName = null;
			// With a null name, pickAGMMServer throws unless exactly one GMM server exists.
			client.pickAGMMServer(serverName);
			gmmServerGuid = client.pickAGMMServer(serverName);

			Map<String, String> params = new HashMap<String, String>();
			params.put("GMM Server", gmmServerGuid);
			// No "Policy Set" entry is added, so enableHandheld sends a null policy set GUID.
			params.put("DN", testUserDn100);

			// ---------------------------------------------------------------- //
			//
			// Interop tests begin in here
			//
			// ---------------------------------------------------------------- //

			// lifecycle tests
			String handheldGuid = client.enableHandheld(params);
			// Starting at index 0 with Integer.MAX_VALUE as page size asks for the largest page an
			// int allows.
			client.getAPageOfHandhelds(0, Integer.MAX_VALUE);
			client.exportHandheld(handheldGuid);

			// test wipe
			client.wipeHandheld(handheldGuid, true);

			client.disableHandheld(handheldGuid);

		} catch (Throwable ex) {
			// The log call has a null message, so only the exception describes the failure.
			Logger.getLogger(TestGood.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
