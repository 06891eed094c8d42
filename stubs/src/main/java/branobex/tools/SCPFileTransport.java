// Stand-in for the host platform's SCP file transport (branobex.tools.SCPFileTransport): fetches files over
// SSH with JSch ("scp -f" on an exec channel) from the host the connector's settings name (host, port,
// user, password or privateKey, a key file).
package branobex.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public class SCPFileTransport extends FileTransport {

    private Session session;

    @Override
    public boolean connect(Map<String, Object> args) throws GeneralException {
        Object port = args.get("port");
        try {
            JSch jsch = new JSch();
            if (args.get("privateKey") != null) {
                jsch.addIdentity((String) args.get("privateKey"));
            }
            session = jsch.getSession((String) args.get("user"), (String) args.get("host"),
                                      port == null ? 22 : Integer.parseInt(port.toString()));
            if (args.get("password") != null) {
                session.setPassword((String) args.get("password"));
            }
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();
            return true;
        } catch (JSchException e) {
            throw new GeneralException("SCP connection to " + args.get("host") + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public InputStream download(String filename) throws GeneralException, IOException {
        return new ByteArrayInputStream(fetch(filename));
    }

    @Override
    public File downloadFile(String filename, String destination) throws GeneralException, IOException {
        File dest = new File(destination);
        Files.write(dest.toPath(), fetch(filename));
        return dest;
    }

    /** The sink side of the SCP protocol for one file. */
    private byte[] fetch(String filename) throws GeneralException, IOException {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand("scp -f " + filename);
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect();
            out.write(0);
            out.flush();
            int c = in.read();
            String header = line(in);
            if (c != 'C') {
                throw new GeneralException("SCP download of " + filename + " failed: " + header);
            }
            long size = Long.parseLong(header.split(" ")[1]);
            out.write(0);
            out.flush();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; size > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, size))) > 0; size -= n) {
                data.write(buf, 0, n);
            }
            if (size > 0 || in.read() != 0) {
                throw new GeneralException("SCP download of " + filename + " ended early");
            }
            out.write(0);
            out.flush();
            return data.toByteArray();
        } catch (JSchException e) {
            throw new GeneralException(e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    @Override
    public void disconnect() {
        if (session != null) {
            session.disconnect();
        }
    }
}
