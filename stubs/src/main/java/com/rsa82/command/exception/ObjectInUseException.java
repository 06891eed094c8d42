package com.rsa82.command.exception;

/** Stand-in for the vendor admin API exception ObjectInUseException. */
public class ObjectInUseException extends com.rsa82.command.CommandException
{
    public ObjectInUseException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
