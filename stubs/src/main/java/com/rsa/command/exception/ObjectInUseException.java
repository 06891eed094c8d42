package com.rsa.command.exception;

/** Stand-in for the vendor admin API exception ObjectInUseException. */
public class ObjectInUseException extends com.rsa.command.CommandException
{
    public ObjectInUseException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
