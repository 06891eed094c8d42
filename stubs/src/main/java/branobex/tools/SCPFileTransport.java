// Stand-in for the host platform's SCP file transport (branobex.tools.SCPFileTransport): needs a SCP server, so connect fails here.
package branobex.tools;

import java.util.Map;

public class SCPFileTransport extends FileTransport {

    @Override
    public boolean connect(Map<String, Object> args) throws GeneralException {
        throw new GeneralException("SCP file transport is not available here (host " + (args == null ? null : args.get("host")) + ")");
    }
}
