// Stand-in for the ERP application-server client jar (psjoa.jar): the session interface the connectors
// look their calls up on (the session object's first interface).
package psft.pt8.joa;

public interface ISession {
    boolean connect(long version, String server, String user, String password, byte[] token);
    boolean connectS(long version, String server, String user, String password, byte[] token, String domainPassword);
    boolean disconnect();
    boolean getErrorPending();
    boolean getWarningPending();
    IPSMessageCollection getPSMessages();
    Object getCompIntfc(String name);
}
