/*
 * Runs shell command lines on a remote host over one shared SSH session and keeps the output and
 * exit status of the last run. init must come first, since login reads host, port, user, password
 * and knownHosts from the settings it stores. sshCommandExecute calls login itself, so a caller
 * only sets the command and runs it. Each run overwrites result and status, so a caller reads
 * getShellExecutionStatus right after its own run and before the next. getFile runs cat on the
 * same path and writes the output to a local temporary file.
 */
package eldevan.connector.unix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;

/**
 * Runs shell commands on the UNIX host over SSH (JSch), one exec channel per command, on a session kept
 * open from login to logoff. Settings: host, port (22), user, password, knownHosts (a known_hosts file: when
 * set, the host key must be in it).
 */
public class SshCommunicator {

    private Log log;
    private ConnectorConfig config;
    /**
     * Shared by every command until logoff; when it is null or disconnected, the next login opens
     * a new one.
     */
    private Session session;
    /**
     * Set by setCommand and read by the next sshCommandExecute; it stays set after the run.
     */
    private String command;
    /**
     * Output of the last run with trailing whitespace removed.
     */
    private String result;
    /**
     * Exit status of the last run as text; callers treat "0" as success.
     */
    private String status;

    public void init(Log log, ConnectorConfig config) {
        this.log = log;
        this.config = config;
    }

    /** Opens the session, if none is open. */
    public void login() {
        // Reuses a connected session, so calling login before every command opens only one
        // session.
        if (session != null && session.isConnected()) return;
        String host = config.getString("host");
        String port = config.getString("port");
        try {
            JSch jsch = new JSch();
            String knownHosts = config.getString("knownHosts");
            if (knownHosts != null)
                jsch.setKnownHosts(knownHosts);
            // A missing port falls back to 22; a non-numeric one throws NumberFormatException,
            // which the catch below reports as a login failure.
            Session s = jsch.getSession(config.getString("user"), host, port != null ? Integer.parseInt(port) : 22);
            s.setPassword(config.getString("password"));
            // With a known_hosts file set, JSch rejects a host whose key is not listed there;
            // without one, any host key is accepted.
            s.setConfig("StrictHostKeyChecking", knownHosts != null ? "yes" : "no");
            // Waits up to 30000 ms; the field is assigned only after a successful connect, so a
            // failed attempt leaves no half-open session stored.
            s.connect(30000);
            session = s;
        } catch (JSchException | NumberFormatException e) {
            throw new ConnectionFailedException("Cannot log in to " + config.getString("user") + "@" + host + ":" + port + ". " + e.getMessage(),
                    "Check host, port, user and password.", e);
        }
    }

    public void logoff() {
        // Clearing the field even when it is already null lets logoff be called more than once.
        if (session != null) session.disconnect();
        session = null;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /** Runs the command set; returns its output (standard output, or standard error when that is empty). */
    public String sshCommandExecute() {
        login();
        ChannelExec channel = null;
        try {
            // Each command gets its own exec channel on the shared session; the finally block
            // closes it whatever the outcome.
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // Standard error is collected in memory apart from standard output, and is only used
            // when standard output is empty.
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(30000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads standard output to end of stream in 8192-byte chunks.
            for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
            while (!channel.isClosed()) Thread.sleep(10);
            String text = out.toString(StandardCharsets.UTF_8.name());
            // Standard error is returned only when nothing reached standard output; a command that
            // writes to both returns just standard output.
            if (text.isEmpty()) text = err.toString(StandardCharsets.UTF_8.name());
            // Strips trailing whitespace only, e.g. "root:x:0:0\n\n" becomes "root:x:0:0", so
            // single-line output can be compared directly.
            result = text.replaceAll("\\s+$", "");
            // Read once the channel has closed, so it is the command's final exit code.
            status = String.valueOf(channel.getExitStatus());
            if (log != null && log.isDebugEnabled()) log.debug("Command [" + command + "] status " + status);
            return result;
        } catch (JSchException | IOException | InterruptedException e) {
            throw new ConnectorException("Command failed: " + command + ". " + e.getMessage(), null, e);
        } finally {
            if (channel != null) channel.disconnect();
        }
    }

    public String getResult() {
        return result;
    }

    /** The exit status of the last command, as text. */
    public String getShellExecutionStatus() {
        return status;
    }

    /** Copies a remote file to a local temporary file (through cat). */
    public File getFile(String remotePath) {
        setCommand("cat " + CommandBuilder.quote(remotePath));
        String text = sshCommandExecute();
        // A non-zero status from cat means the file could not be read; the text then holds the
        // error output.
        if (!"0".equals(status))
            throw new ConnectorException("Cannot read the remote file " + remotePath + ". Status: " + status + ". " + text, null, null);
        try {
            File f = File.createTempFile("unix", ".dump");
            try (FileOutputStream fo = new FileOutputStream(f)) {
                // Adds back one final newline that the trimming removed; empty output gives an
                // empty file.
                fo.write(text.isEmpty() ? new byte[0] : (text + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return f;
        } catch (IOException e) {
            throw new ConnectorException("Cannot write a local copy of " + remotePath + ". " + e.getMessage(), null, e);
        }
    }
}
