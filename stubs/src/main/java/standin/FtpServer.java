// Stand-in for the FTP server that the file connectors' ftp transport fetches from: Apache FtpServer on
// 127.0.0.1 with one user and password whose home (and only) folder is the folder given; the user may
// write there (the XML connector sends its changed file back).
// Start: java -cp target/security.jar standin.FtpServer PORT USER PASSWORD FOLDER
package standin;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpServer {

    private final org.apache.ftpserver.FtpServer server;
    private final org.apache.ftpserver.listener.Listener listener;

    public FtpServer(int port, String user, String password, File folder) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listeners = new ListenerFactory();
        listeners.setServerAddress("127.0.0.1");
        listeners.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listeners.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        listener = listeners.createListener();
        factory.addListener("default", listener);
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(folder.getAbsolutePath());
        account.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(account);
        server = factory.createServer();
        server.start();
    }

    public int getPort() {
        return listener.getPort();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        FtpServer ftp = new FtpServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("FTP server stand-in listening on 127.0.0.1:" + ftp.getPort() + ", folder " + args[3]);
    }
}
