package branobex.connector;
import com.sun.jndi.ldap.ctl.VirtualListViewControl;

import java.io.IOException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ResourceObject;

public class LDAPConnector extends AbstractIQserviceConnector {

    private static Log log = LogFactory.getLog(LDAPConnector.class);

    /**
     * The type of server that we're connecting to. This is used to do special
     * processing for different types of servers.
     */
    protected String serverType = null;


    /**
     * The way in which the connector iterates through the results
     */
    public enum IterateMode {
        /**
         * PAGED_RESULTS and VIRTUAL_LIST_VIEW attach a request control in init. DEFAULT attaches
         * none and limits the returned attributes instead.
         */
        PAGED_RESULTS, VIRTUAL_LIST_VIEW, DEFAULT
    }

    /**
     * Empty array for a set of returning values.
     */
    protected static String[] EMPTY_ARRAY = new String[0];

    /**
     * Prefixed to log lines so that the messages of one request can be matched up.
     */
    Integer _requestID;

    /**
     * Iterates the ResourceObjects of one LDAP search. init must run first because it sets
     * _results.
     */
    public class ContainerIterator extends AbstractObjectIterator<ResourceObject> {

        NamingEnumeration<SearchResult> _results;
        public LdapContext _dirContext;
        public String _searchString;
        public SearchControls _controls;
        public String _baseDn;
        CompositeName _compositeName;
        /**
         * In VIRTUAL_LIST_VIEW mode, init resets this to 1 before the search.
         */
        int _requestedTargetOffset;
        byte[] _lastContextID;
        IterateMode _iterateMode;
        boolean _isDeltaAggregator;

        /**
         * Applies the request controls for the iterate mode and runs the
         * search against the base DN, reconnecting and retrying on AD.
         *
         * @throws branobex.connector.ConnectorException 
         */
        public void init()
                    throws ConnectorException {
            // This is kept for the reconnect paths below, which reapply it to any replacement
            // context. It stays null in DEFAULT mode.
            Control[] reqControls = null;
            if (_iterateMode == IterateMode.PAGED_RESULTS) {
                if ( log.isInfoEnabled() )
                    log.info( _requestID + " Using PagedResultsControl....PageSize:" + getPageSize() );
                try
                {
                    // The control is marked critical, so a server that cannot page must reject the
                    // search rather than return unpaged results.
                    PagedResultsControl control = new PagedResultsControl(getPageSize(), Control.CRITICAL);
                    reqControls = getRequestControls(control);
                    if( log.isInfoEnabled() )
                        log.info( "Request controls applied on the ldap context: " + reqControls.toString() );
                    _dirContext.setRequestControls(reqControls);
                }
                catch (NoInitialContextException e)
                {
                    // Retry with a new context for the base DN, falling back to the default connection.
                    if ( log.isDebugEnabled() )
                        log.debug( "Caught NoInitialContextException at setRequestControls: " + e.getMessage() );
                    try
                    {
                        LdapContext ctxTemp  = createContextForDN(_baseDn);
                        closeContext(_dirContext);
                        // The same rule as the search retries applies here: the default connection
                        // is used only when no domain setting is defined.
                        if (( ctxTemp == null ) && ( !isDomainSettingDefined() ))
                            ctxTemp = connect();

                        if ( ctxTemp != null )
                        {
                            _dirContext = ctxTemp;
                            if ( reqControls != null )
                                _dirContext.setRequestControls(reqControls);
                        }
                        else
                        {
                            // Because it is thrown inside the try, this is caught just below and
                            // wrapped in a ConnectorException.
                            throw e;
                        }
                    }
                    catch (Exception ex)
                    {
                        if ( log.isErrorEnabled() )
                            log.error( "Caught exception at setRequestControls during retry for " + _baseDn + " - " + ex.getMessage(), ex );
                        throw new ConnectorException( "Caught exception at setRequestControls during retry for " + _baseDn + " - " + ex.getMessage(), null, ex );
                    }
                    if ( log.isDebugEnabled() )
                        log.debug( "Successfully connected after retry." );
                }
                catch (NullPointerException e)
                {
                    // Retry with a new context for the base DN, falling back to the default connection.
                    if ( log.isDebugEnabled() )
                        log.debug( "Caught NullPointerException at setRequestControls: " + e.getMessage() );
                    try
                    {
                        // The failed context is dropped without closeContext, unlike on the
                        // NoInitialContextException path.
                        _dirContext = null;
                        LdapContext ctxTemp  = createContextForDN(_baseDn);
                        if (( ctxTemp == null ) && ( !isDomainSettingDefined() ))
                            ctxTemp = connect();

                        if ( ctxTemp != null )
                        {
                            _dirContext = ctxTemp;
                            if ( reqControls != null )
                                _dirContext.setRequestControls(reqControls);
                        }
                        else
                        {
                            throw e;
                        }
                    }
                    catch (Exception ex)
                    {
                        if ( log.isErrorEnabled() )
                            log.error( "Caught exception at setRequestControls during retry for " + _baseDn + " - " + ex.getMessage(), ex );
                        throw new ConnectorException( "Caught exception at setRequestControls during retry for " + _baseDn + " - " + ex.getMessage(), null, ex );
                    }
                    if ( log.isDebugEnabled() )
                        log.debug( "Successfully connected after retry." );
                }
                catch (NamingException ne)
                {
                    // Any other NamingException from building or applying the controls is wrapped
                    // without a retry. NoInitialContextException is a subclass, so its catch must
                    // come first.
                    throw new ConnectorException( ne.getMessage(), null, ne );
                }
                catch (IOException e)
                {
                    throw new ConnectorException( e.getMessage(), null, e );
                }
            }
            else if (_iterateMode == IterateMode.VIRTUAL_LIST_VIEW) {
                if ( log.isInfoEnabled() )
                    log.info( _requestID + " Using VirtualListViewControl...PageSize:" + getPageSize() );

                // VLV offsets are 1-based, so each init starts from the first entry of the list.
                _requestedTargetOffset = 1;
                try {
                    VirtualListViewControl vlvControl = getVlvControl();
                    // _lastContextID is sent back with the control so the server can tie this
                    // request to the same result list.
                    vlvControl.setContextID(_lastContextID);
                    reqControls = getRequestControls(vlvControl);
                    _dirContext.setRequestControls(reqControls);
                } catch (NamingException ne) {
                    throw new ConnectorException( ne.getMessage(), null, ne );
                }
                catch (IOException e) {
                    throw new ConnectorException( e.getMessage(), null, e);
                }
            }
            else if (_iterateMode == IterateMode.DEFAULT) {
                // Exclude all attributes, except for delta aggregation and TSS.
                if (!_isDeltaAggregator && !serverType.equalsIgnoreCase("TSSLDAP"))
                    _controls.setReturningAttributes(EMPTY_ARRAY);

                if ( log.isInfoEnabled() )
                    log.info( _requestID + " Using Default Iterate Mode...PageSize not being used. Quering for DNs then back for object details." );
            }

            if ( log.isInfoEnabled() )
                log.info( _requestID + " Searching directory for results" );

            // init returns normally only after a search has assigned _results. Every failure path
            // either throws or retries until a search succeeds.
            try{
            	_results =
                search(_dirContext, _compositeName, _searchString,
                       _controls);
            }
            catch (OperationNotSupportedException oe){
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught OperationNotSupportedException: " + oe.getMessage(), oe );             
                // Only AD reconnects and retries. Every other server type maps the error to a
                // typed exception with a message key and fails at once.
                if (!"AD".equalsIgnoreCase(serverType)){                	
                	if (!"TSSLDAP".equalsIgnoreCase(serverType) && !"RACFLDAP".equalsIgnoreCase(serverType)){
                		InsufficientPermissionException ex = new InsufficientPermissionException(oe);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), oe.getMessage()});
                		ex.setPossibleSuggestion("ldap_error_suggestion_aggregation_user_has_sufficient_privilege");
                		throw ex;
                	}
                	if ("RACFLDAP".equalsIgnoreCase(serverType)){
                		InvalidConfigurationException ex = new InvalidConfigurationException(oe);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), oe.getMessage()});
                        // If neither reason code appears in the message, the exception carries no
                        // suggestion.
                        if (oe.getMessage().contains("LDAP: error code 53 - R000126")){
                            ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");	
                        }else if (oe.getMessage().contains("LDAP: error code 53 - R000128")){
                            ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_filter");	
                        }
                		throw ex;
                	}	                
            		ConnectorException ex = new ConnectorException(oe);
            		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), oe.getMessage()});            		
            		throw ex;
                }
                boolean connected=false; int attemptCount=0;
                // Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
                while (!connected && attemptCount<=5) 
                {
                	try{
                		// The old context is closed only after createContextForDN returns. If that
                		// call throws, the old context stays open and in _dirContext for the next
                		// attempt.
                		LdapContext ctxTemp = createContextForDN(_baseDn);
                		closeContext(_dirContext);
                		_dirContext = null;
                		// A default connection is tried only when no domain setting is defined.
                		// With domain settings, a null context for the DN is treated as a failure.
                		if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
                			ctxTemp = connect();
                		if (ctxTemp != null) {
                			_dirContext = ctxTemp;
                			// Request controls are set per context, so the paging or VLV controls
                			// must be applied again to each new one. In DEFAULT mode reqControls
                			// stays null and none are set.
                			if (reqControls != null)
                				_dirContext.setRequestControls(reqControls);
                		}
                		else {
                			// This throw is caught by the catch just below, so a missing context
                			// counts as one failed attempt and the loop goes round again instead
                			// of leaving at once.
                			throw oe;
                		}
                		_results = search(_dirContext, _compositeName, _searchString, _controls);
                		connected=true;
                	}
                	catch(Exception e){
            			attemptCount++;            			
                		if ( log.isErrorEnabled() )
                			log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
                		// We have retried x times, give up.
                		if (attemptCount>5){
                			throw new ConnectorException(" Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
                		}
                	}
                }
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );
            }
            catch (NameNotFoundException nfe){
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught NameNotFoundException: " + nfe.getMessage(), nfe );  
            	if (!"AD".equalsIgnoreCase(serverType)){                	
                	if ("TSSLDAP".equalsIgnoreCase(serverType) || "RACFLDAP".equalsIgnoreCase(serverType) || "ADAM".equalsIgnoreCase(serverType)){        
                		if ("ADAM".equalsIgnoreCase(serverType)){
                    		InvalidConfigurationException ex = new InvalidConfigurationException(nfe);
                    		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});
                    		if (ex.getMessage().contains("DSID-0315258B")){
                    			ex.setPossibleSuggestion("ldap_error_suggestion_aggregation_user_has_sufficient_privilege");
                    		}else if (ex.getMessage().contains("DSID-031001E4")){
                        		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
                    		}else if (ex.getMessage().contains("DSID-031001BF")){
                    			ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
                    		}
                    		throw ex;                			
                		}
                		if ("RACFLDAP".equalsIgnoreCase(serverType)){
                    		InvalidConfigurationException ex = new InvalidConfigurationException(nfe);
                    		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});
                    		if (ex.getMessage().contains("LDAP: error code 32 - R004071") || ex.getMessage().contains("LDAP: error code 32 - R010015")){
                        		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
                    		}
                    		throw ex;                			
                		}                		
                		// A TSSLDAP error without this exact message falls through to the plain
                		// ConnectorException below.
                		if ("TSSLDAP".equalsIgnoreCase(serverType) && (nfe.getMessage().contains("LDAP: error code 32 - ETLDP40I no matching suffix found"))){
                    		InvalidConfigurationException ex = new InvalidConfigurationException(nfe);
                    		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});
                    		ex.setPossibleSuggestion("tss_ldap_error_suggestion_provide_valid_suffix");
                    		throw ex;
                		}
                		ConnectorException ex = new ConnectorException(nfe);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});            		                		                			
                		throw ex;             		
                	}
            		// Any other non-AD type reports a missing name as an invalid search DN.
            		InvalidConfigurationException ex = new InvalidConfigurationException(nfe);
            		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), nfe.getMessage()});
            		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
            		throw ex;
            	}
                boolean connected=false; int attemptCount=0;
                // Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
                while (!connected && attemptCount<=5) 
                {
                	try{
                		LdapContext ctxTemp = createContextForDN(_baseDn);
                		closeContext(_dirContext);
                		_dirContext = null;
                		if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
                			ctxTemp = connect();
                		if (ctxTemp != null) {
                			_dirContext = ctxTemp;
                			if (reqControls != null)
                				_dirContext.setRequestControls(reqControls);
                		}
                		else {
                			throw nfe;
                		}
                		_results = search(_dirContext, _compositeName, _searchString, _controls);
                		connected=true;
                	}
                	catch(Exception e){
            			attemptCount++;            			
                		if ( log.isErrorEnabled() )
                			log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
                		// We have retried x times, give up.
                		if (attemptCount>5){
                			throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
                		}
                	}
                }
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );            	
            }
            catch (InvalidNameException npe){
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught InvalidNameException: " + npe.getMessage(), npe ); 
            	if (!"AD".equalsIgnoreCase(serverType)){                	
                	// TSSLDAP and RACFLDAP get a plain ConnectorException with no suggestion.
                	if ("TSSLDAP".equalsIgnoreCase(serverType) || "RACFLDAP".equalsIgnoreCase(serverType)){
                		ConnectorException ex = new ConnectorException(npe);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), npe.getMessage()});            		                		                			
                		throw ex;                		
                	}              	
            		InvalidConfigurationException ex = new InvalidConfigurationException(npe);
            		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), npe.getMessage()});
            		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");
            		throw ex;
            	}
            	
                boolean connected=false; int attemptCount=0;
                // Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
                while (!connected && attemptCount<=5) 
                {
                	try{
                		LdapContext ctxTemp = createContextForDN(_baseDn);
                		closeContext(_dirContext);
                		_dirContext = null;
                		if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
                			ctxTemp = connect();
                		if (ctxTemp != null) {
                			_dirContext = ctxTemp;
                			if (reqControls != null)
                				_dirContext.setRequestControls(reqControls);
                		}
                		else {
                			throw npe;
                		}
                		_results = search(_dirContext, _compositeName, _searchString, _controls);
                		connected=true;
                	}
                	catch(Exception e){
            			attemptCount++;            			
                		if ( log.isErrorEnabled() )
                			log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
                		// We have retried x times, give up.
                		if (attemptCount>5){
                			throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
                		}
                	}
                }
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );
            }      
            catch (InvalidSearchFilterException sfe){
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught InvalidSearchFilterException: " + sfe.getMessage(), sfe ); 
            	if (!"AD".equalsIgnoreCase(serverType)){                	
            		InvalidConfigurationException ex = new InvalidConfigurationException(sfe);
            		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), sfe.getMessage()});
            		ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_filter");          		
            		if (serverType.equalsIgnoreCase("TSSLDAP"))
            			ex.setPossibleSuggestion("racf_tss_ldap_error_suggestion_provide_valid_account_filter");
           			else				
           				ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_filter");
           			throw ex;
            	}  
            	
            	
                boolean connected=false; int attemptCount=0;
                // Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
                while (!connected && attemptCount<=5) 
                {
                	try{
                		LdapContext ctxTemp = createContextForDN(_baseDn);
                		closeContext(_dirContext);
                		_dirContext = null;
                		if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
                			ctxTemp = connect();
                		if (ctxTemp != null) {
                			_dirContext = ctxTemp;
                			if (reqControls != null)
                				_dirContext.setRequestControls(reqControls);
                		}
                		else {
                			throw sfe;
                		}
                		_results = search(_dirContext, _compositeName, _searchString, _controls);
                		connected=true;
                	}
                	catch(Exception e){
            			attemptCount++;            			
                		if ( log.isErrorEnabled() )
                			log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
                		// We have retried x times, give up.
                		if (attemptCount>5){
                			throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
                		}
                	}
                }
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );
            }            
            catch(NamingException ne) {
            	if (!"AD".equalsIgnoreCase(serverType)) {
            		// Only ADAM gets a configuration exception with a possible suggestion. Other
            		// non-AD types get a plain ConnectorException.
            		if(serverType.equalsIgnoreCase("ADAM")){
                		InvalidConfigurationException ex = new InvalidConfigurationException(ne);
                		ex.setDetailedError("ldap_error_message_failed_to_read_from", new Object[] { _baseDn, getURLFromContext(_dirContext), ne.getMessage()});
                		if (ne.getMessage().contains("000020D6")){
                			ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");                			
                		}
                		else if (ne instanceof CommunicationException && ne.getMessage().contains("vmhost.example")){
                			ex.setPossibleSuggestion("ldap_error_suggestion_provide_valid_search_dn");                        							
                		}
                		throw ex;
            		}
            		throw (new ConnectorException(ne.getMessage(), null, ne));
            	}
            	boolean connected = false;
            	int attemptCount = 0;
            	// Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
            	while (!connected && (attemptCount <= 5)) {
            		try {
            			LdapContext ctxTemp = createContextForDN(_baseDn);
            			closeContext(_dirContext);
            			_dirContext = null;
            			if ((ctxTemp == null) && !isDomainSettingDefined())
            				ctxTemp = connect();
            			if (ctxTemp != null) {
            				_dirContext = ctxTemp;
            				if (reqControls != null)
            					_dirContext.setRequestControls(reqControls);
            			}
            			else {
            				// Thrown inside the try, this counts as one failed attempt like any
            				// other.
            				throw new ConnectorException(ne.getMessage(), null, ne);
            			}
            			_results = search(_dirContext, _compositeName, _searchString, _controls);
                        connected = true;
            		}
            		catch(Exception e) {
            			attemptCount++;
            			if (log.isErrorEnabled())
            				log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
            			/* We have retried x times, give up */
            			if (attemptCount > 5)
            				throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
            		}
            	}
            	if (log.isDebugEnabled())
            		log.debug( _requestID + " Successfully connected after retry." );
            }            
            catch (Exception ce)
            {
                if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Caught Exception: " + ce.getMessage(), ce ); 
            	if (!"AD".equalsIgnoreCase(serverType)){                	
            		// Rethrowing ce fits the throws clause because Java's precise rethrow limits
            		// it to the checked exceptions the try block can still throw after the catches
            		// above.
            		throw ce;
            	}

            	boolean connected=false; int attemptCount=0;
            	// Reconnect and retry the search until it succeeds or attemptCount exceeds 5.
            	while (!connected && attemptCount<=5) 
            	{
            		try{
            			LdapContext ctxTemp = createContextForDN(_baseDn);
            			closeContext(_dirContext);
            			_dirContext = null;
            			if ((ctxTemp == null) && ( !isDomainSettingDefined() ))
            				ctxTemp = connect();
            			if (ctxTemp != null) {
            				_dirContext = ctxTemp;
            				if (reqControls != null)
            					_dirContext.setRequestControls(reqControls);
            			}
            			else {
            				throw ce;
            			}
            			_results = search(_dirContext, _compositeName, _searchString, _controls);
            			connected=true;
            		}
            		catch(Exception e){
            			attemptCount++;            			
            			if ( log.isErrorEnabled() )
            				log.error(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " + e.getMessage(), e);
            			// We have retried x times, give up.
            			if (attemptCount>5){
            				throw new ConnectorException(_requestID + " Failed to read from: " + _baseDn + " - " + getURLFromContext(_dirContext) + " - " +  e.getMessage(), e);
            			}
            		}
            	}
            	if ( log.isDebugEnabled() )
                    log.debug( _requestID + " Successfully connected after retry." );
            }
        }
    }
    
}
