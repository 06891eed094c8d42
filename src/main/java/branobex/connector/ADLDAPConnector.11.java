package branobex.connector;

import com.sun.jndi.ldap.ctl.DirSyncControl;
import com.sun.jndi.ldap.ctl.DirSyncResponseControl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.tools.Base64;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector
{
    //////////////////////////////////////////////////////////////////////
    //
    // Config Parameters and Fields
    //
    //////////////////////////////////////////////////////////////////////
    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

    private static final int MAX_VALUE = 2147483647;

	/**
	 * inner class
	 * 
	 * Iterates over AD domains using DirSync cookies for delta aggregation.
	 */
	public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
		String _objectType = null;

		/**
		 * Domain DNs still waiting to be searched. Entries may carry the lower-case
		 * FSP_ONLY_DOMAIN: prefix.
		 */
		Set<String> _domainDNs = new HashSet<String>();

		//To store domain which aggregation fails
		List<String> _failedDomain = new ArrayList<String>();

		protected StringBuilder _aggErrors = null;

		//Key: Domain DN and Value: iterate search filter
		private Map<String, String> domainIterateSearchFilterMap = new HashMap<String, String>();

		boolean _isFspOnlyDomain = false;

		LdapContext _currentContext= null;

		String _currentrootDN = null;

		byte[] _cookie = null;

		// Key: DomainDN, Value:Latest aggregation cookie
		HashMap<String,byte[]> _domainCookie = new HashMap<String,byte[]>();

		public static final int MAX_VALUE = 2147483647;
		NamingEnumeration<SearchResult> _resultSet = null;

		SearchControls _sclt = null;

		boolean _twoPhaseDeltaAgg = false;

		boolean _groupMemberDelta = false;

		String _partitionContextDN = null;

		RPCService _rpcService;

        boolean _initializeDirSync = false;

		@SuppressWarnings("unchecked")
		public boolean searchDelta() throws Exception {

			if(_log.isDebugEnabled())
				_log.debug(get_requestID() + " Within searchDelta().");
			// return value. True only if there are more accounts to index
			boolean hasMore = false;
            boolean forceSaveCookie = false;

			try
			{
				if(_resultSet != null && _resultSet.hasMore())
				{
					if (_log.isDebugEnabled())
						_log.debug(get_requestID() + " _resultSet.hasMoreElements = true.");
					hasMore = true;
				}

			}catch(Exception ex)
			{
				if (_log.isErrorEnabled())
					_log.error(get_requestID() + " Exception in searchDelta while iterating over " +
							"resultSet - " + ex.getMessage(), ex);
				_resultSet = null;
				boolean connected = false;
				int attemptCount = 0;
				Control[] reqControls = null;
				// The loop exits once a search is issued or once attemptCount exceeds 5. A failure
				// only increments the count, so up to six attempts are made.
				while (!connected && attemptCount <= 5) {
					try {
						if (_currentContext != null)
							reqControls = _currentContext.getRequestControls();

						closeContext(_currentContext);
						_currentContext = null;
						_currentContext = createContextForDN(_currentrootDN, _rpcService);

						if (reqControls != null)
							_currentContext.setRequestControls(reqControls);

						_resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
						connected = true;
						if (_resultSet != null && _resultSet.hasMore()) {
							if (_log.isDebugEnabled())
								_log.debug(get_requestID() + " _resultSet.hasMoreElements = true.");
							hasMore = true;
						} else {
							closeEnumeration(_resultSet);
							closeContext(_currentContext);
							_currentContext = null;
						}
					} catch (Exception e) {
						attemptCount++;
						if (_log.isErrorEnabled())
							_log.error(get_requestID()
									+ " Dirsync-searchDelta-iterateResult-Retry attemp failed to create new LDAPContext for " + "root DN "
									+ _currentrootDN, e);

					}
				}
				// After the retries are used up, the domain is recorded as failed and its state
				// cleared, and searchDelta is called to continue with the next domain.
				if (!connected && attemptCount >= 5) {
					collectErrors(new Exception("Failed to get resultset"),
							_currentrootDN);
					_currentContext = null;
					_resultSet = null;
					_currentrootDN = null;
                    searchDelta();
				}
				if (_log.isDebugEnabled())
					_log.debug(get_requestID() + " New LDAPContext created for " + "root DN "
							+ _currentrootDN);
			}

			try
			{
				if (!hasMore)
				{
					if(_currentContext!= null){
						if (_log.isTraceEnabled())
							_log.trace(get_requestID() + " _currentrootDN is " + _currentrootDN);
						Control[] respctl = null;
						// Reads the response controls up to three times, stopping at the first
						// non-null result.
						for(int i = 0; i < 3 && respctl ==  null; i++){
							try{
								respctl = _currentContext.getResponseControls();
							}catch(NamingException e){
								if (_log.isDebugEnabled())
									_log.debug(get_requestID() + " Error occured while geting response control" + e);
							}
						}
						try{
							if (respctl != null) {
								if (_log.isTraceEnabled())
									_log.trace(get_requestID() + " respctl is not null.");
								for (int i = 0; i < respctl.length; i++) {
									if (respctl[i] instanceof DirSyncResponseControl) {
										DirSyncResponseControl dirSyncRspCtl = (DirSyncResponseControl) respctl[i];
										// The cookie is replaced by the one from the latest
										// response, so the follow-up search continues from there
										// rather than repeating the same changes.
										_cookie = null;
										_cookie = dirSyncRspCtl.getCookie();
										// Assume that if hasMoreData is true,
										// then there are more
										// records on the server
										if (dirSyncRspCtl.hasMoreData()) {
											if (_log.isInfoEnabled())
												_log.info(get_requestID() + "Received flag indicating more data to fetch");

				                            if(_resultSet != null)
				                            {
				                                _resultSet.close();
				                                _resultSet = null;
				                            }
											_resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
		                               if (_resultSet == null){
							               	if (_log.isTraceEnabled())
							                 	_log.trace(get_requestID() + " resultset is null.");
					                  	 throw new RuntimeException(
							                         "Failed to search changes from Domain "
							                               + _currentrootDN);
								   }
								     if (_resultSet.hasMoreElements()){
											if (_log.isInfoEnabled())
												_log.info(get_requestID() + " _resultSet.hasMoreElements = true.");
											hasMore = true;
								     }
                                    else{
			                             if (_log.isInfoEnabled())
                                        _log.info(get_requestID() + " Checking if there is more data" +
                                                 " available in current search in " + _currentrootDN);
                                        // An empty page still returns true, so the next call reads
                                        // the response control again and either continues with the
                                        // new cookie or stores it for this domain.
                                        hasMore = true;
                                    }

										}
										else {
											if (_log.isInfoEnabled())
												_log.info(get_requestID() + " No more data available. Storing cookie in map for "
														+ _currentrootDN);
											// A domain's cookie is stored only once the server
											// reports no more data. Closing the context makes the
											// next call move to the next domain.
											_domainCookie.put(_currentrootDN, _cookie);
											closeContext(_currentContext);
											_currentContext = null;

										}
									}
								}
							} else {
								if (_log.isErrorEnabled())
									_log.error(get_requestID() + " Failed to get response control for "+getURLFromContext(_currentContext));
								if (_log.isErrorEnabled())
									_log.error("Closing correunt context and enumeration and moving to next domain in the list");
								closeEnumeration(_resultSet);
								closeContext(_currentContext);
								_currentContext = null;
							}
						 }catch(Exception ex)
						 {
							if (_log.isErrorEnabled())
								_log.error(get_requestID() + " Exception occured in searchDelta for "
										+ _currentrootDN + ex.getMessage(), ex);
							// Keep the cookie reached so far for this domain before the outer
							// handler moves on.
							_domainCookie.put(_currentrootDN, _cookie);
							throw ex;
						}
					}

				}
				if(_currentContext == null)
				{
					if (_log.isTraceEnabled())
						_log.trace(get_requestID() + " _currentContext is null.");
					String domainName = null;
					// Each domain is removed from the set as it is taken, so it is visited at most
					// once. The loop stops at the first domain whose search starts.
					while(_domainDNs.size() > 0 && !hasMore)
					{
						if (_log.isTraceEnabled())
							_log.trace(get_requestID() + " Checking changes from next domain.");

						try{
							domainName = _domainDNs.iterator().next();
							if(Util.isNotNullOrEmpty(domainName))
							{
								_domainDNs.remove(domainName);
								_isFspOnlyDomain = false;
								// The prefix is compared in lower case. Both cases have the same
								// length, so the substring works either way:
								// "fsp_only_domain:dc=a,dc=b" becomes "dc=a,dc=b".
								if(domainName.startsWith("FSP_ONLY_DOMAIN:".toLowerCase())){
									domainName = domainName.substring("FSP_ONLY_DOMAIN:".length(), domainName.length());
									_isFspOnlyDomain = true;
								}
								_currentrootDN = domainName;
								_cookie = readLastCookie(_currentrootDN);
								_currentContext = createContextForDN(_currentrootDN, _rpcService);
								// Falls back to connect() when no context could be built for this
								// DN.
								if(_currentContext == null)
									_currentContext = connect();

								if (_log.isTraceEnabled())
									_log.trace(get_requestID() + " _currentrootDN = " + _currentrootDN);
								if(_resultSet != null)
								{
									_resultSet.close();
									_resultSet = null;
								}
								_resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
								if (_resultSet == null){
									if (_log.isTraceEnabled())
										_log.trace(get_requestID() + " _resultSet is null.");
									throw new RuntimeException(
										"Failed to search results from Domain " + _currentrootDN);
								}
								if (_resultSet.hasMoreElements()){
									if (_log.isTraceEnabled())
										_log.trace(get_requestID() + " _resultSet.hasMoreElements() = true.");
									hasMore = true;
								}
								else{
                                    if (_log.isInfoEnabled())
                                      _log.info(get_requestID() + " Checking if there is more data" +
                                                 " available in current search in " + _currentrootDN);
                                    // True even when the first page is empty, so the next call
                                    // reads the DirSync response control for this domain before
                                    // moving on.
                                    hasMore = true;
                                   }
							}
						}catch(Exception ex)
						{
							if (_log.isErrorEnabled())
								_log.error(get_requestID() + " Exception in searchDelta for " + _currentrootDN
										 + ex.getMessage(), ex);
							//Collect failed domain name and call next domain
							_domainCookie.put(_currentrootDN, _cookie);
							collectErrors(ex, _currentrootDN);

							_currentContext = null;
							_currentrootDN = null;
							_resultSet = null;
						}
					}
				}
			}catch(Exception ex)
			{
				if (_log.isErrorEnabled())
					_log.error(get_requestID() + " Exception in searchDelta " + ex.getMessage(), ex);
				//For Retry again
				collectErrors(ex, _currentrootDN);
				_currentContext = null;
				_currentrootDN = null;
				_resultSet = null;
				// The failed domain was already removed from _domainDNs, so the recursive call
				// continues with the remaining domains instead of retrying the same one.
				return searchDelta();
			}
			finally
			{
				//Save cookie
				if (_domainDNs.size() == 0 && !hasMore && !_twoPhaseDeltaAgg) {
					if (_log.isDebugEnabled()) {
						_log.debug(get_requestID()
								+ " calling saveLatestCookie - domainContextMap size"
								+ _domainDNs.size() + " flag " + hasMore
								+ " forceSaveCookie " + forceSaveCookie);
					}
					// No need to update cookie in partition aggregation
					if(Util.isEmpty(_partitionContextDN))
                	saveLatestCookie();
					close();
				}
			}
			if(_log.isDebugEnabled())
				_log.debug(get_requestID() + " Exiting searchDelta()");
			return hasMore;
		}

        /**
         * Method to collect domain wise errors
         *
         * @param ex
         * @param domain
         */
        protected void collectErrors(Exception ex, String domain) {
        	// _aggErrors is created lazily, on the first error.
        	if(_aggErrors == null){
        		_aggErrors = new StringBuilder();
        	}
        	if(domain != null){
        		_failedDomain.add(domain.toLowerCase());
        	}
        	// The same exception text is appended only once, even when several domains fail with
        	// it. Every failing domain is still added to _failedDomain in lower case.
        	if(ex != null && !(_aggErrors.toString().contains(ex.toString())))
        		if(domain!= null)
        			_aggErrors.append("[ERROR for domain - ").append(domain).append("] ").append(ex.toString()).append(" ");
        		else
        			_aggErrors.append("[ERROR] ").append(ex.toString()).append(" ");
        }


		/**
		 * Method to get search result from AD for delta aggregation. 
		 *
		 * @throws Exception
		 *
		 * @return NamingEnumeration<SearchResult>  -- The search result
		 */
		public NamingEnumeration<SearchResult> getResult(String baseDn, LdapContext ctx,
				byte[] cookies, SearchControls sclt) throws Exception {
			if(_log.isDebugEnabled())
				_log.debug(get_requestID() + " Within DirSyncIterator.getResult()");
			DirSyncControl dirSyncControl = null;
			// The group-member delta uses a different DirSync flag value from the account delta.
			// Both use Integer.MAX_VALUE as the second argument.
			if(!_groupMemberDelta)
				dirSyncControl = new DirSyncControl(1, Integer.MAX_VALUE, cookies,
                                                                             true);
			else
				dirSyncControl = new DirSyncControl(Integer.MIN_VALUE, Integer.MAX_VALUE, cookies,
                                                                             true);

			String searchfilter = _objectType;

			// _objectType must be non-null here, because toLowerCase is called on it.
			if ("account".equals(searchfilter.toLowerCase())) {
				if(!_groupMemberDelta)
					searchfilter = "(&(objectClass=User)(!(objectCategory=computer)))";
				else
					searchfilter = "(&(objectClass=group))";
			} else
				searchfilter = buildDefaultFilterString(searchfilter);

            // While DirSync is being initialized, this filter replaces the object-type filter and
            // any iterate filter.
            if(_initializeDirSync)
            {
                String dirSyncCookieFilter= getStringAttribute("dirSyncCookieFilter");
                if(Util.isNotNullOrEmpty(dirSyncCookieFilter))
                    searchfilter = getStringAttribute("dirSyncCookieFilter");
                else
            	searchfilter = "(&(objectClass=user)(!(isDeleted=TRUE))(isRecycled=TRUE))";
            }
            else if(!Util.isEmpty(domainIterateSearchFilterMap) && !_twoPhaseDeltaAgg && !_groupMemberDelta)
			{
				String iterateSearchFilterStr = domainIterateSearchFilterMap.get(baseDn);
				if(Util.isNotNullOrEmpty(iterateSearchFilterStr)){

					//append () if not present at the beginning of iterateSearchFilterStr/endif
					if(!iterateSearchFilterStr.startsWith("(") && !iterateSearchFilterStr.endsWith(")"))
						iterateSearchFilterStr = "(" + iterateSearchFilterStr + ")";

					searchfilter = "(&" + searchfilter + iterateSearchFilterStr + ")";
					if (_log.isDebugEnabled())
					      _log.debug(get_requestID() + "SearchFilter: " + searchfilter);
				}
			}


			ArrayList<Control> cntl = new ArrayList<Control>();
			cntl.add(dirSyncControl);

			 // Optionally add the AD domain scope control to the request.
            boolean serverDomainScopeControlEnabled = getBooleanAttribute("useDomainScopeControl");

            if (serverDomainScopeControlEnabled) {
            	cntl.add(new GenericLDAPControl("1.2.840.113556.1.4.1339"));
            }
			 Control[] ca = new Control[cntl.size()];
			 ca = cntl.toArray(ca);

		    NamingEnumeration<SearchResult>		searchRes = null;
		    try
		    {
				ctx.setRequestControls(ca);
	 			Name name = getCompositeName(baseDn, ctx);
	 			if (_log.isInfoEnabled())
	 				_log.info("Performing delta search call on " + baseDn + ", with iterate filter "+
	 						searchfilter+" With cookie "+Base64.encodeBytes(cookies));
	 			searchRes = search(ctx, name, searchfilter, sclt);
		    }
		    catch(Exception e)
		    {
		    	if (_log.isDebugEnabled())
		    		_log.debug(get_requestID() + " Exception in reading from : " + baseDn + " - "+
		    				getURLFromContext(ctx)+" - " + e.getMessage(), e);

		    	int retryCount = 0;
				boolean retryRequired = false;
			    int maxRetryAttempt = getIntAttribute("aggregationMaxRetries");
			    // seconds
			    int retryIntervalInSeconds = getIntAttribute("aggregationRetryThreshold");

			    // Non-positive settings fall back to 5 retries at 10 seconds each. The sleep also
			    // runs before the final throw, so the defaults can wait 50 seconds in total.
			    if (maxRetryAttempt < 1)
				maxRetryAttempt = 5;
			    if (retryIntervalInSeconds < 1)
				retryIntervalInSeconds = 10;

				do {
					if (_log.isDebugEnabled())
						_log.debug(get_requestID() + " Retrying connection. Retry Count: " + retryCount);

					LdapContext ctxTemp = null;

					// The new context is built before the old one is closed. If it cannot be
					// built, the original search exception is rethrown.
					ctxTemp = createContextForDN(baseDn);

					// relese the old resources before that
					closeEnumeration(searchRes);
					closeContext(ctx);

					if(ctxTemp == null)
					{
						throw e;
					}
					else
					{
						ctx = ctxTemp;
						// we need to assign the connection back to the statemachine
						_currentContext = ctxTemp;
						try
						{
				 			ctx.setRequestControls(ca);
				 			Name name = getCompositeName(baseDn, ctx);
				 			searchRes = search(ctx, name, searchfilter, sclt);
						    retryRequired = false;
						    if(_log.isDebugEnabled())
								_log.debug(get_requestID()+" Successfully connected after retry.");
						}
						catch(Exception ex)
						{
							retryRequired = true;
							retryCount++;
							if (_log.isErrorEnabled())
					    		_log.error(get_requestID()+" Failed to read after retrying "+ retryCount + " times," +
					    				" from : " + baseDn + " - "+
					    				getURLFromContext(ctx) + " - " + ex.getMessage(), ex);
							// Retry interval in milliseconds: for example, 10 seconds gives 10000.
							Thread.sleep(retryIntervalInSeconds * 1000);
							if (retryCount >= maxRetryAttempt) {
								throw new RuntimeException(
										"Failed to read after retrying "
												+ retryCount
												+ " times," + " from : "
												+ baseDn + " - "
												+ getURLFromContext(ctx)
												+ " - "
												+ ex.getMessage(), ex);
							}
						}
					}
				} while (retryRequired && retryCount <= maxRetryAttempt);
		    }
			if(_log.isDebugEnabled())
				_log.debug(get_requestID() + " Exiting DirSyncIterator.getResult()");
		    return searchRes;
		}


	}


}
