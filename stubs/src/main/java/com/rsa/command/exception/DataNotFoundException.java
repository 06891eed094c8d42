package com.rsa.command.exception;

/** Stand-in for the vendor admin API exception DataNotFoundException. */
public class DataNotFoundException extends com.rsa.command.CommandException
{
    public DataNotFoundException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
