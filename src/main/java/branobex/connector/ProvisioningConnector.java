package branobex.connector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ManagedResource;
import branobex.object.ProvisioningConfig;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

/**
 * Base class for connectors that map attributes through ManagedResource definitions in
 * provisioning configs.
 */
public abstract class ProvisioningConnector extends AbstractConnector {

    private static Log _log = LogFactory.getLog(ProvisioningConnector.class);
    /**
     * Cache the ManagedResource objects used for mapping so we don't
     * need to keep looking them up constantly.  Key is the resource name.
     */
    Map<String, ManagedResource> _resources;

    public ProvisioningConnector(Application app) {
        super(app);
    }

    /**
     * The name is taken from the plan's native identity first, then the IDM account request, then
     * the first account request for this application. It is null when none of these gives a value.
     */
    public String getMetaUserName(ProvisioningPlan plan) {

        String name = plan.getNativeIdentity();
        if (name == null) {
            // if we have no native identity, grab the native identity
            // of the IDM request or the first account request for this application
            ProvisioningPlan.AccountRequest req = plan.getIDMAccountRequest();
            if (req == null) {
                List<ProvisioningPlan.AccountRequest> reqs = plan.getAccountRequests(getApplication().getName());
                if (!reqs.isEmpty()) {
                    req = reqs.get(0);
                }
            }
            if (req != null)
                name = req.getNativeIdentity();
        }
        return name;
    }


    /**
     * Locate a ManagedResource that this connector shares with the specified
     * resource.  
     * 
     * This has two uses:
     * 
     *    - to get the managed resource that is mapping our instance
     *    into its own namespace so we know which attributes we are
     *    authoritative for
     *
     *   - to get our managed resource from which we can map our resource
     *   attribute names into other resources
     *
     * The provisioning config of this application is checked first, then
     * the first managed resource of the application with the given name.
     * Found resources are cached by name.
     */
    public ManagedResource getManagedResource(String resname) throws ConnectorException {

        ManagedResource res = null;

        // check our cache
        if (_resources != null)
            res = _resources.get(resname);

        // Only found resources are cached, so a name with no match is looked up again on every
        // call.
        if (res == null) {

            Application thisapp = getApplication();
            ProvisioningConfig config = thisapp.getProvisioningConfig();
            if (config != null) {
                // look in the provisioning block
                res = config.getRemoteManagedResource(resname);
                if (res == null)
                    res = config.getManagedResource(resname);
            }

            // fall back to the application with the resource name and its managed resources
            if (res == null) {

                Application app = null;
                try {
                    // As a fallback, resname is used as the name of an application loaded from the
                    // current context. Lookup failures are rethrown as ConnectorException.
                    BranoBexContext spc = BranoBexFactory.getCurrentContext();
                    app = spc.getObject(Application.class, resname);
                } catch (GeneralException ge) {
                    throw new ConnectorException(ge);
                }

                if (app != null) {
                    // we only expect a simple one resource reference
                    // for this resource, though we can't verify the name
                    config = app.getProvisioningConfig();
                    if (config != null) {
                        List<ManagedResource> mrs = config.getManagedResources();
                        // Only the first managed resource of that application is used, whatever
                        // its name.
                        if (mrs != null && mrs.size() > 0)
                            res = mrs.get(0);
                    }
                }
            }

            if (res != null) {
                // The cache map is created lazily on the first hit.
                if (_resources == null)
                    _resources = new HashMap<String, ManagedResource>();
                _resources.put(resname, res);
            }
        }

        return res;
    }

    /**
     * Lookup a resource attribute in the remote resource config for the
     * specified resource.
     */
    public ManagedResource.ResourceAttribute getRemoteResourceAttribute(String resname, String attname) throws ConnectorException {

        ManagedResource.ResourceAttribute ratt = null;
        ManagedResource mr = getManagedResource(resname);
        if (mr != null)
            ratt = mr.getRemoteResourceAttribute(attname);

        return ratt;
    }

    /**
     * Lookup a resource attribute in the local config of the
     * specified resource.
     */
    public ManagedResource.ResourceAttribute getLocalResourceAttribute(String resname, String attname) throws ConnectorException {

        ManagedResource.ResourceAttribute ratt = null;
        ManagedResource mr = getManagedResource(resname);
        if (mr != null)
            ratt = mr.getResourceAttribute(attname);

        return ratt;
    }

    /**
     * Transfer the results of one configuration into another.
     * Each resource attribute value found in src is put on the object
     * under its local name, or under its own name if it has no local name.
     * Nothing is transferred if resource is null.
     */
    public void transferAttributes(ManagedResource resource,
                                      Attributes<String, Object> src,
                                      ResourceObject obj)
            throws ConnectorException {

        Attributes<String, Object> dest = obj.getAttributes();
        // An object without attributes gets a new map, so values are never lost to a null
        // destination.
        if (dest == null) {
            dest = new Attributes<String, Object>();
            obj.setAttributes(dest);
        }

        List<ManagedResource.ResourceAttribute> attdefs = null;
        if (resource != null)
            attdefs = resource.getResourceAttributes();

        if (attdefs != null) {
            for (ManagedResource.ResourceAttribute ratt : attdefs) {
                String srcName = ratt.getName();

                // Definitions without a name cannot be looked up in src and are skipped.
                if (srcName != null) {
                    String destName = ratt.getLocalName();
                    if (destName == null)
                        destName = srcName;

                    Object value = src.get(srcName);

                    // Null source values are skipped so that they never clear a value already on
                    // the object. Non-null values replace any existing value under the same
                    // destination name.
                    if (value != null) {
                        dest.put(destName, value);
                    }
                }
            }
        }
    }


}
