package com.rsa82.session;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor logout command: ends the sessions in the in-memory RsaStore. */
public class LogoutCommand extends com.rsa82.command.Command
{
    private String[] sessionIds;

    public void setSessionIds(String[] v) { sessionIds = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (String id : sessionIds)
            s.sessions.remove(id);
    }
}
