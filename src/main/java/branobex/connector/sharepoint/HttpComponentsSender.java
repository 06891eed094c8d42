/*
 * Axis handler that sends the SOAP call itself. It takes the user from the message context and
 * splits an optional "DOMAIN\" prefix off for NTLM credentials. It then posts the serialized
 * request to the transport URL with a new client per call and stores the reply as the response
 * message. Statuses of 300 and above become an AxisFault, except 500, whose body is kept as the
 * response.
 */
package branobex.connector.sharepoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import branobex.object.Attributes;

/**
 * Axis transport sender that posts the SOAP request with Apache HttpComponents, signing in with the
 * stub's user and password (NTLM, "DOMAIN\\user" or "user"), and hands the reply back as the
 * response message.
 */
public class HttpComponentsSender extends BasicHandler {

    private static final long serialVersionUID = 1L;

    private final Attributes<String, Object> _config;

    public HttpComponentsSender(Attributes<String, Object> config) {
        _config = config;
    }

    @Override
    public void invoke(MessageContext msgContext) throws AxisFault {
        String user = msgContext.getUsername();
        String domain = null;
        // Splits at the first backslash: "CORP\jdoe" gives domain "CORP" and user "jdoe"; without
        // a backslash the domain stays null.
        if (user != null && user.contains("\\")) {
            domain = user.substring(0, user.indexOf('\\'));
            user = user.substring(user.indexOf('\\') + 1);
        }
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        // With no user the provider stays empty and the post is sent without credentials.
        if (user != null) {
            credentials.setCredentials(AuthScope.ANY, new NTCredentials(user, msgContext.getPassword(), null, domain));
        }
        // try-with-resources closes the client and its connections after every call, whatever the
        // outcome.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials).build()) {
            HttpPost post = new HttpPost(msgContext.getStrProp(MessageContext.TRANS_URL));
            Message request = msgContext.getRequestMessage();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            request.writeTo(body);
            post.setEntity(new ByteArrayEntity(body.toByteArray()));
            // The content type comes from the request message for the context's SOAP version.
            post.setHeader("Content-Type", request.getContentType(msgContext.getSOAPConstants()));
            if (msgContext.useSOAPAction()) {
                post.setHeader("SOAPAction", "\"" + msgContext.getSOAPActionURI() + "\"");
            }
            HttpResponse response = client.execute(post);
            // The body is read in full before the status check, so a 500 reply still has its fault
            // body, and an absent entity becomes an empty array.
            byte[] reply = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
            int status = response.getStatusLine().getStatusCode();
            // 500 passes through because SOAP faults arrive with that status; Axis then reads the
            // fault from the response message.
            if (status >= 300 && status != 500) {
                throw new AxisFault("(" + status + ")" + response.getStatusLine().getReasonPhrase());
            }
            msgContext.setResponseMessage(new Message(new ByteArrayInputStream(reply), false,
                                                      response.getFirstHeader("Content-Type") != null ? response.getFirstHeader("Content-Type").getValue() : null, null));
        } catch (AxisFault f) {
            // An AxisFault is rethrown as it is, so makeFault below does not wrap it a second
            // time.
            throw f;
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }
}
