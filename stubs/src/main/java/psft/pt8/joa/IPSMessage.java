// Stand-in for the ERP application-server client jar (psjoa.jar): one session message.
package psft.pt8.joa;

public interface IPSMessage {
    String getText();
    long getMessageSetNumber();
    long getMessageNumber();
}
