package com.rsa.command;

import standin.rsa.RsaStore;

/** Stand-in base of the vendor admin API commands: each command runs on the in-memory RsaStore. */
public abstract class Command
{
    protected String identitySourceGuid;
    protected String securityDomainGuid;

    public void setIdentitySourceGuid(String v) { identitySourceGuid = v; }

    public void setSecurityDomainGuid(String v) { securityDomainGuid = v; }

    public abstract void execute(RsaStore store, String sessionId) throws CommandException;
}
