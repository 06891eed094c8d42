package branobex.connector;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CompositeName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * LDAP connector that authenticates users with expired-password detection per server type, and
 * iterates objects in partitions over multiple search DNs. serverType selects the expiry checks by
 * exact name, compared case-insensitively.
 */
public class LDAPConnector extends AbstractIQserviceConnector {

  private static Log log = LogFactory.getLog(LDAPConnector.class);

  protected String serverType = null;

  /**
   * Used only when expiredPasswordErrorMessages is empty or unset.
   */
  private static final List<String> DEFAULT_EXPIRED_MESSAGES =
      Arrays
          .asList(new String[] {
                                  "password expired", "expired password"
          });

  /**
   * Request id used in log and error messages
   */
  Integer _requestID;

  @Override
  public ResourceObject authenticate(String userName, String password) throws ConnectorException,
      ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {

      if (log.isDebugEnabled()) {
          log.debug("Authenticate : : " + _requestID + " Within authenticate()");
      }

      ResourceObject obj = null;
    LdapContext adminContext = null;
    LdapContext authContext = null;
    Schema schema = getSchema("account");

    if (log.isDebugEnabled()) {
      log.debug("Authenticate : : " + _requestID + " Retrieved account schema");
    }

    Set<String> controls = null;

    try {

      if (Util.isNullOrEmpty(userName) || Util.isNullOrEmpty(password)) {
        throw new AuthenticationFailedException("Username or password cannot have null or empty value");
      }

      userName = replaceBackSlashToHex(userName);

      if (log.isDebugEnabled()) {
        log.debug("Authenticate : : " + _requestID + " Autheticating user:" + userName);
        log.debug("Authenticate : : Getting Ldap Context");
      }

      adminContext = connect();

      controls = getSupportedControls(adminContext);
      String searchFilter = createAuthSearchString(userName);

      HashSet<SearchResult> inScopeIdentity = locateUser(adminContext, searchFilter);

      if (inScopeIdentity.isEmpty()) {
        throw new ObjectNotFoundException("Could not locate :" + userName + " on the authentication application.");
      }

      // locateUser lets at most one result through, so the first element is the only one.
      SearchResult sr = (SearchResult) (inScopeIdentity.toArray())[0];
      String identity = sr.getNameInNamespace();

      // Runs after the user name was hex-escaped above. It turns escaped characters in the found
      // DN back into plain ones before the DN is used for the bind and the resource object.
      if (getBooleanAttribute("convertHexToCharacter")) {
        identity = replaceHexToChar(identity, getCharactersToEscapeList());
      }

      if (log.isDebugEnabled()) {
        log.debug("Authenticate : : " + _requestID + " Autheticating identity " + identity);
      }

      Attributes ldapAttrs = sr.getAttributes();

      obj = buildObject(adminContext, ldapAttrs, schema, identity);

      if (log.isDebugEnabled() && (obj != null)) {
        log.debug("Authenticate : : " + _requestID + " Build Object " + obj.toXml());
      }

      // If the user is disabled we do not allow them to login and skip the login attempt
    if (obj.getAttribute("IIQDisabled") != null && obj.getAttribute("IIQDisabled").equals(true)) {
            if (log.isDebugEnabled()) {
                log.debug("Authenticate : : " + _requestID + " User is disabled.  Cannot login");
            }

            throw new ConnectorException(_requestID + " User is disabled.  Cannot login");
    }
    
      if (log.isDebugEnabled())
        log.debug("Authenticate : : " + _requestID + " Found user object." + "Authenticating user");

      Hashtable<String, Object> env = getConnectionSettings(identity, password);

      // The found DN and the given password are bound here. A wrong password surfaces as
      // AuthenticationException and is handled in the catch below.
      authContext = new InitialLdapContext(env, null);

      authContext.reconnect(null);

      // The expiry checks below run only after the bind succeeded, so they report an expired
      // password only for a correct one.
      if (serverType.equalsIgnoreCase("eDirectory")) {

        Attribute att = ldapAttrs.get("passwordExpirationTime");
        String expirationTime = (null != att) ? att.get().toString() : null;

        if (null != expirationTime) {
          try {
            if (isDateExpired(expirationTime, "yyyyMMddHHmmss'Z'")) {

              if (log.isDebugEnabled())
                log.debug("Authenticate : : " + _requestID + " Password has expired, throwing ExpiredPasswordException");

              ExpiredPasswordException exp = new ExpiredPasswordException(userName);

              exp.setResourceObject(obj);

              throw exp;
            }
          } catch (ParseException e) {
            if (log.isDebugEnabled())
              log.debug("Authenticate : : " + _requestID + " Caught Date Parsing error ", e);
          }
        }
      }

      if (serverType.equalsIgnoreCase("ADAM")) {
        String pwdLastSet = (String) obj.getAttribute("pwdLastSet");
        // Only the exact value 0 counts as expired.
        if (pwdLastSet != null && pwdLastSet.equalsIgnoreCase("0")) {
          if (log.isDebugEnabled())
            log.debug("Authenticate : : " + _requestID + " pwdLastSet is zero, throwing ExpiredPasswordException");
          ExpiredPasswordException exp = new ExpiredPasswordException(userName);
          exp.setResourceObject(obj);
          throw exp;
        }
      }

      if (serverType.equalsIgnoreCase("Tivoli") || serverType.equalsIgnoreCase("OpenLDAP")
          || serverType.equalsIgnoreCase("UnknownApp")) {
        String pwdReset = (String) obj.getAttribute("pwdReset");

        // pwdReset counts only when it is TRUE in any case, or 1.
        if (pwdReset != null && (pwdReset.equalsIgnoreCase("TRUE") || pwdReset.equalsIgnoreCase("1"))) {

          if (log.isDebugEnabled())
            log.debug("Authenticate : : " + _requestID + " pwdReset is true, throwing ExpiredPasswordException");

          ExpiredPasswordException exp = new ExpiredPasswordException(userName);

          exp.setResourceObject(obj);

          throw exp;
        }
      }

      if (log.isDebugEnabled())
        log.debug("Authenticate : : " + _requestID + " User authenticated");

    } catch (AuthenticationException e) {
      if (log.isDebugEnabled())
        log.debug("Authenticate : : " + _requestID + " Withing catch block of autheticate function");
      if (userName != null) {
        if (e.getMessage() != null) {
          // These message fragments are checked before the control and text checks, and any hit is
          // reported as an expired password.
          if (e.getMessage().contains("-222") || e.getMessage().contains("20ee") || e.getMessage().contains("773")) {
            ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);
            exp.setResourceObject(obj);
            throw exp;
          }
        }

        if (log.isDebugEnabled())
          log.debug("Authenticate : : " + _requestID + " Calling checkForExpiredPasswordException");

        checkForExpiredPasswordException(controls, userName, obj, e);
      }

      // Reached only when neither expiry check threw.
      throw new AuthenticationFailedException(e);
    } catch (NameNotFoundException e) {
      throw new ObjectNotFoundException(_requestID + " ObjectNotFound " + userName);
    } catch (NamingException e) {
      throw new ConnectorException(_requestID + " " + e);
    } catch (ExpiredPasswordException e) {
      throw new ExpiredPasswordException();
    } catch (ConnectorException e) {
      if (log.isDebugEnabled())
        log.debug(_requestID + " Authetication failed " + userName + " ", e);
      throw e;
    } catch (GeneralException e) {
      throw new ConnectorException(_requestID + " " + e);
    } finally {
      // Both contexts are closed on every path, including those that throw.
      closeContext(adminContext);
      closeContext(authContext);
      adminContext = null;
      authContext = null;
    }

    return obj;
  }

	/**
	 * Returns the search results for a given authSearchString.
	 * Uses search DNs from schema object. 
	 * 
	 * @param adminContext
	 * @param authSearchString
	 * @return the matching search results
	 * @throws NamingException
	 * @throws ConnectorException
	 */
	public HashSet<SearchResult> locateUser(LdapContext adminContext, String authSearchString) throws ConnectorException, NamingException {

		if (log.isDebugEnabled()) {
			log.debug("locateUser : : " + _requestID + " Within locateUser()");
		}

		HashSet<SearchResult> inScopeIdentity = new HashSet<SearchResult>();
		String identity = null;

		NamingEnumeration<SearchResult> entry = null;

		SearchControls ctls = getSearchControls("account", null);

		String finalSearchFilter = "";
		
		Map<String, String> containerMap = getContainerMap(getSchema("account"));
		
		for (String searchDN : containerMap.keySet()) {

			CompositeName name = null;

			try {

				name = getCompositeName(searchDN);

				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Searching in " + name);
				}

				String iterateSearchfilter = containerMap.get(searchDN);
				
				if (Util.isNotNullOrEmpty(iterateSearchfilter)) {
					if (!iterateSearchfilter.startsWith("(") && !iterateSearchfilter.endsWith(")")) {
						iterateSearchfilter = "(" + iterateSearchfilter + ")";
					}

					if (Util.isNotNullOrEmpty(authSearchString)) {
						// For example, the container filter objectClass=person is wrapped to
						// (objectClass=person). With an auth string of (uid=jdoe), the search
						// becomes (&(objectClass=person)(uid=jdoe)).
						finalSearchFilter = "(&" + iterateSearchfilter + authSearchString + ")";
					} else {
						finalSearchFilter = iterateSearchfilter;
					}

				} else {
					finalSearchFilter = authSearchString;
				}

				if (log.isDebugEnabled()) {
					log.debug(_requestID + " search filter:" + finalSearchFilter);
				}

				entry = search(adminContext, name, finalSearchFilter, ctls);

				if (hasMore(entry)) {

					SearchResult sr = entry.next();
					identity = sr.getNameInNamespace();
					inScopeIdentity.add(sr);

					// A second match in this container, or a match here after one from an earlier
					// container, fails the lookup. The user must therefore resolve to exactly one
					// entry across all configured containers.
					if (hasMore(entry) || (inScopeIdentity.size() > 1)) {
						if (log.isErrorEnabled()) {
							log.error(_requestID + " More than one result found when searching for a valid user.");
						}

						throw new ConnectorException(" More than one result found when searching for a valid user.");
					}
				}

			} catch (ServiceUnavailableException ce) {
				// Reset the connection if it fails here and retry the search once.
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Caught  ServiceUnavailableException while trying to read from : " + searchDN + " - "
							+ getURLFromContext(adminContext) + " - " + ce.getMessage(), ce);
				}

				// The new context is opened before the old one is closed. If no new context is
				// obtained, the original ServiceUnavailableException propagates. The search for
				// this container is retried only once.
				LdapContext ctxTemp = connect();
				closeContext(adminContext);
				adminContext = null;

				if (ctxTemp == null) {
					throw ce;
				}

				adminContext = ctxTemp;

				entry = search(adminContext, name, finalSearchFilter, ctls);

				if (hasMore(entry)) {

					SearchResult sr = entry.next();
					identity = sr.getNameInNamespace();
					inScopeIdentity.add(sr);

					if (hasMore(entry) || (inScopeIdentity.size() > 1)) {
						if (log.isErrorEnabled()) {
							log.error(_requestID + " More than one result found when searching for a valid user.");
						}

						throw new ConnectorException(_requestID + " More than one result found when searching for a valid user.");
					}
				}

				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Successfully connected after retry.");
				}
			} finally {
				closeEnumeration(entry);
				entry = null;
			}

		}

		if (log.isDebugEnabled()) {
			log.debug(_requestID + " Exiting : : locateUser()");
		}

		return inScopeIdentity;
	}
	
	/**
	* Builds a map of containers (DNs) and their iterateSearchFilters.  The map is merged into 
	* a smaller set keyed on unique containers (in case a DN has more than one iterateSearchFilter)
	* and if they are keys the filters are ORed instead of replacing the existing.
	* 
	* @param schema
	* @return Map containerMap
	*/
	protected Map<String, String> getContainerMap(Schema schema) {

		Map<String, String> containerMap = new HashMap<String, String>();
		
		try {
			// On any exception, the map built so far is returned, and it may be empty. In that
			// case locateUser searches nothing and authenticate reports the user as not found.
			List<Map<String, Object>> baseDns = (List<Map<String, Object>>) getSchemaConfig(schema, "searchDNs");

			// No searchDNs list configured: fall back to the single searchDN.
			if (Util.isEmpty(baseDns)) {

				String baseDn = (String) getSchemaConfig(schema, "searchDN");
				
				String baseIterateSearchFilter = (String) getSchemaConfig(schema, "iterateSearchFilter");				
				
				// If no searchDN is configured, the single key is null.
				containerMap.put(baseDn, baseIterateSearchFilter);
				
			} else {
				
				for (Map<String, Object> settings : baseDns) {
					
					String searchDN = (String) settings.get("searchDN");
					String iterateSearchFilter = (String) settings.get("iterateSearchFilter");
					
					// Repeated containers are merged with OR instead of being overwritten.
					if (containerMap.containsKey(searchDN)) {						
						
						iterateSearchFilter = joinSameContainerFilter(containerMap, searchDN, iterateSearchFilter);
						
					}
					containerMap.put(searchDN, iterateSearchFilter);
				}
			}
		} catch (Exception e) {
			if (log.isWarnEnabled())
				log.warn("Caught exception during getContainerMap : ", e);
		}
		return containerMap;
	}
	
	/**
	 * Creates a grouped iterateSearchFilter from existing searchDn filter and
	 * iterateSearchFilter defined in searchDNs attribute. It will handle logic
	 * where the both filters are empty or non empty, just existing filter is not
	 * empty or just iterateSearchFilter is not empty.
	 * 
	 * @param containerMap
	 * @param searchDN
	 * @param iterateSearchFilter
	 * @return combined filter
	 */
	public String joinSameContainerFilter(Map<String, String> containerMap, String searchDN, String iterateSearchFilter) {
		
		// For example, the existing filter objectClass=person and the new filter (uid=*) give
		// (|(objectClass=person)(uid=*)). If only the new filter is set, it is returned unchanged
		// and unwrapped. If both are empty, the result is null.
		String existingFilter = containerMap.get(searchDN);
		
		if (Util.isNotNullOrEmpty(existingFilter) && Util.isNotNullOrEmpty(iterateSearchFilter)) {
			
			if (!iterateSearchFilter.startsWith("(") && !iterateSearchFilter.endsWith(")")) {
				iterateSearchFilter = "(" + iterateSearchFilter + ")";
			}
			
			if (!existingFilter.startsWith("(") && !existingFilter.endsWith(")")) {
				existingFilter = "(" + existingFilter + ")";
			}
			
			iterateSearchFilter = "(|" + existingFilter + iterateSearchFilter + ")";							
			
		} else if (Util.isNotNullOrEmpty(existingFilter) && Util.isNullOrEmpty(iterateSearchFilter)) {
			iterateSearchFilter = existingFilter;
			
		} else if (Util.isNullOrEmpty(existingFilter) && Util.isNullOrEmpty(iterateSearchFilter)) {
				iterateSearchFilter = null;
		}

		return iterateSearchFilter;
	}
	
    /**
     * Check if the password has expired.
     *
     * @param controls Controls.
     * @param userName The user name.
     * @param ro       The resource object set on a thrown ExpiredPasswordException.
     * @param e        The exception to check.
     * @throws ExpiredPasswordException
     * @throws AuthenticationFailedException
     */
    protected void checkForExpiredPasswordException(Set<String> controls, String userName, ResourceObject ro, AuthenticationException e) throws ExpiredPasswordException, AuthenticationFailedException
    {

        if (log.isDebugEnabled()) 
        {
            log.debug(_requestID + " checkForExpiredPasswordException : : " + _requestID
                          + " withing checkForExpiredPasswordException");
        }

        // When the server advertises this control (the log calls it
        // PasswordExpiredResponseControl), only the response controls of the failed context
        // decide, and the error text is not consulted. Returning normally means the password is
        // not treated as expired.
        if ((controls != null) && controls.contains("2.16.840.1.113730.3.4.4")) 
        {
            if (log.isDebugEnabled())
            {
                log.debug(_requestID
                + " PasswordExpiredREsponseControl installed, using it to check for expired password.");
            }

            Object resolvedObject = e.getResolvedObj();

            if (resolvedObject != null && resolvedObject instanceof LdapContext) 
            {
                LdapContext lctx = (LdapContext) resolvedObject;

                try 
                {
                    Control[] responseControls = lctx.getResponseControls();

                    if ((responseControls != null) && (responseControls.length > 0)) 
                    {
                        for (Control control : responseControls) 
                        {
                            if ((control != null) && control.getID().compareTo("2.16.840.1.113730.3.4.4") == 0) 
                            {
                                ExpiredPasswordException exp = new ExpiredPasswordException(userName);

                                exp.setResourceObject(ro);

                                throw exp;
                            }
                        }
                    }
                } 
                catch (NamingException nested) 
                {
                    if (log.isErrorEnabled()) 
                    {
                        log.error(_requestID + " " + nested.getMessage(), nested);
                    }

                    // Failing to read the controls is reported as an authentication failure rather
                    // than passed on as a naming error.
                    throw new AuthenticationFailedException(_requestID + " Failure trying to read response controls.");
                }
            }
        }
        else 
        {
            if (log.isDebugEnabled())
            {
                log
                .debug(_requestID
                + " PasswordExpiredResponseControl was not installed, checking error strings against returned message.");
            }

            // Without the control, check the exception text for expired password messages.
            if (isPasswordExpirationException(e)) 
            {
                ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);

                exp.setResourceObject(ro);

                throw exp;
            }
        }

        if (log.isDebugEnabled()) 
        {
            log.debug(_requestID + " checkForExpiredPasswordException : : " + _requestID
            + " Exiting checkForExpiredPasswordException");
        }
    }

  /**
   * Get Domain DN from the search dn.
   *
   * @param searchDN root
   * @return domain DN
   */
  public String getDomainDNFromSearchDN(String searchDN) {
    String domainDN = null;

    if (Util.isNotNullOrEmpty(searchDN))
    {
      // Everything from the first dc= onward is returned in lower case. For example,
      // OU=Staff,DC=corp,DC=local gives dc=corp,dc=local. Without dc=, the result is null.
      int index = searchDN.toLowerCase().indexOf("dc=");
      
      if (index != -1)
        domainDN = searchDN.toLowerCase().substring(index);
    }

    return domainDN;
  }

  /**
   * Checks if the search for pwd expiration exception yields true
   *
   * @param e
   * @return true if the exception text contains an expired password message
   */
  protected boolean isPasswordExpirationException(AuthenticationException e) {
    if (log.isDebugEnabled()) {
      log.debug(_requestID + " Within isPasswordExpirationException()");
      log.debug(_requestID + " Exception string from LDAP: " + e.toString());
    }

    String exceptionText = (e != null) ? e.toString() : null;

    if (exceptionText != null) {
      // A configured list replaces the defaults entirely and is matched case-insensitively.
      List<String> messages = getListAttribute("expiredPasswordErrorMessages");

        if (Util.size(messages) > 0) {
        for (String message : messages) {
          if (message != null) {
            message = message.toLowerCase();
            if (exceptionText.toLowerCase().contains(message)) {
              return true;
            }
          }
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug(_requestID + " Default string checks.");
        }
        // The defaults are matched against the exception text as it is, without lowering its case.
        for (String msg : DEFAULT_EXPIRED_MESSAGES) {
          if (exceptionText.contains(msg)) {
            return true;
          }
        }
      }
    }

    if (log.isDebugEnabled()) {
      log.debug(_requestID + " Exiting isPasswordExpirationException()");
    }

    return false;
  }
  
	/**
	 * Builds one partition per search DN when more than one search DN is configured.
	 * Returns null when no partitions were built.
	 */
	@Override
	public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
			throws ConnectorException
		{
			List<Partition> partitions = new ArrayList<Partition>();
			Schema schema = getSchema(objectType);

			// With zero or one searchDNs, no partitions are built and null is returned, so the
			// caller iterates without partitions.
			List<Map<String, Object>> baseDns = (List<Map<String, Object>>) getSchemaConfig(schema, "searchDNs");

			/* Is multiple OUs case */
			if (Util.size(baseDns) > 1)
			{
				if(log.isDebugEnabled()){
					log.debug(_requestID + " Building partition objects for multiple search DNs");
				}
				for (int i = 0; i < baseDns.size(); i++)
				{
					Map<String, Object> settings = baseDns.get(i);
					String dn = (String) settings.get("searchDN");
					if(log.isDebugEnabled()){
						log.debug(_requestID + " Partition DN: " + dn);
					}
					
					// Without a filter, the precedence is: the entry's own iterateSearchFilter,
					// then the schema-level one, then a default built from the native object type.
					// A given filter overrides all of them for every partition.
					String mapFilterStr = null;
					/* no filter given: use the configured search filters */
					if (filter == null)
					{
						//Look for partition specific filter first
						mapFilterStr = (String) settings.get("iterateSearchFilter");
						if (mapFilterStr == null)
						{
							//next look in aggregation type config settings
							mapFilterStr = (String) getSchemaConfig(schema, "iterateSearchFilter");
							if (mapFilterStr == null)
							{
								//last resort, build with default string
								String nativeType = schema.getNativeObjectType();
								try
								{
									if (nativeType == null)
									{
										throw new ConnectorException(_requestID + " Native object type not found");
									}
									mapFilterStr = buildDefaultFilterString(nativeType);
								}
								catch (Exception e)
								{
									throw new ConnectorException(_requestID
											+ " Unable to generate search filter to perform aggregation on OU :" + dn + ".Message:" + e.getMessage());
								}
							}
						}
					} else
					{
						//Build the filter string from the given filter.
						LDAPSearchFilterVisitor v = new LDAPSearchFilterVisitor();
						try
						{
							filter.accept(v);
						}
						catch (GeneralException e)
						{
							throw new ConnectorException(e);
						}

						mapFilterStr = v.getStringValue();
					}
					
					if(log.isDebugEnabled()){
						log.debug(_requestID + " Partition filter:" + mapFilterStr);
					}
					
					String partitionCtx = getPartitionContext(dn, mapFilterStr);
					
					Partition partition = new Partition();
					partition.setName(getPartitionName(objectType, i, baseDns.size(), partitionCtx));
					// The Filter object itself, not mapFilterStr, is stored for each partition's
					// iterate call. The string only shapes partitionCtx and the partition name.
					partition.setAttribute("partitionCtx", partitionCtx);
					partition.setObjectType(objectType);
					//add this to the partition so the individual iterate calls can use it
					partition.setAttribute("partitionFilter", filter);
					partition.setAttribute("partitionOps", ops);
					partitions.add(partition);
				}
			}

			// Not done for AD servers.
			if (!"AD".equals(serverType))
			{
				// This runs for every non-AD server whether or not partitions were built, and
				// before any partition is iterated.
				if(log.isDebugEnabled()){
					log.debug(_requestID + " Saving last change number before partitioned aggregation begins");
				}
				//change mode before getting last changed number
		    	initializeDeltaIterationMode();
		    	saveLastChangeNumber(schema);
			}
			
			return (!partitions.isEmpty()) ? partitions : null;
		}

	protected String getPartitionName(String type, int currentPartition, int total, String ouDN)
	{
		// Partition numbers are 1-based. Index 0 of a total of 3 reads "partition 1 of 3. OU
		// retrieved = " followed by the context.
		return Util.capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". OU retrieved = " + ouDN;
	}
	
	/**
	 * Perform an iteration for a provided partition. This method is similar to {@link #iterateObjects(String, Filter, Map)} and
	 * any filter, and operational attributes will be extracted from the partition and passed to that method.
	 * 
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException
	{
		CloseableIterator<ResourceObject> iterator = null;
		
		String partitionCtx = partition.getString("partitionCtx");
	
		if (log.isInfoEnabled())
		{
			log.info("requestID: " + _requestID + " serverType: " + serverType + " Performing iteration for partition:" + partition.getName());
		}
		
		String objectType = partition.getObjectType();

		if (objectType == null)
		{
			throw new ConnectorException(_requestID + " No objectType found for partition: " + partitionCtx);
		}
		
		Filter filter = null;
		Object obj = partition.get("partitionFilter");
		if (obj != null)
		{
			filter = (Filter) partition.get("partitionFilter");	
		}
		
		Map<String, Object> ops = null;
		obj = partition.get("partitionOps");
		if (obj != null)
		{
			// The stored map is updated in place, so partitionCtx is also written into the
			// partition's own options. A map that is not a HashMap fails this cast.
			ops = (HashMap<String, Object>) obj;
		}
		else
		{
			ops = new HashMap<String, Object>();
		}
	
		//put the partition context id in operational attributes
		ops.put("partitionCtx", partitionCtx);
	
		// The partitionCtx entry put into ops is what makes isPartitionedIteration true for this
		// call.
		iterator = iterateObjects(objectType, filter, ops);
		return iterator;
	}

	/**
	 * Return true if the given options indicates this is a partitioned iteration.
	 */
	protected static boolean isPartitionedIteration(Map<String, Object> iterateOptions) {
		return (null != iterateOptions) && (null != iterateOptions.get("partitionCtx"));
	}

}
