// Stand-in for the ERP application-server client jar (psjoa.jar): the session's pending messages.
package psft.pt8.joa;

public interface IPSMessageCollection {
    long getCount();
    IPSMessage item(long index);
    boolean deleteAll();
}
