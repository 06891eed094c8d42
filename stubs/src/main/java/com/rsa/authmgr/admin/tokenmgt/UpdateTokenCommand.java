package com.rsa.authmgr.admin.tokenmgt;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command UpdateTokenCommand: writes a token in the in-memory RsaStore. */
public class UpdateTokenCommand extends com.rsa.command.Command
{
    private com.rsa.authmgr.admin.tokenmgt.data.TokenDTO token;
    public void setToken(com.rsa.authmgr.admin.tokenmgt.data.TokenDTO v) { token = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        s.require(s.tokens, token.getId()).putAll(s.record(token));
    }
}
