package com.rsa80.authn;

/** Stand-in for the vendor admin API exception AuthenticationCommandException. */
public class AuthenticationCommandException extends com.rsa80.command.CommandException
{
    public AuthenticationCommandException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
