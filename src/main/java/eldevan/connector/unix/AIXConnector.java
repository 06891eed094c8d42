/*
 * Runs AIX user and group management over SSH and turns the space-separated `name key=value ...`
 * records printed by the default lsuser and lsgroup commands into attribute maps. For aggregation,
 * init runs the dump command into a remote file, downloads it into localFile and removes the
 * remote copy. getObjectsMap then reads one line per call through the shared reader into the
 * inherited accounts or groups map and sets the more-flag. PagingIterator drains the current page
 * and calls IterateNextPage to load the next one. Single lookups (read, readGroup) run one command
 * per name, and read also derives `*locked*` and `*disabled*`. close must follow aggregation so
 * the session is logged off and the local dump is closed and deleted.
 */
package eldevan.connector.unix;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The AIX (Advanced Interactive eXecutive) provisioning system (UNIX connector) is used to manage AIX UNIX
 * systems. It has two types of objects to manage namely "account" and "group".
 * This provisioning system uses ssh to perform various operations
 * on UNIX through shell command executions on remote shell.
 */

public class AIXConnector extends UnixConnector {

	//////////////////////////////////////////////////////////////////////
	//
	// Constants
	//
	////////////////////////////////////////////////////////////////////////

    protected final String ATTR_STATUS = "account_locked";
    /**
     * Keys of the key=value pairs in lsuser records; read and getObjectsMap compare ATTR_STATUS
     * against incoming fields to decide the `*disabled*` flag.
     */
    protected final String ATTR_RETRY = "loginretries";
    protected final String ATTR_UNSUCC = "unsuccessful_login_count";
    protected final String ATTR_GECOS = "gecos";

    protected final String ATTR_LOGIN = "login";
    /**
     * When the account schema lists this attribute, read and aggregation add a formatted
     * password-change timestamp under this key.
     */
    protected final String ATTR_LASTPASSWORDUPADATED = "lastPasswordUpdated";
	//////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	////////////////////////////////////////////////////////////////////////

	private FileReader fr = null;
	/**
	 * Kept open across getObjectsMap calls so each call resumes at the next dump line; null means
	 * no dump is open, and the next getObjectsMap call then re-runs init.
	 */
	private BufferedReader br = null;
	/**
	 * Set by getObjectsMap only when it read a record, and cleared at the start of each call;
	 * IterateNextPage loads another page only while the matching flag is set.
	 */
	private boolean m_bMoreUsers;
	private boolean m_bMoreGroups;
	/**
	 * Local copy of the remote dump, downloaded by init and deleted by deleteTempFiles.
	 */
	private File localFile = null;
	/**
	 * Current page iterator, shared with PagingIterator and replaced by IterateNextPage, so both
	 * must see the same field.
	 */
	private Iterator<Map<String, Object>> it = null;
    /**
     * User name to raw lastupdate seconds, filled by buildPasswordLastUpdateLookup during account
     * init; stays null if the lookup was never built.
     */
    private Map<String,String> acctLastUpdateMap = null;

    /**
     * Class logger handed to the superclass by the no-argument constructor; methods log through
     * both this and the inherited m_log.
     */
    private static Log log = LogFactory.getLog(AIXConnector.class);



	//////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	////////////////////////////////////////////////////////////////////////

	/**
	 * Creates an AIX Connector Object using the class logger.
	 */
  public AIXConnector() {
  	super(log);
  	m_bMoreUsers = false;
  	m_bMoreGroups = false;
    // Only the communicator object is created here; the SSH connection itself is opened later by
    // init or read through m_objSshComm.init.
    m_objSshComm = new SshCommunicator();
    // Registers the fallback command names and flag tables before any CommandBuilder reads
    // m_defaultCommandInfo.
    loadDefaultInfo(getClass().getName());

  }

  /**
	 * Creates an AIX Connector Object with the given configuration and logger.
	 * @param config
	 * 			Config Object containing configuration parameters for provisioning system.
	 * @param log
	 * 			logger to use.
	 */
  public AIXConnector(ConnectorConfig config, Log log) {
  	super(config, log);
    m_objSshComm = new SshCommunicator();
    // Same default command tables as the no-argument constructor; the more-flags keep their Java
    // default of false.
    loadDefaultInfo(getClass().getName());
  }

	//////////////////////////////////////////////////////////////////////
	//
	// Specific implementation of the Connection interface
	//
	////////////////////////////////////////////////////////////////////////

  /**
   * Class used to implement paging.
   */
  private class PagingIterator implements Iterator<Map<String, Object>> {

      private Iterator<Map<String, Object>> itc;
      private Map<String, Object> obj;

      /**
       * The constructor.
       * Remember the original iterator to tell when a block has finished.
       *
       * @param	it	the iterator to page around.
       */
      public PagingIterator(Iterator<Map<String, Object>> it) {
          itc = it;
      }

      /**
       * Works on the outer `it` field rather than its own copy, so a page swapped in by
       * IterateNextPage is seen here. Each page holds at most one record because getObjectsMap
       * reads one dump line per call. At end of file the more-flag is false, IterateNextPage
       * returns the drained iterator unchanged, and hasNext returns false from then on.
       */
      public boolean hasNext() {

    	  // If we're at the end of the block, fetch the next page.
          if (!AIXConnector.this.it.hasNext()) {

        	  if (log.isDebugEnabled()) {
        		  log.debug("Inside hasNext() call");
        	  }
              // Replaces the shared iterator before testing it; the null filter is passed through.
              AIXConnector.this.it = IterateNextPage(null);
              return AIXConnector.this.it.hasNext();
          }
          return AIXConnector.this.it.hasNext();
      }

      public Map<String, Object> next() {
    	  if (log.isDebugEnabled()) {
    		  log.debug("Inside next() call");
    	  }
          // Does not fetch a new page itself, so callers must call hasNext first; an empty page
          // makes the underlying iterator throw NoSuchElementException.
          obj = AIXConnector.this.it.next();
      if (obj != null) {
          // Removes the returned record from the backing collection. For the first page that is
          // the ArrayList copy made by iterate; for later pages it is the accounts or groups map
          // itself.
          remove();
      }
          return obj;
      }

      public void remove() {
          AIXConnector.this.it.remove();
      }
  }

	/**
	 * Log off the current UNIX session and delete the temporary files.
	 */
	public void close() {
		// Logs off before deleting local files; iterate and IterateNextPage call this on any
		// aggregation failure before rethrowing.
		unixLogoff();
		deleteTempFiles();
	}

	/**
	 * Deletes all temporary files on the local file system needed for data collection.
	 */
	public void deleteTempFiles() {
	  if (m_log.isDebugEnabled()) {
		  m_log.debug("Entering deleteTempFiles()...");
      }

		try{
			// The reader is closed before the file is deleted. Setting br to null makes a later
			// getObjectsMap call run init again instead of reading a closed stream.
			if (br != null) {
				br.close();
				br = null;
			}
		}
		catch (IOException e) {
			log.warn("Failed to close the file " + localFile.getAbsolutePath() + " . " + e.getMessage() , e);
		}

	    if(localFile != null) {
	    	// A failed delete is only logged; localFile is cleared either way, so the file is not
	    	// tried again.
	    	if (localFile.delete()) {
	    		if (log.isDebugEnabled()) {
	    			log.debug("The temporary file " + localFile.getAbsolutePath() + " is deleted.");
	    		}
	    	}
	    	else {
	    		if (log.isWarnEnabled()) {
	    			log.warn("Failed to delete the temporary file " + localFile.getAbsolutePath());
	    		}
	    	}
	    	localFile = null;
	    }

	    if (m_log.isDebugEnabled()) {
			m_log.debug("Exiting deleteTempFiles()...");
		}
	}

    /**
     * Should be called only after a call to iterate().
     *
     * @param	filter		optional filter for subjects.
     *
     * @return	An iterator over Map < String, Object > containing the AttributeList Object of all the AIX users.
     *
     *
     */

    public Iterator < Map<String, Object> > IterateNextPage(Filter filter)
    {

        try {

            // A new page is loaded only while the more-flag from the previous getObjectsMap call
            // is set; otherwise `it` is returned unchanged. That unchanged iterator is what ends
            // paging after the last record.
            if("account".equals(objectType)) {

            	if (m_bMoreUsers) {
            		if (log.isDebugEnabled()) {
            			log.debug("Call IterateNextPage() for User");
            		}
            		// Iterates the inherited accounts map directly with no copy, so
            		// PagingIterator.next removes entries from that map as they are returned.
            		it = getObjectsMap().values().iterator();
            	}
            }
            else if ("group".equals(objectType)) {

            	if (m_bMoreGroups) {
            		if (log.isDebugEnabled()) {
            			log.debug("Call IterateNextPage() for Group");
            		}
            		it = getObjectsMap().values().iterator();
            	}
            }

        } catch(ConnectorException e) {

        	// After a ConnectorException the session is closed and the temp file removed, then the
        	// same exception is rethrown; other exceptions are wrapped first.
        	if(m_log.isErrorEnabled()) {
        		m_log.error("Aggregation failed for "+ objectType +". "+ e.getMessage(), e);
        	}
        	close();
        	throw e;
        }
        catch(Exception e) {

        	ConnectorException ex = new ConnectorException("Aggregation failed for "+ objectType +". "+ e.getMessage(), null, e);
        	if(m_log.isErrorEnabled()) {
        		m_log.error(ex.getMessage(), ex);
        	}
        	close();
        	throw ex;
        }

        return it;
    }

    /**
     * Does processing of parameters to obtain an iterator.
     *
     * @param	filter		optional filter for users .
     *
     * @return	An iterator over Map < String, Object > containing the AttributeList Object of all the AIX users.
     *
     */
    public Iterator <Map<String, Object> > iterate(Filter filter) {

        try {

        	// The first getObjectsMap call runs init, which dumps and downloads the data, and then
        	// reads the first record. Its values are copied into an ArrayList, so removals during
        	// the first page do not touch the accounts or groups map.
        	it =  new ArrayList<Map<String, Object>> ( getObjectsMap().values() ).iterator();
        } catch(ConnectorException e) {

        	if(m_log.isErrorEnabled()) {
        		m_log.error("Aggregation failed for "+ objectType +". "+ e.getMessage(), e);
        	}
        	close();
        	throw e;
        }
        catch(Exception e) {

        	ConnectorException ex = new ConnectorException("Aggregation failed for "+ objectType +". "+ e.getMessage(), null, e);
        	if(m_log.isErrorEnabled()) {
        		m_log.error(ex.getMessage(), ex);
        	}
        	close();
        	throw ex;
        }

        // The argument is stored but unused by the iterator, which reads the shared `it` field so
        // later pages from IterateNextPage take over.
        return new PagingIterator(it);
    }

	/**
	 * Refresh a object from Provisioning system into an AttributeList Object.
	 * .
	 * @param nativeIdentifier
	 * 			native identifier of a user or group, depending on object Type.
	 * @return Map<String, Object> 		AttributeList Object containing attributes for this objectName.
	 */
	public Map<String, Object> read(String nativeIdentifier) {
		if (m_log.isDebugEnabled()) {
			m_log.debug("Entering read()...");
		}
		Map<String, Object> attMap = null;

	  String name = "";
	  String field = null;
	  String value = null;

	  Boolean disabled = false;
	  Boolean found_retries = false;
	  Boolean found_unsuccessful = false;
	  int retries = 0;
	  int unsuccessful_login = 0;

	 	try {
			// Each read opens the SSH session and logs in itself, so it does not depend on a prior
			// aggregation.
			m_objSshComm.init(log, config);
			unixLogin();

			if ("account".equals(objectType)) {
	  		if (log.isDebugEnabled()) {
	  			log.debug("Calling refresh for Account: " + nativeIdentifier);
	  		}
	  		// Builds the command from the read.account entry, whose default name is lsuser, with
	  		// the identifier as its argument.
	  		CommandBuilder cmdObj = new CommandBuilder("read.account", config, log, m_defaultCommandInfo);

	        //cmd is a class which contains Commandstring and Commandinfo for the corresponding command
            Command cmd=cmdObj.buildCommand(nativeIdentifier);
	        m_objSshComm.setCommand(cmd.getCommandString());
	  		if (log.isDebugEnabled()) {
	  			log.debug("Command- Read Account: " + cmd.getCommandString());
	  		}

	  		m_objSshComm.sshCommandExecute();
			String output = m_objSshComm.getResult();
			String strStatus = m_objSshComm.getShellExecutionStatus();

			// Exit status 2 is reported as object-not-found; any other nonzero status or a null
			// result is reported as an invalid response.
			if (!(strStatus.equals("0")) || output == null) {
				if (strStatus.equals("2")){
					throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
				}
				else {
					throw new InvalidResponseException("Command failed. Cannot collect user's attribute information. Status: " +
							strStatus + ". Output: " + output, "Make sure standalone command works with the UNIX terminal. The standalone " +
							"command is - " + cmd.getCommandString(), null);
				}
			}

			attMap = new HashMap<String, Object> ();

			if (log.isDebugEnabled()) {
				log.debug("The record is: " + output);
		 	}

			// For example, consider a string like this: "a=b c=d e f=g"
			//
			// The following code is written in such a way that the space between names/values are included,
			// which is required for reconstructing the target search phrase. The value of gecos attribute
			// contains multiple spaces and so this implementation holds good.

			String descr = "";
        	// gecos can hold spaces, so its value is cut from the raw line instead of the tokens:
        	// text after "gecos=" up to the next "login=", with trailing whitespace removed. For
        	// "bob id=5 gecos=Bob Smith login=true" this gives "Bob Smith". Without a later
        	// "login=" the value runs to the end of the line.
        	int index = output.indexOf("gecos=");

        	if (index != -1) {

        		descr = output.substring(index +6);
        		// Next 'login=' indicates index where gecos value ends
        		index = descr.indexOf("login=");

        		if (index != -1) {

        			descr = descr.substring(0,index).replaceAll("\\s+$","");
        		}

        		if (log.isDebugEnabled()) {
        			log.debug("gecos = " + descr);
                }
        	}

			// The first space-separated token is the user name; output with no tokens raises
			// InvalidResponseException.
			StringTokenizer st = new StringTokenizer(output, " ");
            try {
            		name = st.nextToken();
            } catch (NoSuchElementException e) {
            		throw new InvalidResponseException("Response parsing failed. No more tokens in the tokenizer. " + e.getMessage(), null, e);
            }

			if (log.isDebugEnabled()) {
				log.debug("Processing User = " + name);
			}

			retries = 0;
		    unsuccessful_login = 0;
		    found_retries = false;
		    found_unsuccessful = false;
			attMap.clear();
			// The name is stored under the identity attribute of the current shared schema field.
			attMap.put(schema.getIdentityAttribute(), name);

			// Each token is split on "=": "uid=205" gives field uid and value 205. A token with no
			// second part, such as "groups=" or the word "Smith" from a gecos value, throws
			// NoSuchElementException and is skipped. A value containing "=" is cut at it, so
			// "a=b=c" gives "b".
			while(st.hasMoreTokens() && st.hasMoreElements()) {

			   StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");

			   field = "";
			   value = "";

				   	if (st1.hasMoreTokens()) {
				   		try {
							field = st1.nextToken();
							value = st1.nextToken();
				   		}
				   		catch (NoSuchElementException e) {
				   			if (log.isDebugEnabled()) {
				   				log.debug("Value null for Attribute = " + field);
				   			}
				   			continue;
				   		}
				   		// Special logic for attribute gecos that contains white spaces
				   		if (field.matches("gecos")) {
				   			value = descr;
				   		}
				   		if (field.matches("loginretries") && value != null) {
				   			// A non-numeric counter throws NumberFormatException, which the outer
				   			// catch wraps into ConnectorException.
				   			retries = Integer.parseInt(value);
				   			found_retries = true;
				   		}
				   		if (field.matches("unsuccessful_login_count") && value != null) {
				   			unsuccessful_login = Integer.parseInt(value);
				   			found_unsuccessful = true;
				   		}

						if (log.isDebugEnabled()) {
							log.debug("Attribute = " + field + ". Value = " + value);
						}

						// Comma-separated values become fixed-size lists, so "groups=staff,admin"
						// gives ["staff", "admin"]; split drops trailing empty parts.
						if (value.contains(",")) {
							List<String> pList = Arrays.asList(value.split(","));
							attMap.put(field, pList);
						}
						else {
							attMap.put(field, value);
						}

						// Only the exact value "true" disables the account; any other
						// account_locked value leaves disabled false.
						if (field.equals(ATTR_STATUS) && value.equals("true")) {
							disabled = true;
						}
						if (field.equals(ATTR_STATUS)) {
							if (log.isDebugEnabled()) {
								log.debug("Field 'account_locked' retreived with value '" + value + "'");
							}
						}
					}
			}

			// `*locked*` is added only when both counters were present. With loginretries=3 and
			// unsuccessful_login_count=3 it is true. With loginretries=0 it is false whatever the
			// count, because a zero limit never locks.
			if (found_retries && found_unsuccessful) {
				if (retries != 0 && (unsuccessful_login >= retries)){
					attMap.put("*locked*", true);
				}
				else {
					attMap.put("*locked*", false);
				}
			}
			// Unlike `*locked*`, `*disabled*` is always present, defaulting to false.
			attMap.put("*disabled*", disabled);

            //if "lastPasswordUpdated" is part of the account schema then collect it
            schema = config.getSchema("account");
            // The shared schema field was just replaced with the account schema. If no such schema
            // exists, no timestamp is added.
            if(schema != null) {

                List<String> schemaList = schema.getAttributeNames();

                if(schemaList != null && schemaList.contains(ATTR_LASTPASSWORDUPADATED)) {

                  // Runs a separate SSH command for this one user rather than using the
                  // aggregation lookup.
                  String lastUpdate = getPasswordLastUpdateInfo(nativeIdentifier);
                  //convert the last Update time Stamp
                  if(Util.isNotNullOrEmpty(lastUpdate)) {

                    // Seconds are turned into Date.toString text. A missing value becomes a single
                    // space, while a value that fails to convert becomes null.
                    lastUpdate = convertUnixDateToString(lastUpdate);
                  } else {
                  	lastUpdate = " ";
                  }

                  attMap.put(ATTR_LASTPASSWORDUPADATED,lastUpdate);
                }
            }
		}
		else if ("group".equals(objectType)) {
			// readGroup returns a map or throws, so attMap is non-null after it.
			attMap = readGroup(nativeIdentifier);
		}

		// attMap is still null only when objectType is neither account nor group, and that case is
		// reported as not found.
		if(attMap == null) {
			throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
		}

	}
	catch(ConnectorException e)	{
		// ConnectorException instances are logged and rethrown unchanged; anything else, such as a
		// NumberFormatException from a counter, is wrapped with the object type and identifier.
		if(m_log.isErrorEnabled()) {
			m_log.error("Failed to read the " + objectType + " : " + nativeIdentifier +". " + e.getMessage(), e);
		}
		throw e;
	}
	catch(Exception e) {
		ConnectorException ex = new ConnectorException("Failed to read the " + objectType + " : " + nativeIdentifier +". " + e.getMessage(), null, e);
		if(m_log.isErrorEnabled()) {
			m_log.error(ex.getMessage(), ex);
		}
		throw ex;
	}

	  if (log.isDebugEnabled()) {
		  log.debug("Exiting read()...");
	  }

	  return attMap;
	}


	/**
	 * Get old value (before modification) for a given attribute.
	 *
	 * @param userName
	 * 			userName or groupName in UNIX.
	 * @param key
	 * 			name of the attribute whose old value is needed.
	 * @param account
	 * 			for account, pass true. for group, pass false.
	 * @return String
	 * 			old value of the attribute in String format.
	 * 			Null if the response cannot be parsed.
	 */

	public String getOldAccountAttributeValue(String userName, String key, Boolean account) {

		if (log.isDebugEnabled()) {
			log.debug("Entering getOldAccountAttributeValue()...");
		}

		CommandBuilder cmdObj = null;

		if (account) {
			// The boolean picks between get.oldaccountval and get.oldgroupval, whose defaults are
			// lsuser -a and lsgroup -a.
			cmdObj = new CommandBuilder("get.oldaccountval", config, log, m_defaultCommandInfo);
		}
		else {
			cmdObj = new CommandBuilder("get.oldgroupval", config, log, m_defaultCommandInfo);
		}

        //cmd is a class which contains Commandstring and Commandinfo for the corresponding command

		Command cmd = cmdObj.buildCommand(userName, null, key);
		// m_objSshComm.init is not called here, so this relies on a session already opened by the
		// caller.
		m_objSshComm.setCommand(cmd.getCommandString());
		if (log.isDebugEnabled()) {
			log.debug("Command- Read Old Value: " + cmd.getCommandString());
		}

		m_objSshComm.sshCommandExecute();
	    String output = m_objSshComm.getResult();
	    String strStatus = m_objSshComm.getShellExecutionStatus();

	    // A nonzero status or null result throws, while unparsable output returns null.
	    if (!(strStatus.equals("0")) || output == null) {
	       throw new InvalidResponseException("Command failed. Cannot collect user's membership (secondary)." +
	    			"Status: " + strStatus + " , Output: " + output, "Make sure standalone command works with the UNIX terminal. The standalone " +
	    			"command is - " + cmd.getCommandString(), null);
	    }
		else {
			String temp = null;
			String token = "=";

			// Splitting on "=" drops the leading "name key" part and returns the text after the
			// first "=": "bob home=/home/bob" yields "/home/bob". Output with no "=" returns null,
			// and a value containing "=" is cut at its second "=".
			StringTokenizer st = new StringTokenizer(output , token);
			try {
				temp = st.nextToken();
				if ( temp != null) {
					temp = st.nextToken();
				}
			}
			catch (NoSuchElementException e) {
				if(log.isWarnEnabled()) {
					log.warn("Response parsing failed. No more tokens in the tokenizer." + e.getMessage());
				}
				return null;
			}
			if(temp != null) {
				return temp;
			}
			else {
				if (log.isDebugEnabled()) {
					log.debug("Exiting getOldAccountAttributeValue()...");
				}
				return null;
			}
		}
	}


	/**
	 * Removes the ADMCHG flag from the password flags of the user, keeping the other flags.
	 *
	 * @param userName
	 * 			userName in UNIX.
	 */

	public void setPasswordPermanentMode(String userName) {

		if (log.isDebugEnabled()) {
			log.debug("Entering setPasswordPermanentMode()...");
		}
		// The user name is single-quoted so shell metacharacters in it reach pwdadm as literal
		// text.
		String command = "pwdadm -q ";
		command += quoteShellArgument(userName);

			m_objSshComm.setCommand(command);
		if (log.isDebugEnabled()) {
			log.debug("Command - Read Old Value pwdadm flags: " + command);
		}

		String res = m_objSshComm.sshCommandExecute();
		String output = m_objSshComm.getResult();
		String strStatus = m_objSshComm.getShellExecutionStatus();

		// A nonzero status from pwdadm -q throws. A zero status whose output lacks "flags" returns
		// without changing anything.
		if (!(strStatus.equals("0")) || output == null || (output.indexOf("flags") == -1)) {
			// if above condition fails then possibility is that flags option is not supported!
			if (!(strStatus.equals("0"))){
	    	   throw new InvalidResponseException("Command failed. Status: " +
	    			strStatus + " , Output: " + output, "Make sure standalone command works with the UNIX terminal. The standalone " +
	    			"command is - " + command, null);
	       }
		} else {

			// The same query is rerun through grep and awk so only the text after "=" on the flags
			// line remains.
			command = command + " " + "| grep \"flags\" | awk -F \"=\" '{print $2}'";

			m_objSshComm.setCommand(command);
			if (log.isDebugEnabled()) {
				log.debug("Command - Read Old Value pwdadm flags: " + command);
			}

			res = m_objSshComm.sshCommandExecute();
			output = m_objSshComm.getResult();
			strStatus = m_objSshComm.getShellExecutionStatus();

			if (!(strStatus.equals("0")) || output == null) {
		       throw new InvalidResponseException("Command failed. Status: " +
		    			strStatus + " , Output: " + output, "Make sure standalone command works with the UNIX terminal. The standalone " +
		    			"command is - " + command, null);
			} else {

				// If a single quote is present, everything up to and including the first one is
				// dropped.
				if (output.contains("\'") && output.indexOf("\'") < output.length()) {
					output = output.substring(output.indexOf("\'") + 1).trim();
				}

				// This removes the two-character sequences backslash-n and backslash-r, not
				// newline or carriage-return characters.
				if (output.contains("\\n") || output.contains("\\r")) {
					output=output.replace("\\r", "").replace("\\n", "").trim();
				}

				String flags = output;
				String commandOpt = "";
				String val = "";
				String retVal = "";

				//If flag contains ADMCHG then we need to remove that and set the flags
				if (output.indexOf("ADMCHG") != -1) {
					//ADMCHG is the only flag. Just clear the flags.
					if (output.trim().compareTo("ADMCHG") == 0) {
						// When ADMCHG is the only flag, pwdadm -c clears all flags.
						commandOpt = "pwdadm -c " + quoteShellArgument(userName);

					} else {
						//It is a multi-valued flag...so we need to remove this flag and retain the rest.
						commandOpt = "pwdadm -f";
						// Otherwise the list is rebuilt without any entry containing ADMCHG.
						// "NOCHECK,ADMCHG,ADMIN" becomes "NOCHECK,ADMIN", giving the command
						// `pwdadm -f NOCHECK,ADMIN 'bob'`.
						StringTokenizer st = new StringTokenizer(flags , ",");
						Boolean first = true;
						try {
							val = st.nextToken();
						} catch (NoSuchElementException e) {
							if(log.isWarnEnabled()) {
								log.warn("Value null for attribute: " + flags);
							}
						}

						//Iterate over the comma-separated list and append all the flags
						//except ADMCHG.
						try {
							// nextToken never returns null, so the loop ends only when
							// NoSuchElementException is thrown after the last flag.
							do {
								if (val != null && ! val.contains("ADMCHG")) {

									if (!first) {
										retVal += ",";
									}

									retVal += val.trim();
									first = false;
								}

								val = st.nextToken();
							} while (val != null);
						}
						catch (NoSuchElementException e) {
							if (log.isDebugEnabled()) {
								log.debug("Completed iterating list of attribute values.");
							}
							if (m_log.isDebugEnabled()) {
								m_log.debug("Final attribute value: " + retVal);
							}
						}
						commandOpt += " " + retVal + " " + quoteShellArgument(userName);
					}

					m_objSshComm.setCommand(commandOpt);
					if (log.isDebugEnabled()) {
						log.debug("Command - update pwdadm flags: " + commandOpt);
					}

					res = m_objSshComm.sshCommandExecute();
					output = m_objSshComm.getResult();
					strStatus = m_objSshComm.getShellExecutionStatus();

					// A failed flag update throws with the exact command text so it can be rerun
					// by hand.
					if (!(strStatus.equals("0")) || output == null) {
						throw new InvalidResponseException("Command failed. Status: " +
								strStatus + " , Output: " + output, "Make sure standalone command works with the UNIX terminal. The standalone " +
								"command is - " + commandOpt, null);
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Successfully updated pwdadm flags.");
						}
					}
				}
			}
		}

	if (log.isDebugEnabled()) {
		log.debug("Exiting setPasswordPermanentMode()...");
	}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen): O'Neil becomes 'O'\''Neil'. String.valueOf turns null into the text "null",
	 * which is quoted like any other value.
	 */
	private static String quoteShellArgument(String value) {
		String text = String.valueOf(value);
		return "'" + text.replace("'", "'\\''") + "'";
	}

	/**
	 * CommandBuilder reads the two tables from the commandNames and commandInfo keys of
	 * m_defaultCommandInfo.
	 */
	protected void loadDefaultInfo(String className) {
        m_defaultCommandInfo.put("commandNames", loadDefaultCommandName(className));
        m_defaultCommandInfo.put("commandInfo", loadDefaultCommandInfo(className));

    }

	/**
	 * Reads one dump record per call, rebuilds the accounts or groups map to hold just that
	 * record, and sets the matching more-flag. Other object types return accounts without reading
	 * anything.
	 */
	private Map<String, Map<String, Object>> getObjectsMap()	{

		if (log.isDebugEnabled()) {
			log.debug("Entering getObjectsMap()...");
		}

		String name = "";
		String field = null;
		String value = null;

		Boolean disabled = false;
		Boolean found_retries = false;
		Boolean found_unsuccessful = false;
		int retries = 0;
		int unsuccessful_login = 0;

		// Both flags are cleared first, so after the call they report only whether this call read
		// a record.
		m_bMoreUsers = false;
        m_bMoreGroups = false;

		if("account".equals(objectType)) {

			// On the first call, or after the reader was closed, init dumps and downloads the data
			// and a FileReader is opened on the local copy.
			if (fr == null || br == null){

				init(objectType);
				if (localFile != null) {
					try {
						fr = new FileReader(localFile.getAbsolutePath());
					}
					catch (FileNotFoundException e) {
						throw new ConnectorException("File " + localFile.getAbsolutePath() + " not found. " + e.getMessage() , null, e);
					}
				}
				if (fr == null) {
					throw new ConnectorException("Cannot open the file " + localFile.getAbsolutePath() + " .", null, null);
				}
			}

			if ( br == null ) {
				br = new BufferedReader(fr);
			}

			// Cleared so the returned map, and the page built from it, holds only this call's
			// record.
			accounts.clear();

			String s = "";
			Map<String, Object> attMap = new HashMap<String, Object>();
			try {

				// A single readLine per call; paging supplies the repetition.
				if ((s = br.readLine()) != null) {

					if (log.isDebugEnabled()) {
						log.debug("The record is: " + s);
					}

					// For example, consider a string like this: "a=b c=d e f=g"
					//
					// The following code is written in such a way that the space between names/values are included,
					// which is required for reconstructing the target search phrase. The value of gecos attribute
					// contains multiple spaces and so this implementation holds good.

					String descr = "";
                	int index = s.indexOf("gecos=");

                	if (index != -1) {

                		descr = s.substring(index +6);
						// Next 'login=' indicates index where gecos value ends
                		index = descr.indexOf("login=");

                		if (index != -1) {

                			descr = descr.substring(0,index).replaceAll("\\s+$","");
                		}

                		if (log.isDebugEnabled()) {
                			log.debug("gecos=" + descr);
                        }
                	}

					// An empty line throws NoSuchElementException here, which iterate and
					// IterateNextPage wrap into ConnectorException.
					StringTokenizer st = new StringTokenizer(s, " ");
					name = st.nextToken();

				   if (log.isDebugEnabled()) {
					   log.debug("Processing User= " + name);
				   }

					retries = 0;
				    unsuccessful_login = 0;
				    found_retries = false;
				    found_unsuccessful = false;
					attMap.clear();
					// schema was set to the account schema by init, so its identity attribute
					// names the key.
					attMap.put(schema.getIdentityAttribute(), name);

					List<String> accountSchemaAttributes = schema.getAttributeNames();

					if (accountSchemaAttributes.contains("sudoCommands")) {

						// Sudo rules are matched by the bare user name here and by "%" plus the
						// name for groups, following the sudoers group notation.
						populateSudoCommands(name, attMap);
					}


					while(st.hasMoreTokens() && st.hasMoreElements()) {

					   // Tokens are parsed as in read: single-part tokens are skipped and the
					   // gecos token is replaced with the full cut-out text.
					   StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");

						   	if (st1.hasMoreTokens()) {
						   		try {
									field = st1.nextToken();
									value = st1.nextToken();
						   		}
						   		catch (NoSuchElementException e) {
						   			if (log.isWarnEnabled()) {
						   				log.warn("Value null for Attribute = " + field);
						   			}
						   			continue;
						   		}
						   		// Special logic for attribute gecos that contains white spaces
						   		if (field.compareTo("gecos") == 0) {
						   			value = descr;
						   		}

								if (log.isDebugEnabled()) {
									log.debug("Attribute=" + field + ". Value = " + value);
								}

								// Values are stored before the counters are parsed, which gives
								// the same result as read despite the different order.
								if (value.contains(",")) {
									List<String> pList = Arrays.asList(value.split(","));
									attMap.put(field, pList);
								}
								else {
									attMap.put(field, value);
								}

								if (field.matches("loginretries") && value != null) {
						   			retries = Integer.parseInt(value);
						   			found_retries = true;
						   		}
						   		if (field.matches("unsuccessful_login_count") && value != null) {
						   			unsuccessful_login = Integer.parseInt(value);
						   			found_unsuccessful = true;
						   		}
								if (field.equals(ATTR_STATUS) && value.equals("true")) {
									disabled = true;
								}
								if (field.equals(ATTR_STATUS)) {
									if (log.isDebugEnabled()) {
										log.debug("Field 'account_locked' retreived with value '" + value + "'");
									}
								}
							}
					}
					// code to decide whether account is locked (on value of login parameters attribute
					// lock will be true if user is currently locked and false if unlocked.
					if (found_retries && found_unsuccessful) {
						// Same lock rule as read: locked when the limit is nonzero and the
						// failed-login count has reached it.
						if (retries != 0 && (unsuccessful_login >= retries)){
							attMap.put("*locked*", true);
						}
						else {
							attMap.put("*locked*", false);
						}
					}
					attMap.put("*disabled*", disabled);
                    // Timestamps come from the lookup built during init. Users missing from it get
                    // a single space, and nothing is added when the lookup is null or empty.
                    if(acctLastUpdateMap != null && !acctLastUpdateMap.isEmpty()) {
                    	String lastUpdate = acctLastUpdateMap.containsKey(name) ? convertUnixDateToString(acctLastUpdateMap.get(name)) : " ";
                    	attMap.put(ATTR_LASTPASSWORDUPADATED,lastUpdate);
                    }
					m_bMoreUsers = true;
					accounts.put(name, attMap);
				}

				// At end of file the reader is closed and nulled; the method then returns the
				// empty, just-cleared map and leaves the flag false, which ends paging.
				if (s == null && br != null) {
					br.close();
					br = null;
				}
			}
			catch (IOException e) {
				// IO errors on this path are only logged, and whatever map was built is still
				// returned.
				if (log.isWarnEnabled()) {
					log.warn("Cannot close the file " + localFile.getAbsolutePath() + " . " + e.getMessage());
				}
			}
			return accounts;
		}
		else if ("group".equals(objectType)) {

			if (fr == null || br == null){

				init(getObjectType());
				if (localFile != null) {
					try {
						fr = new FileReader(localFile.getAbsolutePath());
					}
					catch (FileNotFoundException e) {
						throw new ConnectorException("File " + localFile.getAbsolutePath() + " not found. " + e.getMessage() , null, e);
					}
				}
				if (fr == null) {
					throw new ConnectorException("Cannot open the file " + localFile.getAbsolutePath() + " .", null, null);
				}
			}

			if( br == null) {
				br = new BufferedReader( fr );
			}

			groups.clear();

			String s = "";
			Map<String, Object> attMap = new HashMap<String, Object>();

			try {
				// Unlike the account branch, a read error here becomes a ConnectorException.
				s = br.readLine();
			}
			catch (IOException e) {
				throw new ConnectorException("Read failed for the file " + e.getMessage() + " .", null, e);
			}

			if ( s != null) {

				if (log.isDebugEnabled()) {
					log.debug("The record is: " + s);
				}
		   		StringTokenizer st = new StringTokenizer(s, " ");
		   		name = st.nextToken();

			   if (log.isDebugEnabled()) {
					log.debug("Processing Group = " + name);
			   }
				attMap.clear();
				attMap.put(schema.getIdentityAttribute(), name);

				List<String> groupSchemaAttributes = schema.getAttributeNames();
				if (groupSchemaAttributes.contains("sudoCommands")) {
					// Group sudo rules are looked up under "%" followed by the group name.
					populateSudoCommands("%"+name,attMap);
				}
			   // Group tokens are split on "=" the same way but have no gecos handling, so group
			   // values containing spaces keep only their first word.
			   while(st.hasMoreTokens() && st.hasMoreElements()) {

				   StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");
					   if (st1.hasMoreTokens()){
						   try {
								field = st1.nextToken();
								value = st1.nextToken();
					   		}
					   		catch (NoSuchElementException e) {
					   			if (log.isWarnEnabled()) {
					   				log.warn("Value null for Attribute = " + field);
					   			}
					   			continue;
					   		}
						   	

							if (log.isDebugEnabled()) {
								log.debug("Attribute = " + field + ". Value = " + value);
							}

							if (value.contains(",")) {
								List<String> pList = Arrays.asList(value.split(","));
								attMap.put(field, pList);
							}
							else {
								attMap.put(field, value);
							}
						}
				}
				m_bMoreGroups = true;
				groups.put(name, attMap);
			}

			try {
				if (s == null && br != null) {
					br.close();
					br = null;
				}
			}
			catch (IOException e) {
				if (log.isWarnEnabled()) {
					log.warn("Cannot close the file " + localFile.getAbsolutePath() + " . " + e.getMessage());
				}
			}
			return groups;
		}

		return accounts;
	}


	/*
	 * Initializes the connector with all the data from the target system.
	 *
	 * @param	entityType		Type of objects to iterate ("account" or "group").

	 */
	private void init(String entityType) {

		// Opens the SSH session, logs in, dumps the requested type to a remote file, downloads it
		// into localFile and removes the remote copy. It then builds the optional lookups needed
		// by the schemas.
		if (m_log.isDebugEnabled()) {
			m_log.debug("Entering init()...");
		}

		// Auto establish ssh connection
		m_objSshComm.init(log, config);
		// Login
		unixLogin();

		String aggregationCommand = "";
		Command cmd = null;

		// E.g, lsuser -R files ALL > <account dump file>  or
		// lsgroup -R files ALL > <group dump file>
		if ("account".equals(entityType)) {

			// By default this runs `lsuser -R files ALL` with its output redirected to the remote
			// account dump file.
			aggregationCommand	= "aggregate.account";
			CommandBuilder cmdObj = new CommandBuilder(aggregationCommand, config, log, m_defaultCommandInfo);
			cmd=cmdObj.buildCommand();
			m_objSshComm.setCommand(cmd.getCommandString() + " > " + UNIX_ACCOUNT_DUMP_FILE);
		}
		else if ("group".equals(entityType)) {

			aggregationCommand	= "aggregate.group";
			CommandBuilder cmdObj = new CommandBuilder(aggregationCommand, config, log, m_defaultCommandInfo);
			cmd=cmdObj.buildCommand();
			m_objSshComm.setCommand(cmd.getCommandString() + " > " + UNIX_GROUP_DUMP_FILE);
		}
		else {
			// Any other type is rejected after login but before any dump command runs.
			throw new ConnectorException("Invalid object type " + entityType, null,	null);
		}

		if (log.isDebugEnabled()) {
			log.debug("Command - " + entityType + " aggregation: " + cmd.getCommandString());
		}

		// Execute the command on Host.
		String strResult  = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();


		// matches("0") is a whole-string regex test, so only a status of exactly "0" counts as
		// success.
		if (!(strStatus.matches("0"))) { // Command not successful

			throw new InvalidResponseException("Command failed. " + "Status: " + strStatus + " , Output: " + strResult , "Make sure standalone command " +
				    			"works with the UNIX terminal. The standalone command is - " + cmd.getCommandString(), null);
		}
		else {
			String aggrigateFileName = "";
			if ("account".equals(entityType)) {
				aggrigateFileName = UNIX_ACCOUNT_DUMP_FILE;
			}
			else if ("group".equals(entityType)) {
				aggrigateFileName = UNIX_GROUP_DUMP_FILE;
			}

			// Read the dumped text file.
			localFile = m_objSshComm.getFile(aggrigateFileName);

			//
			// Delete the temporary remote file once it is read .
			//
			removeFile(aggrigateFileName);
		}

		/* Build the password last update lookup if the account schema needs it */
        if("account".equals(entityType)){

            // Overwrites the shared schema field with the account schema, and getObjectsMap then
            // uses it for the identity key.
            schema = config.getSchema("account");

            if(schema != null) {
              List<String> schemaList = schema.getAttributeNames();
              if(schemaList != null && schemaList.contains(ATTR_LASTPASSWORDUPADATED)) {

                buildPasswordLastUpdateLookup();
              }
            }
        }
		// The sudoers cache is built when either the account or the group schema lists
		// sudoCommands, whichever type is being aggregated.
		Schema accSchema = config.getSchema("account");
		Schema grpSchema = config.getSchema("group");
		if ((accSchema != null && accSchema.getAttributeNames().contains("sudoCommands")) || (grpSchema != null && grpSchema.getAttributeNames().contains("sudoCommands")))
		{  initSudoCommandCache();  }

        if (m_log.isDebugEnabled()) {
			m_log.debug("Exiting init()...");
		}
	}

    /**
     * Expects exactly two space-separated fields, as in "bob lastupdate=1234", and returns "1234"
     * trimmed. Any other shape, or a nonzero status, returns null.
     */
    private String getPasswordLastUpdateInfo(String nativeIdentifier) {

        if(log.isDebugEnabled()) {
            log.debug("Entering getPasswordLastUpdateInfo()...");
        }

        CommandBuilder cmdObj = new CommandBuilder("password.lastupdate", config, m_log, m_defaultCommandInfo);
        Command cmd = cmdObj.buildCommand(nativeIdentifier);
        m_objSshComm.setCommand(cmd.getCommandString());

        String strResult = m_objSshComm.sshCommandExecute();
        String strStatus = m_objSshComm.getShellExecutionStatus();

        if("0".matches(strStatus)) {
                //strResult = <name> lastupdate=<seconds since epoch>
                String[] fields = strResult.split(" ");

                if(fields != null && fields.length == 2) {

                    String lastUpdateInfo = fields[1];
                    String[]  lastUpdatefields = lastUpdateInfo.split("=");

                    if(lastUpdatefields != null && lastUpdatefields.length == 2) {
                        return lastUpdatefields[1].trim();
                    }
                }

        } else {

          if(log.isWarnEnabled()) {

            log.warn("Command failed. Cannot collect user's last password change information. Status: "
                     + strStatus + " , Output: " + strResult);
          }

          if(log.isDebugEnabled()) {

            log.debug("Exiting getPasswordLastUpdateInfo()...");
          }

        }
        return null;
    }


  /**
   * Dumps `lsuser -a lastupdate ALL` to a remote file, downloads and removes it, then fills
   * acctLastUpdateMap from its lines. The local copy is deleted afterwards.
   */
  private void buildPasswordLastUpdateLookup() {
    if(log.isDebugEnabled()) {

      log.debug("Entering buildPasswordLastUpdateLookup()...");
    }

    CommandBuilder cmdObj = new CommandBuilder("password.lastupdate", config, m_log, m_defaultCommandInfo);
    Command cmd = cmdObj.buildCommand();
    m_objSshComm.setCommand(cmd.getCommandString() + " ALL" + " > " + UNIX_LASTUPDATE_DUMP_FILE);
    if(m_log.isDebugEnabled()) {

      m_log.debug("Command - Password Last Update: " + cmd.getCommandString());
    }

    m_objSshComm.sshCommandExecute();
    String strStatus = m_objSshComm.getShellExecutionStatus();

    // On a nonzero status only a warning is logged, and aggregation continues without timestamps.
    if("0".equals(strStatus)) {

      if(m_log.isDebugEnabled()) {

            m_log.debug("Command to find last login successful. Output dumped into file:" + UNIX_LASTUPDATE_DUMP_FILE);
        }

        File actLastUpdate = m_objSshComm.getFile(UNIX_LASTUPDATE_DUMP_FILE);
        removeFile(UNIX_LASTUPDATE_DUMP_FILE);

        // An empty file leaves acctLastUpdateMap as it was, so getObjectsMap adds no timestamps.
        if(actLastUpdate != null && actLastUpdate.length() == 0) {

            if(log.isWarnEnabled()) {

               log.warn("No records fetched for last update.");
            }

        } else {

            String data = null;
            BufferedReader brAcctLastUpdateFile = null;
            FileReader fileReader = null;

            try {
                fileReader = new FileReader(actLastUpdate);
                brAcctLastUpdateFile = new BufferedReader(fileReader);
            } catch(FileNotFoundException e) {

                throw new ConnectorException("File " + actLastUpdate.getAbsolutePath() + " not found. " + e.getMessage() , null, e);
            }

            // A fresh map is created for each non-empty dump, so entries from an earlier
            // aggregation are dropped.
            acctLastUpdateMap = new HashMap<String,String>();

            try {
                // Each record looks like: <name> lastupdate=<seconds since epoch>
                while ((data = brAcctLastUpdateFile.readLine()) != null) {

                    String[] fields = data.split(" ");

                    // Only lines with exactly two fields are kept. A user with no lastupdate value
                    // prints just the name and is skipped with a warning.
                    if(fields != null && fields.length == 2) {

                        String lastUpdateInfo = fields[1];
                        String[]  lastUpdatefields = lastUpdateInfo.split("=");

                        if(lastUpdatefields != null && lastUpdatefields.length == 2) {

                            acctLastUpdateMap.put(fields[0].trim(), lastUpdatefields[1].trim());
                        }
                    } else {

                        if(m_log.isWarnEnabled()) {

                            m_log.warn("Username or LastUpdate is null. Record is ignored.");
                        }
                        continue;
                    }
                }
            } catch(IOException e) {

                throw new ConnectorException("Error while reading the file " + actLastUpdate.getAbsolutePath() + " . " + e.getMessage() , null, e);
            } finally {

                // Closing and deleting the local copy runs even when parsing failed.
                try {

                    if(brAcctLastUpdateFile != null) {

                        brAcctLastUpdateFile.close();
                        brAcctLastUpdateFile = null;
                    }

                    if(actLastUpdate != null && actLastUpdate.exists()) {

                        if(actLastUpdate.delete()) {

                            if(log.isDebugEnabled()) {

                                log.debug("Temporary file: " + actLastUpdate.getAbsolutePath() + " is deleted.");
                            }
                        } else {

                            if(log.isWarnEnabled()) {

                                log.warn("Failed to delete Temporary file: " + actLastUpdate.getAbsolutePath());
                            }
                        }
                    }
                } catch(IOException e) {

                    if(log.isWarnEnabled()) {

                        log.warn("Error while closing the file " + actLastUpdate.getAbsolutePath() + " . " + e.getMessage(), e);
                    }
                }
            }
        }
    } else {

      if(log.isWarnEnabled()) {

        log.warn("Command failed. Cannot collect user's last password change information. Status: " + strStatus + ".");
      }
    }

    if(log.isDebugEnabled()) {

      log.debug("Exiting buildPasswordLastUpdateLookup()...");
    }
  }

  /**
   * Seconds are multiplied by 1000 for the Date constructor, so "60" becomes 60000 ms. toString
   * formats the value in the JVM default time zone. Empty, null or non-numeric input returns null,
   * and a parse failure is logged as a warning.
   */
  private String convertUnixDateToString(String unixDate) {

    if(Util.isNotNullOrEmpty(unixDate)) {

        try {
          Date timeStamp = new Date(Long.parseLong(unixDate) * 1000);
          return timeStamp.toString();
        }catch(Exception  ex) {

            if(log.isWarnEnabled()) {

                log.warn("Failed to convert unix timestamp into java date",ex);
            }
            return null;
        }
    } else {

        return null;
    }
  }

  /**
		 * Refresh a group from Provisioning system into an AttributeList Object.
		 * .
		 * @param nativeIdentifier
		 * 			native identifier of the group.
		 * @return Map<String, Object> 		AttributeList Object containing attributes for this objectName.
		 */
		public Map<String, Object> readGroup(String nativeIdentifier) {

			// Unlike read, this does not open or log in to a session itself; it reuses the one
			// read opened.
			if (m_log.isDebugEnabled()) {
				m_log.debug("Entering readGroup()...");
			}

			Map<String, Object> attMap = null;

			// UNIX_GET_GROUP maps to lsgroup by default, with the group name as its argument.
			CommandBuilder cmdObj = new CommandBuilder(UNIX_GET_GROUP, config, m_log, m_defaultCommandInfo);
			String command = null;

			if (cmdObj != null) {
				Command cmd = cmdObj.buildCommand(nativeIdentifier);

				if (cmd != null) {
					command = cmd.getCommandString();
				}
			}

			m_objSshComm.setCommand(command);
			String field = null;
			String value = null;

			String strResult = m_objSshComm.sshCommandExecute();
			String output = m_objSshComm.getResult();
			String strStatus = m_objSshComm.getShellExecutionStatus();

			// Success needs status 0 and a non-null getResult. The record parsed below is the
			// string returned by sshCommandExecute.
			if (strStatus.equals("0") && output != null) {   // Command successful

				if ( strResult != null) {
				   if (log.isDebugEnabled()) {
					   log.debug("The record is: " + strResult);
				   }

				   attMap = new HashMap<String, Object>();

				   StringTokenizer st = new StringTokenizer(strResult, " ");

				   if (st != null) {
					   String name = "";

					   try {
						   name = st.nextToken();
					   } catch (NoSuchElementException e) {
						   throw new InvalidResponseException("Response parsing failed. No more tokens in the tokenizer. " + e.getMessage(), null, e);
					   }

					   attMap.put(schema.getIdentityAttribute(), name);

					   while(st.hasMoreTokens() && st.hasMoreElements()) {

						   // Parsing is the same as for accounts: a token with no "=" part is
						   // skipped and comma-separated values become lists.
						   StringTokenizer token = new StringTokenizer(st.nextToken(),"=");
						   field = null;
						   value = null;

						   if (token != null) {

							   if (token.hasMoreTokens()) {

								   try {
									   field = token.nextToken();
									   value = token.nextToken();
								   }
								   catch (NoSuchElementException e) {
									   if (log.isDebugEnabled()) {
										   log.debug("Value null for Attribute = " + field);
									   }
									   continue;
								   }

								   if (log.isDebugEnabled()) {
									   log.debug("Attribute = " + field + ". Value = " + value);
								   }
							   }

							   if (value.contains(",")) {

								   List<String> pList = Arrays.asList(value.split(","));
								   attMap.put(field, pList);
							   }
							   else {
								   attMap.put(field, value);
							   }
						   }
					   }
				   }
				   if (m_log.isDebugEnabled()) {
					   m_log.debug("Exiting readGroup()...");
				   }

				   return attMap;
				}
				else {
					// A successful status with no returned text is reported as not found.
					throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
				}
			}
			else {
				// Status 2 means not found, matching read; other failures carry the command text
				// for manual checking.
				if(strStatus.equals("2")) {
					throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
				}
				throw new InvalidResponseException("Command failed. Cannot collect group's attribute information. " +
						                           "Status: " + strStatus + ". Output: " + output, "Make sure standalone command works" +
						                           " with the UNIX terminal. The standalone command is - " + command, null);
			}
		}

		/**
		 * Shallow copy, so list values stay shared with the source map; null gives null.
		 */
		private Map<String, Object> copy(Map<String, Object> obj) {
			return null != obj ? new HashMap<String, Object>(obj) : null;
		}

		/**
		 * Maps logical command keys to default AIX commands. CommandBuilder receives the table as
		 * the commandNames entry and appends arguments to the chosen command.
		 */
		private Map<String, String> loadDefaultCommandName(String className) {	 	

	    	Map<String,String> commandNameMap = new HashMap<String ,String>();
	    	commandNameMap.put("testconnection", "echo 'TestConnection'");
	    	commandNameMap.put("aggregate.account", "lsuser -R files ALL");
	    	commandNameMap.put("aggregate.group", "lsgroup -R files ALL");
	    	commandNameMap.put("create.account", "mkuser");
	    	commandNameMap.put("create.group", "mkgroup");
	    	commandNameMap.put("modify.account", "chuser");
	    	commandNameMap.put("modify.group", "chgroup");
	    	commandNameMap.put("delete.account", "userdel");
	    	commandNameMap.put("read.account", "lsuser");
	    	commandNameMap.put("delete.group", "rmgroup");
	    	commandNameMap.put("change.password", "passwd");
	    	commandNameMap.put("enable.account", "chuser account_locked=false");
	    	commandNameMap.put("disable.account", "chuser account_locked=true");
			commandNameMap.put("unlock.account","chuser unsuccessful_login_count=0");
	    	commandNameMap.put("get.oldaccountval", "lsuser -a");
	    	commandNameMap.put("get.oldgroupval", "lsgroup -a");
	    	// The leading backslash makes the shell run rm itself, bypassing any alias with the
	    	// same name.
	    	commandNameMap.put("remove.remotefile", "\\rm -f");
	    	commandNameMap.put(UNIX_GET_GROUP, "lsgroup");
	    	commandNameMap.put("remove.account.permission", "chmod u-");
	    	commandNameMap.put("remove.group.permission", "chmod g-");
	    	commandNameMap.put("password.lastupdate", "lsuser -a lastupdate");
	    	// Prints every sudoers line whose first character is not '#'; empty lines are dropped
	    	// too, since the pattern needs one character.
	    	commandNameMap.put("sudoUserCommand", "awk '/^[^#]/' /etc/sudoers");
	    	return commandNameMap;
	    }

	    /**
	     * Keyed by the command string itself, not the logical key. Each entry holds a flags map
	     * (option name to command flag) and an exitsts map.
	     */
	    private Map<String ,Object> loadDefaultCommandInfo(String className) {

	    	Map<String ,Object> defaultcommandInfo = new HashMap<String ,Object>();

	    	Map<String,String> flagsMap = new HashMap<String, String>();
	    	Map<String,String> exitStsMap = new HashMap<String, String>();
	    	Map<String,Object> commandInfoTypes = new HashMap<String, Object>();

	    	// Lets a removehome option add -r to userdel.
	    	flagsMap.put("removehome", "-r");
	    	commandInfoTypes.put("flags", flagsMap);
	    	commandInfoTypes.put("exitsts", exitStsMap);
	    	defaultcommandInfo.put("userdel", commandInfoTypes);

	    	Map<String,String> flagsMap1 = new HashMap<String, String>();
	    	Map<String,String> exitStsMap1 = new HashMap<String, String>();
	    	Map<String,Object> commandInfoTypes1 = new HashMap<String, Object>();

	    	// Permission names become chmod letters, so read and execute under "chmod u-" give u-r
	    	// and u-x.
	    	flagsMap1.put("read", "r");
	    	flagsMap1.put("write", "w");
	    	flagsMap1.put("execute", "x");
	    	commandInfoTypes1.put("flags", flagsMap1);
	    	commandInfoTypes1.put("exitsts", exitStsMap1);
	    	defaultcommandInfo.put("chmod u-", commandInfoTypes1);

	    	Map<String,String> flagsMap2 = new HashMap<String, String>();
	    	Map<String,String> exitStsMap2 = new HashMap<String, String>();
	    	Map<String,Object> commandInfoTypes2 = new HashMap<String, Object>();

	    	flagsMap2.put("read", "r");
	    	flagsMap2.put("write", "w");
	    	flagsMap2.put("execute", "x");
	    	commandInfoTypes2.put("flags", flagsMap2);
	    	commandInfoTypes2.put("exitsts", exitStsMap2);
	    	defaultcommandInfo.put("chmod g-", commandInfoTypes2);

	    	Map<String,String> flagsMap3 = new HashMap<String, String>();
	    	Map<String,String> exitStsMap3 = new HashMap<String, String>();
	    	Map<String,Object> commandInfoTypes3 = new HashMap<String, Object>();

	    	// Records the text the echo test command prints under the Success key.
	    	exitStsMap3.put("Success", "TestConnection");
	    	commandInfoTypes3.put("flags", flagsMap3);
	    	commandInfoTypes3.put("exitsts", exitStsMap3);
	    	defaultcommandInfo.put("echo 'TestConnection'", commandInfoTypes3);

	    	return defaultcommandInfo;
	    }

	}
