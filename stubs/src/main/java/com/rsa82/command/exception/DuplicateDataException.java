package com.rsa82.command.exception;

/** Stand-in for the vendor admin API exception DuplicateDataException. */
public class DuplicateDataException extends com.rsa82.command.CommandException
{
    public DuplicateDataException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
