/*
 * Connects the provisioning framework to an identity management server through two SOAP endpoints.
 * A vdx endpoint reads users, groups and the server version. A provisioning endpoint starts
 * workflow requests, each named by a PRD that is held in the application's configuration.
 * provision passes each account request to handleAccountRequest, which sends modifies and creates
 * to their helpers and builds the other operations itself; every path ends in
 * startProvisioningRequest, whose result carries a request ID that checkStatus can later query.
 * Reads go through getObject and NIDMIterator, which pick a v3 or v4 query client from the version
 * setting and expand each directory entry into one object per application. handleException turns
 * remote failures into message keys, which are either thrown or recorded on a failed result.
 */
package branobex.connector.nidm;

import com.novell.soa.af.impl.soap.AdminException;
import com.novell.soa.af.impl.soap.DataItem;
import com.novell.soa.af.impl.soap.DataItemArray;
import com.novell.soa.af.impl.soap.Provisioning;
import com.novell.soa.af.impl.soap.ProvisioningService;
import com.novell.soa.af.impl.soap.StringArray;

import java.net.ConnectException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.SSLHandshakeException;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexFactory;
import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.nidm.vdx.Attribute;
import branobex.connector.nidm.vdx.AttributeArray;
import branobex.connector.nidm.vdx.IRemoteVdx;
import branobex.connector.nidm.vdx.VdxService;
import branobex.connector.nidm.vdx.VdxServiceException;
import branobex.connector.nidm.vdx.VersionVO;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * The older NIDM connector, which calls the Novell IDM SOAP services
 * (provisioning and vdx) directly.
 */
@Deprecated
public class NIDMConnector extends AbstractConnector
{
    //////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////////

    // package of the generated vdx classes
    public static final String VDX_PKG="branobex.connector.nidm.vdx";

    public static final String ATTRIBUTES = "LastName";
    public static final String USER_ENTITY = "user";
    public static final String GROUP_ENTITY = "group";
    public static final String EXPRESSION = "LastName STARTWITH '*'";
    public static final String ENTITY_USER = "user";
    public static final String USER_KEY = "dn";
    /** Account attribute whether user is disabled **/
    public static final String ATT_NIDM_DISABLED="loginDisabled";

    /**
     * Holds the objects built from the directory entry that NIDMIterator.next is currently
     * expanding, keyed by application name. The map lives on the connector rather than on the
     * iterator, so every NIDMIterator of this connector writes to the same map, and each new entry
     * replaces it.
     */
    private Map<String, ResourceObject> _children;

    /**
     * handleAccountRequest compares the application type against the same literal text as this
     * constant to decide whether Disable and Enable set loginDisabled directly.
     */
    public static final String CONNECTOR_TYPE = "Novell Identity Manager";

    // config param names
    public static final String URL = "url";
    /**
     * Both endpoints authenticate with these values through the stub's username and password
     * properties. The password is always read through the encrypted-attribute accessor, never as a
     * plain string.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    // attr Names
    private static final String VERSION = "version";
    /**
     * Configuration keys whose values are the PRD names that getPrd returns. The first five are
     * chosen by account operation when a request targets this connector's own application.
     * prdEntitlements is used for any other application.
     */
    private static final String PRD_CREATE_USER = "prdCreateUser";
    private static final String PRD_DELETE_USER = "prdDeleteUser";
    private static final String PRD_DISABLE_USER = "prdDisableUser";
    private static final String PRD_ENABLE_USER = "prdEnableUser";
    private static final String PRD_MODIFY_USER = "prdModifyUser";
    private static final String PRD_ENTITLEMENTS = "prdEntitlements";

    /**
     * The JNDI name that checkStatus and startProvisioningRequest resolve through a new
     * InitialContext on every call. The endpoint address is then overridden on the stub from the
     * configured url.
     */
    public static final String LOOKUP_PROV =
            "xmlrpc:soap:com.novell.soa.af.impl.soap.ProvisioningService";
    // service paths appended to the configured url
    public static final String URL_VDX = "/vdx/service";
    public static final String URL_PROV = "/provisioning/service";

    private static Log log = LogFactory.getLog(NIDMConnector.class);

    ///////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////
    public NIDMConnector(Application application) {
        super(application);
    }


    ////////////////////////////////////////////////////////////////
    //
    // Initialization Routines
    //
    ////////////////////////////////////////////////////////////////

    public List<AttributeDefinition> getDefaultAttributes(){
        // Every entry is a required string setting, and only url carries a default value. version
        // steers both the query client and the entitlement parameter format elsewhere in this
        // class. The six PRD settings feed getPrd.
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

        config.add(new AttributeDefinition(URL, AttributeDefinition.TYPE_STRING, URL, true, "http://localhost:8180/IDMProv/"));
        config.add(new AttributeDefinition(VERSION, AttributeDefinition.TYPE_STRING, VERSION, true));
        config.add(new AttributeDefinition(USERNAME, AttributeDefinition.TYPE_STRING,USERNAME, true));
        config.add(new AttributeDefinition(PASSWORD, AttributeDefinition.TYPE_STRING,PASSWORD, true));
        config.add(new AttributeDefinition(PRD_CREATE_USER, AttributeDefinition.TYPE_STRING,PRD_CREATE_USER, true));
        config.add(new AttributeDefinition(PRD_DELETE_USER, AttributeDefinition.TYPE_STRING,PRD_DELETE_USER, true));
        config.add(new AttributeDefinition(PRD_DISABLE_USER, AttributeDefinition.TYPE_STRING,PRD_DISABLE_USER, true));
        config.add(new AttributeDefinition(PRD_ENABLE_USER, AttributeDefinition.TYPE_STRING,PRD_ENABLE_USER, true));
        config.add(new AttributeDefinition(PRD_MODIFY_USER, AttributeDefinition.TYPE_STRING,PRD_MODIFY_USER, true));
        config.add(new AttributeDefinition(PRD_ENTITLEMENTS, AttributeDefinition.TYPE_STRING,PRD_ENTITLEMENTS, true));

        return config;
    }


    ///////////////////////////////////////////////////////////////////
    //
    // Provisioning Methods -
    //    provision:  for making the calls to the NIDM back end
    //    handleException:  for handling exceptions thrown back from NIDM provisioning
    //    checkStatus:  checking on the status of the prov request, uses the id we provided
    //
    ///////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
        public ProvisioningResult provision(ProvisioningPlan plan)
        throws GeneralException, ConnectorException {
            ProvisioningResult result;

            if (log.isDebugEnabled())
                log.debug("provisioning plan --> " + plan.toXml());

            // The returned result is created empty and nothing is set on it here. Each request's
            // outcome is stored by the handlers on the account or attribute request itself through
            // setResult.
            result = new ProvisioningResult();

            // Requests are handled in plan order. An exception thrown for one request ends the
            // loop, because nothing here catches it, so later requests are not attempted.
            List<ProvisioningPlan.AccountRequest> accounts = plan.getAccountRequests();
            for (ProvisioningPlan.AccountRequest acctReq :  accounts) {
                handleAccountRequest(acctReq);
            }

            return result;
        }


    /**
     * Grants or revokes group membership through the entitlement DN stored under the Group key of
     * the target application's entitlementMappings. A list value is split into one provisioning
     * call per group name, each recorded on a cloned single-valued attribute request. A single
     * value produces one call whose result goes on attReq. The provResult argument is overwritten
     * before it is read.
     */
    private void connectAccountGroup(Application app,
            String recipient,
            ProvisioningPlan.AttributeRequest attReq,
            ProvisioningResult provResult,
            ProvisioningPlan.AccountRequest accountReq)
        throws GeneralException, ConnectorException {

        //this sub process does an assignment
        DataItem[] dataItem = new DataItem[4];
        // With a null account operation, getPrd returns the prdEntitlements value whenever app is
        // not this connector's own application. For the own application it returns null, and
        // startProvisioningRequest then rejects the call.
        String prd = getPrd(null, branobex.object.ProvisioningPlan.Operation.Add, app.getName());
        // A missing mapping map or a missing Group key fails with GeneralException before any
        // remote call is made.
        Attributes<String, Object> mappings = (Attributes<String, Object>)app.getAttributeValue("entitlementMappings");
        if(mappings==null)
            throw new GeneralException("Entitlement Mapping not found");
        String strEntitlementDN = (String)mappings.get("Group");
        if(strEntitlementDN==null)
            throw new GeneralException("Entitlement DN not found");
        // The four slots are positional: receiver, entitlement DN, action and parameter. Slot 3 is
        // filled per call below. Action "1" grants and "0" revokes.
        dataItem[0] = new DataItem("entitlementReceiver", new StringArray(new String[] { recipient }));
        dataItem[1] = new DataItem("entitlementDn", new StringArray(new String[] { strEntitlementDN }));
        if (attReq.getOperation().equals(ProvisioningPlan.Operation.Add)) {
            dataItem[2] = new DataItem("entitlementAction", new StringArray(new String[] { "1" }));

        } else if (attReq.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
            dataItem[2] = new DataItem("entitlementAction", new StringArray(new String[] { "0" }));
        }

        //So if the value of the attribute is a list do multiple calls.
        // there can be only be one call per entitlementParam
        String value2 = null;
        // A list cannot travel as one entitlement parameter, so each group name becomes a separate
        // call. All calls reuse the same dataItem array, with only slot 3 overwritten each time.
        if(attReq.getValue() instanceof List){

            List<String> groupList = new ArrayList<String>();
            groupList = (List<String>)attReq.getValue();
            for(String grpName : groupList){
                //make the new att request on each pass through
                value2 = "{\"ID\":\"nidm.com\"}";
                // A null version, or one starting with "3", sends the bare group name. Any other
                // version sends the whole request value as text when the application's format is
                // legacy. Otherwise it sends the form NIDMv4Client converts from that value and
                // this group name.
                String version = getApplication().getStringAttributeValue("version");

                if(version!=null && !version.startsWith("3")){
                    String parameterFormat = app.getStringAttributeValue("groupEntitlementParamFormat");
                    if(!"legacy".equals(parameterFormat)){
                        value2 = value2.replace("nidm.com", grpName);
                        value2 = NIDMv4Client.convertValueForEntitlement(attReq.getValue().toString(),grpName);
                    }else{
                        value2 = attReq.getValue().toString();
                    }

                }else{
                    //version 3
                    value2 = grpName;
                }

                dataItem[3] = new DataItem("entitlementParameter", new StringArray(new String[] {value2}));
                provResult = startProvisioningRequest(prd, recipient, dataItem);

                // Each call gets a clone narrowed to one group with its own result. Example: a
                // value [g1, g2] yields two calls and two added requests, one with value g1 and
                // one with value g2.
                ProvisioningPlan.AttributeRequest newReq = (ProvisioningPlan.AttributeRequest) attReq.clone();
                newReq.setValue(grpName);
                newReq.setResult(provResult);
                accountReq.add(newReq);

            }
            // The multi-valued original is removed once its clones are added. The early return
            // keeps the trailing single call below from running a second time.
            accountReq.remove(attReq);
            return;

        }else{
            // For a single value, the group name passed to the converter comes from the account
            // request's name argument, not from the attribute value.
            String grpName = (String)accountReq.getArgument("name");
            value2 = "";
            String version = getApplication().getStringAttributeValue("version");

            if(version!=null && !version.startsWith("3")){
                String parameterFormat = app.getStringAttributeValue("groupEntitlementParamFormat");
                if(!"legacy".equals(parameterFormat)){
                    value2 = NIDMv4Client.convertValueForEntitlement(attReq.getValue().toString(),grpName);
                }else{
                    value2 = attReq.getValue().toString();
                }

            }else{
                //version 3
                value2 = attReq.getValue().toString();
            }

            dataItem[3] = new DataItem("entitlementParameter", new StringArray(new String[] {value2}));
        }

        // Only the single-value path reaches this call, and its result is stored on the original
        // attribute request.
        provResult = startProvisioningRequest(prd, recipient, dataItem);
        attReq.setResult(provResult);
    }


    /**
     * Splits a modify into three kinds of change. Group attribute requests go to
     * connectAccountGroup when the application has a proxy. A request on the identity attribute
     * changes the recipient for the calls that follow it. Every other attribute is merged over the
     * current account values and sent as one full-record modify request.
     */
    private void handleModifyRequest(ProvisioningPlan.AccountRequest accountReq, String recipient)
        throws GeneralException, ConnectorException {
            ProvisioningResult provResult = new ProvisioningResult();
            String appName =  accountReq.getApplication();
            // The application is looked up by the request's name, which may differ from this
            // connector's own application. Its account schema must exist, or the modify fails.
            Application app = (Application)BranoBexFactory.getCurrentContext().getObject(Application.class, appName);

            Schema schema = app.getSchema("account");
            if (schema == null)
                throw new GeneralException("Unable to find account schema for application named["+appName+"]");

            String strGroupAttr = schema.getGroupAttribute("group");
            if (log.isDebugEnabled())
                log.debug("Group Attribue:" +strGroupAttr);

            List<branobex.object.ProvisioningPlan.AttributeRequest> attributes = accountReq.getAttributeRequests();
            DataItem[] dataItem = null;
            String prd =null;

            if (attributes != null) {
                dataItem = new DataItem[attributes.size()];
                boolean updateUser=false;
                Map<String, Object> updatedValues= new HashMap<String, Object>();
                // Loops over a copy because connectAccountGroup adds and removes attribute
                // requests on accountReq while this loop runs.
                List<branobex.object.ProvisioningPlan.AttributeRequest> snapshot = new ArrayList<branobex.object.ProvisioningPlan.AttributeRequest>(attributes);
                for (int i = 0; i < snapshot.size(); i++) {
                    branobex.object.ProvisioningPlan.AttributeRequest attReq = snapshot.get(i);
                    String attrName = attReq.getName();
                    // A missing operation is treated as Add. connectAccountGroup reads that
                    // operation to choose action "1".
                    if (attReq.getOperation() == null)
                        attReq.setOperation(branobex.object.ProvisioningPlan.Operation.Add);

                    if(attrName.equalsIgnoreCase(strGroupAttr) && app.getProxy() != null ){
                        connectAccountGroup(app, recipient, attReq, provResult, accountReq);

                    }else if(app.getSchema("account").getIdentityAttribute().equals(attrName)){
                        // The new identity replaces recipient from this point on. Group requests
                        // earlier in the list have already been sent with the old identity, while
                        // the account read and the modify request below use the new one.
                        recipient = (String)attReq.getValue();
                    }else{
                        updateUser = true;
                        updatedValues.put(attrName, attReq.getValue());
                    }
                }

                if(updateUser){
                    // getPrd yields prdModifyUser only when appName is this connector's own
                    // application. Otherwise it yields the entitlements PRD.
                    prd = getPrd(branobex.object.ProvisioningPlan.AccountRequest.Operation.Modify, null, appName);



                    ResourceObject originalUser = null;
                    try {
                        // The current account is read so that unchanged fields can be sent along
                        // with the changes. Any lookup failure, including not found, aborts the
                        // modify as a GeneralException.
                        originalUser = getObject("account", recipient, null);
                    } catch (ConnectorException e) {
                        throw new GeneralException(e);
                    }

                    // The first template with Create usage defines which fields make up the full
                    // record. Without such a template, only the changed values are sent.
                    List<Template>list = getApplication().getTemplates();
                    Template updateUserTemplate=null;
                    Iterator<Template> iterator = list.iterator();
                    while(iterator.hasNext()){
                        Template t = iterator.next();
                        if(t.getUsage().equals(Template.Usage.Create)){
                            updateUserTemplate = t;
                            break;
                        }
                    }


                    Map<String, Object> oldUserMap = new HashMap<String, Object>();
                    if(updateUserTemplate!=null){
                        List<Field> fields = updateUserTemplate.getFields();
                        Iterator<Field> it = fields.iterator();
                        while(it.hasNext()){
                            Field f = it.next();
                            // Every template field except the identity attribute is seeded from
                            // the current account, and changed values then overwrite those seeds.
                            // Example: fields f1 and f2 with current values A and B, plus a change
                            // f2=C, send f1=[A] and f2=[C].
                            if(!f.getName().equals(app.getSchema("account").getIdentityAttribute())){
                                oldUserMap.put(f.getName(),originalUser.getAttribute(f.getName()));
                            }
                        }
                    }
                    Set<String> keySet = updatedValues.keySet();
                    Iterator<String> it = keySet.iterator();
                    while(it.hasNext()){
                        String attrName = it.next();
                        oldUserMap.put(attrName, updatedValues.get(attrName));

                    }




                    // The array is sized from the merged key set, so each merged attribute fills
                    // exactly one slot. Slot order follows HashMap iteration and carries no
                    // meaning.
                    keySet = oldUserMap.keySet();
                    dataItem = new DataItem[keySet.size()];
                    it = keySet.iterator();
                    int i=0;
                    StringArray items = null;
                    while(it.hasNext()){
                        String attrName = it.next();
                        items = null;
                        // A null value is sent as a single empty string. A list becomes one array
                        // entry per element, and any other value goes through toString.
                        if(oldUserMap.get(attrName)!=null){

                            if(oldUserMap.get(attrName) instanceof List ){
                                List<String> listVal = (List<String>)oldUserMap.get(attrName);
                                String[] values = new String[listVal.size()];
                                Iterator<String> it1 = listVal.iterator();
                                int index=0;
                                while(it1.hasNext()){
                                    values[index++]=it1.next();
                                }
                                items = new StringArray(values);
                            }else{
                                items = new StringArray(new String[] { oldUserMap.get(attrName).toString() });
                            }
                        }else{
                            items = new StringArray(new String[] { "" });
                        }
                        dataItem[i++] = new DataItem(attrName, items);
                    }

                    // One request carries the whole merged record, and its result is stored on the
                    // account request.
                    provResult = startProvisioningRequest(prd, recipient, dataItem);
                    accountReq.setResult(provResult);
                }

            }
        }

    /**
     * First creates the account in this connector's own application when needed. Then, for a
     * request aimed at another application, it grants that application's account entitlement and
     * any group memberships in the request. Whether the own account already exists is decided by
     * trying getObject, so any ConnectorException from that read counts as absent.
     */
    void handleCreateRequest(ProvisioningPlan.AccountRequest accountReq, String recipient)
        throws GeneralException, ConnectorException {

            List<branobex.object.ProvisioningPlan.AttributeRequest> attributes = accountReq.getAttributeRequests();
            DataItem[] dataItem = null;
            String prd = null;
            ProvisioningResult provResult;

            provResult = new ProvisioningResult();
            //since we know which application we're hitting now, dig down to see if we already have the vault account.
            //if so we can avoid trying to create it in the vault.
            String appName =  accountReq.getApplication();
            // parentApp is this connector's own application. Its templates and identity attribute
            // shape the create request even when accountReq targets another application.
            String parentAppName = this.getApplication().getName();
            Application app = (Application)BranoBexFactory.getCurrentContext().getObject(Application.class, appName);
            //retrieve template defined in parent application
            Application parentApp = (Application)BranoBexFactory.getCurrentContext().getObject(Application.class, parentAppName);
            Schema schema = app.getSchema("account");
            if (schema == null)
                throw new GeneralException("Unable to find account schema for application named["+parentAppName+"]");
            boolean isVaultUserExists = false;
            boolean forParentApp=false;

            // An application with a proxy is treated as a child, and the account is created in the
            // parent only when the read below fails. Without a proxy the request is for the parent
            // itself, and the create always runs.
            if(app.getProxy() != null)
            {
                ResourceObject originalUser = null;
                try {
                    originalUser = getObject("account", recipient, null);
                    isVaultUserExists = true;
                } catch (ConnectorException e) {
                    // not found in the vault, so it gets created below
                }
            }else{
                forParentApp = true;
            }

            //if the vault account does not exist in IIQ, also first create in the export vault.
            if(!isVaultUserExists || forParentApp)
            {
                //Vault user does not exists go and create it.
                prd = getPrd(accountReq.getOperation(), null, parentAppName);

                List<Template>list = getApplication().getTemplates();
                Template createUserTemplate=null;
                Iterator<Template> iterator = list.iterator();
                while(iterator.hasNext()){
                    Template t = iterator.next();
                    if(t.getUsage().equals(Template.Usage.Create)){
                        createUserTemplate = t;
                        break;
                    }
                }

                if(createUserTemplate!=null){

                    List<Field> fields = createUserTemplate.getFields();
                    int i=0;
                    //Template has native id field add only if its there
                    boolean isNativeIdinTemplate=false;
                    StringArray items=null;
                    Iterator<Field> it = fields.iterator();
                    while(it.hasNext()){
                        Field f = it.next();
                        // Scans for the parent identity field first so that the array can be sized
                        // exactly. The second pass skips that field. Example: fields [id, f1, f2]
                        // produce an array of two items, f1 and f2.
                        if(f.getName().equals(parentApp.getSchema("account").getIdentityAttribute())){
                            isNativeIdinTemplate=true;
                            break;
                        }
                    }

                    //The native id field is skipped, so leave no slot for it
                    if(isNativeIdinTemplate)
                        dataItem = new DataItem[fields.size()-1];
                    else
                        dataItem = new DataItem[fields.size()];

                    it = fields.iterator();
                    while(it.hasNext()){
                        Field f = it.next();
                        String attrName = f.getName();

                        if(attrName.equals(parentApp.getSchema("account").getIdentityAttribute()))
                            continue;

                        // Fields without a matching attribute request are sent as an empty string.
                        // A list value becomes one array entry per element, and any other value
                        // goes through toString.
                        branobex.object.ProvisioningPlan.AttributeRequest attrReq = accountReq.getAttributeRequest(attrName);
                        if(attrReq==null){
                            items = new StringArray(new String[] { "" });
                        }else
                        {
                            if(attrReq.getValue() instanceof List ){
                                List<String> listVal = (List<String>)attrReq.getValue();
                                String[] values = new String[listVal.size()];
                                Iterator<String> it1 = listVal.iterator();
                                int index=0;
                                while(it1.hasNext()){
                                    values[index++]=it1.next();
                                }
                                items = new StringArray(values);
                            }else{
                                items = new StringArray(new String[] { attrReq.getValue().toString() });
                            }
                        }
                        dataItem[i++] = new DataItem(attrName, items);
                    }

                }
                // The identity travels as the recipient argument rather than as a data item, which
                // is why the template loop skips it.
                provResult = startProvisioningRequest(prd, recipient, dataItem);
                accountReq.setResult(provResult);



                // Waits five seconds after the create, before any entitlement request for the same
                // recipient. An interrupt ends the wait early, and processing continues.
                try {
                    Thread.sleep(5*1000);
                } catch (InterruptedException e1) {
                }


            }
            //if this is parent application, no need to assign entilements it
            //so next down this blob will assign an entitlement for any app that has a proxy
            if(!forParentApp){
                // For a child application, the entitlements PRD grants the DN stored under the
                // Account key of that application's entitlementMappings, using action "1".
                prd = getPrd(null, branobex.object.ProvisioningPlan.Operation.Add,  appName);

                dataItem = new DataItem[4];
                Attributes<String, Object> mappings = (Attributes<String, Object>)app.getAttributeValue("entitlementMappings");
                if(mappings==null)
                    throw new GeneralException("Entitlement Mapping not found");
                String strEntitlementDN = (String)mappings.get("Account");
                if(strEntitlementDN==null)
                    throw new GeneralException("Entitlement DN not found");
                dataItem[0] = new DataItem("entitlementReceiver", new StringArray(new String[] { recipient }));
                dataItem[1] = new DataItem("entitlementDn", new StringArray(new String[] { strEntitlementDN }));
                dataItem[2] = new DataItem("entitlementAction", new StringArray(new String[] { "1" }));
                // Get entitlement parameter format
                String entilementparam = "";
                // The parameter stays empty for version 3, for a missing version, or for the
                // legacy format. Other versions use NIDMv4Client's converted form of an empty
                // value.
                String version = getApplication().getStringAttributeValue("version");

                if(version!=null && !version.startsWith("3")){
                    String parameterFormat = app.getStringAttributeValue("accountEntitlementParamFormat");
                    if(!"legacy".equals(parameterFormat)){
                        entilementparam = NIDMv4Client.convertValueForAccountEntitlement("");
                    }
                }

                dataItem[3] = new DataItem("entitlementParameter", new StringArray(new String[] {entilementparam}));
                provResult = startProvisioningRequest(prd, recipient, dataItem);
                accountReq.setResult(provResult);

                // The group attribute name is matched case-insensitively against each attribute
                // request name.
                String grpAtr = (String)schema.getGroupAttribute("group");

                // Iterates a copy because connectAccountGroup may add clones to accountReq and
                // remove the original. Each matching group request waits five seconds and is sent
                // after the account entitlement.
                Iterator it = new ArrayList<branobex.object.ProvisioningPlan.AttributeRequest>(attributes).iterator();
                while(it.hasNext()){
                    branobex.object.ProvisioningPlan.AttributeRequest attReq = (branobex.object.ProvisioningPlan.AttributeRequest)it.next();
                    if(attReq.getName().equalsIgnoreCase(grpAtr)){
                        try {
                            Thread.sleep(5*1000);
                        } catch (InterruptedException e1) {
                        }
                        connectAccountGroup(app, recipient, attReq, provResult, accountReq);
                    }
                }

            }

        }


    /**
     * Dispatches one account request by its operation. A missing operation means Modify. Modify
     * and Create go to their helpers, while Delete, Disable and Enable are built here. A missing
     * native identity fails before any remote call is made.
     */
    private void handleAccountRequest(branobex.object.ProvisioningPlan.AccountRequest accountReq)
        throws GeneralException, ConnectorException {
            branobex.object.ProvisioningPlan.AccountRequest.Operation op = accountReq.getOperation();
            String appName =  accountReq.getApplication();
            DataItem[] dataItem = null;
            String prd = null;
            ProvisioningResult provResult = new ProvisioningResult();
            Application app = (Application)BranoBexFactory.getCurrentContext().getObject(Application.class, appName);

            if (op == null)
                op = branobex.object.ProvisioningPlan.AccountRequest.Operation.Modify;

            String recipient = accountReq.getNativeIdentity();
            if (recipient == null) {
                throw new GeneralException("Missing account identity");
            }

            if(op.equals(branobex.object.ProvisioningPlan.AccountRequest.Operation.Modify)){
                handleModifyRequest(accountReq, recipient);

            }else if (op.equals(branobex.object.ProvisioningPlan.AccountRequest.Operation.Create)){

                handleCreateRequest(accountReq, recipient);

            }else{


                // Passes the request's own operation. A null operation never reaches this point,
                // because it was mapped to Modify above.
                prd = getPrd(accountReq.getOperation(), null, appName);


                // Compares against the same text as CONNECTOR_TYPE.
                if("Novell Identity Manager".equals(app.getType())){  //NOVELL_IDENTITY_MANAGER
                    // If the application's type is novell_identity_manager, Disable and Enable
                    // set loginDisabled directly; otherwise the account entitlement is changed.
                    if(branobex.object.ProvisioningPlan.AccountRequest.Operation.Disable.equals(op)){
                        dataItem = new DataItem[1];
                        StringArray items = new StringArray(new String[] { "true" });
                        dataItem[0] = new DataItem(ATT_NIDM_DISABLED, items);
                    }else if (branobex.object.ProvisioningPlan.AccountRequest.Operation.Enable.equals(op)){
                        dataItem = new DataItem[1];
                        StringArray items = new StringArray(new String[] { "false" });
                        dataItem[0] = new DataItem(ATT_NIDM_DISABLED, items);
                    }
                } else {

                    if(branobex.object.ProvisioningPlan.AccountRequest.Operation.Delete.equals(op) ||
                            branobex.object.ProvisioningPlan.AccountRequest.Operation.Disable.equals(op) ||
                            branobex.object.ProvisioningPlan.AccountRequest.Operation.Enable.equals(op)){
                        // The DN comes from the last entry, in map iteration order, whose key
                        // contains "account" in any letter case. Keys such as Account or
                        // userAccount both match.
                        dataItem = new DataItem[4];
                        Attributes<String, Object> mappings = (Attributes<String, Object>)app.getAttributeValue("entitlementMappings");
                        if(mappings==null)
                            throw new GeneralException("Entitlement Mapping not found");
                        String strEntitlementDN = null;
                        for (Map.Entry <String, Object> entry : mappings.entrySet()) {
                            if(entry.getKey().toLowerCase().contains("account"))
                                strEntitlementDN = (String)entry.getValue();
                        }
                        if(strEntitlementDN==null)
                            throw new GeneralException("Entitlement DN not found");
                        dataItem[0] = new DataItem("entitlementReceiver", new StringArray(new String[] { recipient }));
                        dataItem[1] = new DataItem("entitlementDn", new StringArray(new String[] { strEntitlementDN }));
                        // Enable grants with action "1". Delete and Disable both revoke with "0".
                        if(branobex.object.ProvisioningPlan.AccountRequest.Operation.Enable.equals(op))
                            dataItem[2] = new DataItem("entitlementAction", new StringArray(new String[] { "1" }));
                        else
                            dataItem[2] = new DataItem("entitlementAction", new StringArray(new String[] { "0" }));

                        // Get parameter format
                        String parameterFormat = app.getStringAttributeValue("accountEntitlementParamFormat");
                        String entilementparam = "";
                        String version = getApplication().getStringAttributeValue("version");

                        // A non-3 version with a non-legacy format uses NIDMv4Client's converted
                        // empty value. Every other case sends an empty parameter.
                        if(version!=null && !version.startsWith("3")){
                            if(!"legacy".equals(parameterFormat)){
                                entilementparam = NIDMv4Client.convertValueForAccountEntitlement("");
                                }else{
                                    entilementparam = "";
                                }
                        }else{
                            //version 3
                            entilementparam = "";
                        }

                        dataItem[3] = new DataItem("entitlementParameter", new StringArray(new String[] {entilementparam}));

                    }

                }
                // Delete, Disable and Enable all share this single call. Its result, queued or
                // failed, is stored on the account request.
                provResult = startProvisioningRequest(prd, recipient, dataItem);
                accountReq.setResult(provResult);
            }


        }

    /**
     * Looks up the approval status of a provisioning request.
     */
    public ProvisioningResult checkStatus(String id)
        throws ConnectorException, GeneralException{

            // The result always carries the requested ID. Its status is set only when the process
            // reports a non-null approval status.
            ProvisioningResult result = new ProvisioningResult();
            result.setRequestID(id);
            try{
                // A fresh port is looked up and given the stored credentials and provisioning
                // endpoint on every call. Nothing is cached between calls.
                InitialContext ctx = new InitialContext();
                ProvisioningService service = (ProvisioningService)ctx.lookup(LOOKUP_PROV);
                Provisioning prov = service.getProvisioningPort();
                String url = getStringAttribute(URL);
                String username = getStringAttribute(USERNAME);
                String password = getEncryptedAttribute(PASSWORD);
                Stub stub = (Stub)prov;
                stub._setProperty(Stub.USERNAME_PROPERTY, username);
                stub._setProperty(Stub.PASSWORD_PROPERTY, password);
                stub._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, url+URL_PROV);

                com.novell.soa.af.impl.soap.Process process = prov.getProcess(id);
                // Approved maps to committed and Error maps to failed. Any other non-null status
                // maps to queued.
                String status = process.getApprovalStatus();
                if(status!=null){

                    if ("Approved".equals(status))
                        result.setStatus("committed");
                    else if ("Error".equals(status))
                        result.setStatus("failed");
                    else
                        result.setStatus("queued");


                }
                return result;

            } catch (RemoteException e) {
                if (log.isErrorEnabled())
                    log.error("RemoteException in checkStatus " + e.getMessage(), e);
                throw new GeneralException(e);

            } catch (NamingException e) {
                if (log.isErrorEnabled())
                    log.error("NamingException in checkStatus " + e.getMessage(), e);
                throw new GeneralException(e);

            } catch (ServiceException e) {
                if (log.isErrorEnabled())
                    log.error("ServiceException in checkStatus " + e.getMessage(), e);
                throw new GeneralException(e);

            } catch (AdminException e) {
                if (log.isErrorEnabled())
                    log.error("AdminException in checkStatus " + e.getMessage(), e);
                throw new GeneralException(e);

            }


        }

    ///////////////////////////////////////////////////////////////////
    //  startProvisioningRequest - sends the processID (PRD), the recipient
    //     and the data items to start the provisioning request.
    //     Returns a result carrying the request ID of the started process.
    //
    ///////////////////////////////////////////////////////////////////
    private ProvisioningResult startProvisioningRequest(String processId, String recipient, DataItem[] dataItem)
        throws GeneralException, ConnectorException {
            // Every failure after the PRD check, including the JNDI lookup and port setup, goes to
            // handleException with a non-null result. That path records a failure and returns, so
            // callers get a failed result carrying a message key rather than an exception.
            ProvisioningResult result = new ProvisioningResult();

            // A null or empty PRD fails before any remote work. This happens when getPrd finds no
            // setting, or no branch matches the operation.
            if (processId == null || "".equals(processId))
                throw new GeneralException("PRD is not defined for this operation");

            if (log.isInfoEnabled())
                log.info("Step: Calling startProvisioningRequest)");

            Provisioning prov = null;
            try{
                InitialContext ctx = new InitialContext();
                ProvisioningService service = (ProvisioningService)ctx.lookup(LOOKUP_PROV);
                prov = service.getProvisioningPort();
                String url = getStringAttribute(URL);
                String username = getStringAttribute(USERNAME);
                String password = getEncryptedAttribute(PASSWORD);
                Stub stub = (Stub)prov;
                stub._setProperty(Stub.USERNAME_PROPERTY, username);
                stub._setProperty(Stub.PASSWORD_PROPERTY, password);
                stub._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, url+URL_PROV);
                DataItemArray newDataItemArray = null;


                    newDataItemArray = new DataItemArray();
                    newDataItemArray.setDataitem(dataItem);

                if (log.isInfoEnabled())
                    log.info("Step: Calling stub.start(" + processId + "," + recipient + "dataItemArray)");


                // start returns the request ID that checkStatus later takes. A successful start is
                // recorded as queued until checkStatus reports otherwise.
                String requestId = prov.start(processId, recipient, newDataItemArray);
                //put the requestID on the IIQ provisioningresult so that it can be used later to
                //check the status; failures get caught in the try catch block.
                result.setRequestID(requestId);
                result.setStatus("queued");

            } catch (Exception ex) {
                handleException(ex, result);

            }

            return result;
        }

    /**
     * When app is this connector's own application, chooses the PRD setting by account operation.
     * For any other application it returns prdEntitlements, whatever the operations. Example:
     * Disable on the own application returns the prdDisableUser value, while Add on a child
     * returns the prdEntitlements value. attrReqOp is not read. A null or unmatched account
     * operation on the own application returns null.
     */
    private String getPrd(ProvisioningPlan.AccountRequest.Operation acctReqOp, ProvisioningPlan.Operation attrReqOp, String app){
        Attributes<String, Object> atts = getApplication().getAttributes();

        // if the app name is the app we're configured (i.e. this is the right directory) then
        // do the account part. Otherwise treat it as a connectEntitlement request.
        if(this.getApplication().getName().equals(app)){
            if(branobex.object.ProvisioningPlan.AccountRequest.Operation.Create.equals(acctReqOp)){
                return atts.getString(PRD_CREATE_USER);
            } else if(branobex.object.ProvisioningPlan.AccountRequest.Operation.Delete.equals(acctReqOp)){
                return atts.getString(PRD_DELETE_USER);
            } else if(branobex.object.ProvisioningPlan.AccountRequest.Operation.Disable.equals(acctReqOp)){
                return atts.getString(PRD_DISABLE_USER);
            } else if(branobex.object.ProvisioningPlan.AccountRequest.Operation.Enable.equals(acctReqOp)){
                return atts.getString(PRD_ENABLE_USER);
            } else if(branobex.object.ProvisioningPlan.AccountRequest.Operation.Modify.equals(acctReqOp)){
                return atts.getString(PRD_MODIFY_USER);
            } else {
                return null;
            }

        } else {
            return atts.getString(PRD_ENTITLEMENTS);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //
    // Utility Methods for Provisioning
    //
    ////////////////////////////////////////////////////////////////////
    public IRemoteVdx getVdxStub() throws Exception {

        //this not in a try catch block since we dont know if you want nested exceptions.Atleast this way we know for
        //which method the exception occurred.
        String _url = getRequiredStringAttribute(URL);
        // Builds a new vdx port on each call. It uses the endpoint url plus /vdx/service, the
        // stored credentials, and session maintenance switched on, so calls through one returned
        // stub share a single HTTP session.
        _url = _url + URL_VDX;
        String _username = getRequiredStringAttribute(USERNAME);
        String _password = getRequiredEncryptedAttribute(PASSWORD);

        // Set JBoss Naming Service
        Properties properties = new Properties();
        properties.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");

        // Resolved through a default InitialContext, and the endpoint is then set from
        // configuration rather than from the lookup.
        String lookup = "xmlrpc:soap:branobex.connector.nidm.vdx.VdxService";
        InitialContext ctx = new InitialContext();
        VdxService svc = (VdxService) ctx.lookup(lookup);
        Stub stub = (Stub) svc.getIRemoteVdxPort();
        stub._setProperty(Stub.USERNAME_PROPERTY, _username);
        stub._setProperty(Stub.PASSWORD_PROPERTY, _password);
        stub._setProperty(Stub.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);

        stub._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, _url);
        return (IRemoteVdx) stub;
    }

    /**
     * Appends the message and marks the result failed. It returns the same object so
     * handleException can return in one step.
     */
    private static ProvisioningResult setResult(ProvisioningResult result, String message){
        result.addError(message);
        result.setStatus("failed");
        return result;
    }

    /**
     * Maps an exception to a message key. With a null result every branch throws, so getObject,
     * testConfiguration and the query methods stop at any failure. With a non-null result each
     * branch records the key on the result as a failure and returns it.
     */
    public static ProvisioningResult handleException(Exception e, ProvisioningResult result)
        throws ConnectorException {

            // A NullPointerException is reported under the invalid-url key.
            if (e instanceof java.lang.NullPointerException) {
                String message = "nidm_auth_failure_invalid_url";
                if (null == result) {
                    throw new ConnectorException(message);
                }
                else
                    return setResult(result, message);
            }

            if (e instanceof java.net.ConnectException) {
                if (log.isErrorEnabled())
                    log.error(e.getMessage(), e);

                String message = "nidm_auth_failure_invalid_ip";
                if (null == result) {
                    throw new ConnectorException(message);
                }
                else
                    return setResult(result, message);
            }

            // java.rmi.ConnectException and java.rmi.UnknownHostException are subclasses of
            // RemoteException, so they must be tested before the general RemoteException branch
            // below would claim them. A timed-out connection points to a bad address, and any
            // other connect failure to a bad port.
            if (e instanceof java.rmi.ConnectException) {
                if (log.isErrorEnabled())
                    log.error(e.getMessage(), e);

                //Differentiate connection failures based on invalid IP or Port
                if (e.getMessage().contains("Connection timed out")) {
                    String message = "nidm_auth_failure_invalid_ip";
                    if (null == result) {
                        throw new ConnectorException("nidm_auth_failure_invalid_ip");
                    } else {
                        return setResult(result, message);
                    }
                }
                else {
                    String message = "nidm_auth_failure_invalid_port";
                    if (null == result) {
                        throw new ConnectorException("nidm_auth_failure_invalid_port");
                    } else {
                        return setResult(result, message);
                    }
                }
            }

            if (e instanceof java.rmi.UnknownHostException) {
                if (log.isErrorEnabled())
                    log.error(e.getMessage(), e);

                // Couldn't get to actual host
                String message = "nidm_auth_failure_invalid_ip";
                if (null == result) {
                    throw new ConnectorException(message);
                }
                else
                    return setResult(result, message);
            }

            // For the remaining remote errors, an HTTP 404 in the message means the service path
            // was not found. Anything else is reported under the username-password key.
            if (e instanceof java.rmi.RemoteException) {
                if (e.getMessage().contains("HTTP 404")) {
                    String message = "nidm_auth_failure_invalid_appl";
                    if (null == result) {
                        throw new ConnectorException(message);
                    }
                    else
                        return setResult(result, message);
                }
                else {
                    String message = "nidm_auth_failure_invalid_username_password";
                    if (null == result) {
                        throw new ConnectorException(message);
                    }
                    else
                        return setResult(result, message);
                }
            }

            // A reason containing "not found" becomes ObjectNotFoundException when throwing.
            // getObject callers such as handleCreateRequest see this when an account is missing.
            // With a result present, the exception's own message is recorded instead.
            if (e instanceof VdxServiceException){
                if (((VdxServiceException)e).getReason().contains("not found")) {
                    if (null == result) {
                        throw new ObjectNotFoundException();
                    }
                    else
                        return setResult(result, e.getMessage());
                }
                else {
                    String message = ((VdxServiceException)e).getReason();
                    if (null == result) {
                        throw new ConnectorException(message);
                    }
                    else
                        return setResult(result, message);
                }
            }
            //  Catch all exceptions
            if (log.isErrorEnabled())
                log.error(e.getMessage(), e);

            // An SSL handshake failure as the cause is reported under the protocol key. When
            // throwing, the ConnectorException here and the one in the final fallback are created
            // without arguments.
            if (e.getCause() != null) {
                if (e.getCause() instanceof javax.net.ssl.SSLHandshakeException) {
                    String message = "nidm_auth_failure_invalid_protocol";
                    if (null == result) {
                        throw new ConnectorException();
                    }
                    else
                        return setResult(result, message);
                }
            }

            // Any other exception records its own message when a result is given.
            String message = e.getMessage();
            if (null == result)
                throw new ConnectorException();
            else
                return setResult(result, message);
        }

    ///////////////////////////////////////////////////////////////////////
    //
    // TestConfig
    //
    ///////////////////////////////////////////////////////////////////////

    public void testConfiguration() throws ConnectorException {
        try {
            if (log.isDebugEnabled())
                log.debug("Calling testConfiguration()");
            // Passes when the vdx service returns its version using the configured url and
            // credentials. Any failure is rethrown as a ConnectorException carrying the key chosen
            // by handleException.
            IRemoteVdx vdxStub = getVdxStub();
            VersionVO version = vdxStub.getVersion();
            if (log.isDebugEnabled())
                log.debug("Version : " + version.getValue());

        } catch (Exception e) {
            handleException(e, null);
        }

    }

    /* (non-Javadoc)
     * @see branobex.connector.AbstractConnector#buildResourceObjectFromMap(branobex.object.Schema, java.util.Map)
     */
    public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> attrs) {
        return AbstractConnector.defaultTransformObject(schema, attrs, false);
    }
    ///////////////////////////////////////////////////////////////////////
    //
    // GetObject
    //
    ///////////////////////////////////////////////////////////////////////
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
        throws ConnectorException {
            if (log.isDebugEnabled())
                log.debug("\nCalling getObject() " + identity);

            // The identity is put into the map first, because getAttributesArray leaves the
            // identity attribute out of the vdx request.
            Map<String, Object> attMap = new HashMap<String, Object>();
            attMap.put(getApplication().getSchema(objectType).getIdentityAttribute(), identity);
            try {
                IRemoteVdx vdxStub = getVdxStub();

                String[] attArray = getAttributesArray(objectType);

                branobex.connector.nidm.vdx.StringArray userAttributesArray = new branobex.connector.nidm.vdx.StringArray();
                userAttributesArray.setString(attArray);

                // Returned attributes line up with the requested names by position, so
                // attributeData[i] is examined under the name attArray[i]. Null entries are
                // skipped.
                AttributeArray attributeArray = vdxStub.getAttributes(identity, "user", userAttributesArray);
                Attribute[] attributeData = attributeArray.getAttribute();

                for (int index = 0; index < attributeData.length; index++) {
                    if (attributeData[index] != null)
                        NovellUtil.examineAttributeData(attributeData[index], attArray[index], attMap);
                }

            } catch (Exception e) {
                // With a null result handleException always throws, so the code below runs only
                // after a successful read. A vdx not-found reason surfaces as
                // ObjectNotFoundException.
                handleException(e, null);

            }
            ResourceObject ro = buildResourceObjectFromMap(getApplication().getSchema(objectType), attMap);
            // The disabled flag is copied from whichever attribute name NovellUtil resolves for
            // loginDisabled on this application. It is null when that attribute was not returned.
            String loginDisabled = NovellUtil.getAttributeName("loginDisabled", "loginDisabled", getApplication());
            ro.setAttribute("IIQDisabled",attMap.get(loginDisabled));
            return ro;
        }

    /**
     * The array's order defines the positional pairing that getObject relies on when reading the
     * returned attributes.
     */
    private String[] getAttributesArray(String objType) {

        Application app = getApplication();
        Schema schema = app.getSchema(objType);

        // The identity attribute is not requested from vdx;
        // getObject already puts it into the attribute map.
        List<String> attNames = schema.getAttributeNames();
        attNames.remove(schema.getIdentityAttribute());

        return attNames.toArray(new String[attNames.size()]);
    }


    ////////////////////////////////////////////////////////////////
    //
    // NIDMIterator
    //
    ////////////////////////////////////////////////////////////////
    protected class NIDMIterator extends AbstractObjectIterator<ResourceObject> {

        /**
         * _entityList holds the raw attribute maps from the v3 or v4 client and is set only by
         * runQuery or queryGroups, one of which must run before hasNext. _childIterator walks the
         * objects built from the current map.
         */
        Iterator _entityList;
        Iterator _childIterator;
        String _objType;  //account || group
        Schema _schema;

        public NIDMIterator(Schema schema, String objectType) {
            super(schema);
            _schema = schema;
            _objType = objectType;
        }

        /**
         * When the current map's objects are used up, clears _childIterator so that the next call
         * to next loads and expands the next map. Otherwise it reports more objects from the
         * current map.
         */
        public boolean hasNext() {
            if (_childIterator != null && _childIterator.hasNext())
                return _childIterator.hasNext();

            else{
                _childIterator = null;
                return _entityList.hasNext();
            }

        }

        /**
         * Each raw map yields one object for this application plus at most one child per
         * associated application. They come out through _childIterator in HashMap value order, so
         * the parent object is not guaranteed to come first.
         */
        public Object next() {
            ResourceObject ro = null;
            if(_childIterator==null){
                Map att = (Map)_entityList.next();
                ro = NIDMConnector.this.buildResourceObjectFromMap(NIDMConnector.this.getApplication().getSchema(_objType), att);

                // The association, entitlement-reference and loginDisabled attribute names are
                // resolved per application through NovellUtil, so configured names can differ from
                // the defaults passed here.
                String dirXmlAssociation =NovellUtil.getAttributeName("dirXML-Associations", "dirXML-Associations", NIDMConnector.this.getApplication());
                String dirXmlEntRef =NovellUtil.getAttributeName("dirXML-EntitlementRef", "dirXML-EntitlementRef", NIDMConnector.this.getApplication());
                String loginDisabled = NovellUtil.getAttributeName("loginDisabled", "loginDisabled", NIDMConnector.this.getApplication());
                ro.setAttribute("IIQDisabled",att.get(loginDisabled));

                // A new map is started for each entry. The parent is keyed by this application's
                // name and each child by its derived application name, which gives at most one
                // object per application.
                _children = new HashMap<String, ResourceObject>();
                _children.put(NIDMConnector.this.getApplication().getName(), ro);


                //Gather any children and make sure they exists in IIQ..
                manageDirXmlAssociations(ro, NovellUtil.getValueAsList(ro.getAttribute(dirXmlAssociation), String.class));
                // Entitlement references run after associations, because they only update children
                // that associations have already created.
                manageDirXmlEntitlementRef(ro, NovellUtil.getValueAsList(ro.getAttribute(dirXmlEntRef), String.class));

                _childIterator = _children.values().iterator();

            }

            return _childIterator.next();
        }

        /**
         * Each association is split at "#". The text before the first mark is the driver DN, and
         * the text after the last is the association ID. Example: "cn=Drv,o=x#1#abc" gives DN
         * "cn=Drv,o=x" and ID "abc". An entry without "#" throws. A number of zero read between
         * the marks skips the entry, while an unparsable number is logged and the entry is kept.
         */
        private void manageDirXmlAssociations(ResourceObject resourceObj, List<String> strVal) {
            if (strVal == null)
                return;

            Iterator<String> iterator = strVal.iterator();
            while (iterator.hasNext()) {
                String association = iterator.next();
                int endIndex = association.indexOf("#");
                if (endIndex == -1)
                    throw new IllegalArgumentException("Invalid string to parse: " + association);

                String driverDn = association.substring(0, endIndex);
                String driverName = NovellUtil.parseDnForName(driverDn);
                try {
                    int number = Integer.parseInt(NovellUtil.getValueInBetween("#", "#", association));
                    if (number == 0)
                        continue;
                } catch (Exception ex) {
                    log.warn("Could not get number input: " + association, ex);
                }
                // The child application is found by a fixed prefix plus the name parsed from the
                // driver DN. A lookup error is logged and, like an unknown name, skips the entry.
                String appName = "Novell IDM - " + driverName;
                Application childApp = null;
                try {
                    childApp = (Application) BranoBexFactory.getCurrentContext().getObjectByName(Application.class,appName);
                } catch (GeneralException e) {
                    log.error("Error while getting applicatiobn object for " + appName, e);
                }

                if (childApp == null) {// No such app exists in branobex
                    continue;
                }

                String associationId = association.substring(association.lastIndexOf("#") + 1);

                // Reuses an existing child, so several associations to one application fold into a
                // single object.
                ResourceObject child = _children.get(appName);
                if (child == null) {
                    child = createChildResourceObject(resourceObj, appName);
                    _children.put(appName, child);
                }

                // For groups, the child's identity becomes the association ID, also stored as
                // gUID, with cN as its display name. Account children keep the parent's identity.
                if (resourceObj.getObjectType().equals("group")) {
                    child.put("gUID", associationId);
                    child.setIdentity(associationId);
                    if (resourceObj.getAttribute("cN") != null) {
                        child.put("cN", resourceObj.getAttribute("cN"));
                        child.setDisplayName((String)resourceObj.getAttribute("cN"));
                    }
                }

            }

        }

        /**
         * Reads entitlement references, each made of a DN part before "<ref>" and XML tags after
         * it. An entry without "<ref>" throws. The DN part is cut at its first "#", and a zero
         * number between "#" marks skips the entry, as in manageDirXmlAssociations.
         */
        private void manageDirXmlEntitlementRef(ResourceObject resourceObj, List<String> strVal) {


            if (strVal == null)
                return;

            Iterator<String> iterator = strVal.iterator();
            while (iterator.hasNext()) {
                String association = iterator.next();

                int endIndex = association.indexOf("<ref>");
                if (endIndex == -1)
                    throw new IllegalArgumentException("invalid entitlementref: " + association);

                String beforeXml = association.substring(0, endIndex);
                int firstHashIndex = beforeXml.indexOf("#");

                String driverDn="";
                if (firstHashIndex > -1){
                    driverDn = beforeXml.substring(0, firstHashIndex);
                    try {
                        int number = Integer.parseInt(NovellUtil.getValueInBetween("#", "#", beforeXml));
                        if(number==0)
                            continue;
                    } catch (Exception ex) {
                        log.warn("Could not get number input: " +association, ex);
                    }
                }
                else
                    driverDn = beforeXml;


                NovellUtil.getTagValue("src", association);
                NovellUtil.getTagValue("id", association);
                String strParam = NovellUtil.getTagValue("param", association);
                // Example: DN "cn=Ent,cn=Drv,o=x" gives the entitlement name Ent, taken from
                // characters 3 to 6 between the first "cn=" and the first comma. The second "cn="
                // starts at 7 and the next comma is at 13, which gives the driver name Drv.
                int startInd = driverDn.indexOf("cn=");
                int endInd = driverDn.indexOf(",");
                String entitlementName = driverDn.substring(startInd + "cn=".length(), endInd);

                startInd = driverDn.indexOf("cn=", startInd + 1);
                endInd = driverDn.indexOf(",", startInd);
                String driverName = driverDn.substring(startInd + "cn=".length(), endInd);
                String appName = "Novell IDM - " + driverName;

                Application childApp = null;
                try {
                    childApp = (Application) BranoBexFactory.getCurrentContext().getObjectByName(Application.class,appName);
                } catch (GeneralException e) {
                    log.error("Error while getting applicatiobn object for " + appName, e);
                }

                if (childApp == null) { // No such app exists in branobex
                    continue;
                }

                ResourceObject child = _children.get(appName);
                // Entitlements are attached only to children that an association created. A
                // reference to an application without an association is skipped.
                if (child == null) { // No such child exists, child might not come under associations
                    continue;
                }

                // Without a parameter, the entitlement is a flag. The child gets true under the
                // entitlement name, but only if the child's account schema defines that attribute
                // and it is not the group attribute.
                if (strParam == null){

                    //Group attribute makes both entitlements and group memberships.
                    //groups will not be set as though they were entitlements.
                    Schema childSchema = childApp.getSchema("account");
                    AttributeDefinition definition = childSchema.getAttributeDefinition(entitlementName);
                    String strGrpAttr = (String)childSchema.getGroupAttribute("group");

                    if(definition != null && !definition.getName().equals(strGrpAttr)){
                        child.setAttribute(entitlementName, true);
                    }
                    continue;
                }

                String version = NIDMConnector.this.getApplication().getStringAttributeValue("version");

                String parameterFormat = (String)childApp.getStringAttributeValue("groupEntitlementParamFormat");

                //reduce a v4 JSON parameter to its ID value
                if(version != null && version.startsWith("4")){
                    if(!"legacy".equalsIgnoreCase(parameterFormat) && strParam.indexOf("\"ID\":")>0 && strParam.indexOf(",")>1)
                        strParam = strParam.substring(strParam.indexOf(":")+2, strParam.indexOf(",")-1);
                }
                // Repeated references to the same entitlement on one child accumulate into a list
                // rather than replacing each other.
                setAttributePossibleMulti(child, entitlementName, strParam);

            }

        }

        /**
         * Sets the value on the child, collecting it into a list together
         * with any value already present for the key.
         */
        public void setAttributePossibleMulti(ResourceObject child, String key, String val){
            // A missing value stores val as is, and an existing list gets val appended in place. A
            // string becomes the two-element list [old, val]. A Boolean becomes [old, Boolean of
            // val], where only "true" in any letter case gives true. Any other stored type throws
            // IllegalArgumentException.
            Object objVal = child.getAttribute(key);
            if(objVal == null){
                child.setAttribute(key, val);
            } else if (objVal instanceof List){
                List<String> list = (List<String>)objVal;
                //Add to end of list
                list.add(val);

            } else if (objVal instanceof String){
                String strVal = (String)objVal;
                List<String> list = new ArrayList<String>();
                list.add(strVal);
                list.add(val);
                child.setAttribute(key, list);

            } else if (objVal instanceof Boolean){
                Boolean strVal = (Boolean)objVal;
                List<Boolean> list = new ArrayList<Boolean>();
                list.add(strVal);
                list.add(new Boolean(val));
                child.setAttribute(key, list);
            } else {
                throw new IllegalArgumentException("Unexpected type of value");
            }
        }

        private ResourceObject createChildResourceObject(ResourceObject resourceObj, String branobexAppName) {
            // The child starts with the parent's identity, name and object type, and records its
            // own application under the source-application attribute.
            ResourceObject child = new ResourceObject(resourceObj.getIdentity(), resourceObj.getNameOrId(),resourceObj.getObjectType());
            child.setAttribute("IIQSourceApplication", branobexAppName);
            try {
                Application app = (Application)BranoBexFactory.getCurrentContext().getObject(Application.class, branobexAppName);
                // When the child application names a statusAttribute, the parent's value for it is
                // copied as text into the disabled flag. A lookup failure is logged at debug
                // level, and the child is returned without the flag.
                Object attStatus = app.getAttributeValue("statusAttribute");
                if (null != attStatus) {
                    Object status = resourceObj.getAttribute(attStatus.toString());
                    if (null != status) {
                        child.setAttribute("IIQDisabled", status.toString());
                    }
                }
            } catch (GeneralException e) {
                if (log.isDebugEnabled()) {
                    log.debug(e.getMessage());
                }
            }

            return child;
        }

        public void close() {
        }


        /**
         * Loads every account map up front into _entityList. A missing version, or one starting
         * with "3", uses the v3 client, and one starting with "4" uses the v4 client. Any other
         * version leaves the list empty. Failures always throw through handleException.
         */
        public void runQuery() throws ConnectorException {
            if (log.isDebugEnabled())
                log.debug("Calling runQuery()");
            IRemoteVdx vdxStub = null;

            try {
                vdxStub = NIDMConnector.this.getVdxStub();
                List<Map<String, Object>> entryList = new ArrayList<Map<String, Object>>();

                // read version from configuration
                String version = NIDMConnector.this.getApplication().getStringAttributeValue("version");

                //support v3 and v4 only
                if(version != null && !version.startsWith("3")){

                    if(version.startsWith("4")){
                        entryList = new NIDMv4Client().runQuery(vdxStub, NIDMConnector.this.getApplication());
                    }

                } else {

                    entryList = new NIDMv3Client().runQuery(vdxStub, NIDMConnector.this.getApplication());

                }

                _entityList = entryList.iterator();

            } catch (Exception e) {
                handleException(e, null);

            }

        }


        /**
         * Uses the same version dispatch as runQuery but loads group maps into _entityList.
         * Failures likewise always throw.
         */
        public void queryGroups() throws ConnectorException {
            if (log.isDebugEnabled())
                log.debug("Calling runQuery()");
            IRemoteVdx vdxStub = null;

            try {
                vdxStub = NIDMConnector.this.getVdxStub();
                List<Map<String, Object>> entryList = new ArrayList<Map<String, Object>>();

                // read version from configuration
                String version = NIDMConnector.this.getApplication().getStringAttributeValue("version");
                if(version != null && !version.startsWith("3")){

                    if(version.startsWith("4")){
                        entryList = new NIDMv4Client().queryGroups(vdxStub, NIDMConnector.this.getApplication());
                    }

                } else {

                    entryList = new NIDMv3Client().queryGroups(vdxStub, NIDMConnector.this.getApplication());

                }

                _entityList = entryList.iterator();

            } catch (Exception e) {
                handleException(e, null);

            }

        }

    }



    ///////////////////////////////////////////////////////////////////////
    //
    // iterateObjects
    //
    ///////////////////////////////////////////////////////////////////////
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
        throws ConnectorException
        {

              // The query runs before the iterator is returned, so connection failures surface
              // from this method as ConnectorException rather than during iteration.
              Application app =  getApplication();
              Schema schema = app.getSchema(objectType);
              NIDMIterator iterator = new NIDMIterator(schema, objectType);
              //run the query matching the requested object type
              if(objectType.equals("account"))
                  iterator.runQuery();
              else if (objectType.equals("group"))
                  iterator.queryGroups();
              return iterator;


          }





}
