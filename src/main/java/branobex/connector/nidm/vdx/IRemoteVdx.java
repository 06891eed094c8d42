package branobex.connector.nidm.vdx;

/**
 * Remote interface of the service with five calls. The four calls that take arguments may also
 * raise VdxServiceException, in addition to the RemoteException that every call can throw.
 */
public interface IRemoteVdx extends java.rmi.Remote {


	public VersionVO getVersion() throws java.rmi.RemoteException;


	 public Attribute getAttribute(String arg0, String arg1, String arg2) throws VdxServiceException, java.rmi.RemoteException;


	 public StringArray globalQuery(String arg0, StringMap arg1) throws VdxServiceException, java.rmi.RemoteException;


	 public EntityAttributeMap query(String arg0, StringArray arg1, String arg2) throws VdxServiceException, java.rmi.RemoteException;


	 public AttributeArray getAttributes(String arg0, String arg1, StringArray arg2) throws VdxServiceException, java.rmi.RemoteException;
}
