package com.rsa80.command.exception;

/** Stand-in for the vendor admin API exception InvalidArgumentException. */
public class InvalidArgumentException extends com.rsa80.command.CommandException
{
    public InvalidArgumentException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
