// Stand-in for the host platform's FTP file transport (branobex.tools.FTPFileTransport): needs a FTP server, so connect fails here.
package branobex.tools;

import java.util.Map;

public class FTPFileTransport extends FileTransport {

    @Override
    public boolean connect(Map<String, Object> args) throws GeneralException {
        throw new GeneralException("FTP file transport is not available here (host " + (args == null ? null : args.get("host")) + ")");
    }
}
