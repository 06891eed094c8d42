package com.rsa82.authn;

/** Stand-in for the vendor admin API exception InvalidLoginCommandException. */
public class InvalidLoginCommandException extends com.rsa82.command.CommandException
{
    public InvalidLoginCommandException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
