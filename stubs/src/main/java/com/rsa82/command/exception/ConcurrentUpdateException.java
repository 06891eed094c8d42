package com.rsa82.command.exception;

/** Stand-in for the vendor admin API exception ConcurrentUpdateException. */
public class ConcurrentUpdateException extends com.rsa82.command.CommandException
{
    public ConcurrentUpdateException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
