package com.rsa.command.exception;

/** Stand-in for the vendor admin API exception DuplicateDataException. */
public class DuplicateDataException extends com.rsa.command.CommandException
{
    public DuplicateDataException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
