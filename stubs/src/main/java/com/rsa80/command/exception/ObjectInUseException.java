package com.rsa80.command.exception;

/** Stand-in for the vendor admin API exception ObjectInUseException. */
public class ObjectInUseException extends com.rsa80.command.CommandException
{
    public ObjectInUseException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
