package branobex.connector;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector
{
    //////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Private logger.
     */
    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

    /**
     * Method to find out the domains, sub domains and child domains corresponding to the Global Catalog
     */
    public ArrayList getDomains(String userName, String password,
                                String GCIpAddress,
                                boolean forestUseTLS,
                                String authenticationTypeVal,
                                String iqServiceHost,
                                String iqServicePort)
            throws ConnectorException {
        ArrayList domains = null;
        // Setup the environment for creating the initial context
        Hashtable env = new Hashtable();

        String ldapURL = "ldap://" + GCIpAddress;

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);

        getBooleanAttribute("useSSLForGC");
        if (forestUseTLS) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // Provide the URL for initial context
        env.put(Context.PROVIDER_URL, ldapURL);

        LdapContext ctx = null;
        try {
            try {
                if (ADUtil.isSASLEnabled(authenticationTypeVal)) {
                    // The SASL path still receives env, and it gets the global catalog host from
                    // ADUtil instead of the raw address.
                    ctx = ConnectionManager.createSaslContext(userName, password, getADApplicationConfig(), ConnectionManager.getService(iqServiceHost, iqServicePort, true), ADUtil.getGCIpAddressOnly(GCIpAddress), true, env);
                } else {
                    ctx = new InitialLdapContext(env, null);
                }
                    // if null indicates context is not formed
                    if (ctx == null) {
                        throw new Exception("Could not create context");
                    }
                } catch (Exception e) {
                    if (_log.isErrorEnabled()) {
                        _log.error(get_requestID() + " Failed to create context : " + e);
                    }
                    // Any creation failure, including the null check above, surfaces with only its
                    // message.
                    throw new ConnectorException((e.getMessage()));
                }

                // Create the search controls
                SearchControls searchCtls = new SearchControls();
                String[] returnedAtts = {"distinguishedName"};

                searchCtls.setReturningAttributes(returnedAtts);
                searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String searchFilter = "(&(objectCategory=Domain))";
                String searchBase = "";

                // Search for objects using the filter
                NamingEnumeration answer = search(ctx, getCompositeName(searchBase), searchFilter, searchCtls);
                // The list is created only after the search succeeds, so no results give an empty
                // list, while a failed search throws.
                domains = new ArrayList();
                // Loop through the search results
                while (answer.hasMoreElements()) {
                    // Every value of every returned attribute is added, so the list holds
                    // distinguishedName strings in server order, duplicates kept.
                    SearchResult sr = (SearchResult) answer.next();
                    Attributes attrs = sr.getAttributes();
                    if (attrs != null) {
                        try {
                            NamingEnumeration ae = attrs.getAll();
                            while (ae.hasMore()) {
                                Attribute attr = (Attribute) ae.next();
                                NamingEnumeration e = attr.getAll();
                                while (e.hasMore()) {
                                    String value = e.next().toString();
                                    domains.add(value);
                                }
                            }
                        } catch (Exception e) {
                            // Close the context when we're done
                            closeEnumeration(answer);
                            // On a read failure the enumeration and context are closed here,
                            // because the normal close below is never reached.
                            closeContext(ctx);
                            if (_log.isErrorEnabled()) {
                                _log.error(get_requestID() + " Exception occurred listing attributes: ", e);
                            }
                            throw new ConnectorException("\nException occurred listing attributes: ", e);
                        }
                    }
                }
            // Close the context when we're done
            ConnectionManager.closeContext(ctx);
        } catch (NamingException e) {
            if (_log.isErrorEnabled()) {
                _log.error(get_requestID() + " Exception occurred in searching directory: ", e);
            }
            // NamingException from the search or from paging through results is mapped to
            // ConnectorException.
            throw new ConnectorException("\nException occurred in searching directory: ", e);
        }
        return domains;
    }

    /**
     * Method to find out domain controllers corresponding to the domain.
     */
    public ArrayList getDomainController(String adminName, String adminPassword,
                                         String domainIpAddress, String Domain, boolean forestUseTLS,
                                         String forestAuthenticationType)
            throws ConnectorException {
        ArrayList domainController = null;
        // Setup the environment for creating the initial context
        Hashtable env = new Hashtable();

        String ldapURL = "ldap://" + domainIpAddress;
        // Set the initial context class name
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, adminName);
        env.put(Context.SECURITY_CREDENTIALS, adminPassword);

        getBooleanAttribute("useSSLForGC");
        if (forestUseTLS) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // Provide the URL for initial context
        env.put(Context.PROVIDER_URL, ldapURL);
        LdapContext ctx = null;
        try {
            try {
                if (ADUtil.isSASLEnabled(forestAuthenticationType)) {
                    // Unlike getDomains, the SASL path here gets no IQService and the full address
                    // as given.
                    ctx = ConnectionManager.createSaslContext(adminName, adminPassword, getADApplicationConfig(), null, domainIpAddress, true, env);
                } else {
                    ctx = new InitialLdapContext(env, null);
                }
                // if null indicates context is not formed
                if (ctx == null) {
                    throw new Exception("Could not create context");
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error(get_requestID() + " Failed to create context : " + e);
                }
                throw new ConnectorException((e.getMessage()));
            }

            // Create the search controls
            SearchControls searchCtls = new SearchControls();
            String[] returnedAtts = {"dNSHostName"};

            searchCtls.setReturningAttributes(returnedAtts);
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // 1.2.840.113556.1.4.803 is the Active Directory bitwise-AND matching rule, so this
            // clause matches computer entries whose userAccountControl has every bit of 8192
            // (0x2000) set, not only entries equal to 8192.
            String searchFilter = "(&(objectCategory=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";
            // The search base is built by plain concatenation, so Domain must already be a DN
            // suffix and is not escaped.
            String searchBase = "OU=Domain Controllers," + Domain;

            Name name = getCompositeName(searchBase, ctx);

            // Search for objects using the filter
            NamingEnumeration answer = search(ctx, name, searchFilter, searchCtls);
            // An empty Domain Controllers container yields an empty list, not null.
            domainController = new ArrayList();
            // Loop through the search results
            while (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    try {
                        for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {
                            Attribute attr = (Attribute) ae.next();
                            for (NamingEnumeration e = attr.getAll(); e.hasMore(); ) {
                                String value = e.next().toString();
                                domainController.add(value);
                            }
                        }
                    } catch (Exception e) {
                        // Close the context when we're done
                        closeEnumeration(answer);
                        // On a read failure the context is closed here, since the close below is
                        // skipped.
                        closeContext(ctx);
                        if (_log.isErrorEnabled()) {
                            _log.error(get_requestID() + " Exception occurred listing attributes: ", e);
                        }
                        throw new ConnectorException("\nException occurred listing attributes: ", e);
                    }
                }
            }
            // Close the context when we're done
            ConnectionManager.closeContext(ctx);
        } catch (NamingException e) {
            if (_log.isErrorEnabled()) {
                _log.error(get_requestID() + " Exception occurred in searching directory: ", e);
            }
            throw new ConnectorException("\nException occurred in searching directory: ", e);
        }
        return domainController;
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
        if (_log.isInfoEnabled()) {
            _log.info(get_requestID() + " Start provisioning.");
        }

        // Application settings must be loaded before any request is handled.
        initADApplicationConfig();

        if (plan != null) {
            if (_log.isInfoEnabled()) {
                try {
                    // Serializing the plan is only for logging, so any failure is swallowed and
                    // never stops provisioning.
                    _log.info(get_requestID() + " provisioning plan: \n" + logPlan(plan).toXml());
                } catch (Throwable t) {
                    _log.error("Unable to serialize plan");
                }
            }

            try {
                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0) {
                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        // Each request gets its own result, so one request's errors or warnings
                        // never leak into another.
                        ProvisioningResult result = new ProvisioningResult();
                        try {
                            handleObjectRequest(req);
                            // Warnings set on the request while it was handled are copied over,
                            // since that result is replaced below.
                            if (null != req.getResult()) {
                                List<Message> message = req.getResult().getWarnings();
                                if (message != null && message.size() > 0) {
                                    result.addWarning(message);
                                }
                            }
                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error(get_requestID() + " Exception occurred in handling Object Request. ", e);
                            }

                            String strActualError = e.getMessage();
                            result.addError(strActualError);

                            // Only this exact message text is treated as retryable here; every
                            // other failure is left to shouldRetry to classify.
                            if ((strActualError != null) && (strActualError.contains("Server is not operational"))) {
                                result.setStatus(ProvisioningResult.STATUS_RETRY);
                            } else {
                                shouldRetry(e, null, result);
                            }
                            req.setResult(result);
                            // A failed request keeps its error result, and the remaining requests
                            // are still processed.
                            continue;
                        }

                        // get attributes of the created object and set as a result.
                        // this only applies for create object requests
                        if (ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())) {
                            // Any request type other than "group" is read back as an account.
                            String objectType = "account";
                            if ("group".equals(req.getType())) {
                                objectType = "group";
                            }
                            result.setObject(getObject(objectType, req.getNativeIdentity(), null));
                        }

                        // A request reaches here only if handleObjectRequest did not throw.
                        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        req.setResult(result);
                    }
                }
            } catch (Exception e) {
                // getObject for a Create runs outside the per-request try, so its failure lands
                // here and aborts all remaining requests instead of marking just one.
                if (_log.isErrorEnabled()) {
                    _log.error(get_requestID() + " Exception occurred in handling Object Request. ",e);
                }
                throw new ConnectorException(e);
            }

            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID() + " Provisioning completed.");
            }
        }

        // Outcomes live on each request's result, not on a plan-level result.
        ProvisioningResult planResult = null;
        return planResult;
    }

    /**
     * process the RpcResponse from the IQService
     */
    private ProvisioningResult processResponse(RpcResponse response) throws GeneralException {
        // have we an error here?
        List<String> errors = response.getErrors();
        // Any reported error fails the whole response, even if messages are also present.
        if ((errors != null) && (errors.size() > 0)) {
            // All errors are joined into one comma-separated string for both the log and the
            // exception.
            String str = Util.listToCsv(errors);
            if (_log.isErrorEnabled()) {
                _log.error(get_requestID() + " Error(s) reported back from the IQService - " + str);
            }
            throw new GeneralException("Error(s) reported back from the IQService - " + str);
        }

        // wrap the success in the ProvisioningResult
        ProvisioningResult provResult = new ProvisioningResult();
        List<String> messages = response.getMessages();
        if ((messages != null) && (messages.size() > 0)) {
            // Success messages are kept only as warnings on the result.
            for (String warn : messages) {
                provResult.addWarning(warn);
            }
        }

        return provResult;
    }

    /**
     * Include Rules for the operation
     */
    private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
        if ((getAttributes().containsKey("nativeRules"))) {
            String strOperation = "";
            // Disable, enable and unlock share the modify rule types, so "unlock" looks up
            // "rule_type_before_modify" and "rule_type_after_modify".
            if ("disable".equalsIgnoreCase(operation) || "enable".equalsIgnoreCase(operation) || "unlock".equalsIgnoreCase(operation))
                strOperation = "modify";
            else strOperation = operation;
            String strPreScriptType = "rule_type_before_" + strOperation;
            String strPostScriptType = "rule_type_after_" + strOperation;

            // nativeRules must hold a list of rule names; any other value type fails the cast.
            for (Object strRuleName : (ArrayList) getAttributes().get("nativeRules")) {
                Rule ruleObj = null;
                // Names with no stored Rule are skipped silently.
                ruleObj = (Rule) getConnectorServices().getObject(Rule.class, (String) strRuleName);

                if (ruleObj != null) {
                    // pass the deep copy so that modification on Rule object
                    // does not affect the rule object in cache
                    Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);
                    Rule.Type ruleType = rule.getType();

                    // The stored value is decrypted and then encoded for the IQService, and only
                    // the deep copy is changed.
                    String password = (String) rule.getAttributeValue("password");
                    if (password != null) {
                        String encodedPassword = RPCService.encode(getDecryptedAttributeValue(password));
                        rule.setAttribute("password", encodedPassword);
                    }

                    // Matching is case-insensitive, and if several listed rules share a type, the
                    // last one in nativeRules wins because put overwrites.
                    if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                        Data.put("preScript", rule);
                    } else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
                        Data.put("postScript", rule);
                    }
                }
            }
        }
    }

    /**
     * Maps are changed in place and the values are not marked as encoded, so calling this twice on
     * the same map encodes the passwords twice.
     */
    void EncodePasswords(Map<String, Object> App) throws GeneralException {
        if (App.get("password") != null) {
            String encodedValue = RPCService.encode(getDecryptedAttributeValue(App.get("password").toString()));
            App.put("password", encodedValue);
        }

        if (App.get("forestAdminPassword") != null) {
            // Unlike the other passwords, this value is encoded as stored, without decryption
            // first.
            App.put("forestAdminPassword", RPCService.encode(App.get("forestAdminPassword").toString()));
        }

        String[] configNameList = {"domainSettings", "forestSettings", "exchangeSettings"};
        for (String configName : configNameList) {
            if (App.get(configName) != null) {
                boolean bUpdated = false;
                List<Map<String, Object>> lst = (List<Map<String, Object>>) App.get(configName);
                if (lst != null) {
                    for (Map<String, Object> setting : lst) {
                        if (setting.containsKey("password")) {
                            String strPassword = (String) setting.get("password");
                            // A null password skips decryption but is still passed to encode and
                            // written back.
                            if (strPassword != null)
                                strPassword = getDecryptedAttributeValue(strPassword);
                            String encodedPassword = RPCService.encode(strPassword);
                            setting.put("password", encodedPassword);
                            bUpdated = true;
                        }
                    }
                    // Settings are updated inside the same list, so it is put back only when at
                    // least one password changed.
                    if (bUpdated)
                        App.put(configName, lst);
                }
            }
        }
    }
}
