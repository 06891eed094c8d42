package eldevan.connector.transport;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * The scp transport. It needs an SSH server and a SCP client, which this build does not have: connect
 * says so rather than pretending to fetch anything.
 */
public class SCPFileTransport extends FileTransport {

    public SCPFileTransport(Log log) {
        super(log);
    }

    @Override
    public boolean connect(Map<String, Object> args) throws IOException {
        super.connect(args);
        throw new IOException("SCP file transport to " + settings.get("host") + ":" + settings.get("port")
                              + " is not available in this build; use filetransport local.");
    }
}
