// Stand-in for the SSH host that the file connectors' scp transport fetches from: Apache MINA SSHD with its
// SCP command on 127.0.0.1, one user and password, the folder given as the file system's root.
// Start: java -cp target/security.jar standin.ScpServer PORT USER PASSWORD FOLDER
package standin;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.RejectAllPublickeyAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class ScpServer {

    private final SshServer server = SshServer.setUpDefaultServer();

    public ScpServer(int port, String user, String password, String folder) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setPublickeyAuthenticator(RejectAllPublickeyAuthenticator.INSTANCE);
        server.setFileSystemFactory(new VirtualFileSystemFactory(Paths.get(folder).toAbsolutePath()));
        server.setCommandFactory(new ScpCommandFactory());
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    public static void main(String[] args) throws Exception {
        ScpServer scp = new ScpServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("SCP server stand-in listening on 127.0.0.1:" + scp.getPort() + ", folder " + args[3]);
        Thread.currentThread().join();
    }
}
