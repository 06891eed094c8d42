package com.rsa.command.exception;

/** Stand-in for the vendor admin API exception ConcurrentUpdateException. */
public class ConcurrentUpdateException extends com.rsa.command.CommandException
{
    public ConcurrentUpdateException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
