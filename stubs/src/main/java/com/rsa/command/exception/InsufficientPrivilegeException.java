package com.rsa.command.exception;

/** Stand-in for the vendor admin API exception InsufficientPrivilegeException. */
public class InsufficientPrivilegeException extends com.rsa.command.CommandException
{
    public InsufficientPrivilegeException(String messageKey, Object... parameters) { super(messageKey, parameters); }
}
