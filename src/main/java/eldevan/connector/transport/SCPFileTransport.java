/*
 * Fetches and sends files over SCP through one SSH session that connect opens and every transfer
 * reuses. Each transfer opens its own exec channel running the remote scp command and speaks the
 * SCP byte protocol over it. Zero bytes act as acknowledgements, and a header line gives the
 * file's mode, size and name. The channel is closed in finally whatever happens, and disconnect
 * closes the session.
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

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * The scp transport: opens an SSH session with JSch to the host of the settings (host, port, user,
 * password; knownHosts: a known_hosts file that, when set, must hold the host key) and fetches each file
 * with "scp -f" on an exec channel (the sink side of the SCP protocol); uploadFile sends a file back with
 * "scp -t" (the source side).
 */
public class SCPFileTransport extends FileTransport {

    /**
     * Null until connect succeeds.
     */
    private Session session;

    public SCPFileTransport(Log log) {
        super(log);
    }

    @Override
    public boolean connect(Map<String, Object> args) throws IOException {
        super.connect(args);
        try {
            JSch jsch = new JSch();
            String knownHosts = (String) settings.get("knownHosts");
            // With a known_hosts file, host key checking is strict; without one, the "no" setting
            // below accepts any host key.
            if (knownHosts != null)
                jsch.setKnownHosts(knownHosts);
            session = jsch.getSession((String) settings.get("user"), (String) settings.get("host"),
                                      Integer.parseInt(settings.get("port").toString()));
            session.setPassword((String) settings.get("password"));
            session.setConfig("StrictHostKeyChecking", knownHosts != null ? "yes" : "no");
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
            // A zero byte tells the remote sender to start.
            out.write(0);
            out.flush();
            // The first byte is the message type: 'C' starts a file header, and any other byte is
            // followed by an error line. The line is read in every case so its text can be
            // reported.
            int c = in.read();
            StringBuilder header = new StringBuilder();
            for (int h; (h = in.read()) != -1 && h != '\n'; ) {
                header.append((char) h);
            }
            if (c != 'C') {
                throw new IOException("SCP download of " + source + " failed: " + header);
            }
            // The header after 'C' is "mode size name", so "0644 1234 users.csv" split on spaces
            // gives the size "1234" at index 1.
            long size = Long.parseLong(header.toString().split(" ")[1]);
            // Acknowledges the header; the remote side then sends exactly size bytes.
            out.write(0);
            out.flush();
            byte[] buf = new byte[8192];
            // Never asks for more than the remaining size, so the status byte after the content
            // stays unread: 10000 bytes arrive as 8192, then 1808.
            for (int n; size > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, size))) > 0; size -= n) {
                file.write(buf, 0, n);
            }
            // A positive size means the stream ended early. Otherwise the remote sends one zero
            // status byte after the content, and any other byte fails the download;
            // short-circuiting skips that read when size is already positive.
            if (size > 0 || in.read() != 0) {
                throw new IOException("SCP download of " + source + " ended early");
            }
            // The final acknowledgement closes the exchange for this file.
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
    public void uploadFile(String source, String destination) throws IOException {
        File file = new File(source);
        ChannelExec channel = null;
        try (InputStream data = new FileInputStream(file)) {
            channel = (ChannelExec) session.openChannel("exec");
            // With -t the remote scp receives and writes to the destination path.
            channel.setCommand("scp -t " + destination);
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect();
            // The remote side sends a zero byte once it is ready for the header.
            ack(in, destination);
            // Announces mode 0644, the local file's length and the destination's last path
            // element: destination "/in/users.csv" gives "C0644 <length> users.csv\n".
            out.write(("C0644 " + file.length() + " " + new File(destination).getName() + "\n").getBytes("UTF-8"));
            out.flush();
            ack(in, destination);
            byte[] buf = new byte[8192];
            for (int n; (n = data.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // A zero byte after the content marks its end; the acknowledgement that follows
            // confirms the remote side stored it.
            out.write(0);
            out.flush();
            ack(in, destination);
        } catch (JSchException e) {
            throw new IOException(e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * Reads one status byte, where zero means success. Any other byte ends the upload with the
     * message line that follows it, which is not read at end of stream (-1).
     */
    private static void ack(InputStream in, String destination) throws IOException {
        int c = in.read();
        if (c != 0) {
            StringBuilder message = new StringBuilder();
            for (int h; c > 0 && (h = in.read()) != -1 && h != '\n'; ) {
                message.append((char) h);
            }
            throw new IOException("SCP upload of " + destination + " failed: " + message);
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // Null when connect never ran or failed before getSession returned.
        if (session != null) {
            session.disconnect();
        }
    }
}
