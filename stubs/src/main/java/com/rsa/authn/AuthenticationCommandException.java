package com.rsa.authn;

/** Stand-in for the vendor admin API exception AuthenticationCommandException. */
public class AuthenticationCommandException extends com.rsa.command.CommandException
{
    public AuthenticationCommandException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
