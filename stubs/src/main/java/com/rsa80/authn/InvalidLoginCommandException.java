package com.rsa80.authn;

/** Stand-in for the vendor admin API exception InvalidLoginCommandException. */
public class InvalidLoginCommandException extends com.rsa80.command.CommandException
{
    public InvalidLoginCommandException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
