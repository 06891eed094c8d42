// Stand-in for the IQService's LotusDominoConnector service (the groupware directory work the Domino connector
// sends to the Windows helper service): deltaAggregation lists the notes changed since the date, provision
// resets a user's HTTP password; both work on the directory the request's Application names (hostName file:DIR,
// through the lotus.domino stand-in), so the connector reads the result back.
package iqservice;

import java.util.LinkedHashMap;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;

class LotusDominoConnectorService {

    static Map<String, Object> call(String method, Map<String, Object> args) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> app = (Map<String, Object>) args.get("Application");
        if (app == null) throw new Exception("No Application in the request LotusDominoConnector/" + method);
        try {
            Session session = NotesFactory.createSession(String.valueOf(app.get("hostName")), String.valueOf(app.get("adminName")),
                    IQService.decode(app.get("password")));
            Database db = session.getDatabase(String.valueOf(app.get("serverName")), String.valueOf(app.get("dbName")));
            Map<String, Object> result = new LinkedHashMap<>();
            if ("deltaAggregation".equals(method)) {
                if (app.get("date") == null) throw new Exception("No date to read the changes from");
                result.put("noteIDs", db.modifiedSince(app.get("date").toString()));
                return result;
            }
            if (!"provision".equals(method)) throw new Exception("Invalid method LotusDominoConnector/" + method);
            AbstractRequest req = (AbstractRequest) args.get("Request");
            AttributeRequest reset = req.getAttributeRequest("RESET_PASSWORD");
            AttributeRequest password = req.getAttributeRequest("password");
            if (reset == null || !"Yes".equals(value(reset)) || password == null)
                throw new Exception("Only password resets (RESET_PASSWORD Yes with a password) are carried out here");
            DocumentCollection dc = db.search("FullName = \"" + session.createName(req.getNativeIdentity()).getCanonical() + "\"");
            Document person = dc.getFirstDocument();
            if (person == null) throw new Exception("User " + req.getNativeIdentity() + " not found");
            person.replaceItemValue("HTTPPassword", value(password));
            person.save();
            return result;
        } catch (NotesException e) {
            throw new Exception(e.id + ": " + e.text);
        }
    }

    /** The connector encodes the values of secret attributes (those named like passwords). */
    private static String value(AttributeRequest a) {
        return ProvisioningPlan.isSecret(a.getName()) ? IQService.decode(a.getValue()) : String.valueOf(a.getValue());
    }
}
