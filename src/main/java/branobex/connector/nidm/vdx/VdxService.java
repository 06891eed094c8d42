/*
 * JAX-RPC Service whose one method returns the IRemoteVdx port or throws ServiceException.
 */
package branobex.connector.nidm.vdx;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public abstract interface VdxService
  extends Service
{
  public abstract IRemoteVdx getIRemoteVdxPort()
    throws ServiceException;
}
