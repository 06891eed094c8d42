package com.rsa.webservice;

/** Stand-in for the vendor web-service locator: hands out a binding that runs commands in-process. */
public class CommandServerServiceLocator
{
    private String address;

    public void setCommandServerEndpointAddress(String address) { this.address = address; }

    public CommandServerSoapBindingStub getCommandServer() throws javax.xml.rpc.ServiceException
    {
        return new CommandServerSoapBindingStub(address);
    }
}
