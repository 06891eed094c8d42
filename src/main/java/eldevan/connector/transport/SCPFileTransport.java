package eldevan.connector.transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.logging.Log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * The scp transport: opens an SSH session with JSch to the host of the settings (host, port, user,
 * password) and fetches each file with "scp -f" on an exec channel (the sink side of the SCP protocol).
 */
public class SCPFileTransport extends FileTransport {

    private Session session;

    public SCPFileTransport(Log log) {
        super(log);
    }

    @Override
    public boolean connect(Map<String, Object> args) throws IOException {
        super.connect(args);
        try {
            session = new JSch().getSession((String) settings.get("user"), (String) settings.get("host"),
                                            Integer.parseInt(settings.get("port").toString()));
            session.setPassword((String) settings.get("password"));
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();
            return true;
        } catch (JSchException e) {
            throw new IOException("SCP connection to " + settings.get("host") + ":" + settings.get("port") + " failed: "
                                  + e.getMessage(), e);
        }
    }

    @Override
    public File downloadFile(String source, String destination) throws IOException {
        File dest = new File(destination);
        ChannelExec channel = null;
        try (OutputStream file = new FileOutputStream(dest)) {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand("scp -f " + source);
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect();
            out.write(0);
            out.flush();
            int c = in.read();
            StringBuilder header = new StringBuilder();
            for (int h; (h = in.read()) != -1 && h != '\n'; ) {
                header.append((char) h);
            }
            if (c != 'C') {
                throw new IOException("SCP download of " + source + " failed: " + header);
            }
            long size = Long.parseLong(header.toString().split(" ")[1]);
            out.write(0);
            out.flush();
            byte[] buf = new byte[8192];
            for (int n; size > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, size))) > 0; size -= n) {
                file.write(buf, 0, n);
            }
            if (size > 0 || in.read() != 0) {
                throw new IOException("SCP download of " + source + " ended early");
            }
            out.write(0);
            out.flush();
        } catch (JSchException e) {
            throw new IOException(e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
        return dest;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        if (session != null) {
            session.disconnect();
        }
    }
}
