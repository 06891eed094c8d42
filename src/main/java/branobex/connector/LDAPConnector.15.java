package branobex.connector;

import com.sun.jndi.ldap.ctl.SortControl;
import com.sun.jndi.ldap.ctl.VirtualListViewControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * 
 * Connector for LDAP directories. Search results are iterated using either
 * PagedResultsControl or VirtualListViewControl. The ldap context used for
 * iteration is kept open across hasNext and next calls so that the paged
 * results cookie stays usable.
 * 
 */
public class LDAPConnector extends AbstractIQserviceConnector {

	/*
	 * Debug logging and instance data members.
	 */
	private static Log log = LogFactory.getLog(LDAPConnector.class);

	/*
	 * Generic LDAP constants and members
	 */
	protected String serverType = null;

	// Request id used as a prefix to log messages.
	Integer _requestID;

	/**
	 * This mode indicates what type of paging is used to retrieve data from the
	 * target system.
	 */
	public static enum IterateMode {
		PAGED_RESULTS, VIRTUAL_LIST_VIEW, DEFAULT
	}

	/**
	 * This mode indicates what type of delta timestamping information is being
	 * used to aggregate changes from the target system.
	 */
	public static enum DeltaIterationMode {
		CHANGE_LOG, USN_CHANGE, NONE
	}

	/**
	 * This class iterates over the search results of a directory context and
	 * builds a resource object for each entry found.
	 */
	public class ContainerIterator extends
			AbstractObjectIterator<ResourceObject> {
		NamingEnumeration<SearchResult> _results;

		// Keeps the ldap dirContext opened during the iteration mode of
		// PagedResults to maintain the cookie and context state.
		public LdapContext _dirContext;

		public String _searchString;

		public SearchControls _controls;

		boolean _printSupportedControlsLog = true; // for getSupportedControls

		public String _baseDn;

		CompositeName _compositeName;

		int _requestedTargetOffset;

		byte[] _lastContextID;

		int _lastListSize = 0;

		int _lastTargetOffset = 0;

		int _currentPosition = 1;

		byte[] _currentCookie = null;

		// Keeps the last Exception caught within hasNext()
		private Exception _lastException = null;

		/**
		 * Number of empty pages with a cookie tolerated in checkForMorePages before the iteration
		 * ends.
		 */
		int _maxEmptyEnumerationCount;

		int _maxRetryAttempt;

		int _currentRetryAttempt = 0;

		IterateMode _iterateMode;

		String _sortAttribute;

		/*
		 * Enables delta aggregation for this ContainerIterator
		 */
		boolean _isDeltaAggregator = false;

		/*
		 * Indicates the mode of delta aggregation for this ContainerIterator
		 */
		DeltaIterationMode _deltaIterationMode;

		private ResourceObject _rObject; // object prefetched by hasNext()

		/**
		 * Set a search string for iterator instead of using
		 * restriction/iterator filter.
		 */
		public void setSearchString(String searchString) {
			_searchString = searchString;
		}

		/**
		 * Sets up the control properties for search operation. Adds the
		 * SortControl if sorting is configured, then the given control, and
		 * for USN delta aggregation the deleted objects control of the context.
		 * 
		 * @param control
		 *            Any supplemental control to add to the return array
		 * @return Array of controls
		 * @throws IOException
		 * @throws NamingException
		 */
		private Control[] getRequestControls(Control control)
				throws IOException, NamingException {
			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Within getRequestControls()");
			}

			List<Control> controls = new ArrayList<Control>();

			SortControl sortControl = getSortControl();

			if (sortControl != null) {
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Adding sortcontrol");
				}
				// The sort control goes first, ahead of the supplied paging or VLV control.
				controls.add(sortControl);
			}
			controls.add(control);

			if (_isDeltaAggregator
					&& _deltaIterationMode == DeltaIterationMode.USN_CHANGE) {
				// setRequestControls replaces the context's whole set, so the deleted objects
				// control already on the context is copied into the new array. Otherwise it would
				// be dropped from every search after the controls are reset.
				Control reqControls[] = _dirContext.getRequestControls();
				if (reqControls != null) {
					for (int i = 0; i < reqControls.length; i++) {
						if (reqControls[i].getID().equals(
								"1.2.840.113556.1.4.417")) {
							if (log.isDebugEnabled()) {
								log
										.debug(_requestID
												+ " Adding DeletedObjectsControl");
							}
							controls.add(reqControls[i]);
							break;
						}
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Exiting getRequestControls()");
			}
			return controls.toArray(new Control[controls.size()]);
		}

		/**
		 * Returns a SortControl to request ordering by attributes defined for
		 * sorting
		 */
		private SortControl getSortControl() throws IOException {
			boolean critical = getBooleanAttribute("sortCritcal");
			SortControl sc = null;
			// A null sort attribute turns sorting off, and getRequestControls then sends only its
			// other controls.
			if (_sortAttribute != null) {
				sc = new SortControl(new String[] { _sortAttribute }, critical);
			}
			return sc;
		}

		/**
		 * Determines the right attribute to use for sorting.
		 * 
		 * @return the attribute that is being used for sorting.
		 */
		private String getSortAttribute(Schema schema)
				throws ConnectorException {
			String attr = (String) getSchemaConfig(schema, "sortAttribute");
			// With no sortAttribute in the schema config, cn is used unless disableSort is set. In
			// that case null is returned and no SortControl is sent.
			if (attr == null) {
				// Sorting may be disabled by configuration.

				boolean disableSort = getBooleanAttribute("disableSort");
				if (!disableSort) {
					// default
					attr = "cn";
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Sort attribute:" + attr);
			}
			return attr;
		}

		private VirtualListViewControl getVlvControl() throws IOException {
			// The before count is zero and the target entry is returned too, so one less than the
			// page size is asked for after it. A page size of 100 gives the target plus 99
			// following entries.
			int numToGet = (getPageSize() - 1);

			if (log.isInfoEnabled()) {
				log.info(_requestID
						+ " New VLVR settings:  _lastListSize: '" + _lastListSize
						+ "' _lastTargetOffset: '" + _lastTargetOffset
						+ "' currentPosition: '" + _currentPosition
						+ "' _requestedTargetOffset: '"
						+ _requestedTargetOffset + "'");
			}

			VirtualListViewControl vlvControl = new VirtualListViewControl(
					_requestedTargetOffset, _lastListSize, 0, numToGet,
					true);

			// The context ID from the previous response ties this request to the same server-side
			// list.
			vlvControl.setContextID(_lastContextID);
			return vlvControl;
		}

		private IterateMode getIterateMode() throws GeneralException,
				ConnectorException, NamingException {
			// Supported controls are logged on the first call only.
			IterateMode itrMode = getIterateMode(_printSupportedControlsLog);
			_printSupportedControlsLog = false;

			return itrMode;
		}

		private IterateMode getIterateMode(boolean printLog)
				throws ConnectorException {
			IterateMode mode = IterateMode.DEFAULT;

			// Iterate Mode Overide
			String override = getStringAttribute("iterateModeOverride");
			if (override != null) {
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Iterate mode override:" + override);
				}
				// The override must match an IterateMode constant name exactly. Any other text
				// makes valueOf throw IllegalArgumentException instead of falling back to DEFAULT.
				IterateMode m = IterateMode.valueOf(override);
				return ((m != null) ? m : mode);
			}

			// Else work it out.
			Set<String> controls = getSupportedControls(_dirContext, printLog);
			if (controls != null) {
				if (controls
						.contains("2.16.840.1.113730.3.4.10")) {

					if (log.isDebugEnabled()) {
						log.debug(_requestID + " VLV control found.");
					}

					mode = IterateMode.VIRTUAL_LIST_VIEW;
				}

				if (controls.contains(PagedResultsControl.OID)) {
					if (log.isDebugEnabled()) {
						log.debug(_requestID + " Paged found.");
					}

					// Paged results is checked after VLV, so when the server supports both,
					// PAGED_RESULTS wins. With neither control, or no control list at all, DEFAULT
					// is kept.
					mode = IterateMode.PAGED_RESULTS;
				}
			}

			return mode;
		}

		/**
		 * The initAsDeltaAggregator method prepares ContainerIterator for
		 * delta-aggregation
		 * 
		 * @param deltaAggrMode
		 *            The mode of delta aggregation to be performed
		 */
		public void initAsDeltaAggregator(DeltaIterationMode deltaAggrMode) {
			if (log.isDebugEnabled()) {
				log
						.debug(_requestID
								+ " Within ContainerIterator.initAsDeltaAggregator()");
			}
			_isDeltaAggregator = true;
			_deltaIterationMode = deltaAggrMode;

			// For NONE the returning attributes stay null, which SearchControls takes as all
			// attributes.
			String[] returningAttrs = null;
			if (_deltaIterationMode == DeltaIterationMode.USN_CHANGE) {
				if (log.isDebugEnabled()) {
					log.debug(_requestID
							+ " Setting returning attributes for usnChanged");
				}
				returningAttrs = new String[] {
						"uSNChanged",
						"uSNCreated",
						"isDeleted",
						"objectguid" };
			} else if (_deltaIterationMode == DeltaIterationMode.CHANGE_LOG) {
				if (log.isDebugEnabled()) {
					log.debug(_requestID
							+ " Setting returning attributes for changelog");
				}
				// serverType must be set before a CHANGE_LOG call. SunOne also asks for the
				// attributes of deleted entries.
				if (serverType.equalsIgnoreCase("SunOne")) {
					returningAttrs = new String[] {
							"targetDN",
							"changeType",
							"changeNumber",
							"deletedentryattrs" };
				} else {
					returningAttrs = new String[] {
							"targetDN",
							"changeType",
							"changeNumber" };
				}
			}

			// An existing SearchControls keeps its scope and other settings. Only a new one gets
			// subtree scope.
			if (null != _controls) {
				_controls.setReturningAttributes(returningAttrs);
			} else {
				_controls = new SearchControls();

				_controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				_controls.setReturningAttributes(returningAttrs);
			}
			if (log.isDebugEnabled()) {
				log
						.debug(_requestID
								+ " Exiting ContainerIterator.initAsDeltaAggregator()");
			}
		}// initAsDeltaAggregator

		@Override
		public boolean hasNext() {
			boolean hasMore = false;
			// Cleared first so a call that finds nothing leaves no object from an earlier call. A
			// null _results returns false without searching.
			_rObject = null; // Reset any prefetch

			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Prefetching next object if exists.");
			}

			try {
				boolean notFound = false;

				if (_results != null) {
					try {
						hasMore = hasMore(_results);
						if (!hasMore) {
							// When the current page is used up, the next page or virtual page is
							// fetched before giving up.
							hasMore = checkForMorePagesOrVirtualPages(this);
						}
                        // Entries that yield no object are skipped. The loop repeats while the
                        // current enumeration still has entries and the last entry gave no object.
                        do {
                            if (hasMore) {
                                LoggerUtil.unsetNativeIdentity();
                                SearchResult sr = _results.next();
                                // Counts every entry read, including skipped ones.
                                _currentPosition++;
                                String identity = null;

                                notFound = false;

                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " Within ContainerIterator.hasNext() hasMore");
                                }

                                Attributes attrs = sr.getAttributes();
                                identity = sr.getNameInNamespace();

                                // Attach the identity of the current entry to the log output.
                                LoggerUtil.setNativeIdentity(identity);
                                // The conversion runs after the native identity is set, so log
                                // output carries the DN as the server returned it.
                                if (getBooleanAttribute("convertHexToCharacter")) {
                                    identity = replaceHexToChar(identity, getCharactersToEscapeList());
                                }

                                if (_isDeltaAggregator) {
                                    if (log.isDebugEnabled()) {
                                        log.debug(_requestID + " Mode is deltaAggregation.  Checking if valid delta object found");
                                    }
                                    // A failure while building a delta object is logged and the
                                    // entry is skipped like one with no delta, rather than ending
                                    // the iteration.
                                    try {
                                        _rObject = buildDeltaObject(_deltaIterationMode,
                                                sr);
                                    } catch (Exception e) {
                                        if(log.isErrorEnabled())
                                        {
                                            log.error(_requestID +" Error occurred while building IIQ object - "+identity,e);
                                        }
                                    }
                                    if (_rObject != null) {
                                        if (log.isDebugEnabled()) {
                                            log.debug(_requestID + " Found next resourceObject for " + identity);
                                        }
                                        hasMore = true;
                                        notFound = false;
                                        break;
                                    } else {
                                        if (log.isDebugEnabled()) {
                                            log.debug(_requestID + " Not found next resourceObject for - " + identity);
                                        }
                                        notFound = true;
                                        hasMore = hasMore(_results);
                                    }
                                } else {
                                    // DEFAULT mode reads each entry a second time by name, so the
                                    // object gets the schema's attributes and not only those the
                                    // search returned.
                                    if (_iterateMode == IterateMode.DEFAULT) {
                                        try {
                                            // Look up each object again with the search attributes of the schema.
                                            String[] attrArray = getAttrNames(getSchema().getObjectType(), null);

                                            Name name = null;

                                            // AD and RACFLDAP names go through getCompositeName.
                                            // For other servers the DN is escaped, with a
                                            // backslash passed to escapeLDAPSearchFilter only for
                                            // LDAP and SunOne. serverType must be set here.
                                            if (!serverType.equalsIgnoreCase("AD") && !serverType.equalsIgnoreCase("RACFLDAP")) {
                                                name = new CompositeName().add(escapeLDAPSearchFilter(identity, (!serverType.equalsIgnoreCase("LDAP") && !serverType
                                                        .equalsIgnoreCase("SunOne")) ? null : new char[] { '\\' }));
                                            } else {
                                                name = getCompositeName(identity, _dirContext);
                                            }
                                            Attributes ldapAttrs = null;

                                            // TSSLDAP skips the second read and uses the
                                            // attributes already in the search result.
                                            if (serverType.equalsIgnoreCase("TSSLDAP")) {
                                                ldapAttrs = attrs;
                                            } else if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))) {
                                                // Use the unescaped DN instead of the composite name to read the attributes.
                                                ldapAttrs = _dirContext.getAttributes(identity, attrArray);

                                            } else {
                                                ldapAttrs = _dirContext.getAttributes(name, attrArray);
                                            }

                                            _rObject = buildObject(_dirContext, ldapAttrs, getSchema(), identity);
                                        } catch (NameNotFoundException nmEx) {
                                            if(log.isWarnEnabled())
                                            {
                                                log.warn(_requestID + " Object not found during iteration: " + identity);
                                            }
                                            if (log.isDebugEnabled()) {
                                                log.debug(_requestID+ " Object not found during iteration: " + identity,nmEx);
                                            }
                                            notFound = true;
                                            // Keep reading pages of results if
                                            // we are paging
                                            // through everything
                                            hasMore = hasMore(_results);
                                        }
                                    } else {
                                        _rObject = buildObject(_dirContext, attrs, getSchema(), identity);
                                    }

                                    if (log.isDebugEnabled() && _rObject != null) {
                                        log.debug(_requestID + " Fetched:" + _rObject.getIdentity() + " num: "+ _currentPosition);
                                    }
                                }// else
                            }
                        } while (hasMore && notFound);

                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Exiting ContainerIterator.hasNext()");
                        }
                    } catch (Exception nmEx) {
                        // Errors from reading or building entries either lead to a new search or
                        // are rethrown into the outer catch.
                        hasMore = handleContainerIteratorErrors(nmEx);

                    }
                }
				return hasMore;

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log
							.error(
									_requestID
											+ " Exception caught while in ContainerIterator.hasNext().",
									e);
				}

				// hasNext declares no checked exceptions, so failures are wrapped in a
				// ConnectorException inside a RuntimeException.
				ConnectorException ex = new ConnectorException(e.getMessage(),
						null, e);
				throw new RuntimeException(ex);
			}// catch
		}// hasNext

		private boolean handleContainerIteratorErrors(Exception nmEx)
				throws ConnectorException, Exception, IOException,
				NamingException {
			boolean hasMore = false;
			_lastException = nmEx;

			if (log.isDebugEnabled()) {
				log
						.debug(
								_requestID
										+ " Exception caught while in ContainerIterator.hasNext()."
										+ "Error:" + _baseDn + " - "
										+ getURLFromContext(_dirContext) + " - "
										+ nmEx.getMessage(), nmEx);
			}

			// Retries happen only for AD with paged results, and only for errors isRetryRequired
			// accepts or an unsupported operation. Everything else is rethrown to hasNext, which
			// wraps it.
			if ((isRetryRequired(nmEx) || (nmEx instanceof OperationNotSupportedException))
					&& "AD"
							.equalsIgnoreCase(serverType)
					&& _iterateMode == IterateMode.PAGED_RESULTS) {
				// This message marks a reconnect that already failed, so it is not retried.
				if ("reconnectAndSearch :: Failed to create ldap context"
						.equals(nmEx.getMessage())) {
					throw nmEx;
				}

				// Each retry uses up one of _maxRetryAttempt attempts. Once they are spent, the
				// original error is rethrown.
				if (_currentRetryAttempt < _maxRetryAttempt) {
					_currentRetryAttempt++;

					if (log.isDebugEnabled()) {
						log.debug(_requestID + "(hasNext) Retry Attempt #"
								+ _currentRetryAttempt);
					}

					// An unsupported operation with a cookie set points to a
					// stale cookie: start again from the beginning of the
					// results.
					if (_currentCookie != null
							&& nmEx instanceof OperationNotSupportedException) {
						_currentCookie = null;
					}

					LdapContext ctxTemp = null;
					Control[] reqControls = null;
					ctxTemp = createContextForDN(_baseDn);

					// When no context can be made for the base DN and no domain setting is
					// defined, a plain connect() is tried. A null from both rethrows the original
					// error.
					if (ctxTemp == null && !isDomainSettingDefined()) {
						ctxTemp = connect();
					}

					if (ctxTemp == null) {
						if (log.isDebugEnabled()) {
							log
									.debug(_requestID
											+ " ContainerIterator.hasNext() : LdapContext returned null after recreate attempt for "
											+ _baseDn);
						}
						throw nmEx;

					} else {

						// The cookie is not valid on another host, so reset
						// it when the new context points to a different host.
						if (_currentCookie != null) {
							// A null or empty current host skips the comparison and keeps the
							// cookie.
							String currentHost = getHostFromContext(_dirContext);
							String newHost = getHostFromContext(ctxTemp);
							if (Util.isNotNullOrEmpty(currentHost))
								if (!currentHost.equalsIgnoreCase(newHost)) {
									_currentCookie = null;
								}
						}
						// The old context is closed only once the new one exists, so a failed
						// recreate leaves it in place.
						closeContext(_dirContext);
						_dirContext = null;
						_dirContext = ctxTemp;

						PagedResultsControl prc = new PagedResultsControl(
								getPageSize(), _currentCookie,
								PagedResultsControl.CRITICAL);

						// The paged results control has to be set on the new
						// context before the search is performed.
						reqControls = getRequestControls(prc);

						_dirContext.setRequestControls(reqControls);

						closeEnumeration(_results);
						_results = null;

						try {
							_results = search(_dirContext, _compositeName,
									_searchString, _controls);

						}
						catch (OperationNotSupportedException opEx) {
							// try once more without a cookie.
							PagedResultsControl pageCntlWithNullCokiee = new PagedResultsControl(
									getPageSize(), null,
									PagedResultsControl.CRITICAL);
							reqControls = getRequestControls(pageCntlWithNullCokiee);

							_dirContext.setRequestControls(reqControls);

							_results = search(_dirContext, _compositeName,
									_searchString, _controls);

						}
					}// else

					hasMore = hasMore(_results);
					if (hasMore) {
						// The first entry of the new search is built here from the attributes the
						// search returned, so hasNext can return true with _rObject set.
						SearchResult sr = _results.next();

						Attributes attrs = sr.getAttributes();
						String identity = sr.getNameInNamespace();
						_rObject = buildObject(_dirContext, attrs, getSchema(),
								identity);
					}// if
					
				} else {
					throw nmEx;
				}
			}
			else {
				throw nmEx;
			}
			return hasMore;
		}
		
		private boolean checkForMorePages() throws NamingException,
				IOException, Exception {

			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Within checkForMorePages()");
			}

			boolean hasMore = false;
			int emptyEnumerationCount = 0;
			boolean emptyEnumerationFound = false;

			Control[] newRequestControls = null;
			do {

				try {
					if (emptyEnumerationFound)
						{
						emptyEnumerationFound = false;
					}
					// Get the response controls from the dirContext,
					// not the enumeration
					Control[] controls = _dirContext.getResponseControls();
					if (controls != null) {
						for (int i = 0; i < controls.length; i++) {
							if (controls[i] instanceof PagedResultsResponseControl) {
								PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
								_currentCookie = prrc.getCookie();
								break;
							}

						}
					} else {
						hasMore = false;
						if (log.isDebugEnabled()) {
							log.debug("No Response Control found");
						}
					}

					// A non-null cookie means more pages are available
					if (_currentCookie != null) {
						// There are more entries remained: next block of
						// entries
						if (log.isInfoEnabled()) {
							log
									.info(_requestID
											+ " Fetching another block.  Cookie is not null, cookie len: "
											+ _currentCookie.length);

						}

						PagedResultsControl prc = new PagedResultsControl(
								getPageSize(), _currentCookie,
								PagedResultsControl.CRITICAL);

						// The request controls (i.e. SortControl) are set
						// again for every block so the entries stay sorted.
						newRequestControls = getRequestControls(prc);

						// this is to do a search for the next page, which
						// reuses the previous context
						this._dirContext.setRequestControls(newRequestControls);

						if (log.isDebugEnabled())
							log.debug(_requestID
									+ " Retrieving next page of results");
						// The previous enumeration is closed before searching again on the same
						// context.
						closeEnumeration(_results);
						_results = null;

						// do a search to populate the results
						_results = search(this._dirContext, _compositeName,
								_searchString, _controls);

					} else {
						// No more block
						hasMore = false;
						if (log.isInfoEnabled()) {
							log.info(_requestID + " Null cookie found");
						}

					}
				}// try

				catch (CommunicationException ce) {
					if (log.isErrorEnabled()) {
						log
								.error(_requestID
										+ " checkForMorePages :: Caught CommunicationException: "
										+ ce.getMessage());
					}

					closeContext(_dirContext);
					_dirContext = null;
				} catch (ServiceUnavailableException ce) {
					if (log.isErrorEnabled()) {
						log
								.error(_requestID
										+ " checkForMorePages :: Caught ServiceUnavailableException: "
										+ ce.getMessage());
					}

					closeContext(_dirContext);
					_dirContext = null;

				}// catch

				// The context is null only after one of the two connection catches above.
				// newRequestControls is still null if the failure came before the controls for the
				// next page were built.
				if (_dirContext == null) {
					reconnectAndSearch(newRequestControls);

				}// if

				// If there is an empty result set
				if (_results != null && _currentCookie != null) {
					hasMore = hasMore(_results);
					if (hasMore) {
						// there is info in the results : go ahead
						if (log.isInfoEnabled())
							log.info(_requestID
									+ " Retrieved next page of results");
						emptyEnumerationCount = 0;
						break;
					} // if

					// Empty result set has been found
					if (log.isInfoEnabled())
						log.info(_requestID + " Empty Naming enumeration count: "
								+ emptyEnumerationCount + " - no results found");

					// An empty page that still has a cookie is retried while the count is below
					// _maxEmptyEnumerationCount. With a maximum of 2, up to three empty pages are
					// read before the method reports no more results. With 0, the first empty page
					// ends the iteration.
					if (emptyEnumerationCount < _maxEmptyEnumerationCount) {
						// do the loop once more, an empty enumeration may
						// come back even though the end is not reached.
						_currentCookie = null;
						emptyEnumerationFound = true;
					}
					emptyEnumerationCount++;
				} else {
					// No further page of data
					if (log.isInfoEnabled())
						log.info(_requestID + " No more pages of results");
					hasMore = false;

				}
			} while (emptyEnumerationFound);

			if (log.isDebugEnabled()) {
				log.debug(_requestID + " Exiting checkForMorePages()");
			}

			return hasMore;

		}// checkForMorePages

	}
}
