// Stand-in for the host platform's file transport (branobex.tools.FileTransport); this base reads local files.
package branobex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

public class FileTransport {

    public boolean connect(Map<String, Object> args) throws GeneralException { return true; }

    public InputStream download(String filename) throws GeneralException, IOException {
        return new FileInputStream(filename);
    }

    /** Copies the file to the destination and returns the copy. */
    public File downloadFile(String filename, String destination) throws GeneralException, IOException {
        File dest = new File(destination);
        Files.copy(new File(filename).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return dest;
    }

    public void completeDownload() {
    }

    public void disconnect() {
    }
}
