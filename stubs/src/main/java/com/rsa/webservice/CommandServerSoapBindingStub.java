package com.rsa.webservice;

import java.rmi.RemoteException;

import com.rsa.authn.LoginCommand;
import com.rsa.command.Command;
import com.rsa.command.CommandException;
import com.rsa.command.exception.DataNotFoundException;
import com.rsa.command.exception.InsufficientPrivilegeException;
import com.rsa.ims.common.IMSGUID;
import standin.rsa.RsaStore;

/**
 * Stand-in for the vendor SOAP binding: instead of sending a command to the command server it runs
 * it on the in-memory RsaStore, after checking the session (login needs none), and saves the store.
 */
public class CommandServerSoapBindingStub
{
    private final String address;
    private String username;

    CommandServerSoapBindingStub(String address) { this.address = address; }

    public void setUsername(String v) { username = v; }
    public void setPassword(String v) { }
    public void setMaintainSession(boolean v) { }
    public void setTimeout(int v) { }

    public Command executeCommand(String sessionId, Command cmd) throws CommandException, RemoteException
    {
        if (address == null || username == null)
            throw new RemoteException("No command server address or client user");
        RsaStore s = RsaStore.get();
        synchronized (s)
        {
            if (!(cmd instanceof LoginCommand) && (sessionId == null || !s.sessions.containsKey(sessionId)))
                throw new InsufficientPrivilegeException("SESSION_NOT_VALID");
            try
            {
                cmd.execute(s, sessionId);
            }
            catch (RsaStore.NotFound e)
            {
                IMSGUID g = new IMSGUID();
                g.setValue(e.guid);
                throw new DataNotFoundException(e.getMessage(), g);
            }
            s.save();
        }
        return cmd;
    }
}
