// Stand-in for the ERP application-server client jar (psjoa.jar): the entry point that makes sessions.
package psft.pt8.joa;

public class API {
    public static ISession createSession() {
        return new Session();
    }
}
