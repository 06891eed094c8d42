/*
 * Overrides the base transport's local copy so that files move over FTP instead. connect stores
 * the settings, logs in, and switches the client to passive, binary mode. downloadFile and
 * uploadFile both need that logged-in client, so connect must run first. disconnect clears the
 * settings and closes the connection.
 */
package eldevan.connector.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The ftp transport: logs in to the FTP server of the settings (host, port, user, password) with
 * commons-net's FTPClient and fetches (and sends back) each file in binary, passive mode.
 */
public class FTPFileTransport extends FileTransport {

    /**
     * Created with the transport and reused for every transfer until disconnect.
     */
    private FTPClient client = new FTPClient();

    public FTPFileTransport(Log log) {
        super(log);
    }

    @Override
    public boolean connect(Map<String, Object> args) throws IOException {
        // The base class copies the args into settings first, which the lookups below read; the
        // port is accepted as an Integer or a String through toString.
        super.connect(args);
        client.connect((String) settings.get("host"), Integer.parseInt(settings.get("port").toString()));
        // If the greeting reply is not positive, login is never attempted, and both failures raise
        // the same exception with the server's last reply.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())
            || !client.login((String) settings.get("user"), (String) settings.get("password"))) {
            throw new IOException("FTP login to " + settings.get("host") + ":" + settings.get("port") + " failed: "
                                  + client.getReplyString().trim());
        }
        // Passive mode makes the client open the data connections itself.
        client.enterLocalPassiveMode();
        // The result reports whether the server accepted binary type; a refusal returns false
        // rather than throwing.
        return client.setFileType(FTP.BINARY_FILE_TYPE);
    }

    @Override
    public File downloadFile(String source, String destination) throws IOException {
        File dest = new File(destination);
        try (OutputStream out = new FileOutputStream(dest)) {
            // retrieveFile reports failure by returning false, so that is turned into an exception
            // with the server's reply.
            if (!client.retrieveFile(source, out)) {
                throw new IOException("FTP download of " + source + " failed: " + client.getReplyString().trim());
            }
        }
        if (log != null && log.isDebugEnabled()) {
            log.debug("Fetched " + source + " to " + dest);
        }
        return dest;
    }

    @Override
    public void uploadFile(String source, String destination) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            if (!client.storeFile(destination, in)) {
                throw new IOException("FTP upload of " + destination + " failed: " + client.getReplyString().trim());
            }
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        try {
            // Skipped when the client was never connected, so calling disconnect after a failed
            // connect is harmless.
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException e) {
            // the connection is gone either way
        }
    }
}
