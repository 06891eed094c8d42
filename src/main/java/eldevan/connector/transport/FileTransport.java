package eldevan.connector.transport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Fetches a file for a file-based connector: connect with the settings, download each file to a
 * local destination, complete, disconnect; uploadFile sends a changed file back. This base copies
 * files that are on this machine; the FTP and SCP transports fetch them from a remote host.
 */
public class FileTransport {

    protected Log log;
    protected Map<String, Object> settings = new HashMap<String, Object>();

    public FileTransport(Log log) {
        this.log = log;
    }

    /** Keeps the settings (host, user, password, port) for the downloads. */
    public boolean connect(Map<String, Object> args) throws IOException {
        if (args != null) {
            settings.putAll(args);
        }
        return true;
    }

    /** Copies the source file to the destination path and returns the copy. */
    public File downloadFile(String source, String destination) throws IOException {
        File dest = new File(destination);
        Files.copy(new File(source).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (log != null && log.isDebugEnabled()) {
            log.debug("Copied " + source + " to " + dest);
        }
        return dest;
    }

    public void completeDownload() throws IOException {
    }

    /** Copies the local source file to the destination path: the write-back of a changed file. */
    public void uploadFile(String source, String destination) throws IOException {
        Files.copy(new File(source).toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (log != null && log.isDebugEnabled()) {
            log.debug("Copied " + source + " to " + destination);
        }
    }

    public void disconnect() {
        settings.clear();
    }
}
