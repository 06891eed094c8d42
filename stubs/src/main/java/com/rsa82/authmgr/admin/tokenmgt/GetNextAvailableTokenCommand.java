package com.rsa82.authmgr.admin.tokenmgt;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command GetNextAvailableTokenCommand: finds an unassigned token in the in-memory RsaStore. */
public class GetNextAvailableTokenCommand extends com.rsa82.command.Command
{
    private com.rsa82.authmgr.admin.tokenmgt.data.TokenDTO token;
    public com.rsa82.authmgr.admin.tokenmgt.data.TokenDTO getToken() { return token; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (java.util.Map<String, Object> t : s.tokens.values())
            if (t.get("assignedUserGuid") == null) { token = s.dto(t, com.rsa82.authmgr.admin.tokenmgt.data.TokenDTO.class); return; }
        throw new com.rsa82.command.exception.DataNotFoundException("No unassigned token", null);
    }
}
