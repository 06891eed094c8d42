package branobex.connector.activedirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.connector.RPCService;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * This class will handle search all group members or containers for a given
 * search dn and filter.
 * This class is the base class for concrete membership iterator implementations.
 *
 */
public abstract class MembershipIterator {

    protected Collection<MembershipSearch> _groupMembershipSearches;
    protected Schema _schema;
    protected ADLDAPConnector _connectorInstance;
    protected Map<String, LdapContext> _domainSettingContextMap;
    protected AbstractObjectIterator<ResourceObject> _iterator;
    protected String _baseDN;
    protected RPCService _rpcService;
    
    private Log _log = LogFactory.getLog(MembershipIterator.class);
    
    /**
     * Constructor for LDAP Scanner.
     * @param connectorInstance
     * @param iterator
     * @param schema
     * @param searches
     */
    public MembershipIterator(ADLDAPConnector connectorInstance,
            AbstractObjectIterator<ResourceObject> iterator,
            Schema schema, Collection<MembershipSearch> searches) {
        this._iterator = iterator;
        this._groupMembershipSearches = searches;
        this._connectorInstance = connectorInstance;
        this._schema = schema;
    }
    
    /**
     * Constructor for RPC Scanner
     * @param connectorInstance
     * @param iterator
     * @param schema
     * @param singleSearch
     * @param rpcService
     */
    public MembershipIterator(ADLDAPConnector connectorInstance,
            AbstractObjectIterator<ResourceObject> iterator,
            Schema schema, MembershipSearch singleSearch, RPCService rpcService) {
        // A single search is wrapped in a list so that ldapIteratorInit loops the same way for
        // both constructors.
        this._iterator = iterator;
        this._groupMembershipSearches = new ArrayList<MembershipSearch>();
        this._groupMembershipSearches.add(singleSearch);
        this._connectorInstance = connectorInstance;
        this._schema = schema;
        this._rpcService = rpcService;
    }
    
    /**
     * Searches request only the DN and member attributes.
     */
    public static Map<String, Object> createGroupMembershipOptions() {
        Map<String, Object> ops = new HashMap<String, Object>();
        List<String> attrs = new ArrayList<String>();
        attrs.add(ADLDAPConnector.ATTR_DN);
        // Include member attribute
        attrs.add(ADLDAPConnector.ATTR_MEMBER);                                      
        ops.put("attributeNames", attrs);		
        return ops;
    }
    
    /**
     * The connector is treated as multi-domain only when its "domainSettings" list is non-empty.
     * Otherwise one connect() context serves every base DN and no context map is built.
     */
    private boolean isMutliDomain() {
        List<Map<String, Object>> domainDNs = (List<Map<String, Object>>) this._connectorInstance
                .getAttribute("domainSettings");
        return !Util.isEmpty(domainDNs);
    }
    
    /**
     * In multi-domain mode a missing context is an error. A context that fails validation is
     * replaced by a new one, which is stored back in the map so later searches reuse it.
     */
    private LdapContext getContext(String baseDN) throws ConnectorException {
        if (!this.isMutliDomain()) {
            return this._connectorInstance.connect();
        }

        LdapContext ctx = null;
        try {
            ctx = this._connectorInstance.getContextForDN(this._domainSettingContextMap, baseDN);
            if(ctx == null){
                String domainDN = ADUtil.lookupDNFromDomainCtxMap(this._domainSettingContextMap, baseDN);
                throw new ConnectorException("Unable to get context for searchDN: " + _baseDN
                        + ((Util.isEmpty(domainDN)) ? "The searchDN " + _baseDN
                                + " does not have domain defined in domainSettings" : ""));
            } else if(!ConnectionManager.validateLDAPContext(ctx , baseDN)){
                if(this._log.isErrorEnabled())
                    _log.error("Failed Validation for context of domain: " + baseDN);
                try {
                    ctx.close();
                } catch (Exception closeEx) {
                    if(_log.isDebugEnabled())
                        _log.debug("Unable to close context for domain: " + baseDN + " " + closeEx);
                }
                // create new context for the given domain.
                ctx = this._connectorInstance.createContextForDN(baseDN, _rpcService);
                // Put new context in map.
                this._domainSettingContextMap.put(ADUtil.removeSpacesFromDN(baseDN), ctx);
                if(_log.isDebugEnabled())
                    _log.debug("New context created for domain: " + baseDN);
            }    
        } catch (Exception e) {
            if(_log.isErrorEnabled())
                _log.error(this._connectorInstance.get_requestID() + " Exception occured in getContext(): " + e);
            // Only the message is kept; the original exception is not chained as a cause.
            throw new ConnectorException(e.getMessage());
        }
        return ctx;
    }
    
    
    protected boolean hasNext() {
        return this._iterator.hasNext();
    }
    
    protected ResourceObject next() {
        return (ResourceObject) this._iterator.next();
    } 
    
    protected Integer get_requestID() {
        return this._connectorInstance.get_requestID();
    }
    
    /**
     * Helper method for child class to initialize the domain Context map
     * @param domainDN
     * @throws ConnectorException
     * @throws GeneralException
     */
    protected void initializeDomainContextMap(String domainDN) 
            throws ConnectorException, GeneralException {
       this.initializeDomainContextMap(domainDN, null);
    }
    
    protected void initializeDomainContextMap(String domainDN, RPCService rpcService) 
            throws ConnectorException, GeneralException {
        // The map is built only in multi-domain mode. Otherwise _domainSettingContextMap stays
        // null, and getContext never reads it.
        if(this.isMutliDomain())
            this._domainSettingContextMap = this._connectorInstance
                    .createDomainCtxMapFromDomainSetting(true, domainDN, rpcService);
    }
    
    /**
     * This method can be overriden in sub classes
     * to return name of container 
     * Watch out for this method, it is used in creating container iterator only
     */
    protected String getContainerName(String baseDn) {
        return  baseDn;
    }
    
    protected void ldapIteratorInit() throws ConnectorException {
        try {
            if (_log.isDebugEnabled()) {
                _log.debug(this.get_requestID() + " Initializing GroupMembershipIterator object.");
            }

            // A ContainerIterator is pushed onto the LDAPIterator's stack for each search, so any
            // other iterator type cannot be used here.
            if (!(this._iterator instanceof LDAPConnector.LDAPIterator)) {
                throw new ConnectorException("Invalid Iterator type, Excepted " + LDAPConnector.LDAPIterator.class
                        + " got " + this._iterator.getClass());
            }

            LDAPConnector.LDAPIterator typedcastedIterator = (LDAPConnector.LDAPIterator) this._iterator;

            for (MembershipSearch search : Util.iterate(this._groupMembershipSearches)) {
                String filterString = this.getFilterString(search);
                // _baseDN is overwritten on every pass. After the loop it holds the last search's
                // DN.
                this._baseDN = search.getBaseDN();

                // Initialize domain context map , It should happen only once
                if(this._domainSettingContextMap == null) {
                    this.initializeDomainContextMap(this._connectorInstance.getDomainDNFromSearchDN(this._baseDN), this._rpcService);
                }

                SearchControls ctls = getSearchControls(_schema.getObjectType(), createGroupMembershipOptions());
                LdapContext ctx = getContext(this._baseDN);
                // A null context skips only this search. Init fails only when no search produced
                // an iterator.
                if (ctx != null) {
                    LDAPConnector.ContainerIterator containerIter = _connectorInstance.new ContainerIterator(this._schema, ctx,
                            this.getContainerName(_baseDN), filterString, ctls);
                    typedcastedIterator.getIterators().push(containerIter);
                    if (_log.isDebugEnabled()) {
                        _log.debug(this.get_requestID() + " Inserted Containeriterator object for " + this._baseDN
                                + ";filter:" + filterString);
                    }
                } else {
                    if (_log.isDebugEnabled()) {
                        _log.debug(this.get_requestID() + " Could not create LDAPContext for: " + this._baseDN);
                    }
                }
            }

            // An empty search collection also ends here. The GeneralException is rewrapped as a
            // ConnectorException below.
            if (typedcastedIterator.getIterators().empty()) {
                if (_log.isErrorEnabled())
                    _log.error(this.get_requestID() + " No containers specified to iterate.");
                throw new GeneralException("No containers specified to iterate.");

            }

        } catch (Exception e) {
            // Every exception is rewrapped here, including the ConnectorExceptions thrown above.
            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug(this.get_requestID() + " Exiting GroupMembershipIterator.init().");
    }
    
    /**
     * This method should be implemented by child class to provide the filter string to search
     * all objects
     * @param search
     * @return the filter string for the search
     * @throws ConnectorException
     */
    protected abstract String getFilterString(MembershipSearch search) throws ConnectorException;
    
    /**
     * This method should be implemented by child class to provide search controls.
     * @param objectType
     * @param searchAttributes
     * @return the search controls to use
     * @throws ConnectorException
     */
    protected abstract SearchControls getSearchControls(String objectType, Map<String, Object> searchAttributes)
            throws ConnectorException;
    
    /**
     * Preloads the group membership.
     * @param doRollover
     * @throws ConnectorException
     */
    public abstract void preloadMembership(boolean doRollover) throws ConnectorException;
    
    /**
     * Should be called before call to hasNext() and next()
     * Child classes are supposed to initialize the iterator.
     */
    public abstract void init() throws ConnectorException;
    
    
    /**
     * Order: the iterator first, then the per-domain contexts (the map may be null), then the RPC
     * shell, which is disposed only when there is a request ID.
     */
    public void close() {
        this._iterator.close();
        this._connectorInstance.closeContextForDomains(this._domainSettingContextMap);
        if (this.get_requestID() != null) {
            this._connectorInstance.initiateRPCToDisposeShell();
        }
    }    
}
