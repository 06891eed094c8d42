package eldevan.connector.transport;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * The ftp transport. It needs an FTP server and a FTP client, which this build does not have: connect
 * says so rather than pretending to fetch anything.
 */
public class FTPFileTransport extends FileTransport {

    public FTPFileTransport(Log log) {
        super(log);
    }

    @Override
    public boolean connect(Map<String, Object> args) throws IOException {
        super.connect(args);
        throw new IOException("FTP file transport to " + settings.get("host") + ":" + settings.get("port")
                              + " is not available in this build; use filetransport local.");
    }
}
