package com.rsa82.command.exception;

/** Stand-in for the vendor admin API exception InvalidArgumentException. */
public class InvalidArgumentException extends com.rsa82.command.CommandException
{
    public InvalidArgumentException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
