package com.rsa.command.exception;

/** Stand-in for the vendor admin API exception ValidationException. */
public class ValidationException extends com.rsa.command.CommandException
{
    public ValidationException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
