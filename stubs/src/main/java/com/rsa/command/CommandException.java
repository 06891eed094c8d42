package com.rsa.command;

/** Stand-in for the vendor admin API's command failure: a message key and the parameters it names. */
public class CommandException extends Exception
{
    private final Object[] parameters;

    public CommandException(String messageKey, Object... parameters)
    {
        super(messageKey);
        this.parameters = parameters;
    }

    public String getMessageKey() { return getMessage(); }

    public String getMessage1() { return getMessage(); }

    public String getFaultString() { return getMessage(); }

    public Object[] getParameters() { return parameters; }
}
