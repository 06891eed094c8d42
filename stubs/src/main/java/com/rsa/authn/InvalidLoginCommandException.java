package com.rsa.authn;

/** Stand-in for the vendor admin API exception InvalidLoginCommandException. */
public class InvalidLoginCommandException extends com.rsa.command.CommandException
{
    public InvalidLoginCommandException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
