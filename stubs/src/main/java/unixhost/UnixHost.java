// Stand-in for a UNIX host (AIX or Solaris) reached over SSH: an Apache MINA SSHD server on loopback whose
// commands are interpreted here, never run, on passwd/shadow/group-like files in a work folder (a copy of a
// seed folder), so that what the connectors write is read back. It runs no program and touches no file
// outside the work folder, so this machine's own accounts are never used.
// Start: java -cp target/security.jar unixhost.UnixHost aix|solaris SEED_DIR WORK_DIR PORT USER PASSWORD
package unixhost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class UnixHost {

    private final SshServer server;

    public UnixHost(String flavor, Path seed, Path work, int port, String user, String password) throws IOException {
        copy(seed, work);
        Shell shell = new Shell(flavor, work);
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setCommandFactory((channel, command) -> new ShellCommand(shell, command));
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    /** Replaces the work folder by a copy of the seed folder. */
    static void copy(Path seed, Path work) throws IOException {
        if (Files.exists(work)) {
            try (Stream<Path> s = Files.walk(work)) {
                for (Path p : (Iterable<Path>) s.sorted(java.util.Comparator.reverseOrder())::iterator) Files.delete(p);
            }
        }
        try (Stream<Path> s = Files.walk(seed)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = work.resolve(seed.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        UnixHost host = new UnixHost(args[0], Paths.get(args[1]), Paths.get(args[2]), Integer.parseInt(args[3]), args[4], args[5]);
        System.out.println("UNIX host stand-in (" + args[0] + ") listening on 127.0.0.1:" + host.getPort() + ", files in " + args[2]);
        Thread.currentThread().join();
    }

    /** One exec request: the command line goes to the shell interpreter; its output and status go back. */
    static class ShellCommand implements Command {
        private final Shell shell;
        private final String command;
        private OutputStream out, err;
        private ExitCallback exit;

        ShellCommand(Shell shell, String command) {
            this.shell = shell;
            this.command = command;
        }

        public void setInputStream(InputStream in) { }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { this.err = err; }
        public void setExitCallback(ExitCallback callback) { this.exit = callback; }

        public void start(ChannelSession channel, Environment env) {
            Shell.Out r;
            synchronized (shell) {
                r = shell.execute(command);
            }
            try {
                out.write(r.out.getBytes(StandardCharsets.UTF_8));
                out.flush();
                err.write(r.err.getBytes(StandardCharsets.UTF_8));
                err.flush();
            } catch (IOException e) {
                // the client went away
            }
            exit.onExit(r.status);
        }

        public void destroy(ChannelSession channel) { }
    }
}
