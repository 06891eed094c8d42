package com.rsa80.authmgr.admin.tokenmgt;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command UpdateTokenCommand: writes a token in the in-memory RsaStore. */
public class UpdateTokenCommand extends com.rsa80.command.Command
{
    private com.rsa80.authmgr.admin.tokenmgt.data.TokenDTO token;
    public void setToken(com.rsa80.authmgr.admin.tokenmgt.data.TokenDTO v) { token = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        s.require(s.tokens, token.getId()).putAll(s.record(token));
    }
}
