// Stand-in for the host platform's FTP file transport (branobex.tools.FTPFileTransport): fetches files with
// commons-net's FTPClient from the server the connector's settings name (host, port, user, password).
package branobex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPFileTransport extends FileTransport {

    private FTPClient client = new FTPClient();
    private boolean pending, disableComplete;

    /** Logs in; connectionMode "active" keeps active data connections, otherwise passive ones are used. */
    @Override
    public boolean connect(Map<String, Object> args) throws GeneralException {
        Object port = args.get("port");
        disableComplete = Boolean.TRUE.equals(args.get("ftpDisableComplete"));
        try {
            client.connect((String) args.get("host"), port == null ? 21 : Integer.parseInt(port.toString()));
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())
                || !client.login((String) args.get("user"), (String) args.get("password"))) {
                String reply = client.getReplyString().trim();
                disconnect();
                throw new GeneralException("FTP login to " + args.get("host") + " failed: " + reply);
            }
            if (!"active".equalsIgnoreCase((String) args.get("connectionMode"))) {
                client.enterLocalPassiveMode();
            }
            return client.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException e) {
            disconnect();
            throw new GeneralException(e);
        }
    }

    /** Streams the file; completeDownload finishes the transfer. */
    @Override
    public InputStream download(String filename) throws GeneralException, IOException {
        InputStream in = client.retrieveFileStream(filename);
        if (in == null) {
            throw new GeneralException("FTP download of " + filename + " failed: " + client.getReplyString().trim());
        }
        pending = true;
        return in;
    }

    @Override
    public File downloadFile(String filename, String destination) throws GeneralException, IOException {
        File dest = new File(destination);
        try (OutputStream out = new FileOutputStream(dest)) {
            if (!client.retrieveFile(filename, out)) {
                throw new GeneralException("FTP download of " + filename + " failed: " + client.getReplyString().trim());
            }
        }
        return dest;
    }

    @Override
    public void completeDownload() {
        if (pending && !disableComplete) {
            try {
                client.completePendingCommand();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        pending = false;
    }

    @Override
    public void disconnect() {
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException e) {
            // the connection is gone either way
        }
    }
}
