/*
 * Reads Solaris account and group records over an SSH session and works out each account's lock
 * and disable state. `read` is the entry point: it logs in and fetches the passwd row, the shadow
 * row, the user_attr entry and the group list, then maps each schema attribute from those sources.
 * `getSystemInformation` fills the remote day count, the allowed retry count and the system
 * lock-after-retries flag, and `getAccountStatus` depends on all three, so it must run after that
 * call. Every remote step goes through the shared `m_objSshComm`: set the command, execute it,
 * then read the shell status, where "0" means success and "1" is usually treated as "nothing
 * found".
 */
package eldevan.connector.unix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Connector for the Unix Solaris System
 * 
 */

public class SolarisConnector extends UnixConnector {

    /**
     * length of lock token
     */
    protected int lockTokenLength;

    /**
     * count of allowed login retries
     */
    protected int allowedRetries;

    /**
     * current date of the remote system, in days since the epoch
     */
    protected long currentRemoteDate;

    /**
     * set if x number of attempts allowed before account is locked 
     */
    protected boolean ifLoginRetrySystem;

    

    /**
     * One logger for the class; the no-argument constructor passes it to the base class, while the
     * other constructor takes its logger from the caller.
     */
    private static Log log = LogFactory.getLog(SolarisConnector.class);
    /**
     * Builds the Solaris file layouts, then loads the default command definitions under this
     * class's name and sets the status defaults.
     */
    public SolarisConnector() {
        super(log);
        // Positions in this list match the colon-separated passwd fields, so `read` can use
        // `indexOf(name)` as an index into the split passwd row.
        ArrayList<String> tempList = new ArrayList<String>();
        tempList.add("username");
        tempList.add("password");
        tempList.add("uid");
        tempList.add("primgrp");
        tempList.add("comment");
        tempList.add("home");
        tempList.add("shell");
        // The lists are wrapped as unmodifiable, so adding to or removing from these formats at
        // runtime throws `UnsupportedOperationException`.
        DEF_PWD_DB_FORMAT = Collections.unmodifiableList(tempList);
        ArrayList<String> tempList1 = new ArrayList<String>();
        tempList1.add("groupname");
        tempList1.add("password");
        tempList1.add("groupid");
        tempList1.add("memberlist");
        DEF_GROUP_DB_FORMAT = Collections.unmodifiableList(tempList1);
        // Array positions match the shadow fields: `getShadowRow` keys its map by these names, and
        // `getAccountStatus` reads index 1 (password), 7 (expire) and 8 (failedretries).
        String tempShadowDBFormat[] = {"username", "password", "pwdlastchg", "pwdminage", "pwdmaxage", "pwdwarn", "inactive",
                "expire", "failedretries"};
        DEF_SHADOW_DB_FORMAT = tempShadowDBFormat;
        // The user_attr file path used for the extended attributes.
        USER_ATTR_FILE_DEF_UNIX_PATH = "/etc/user_attr";
        ArrayList<String> tempList2 = new ArrayList<String>();
        tempList2.add("username");
        tempList2.add("qualifier");
        tempList2.add("res1");
        tempList2.add("res2");
        tempList2.add("attr");
        // Field names for a user_attr line, in file order.
        DEF_USER_ATTR_DB_FORMAT = Collections.unmodifiableList(tempList2);
        // Loads the command definitions (the `m_defaultCommandInfo` used by every `CommandBuilder`
        // below) that are keyed by the runtime class name.
        loadDefaultInfo(getClass().getName());
        // The disable check compares the first `lockTokenLength + 1` characters of the shadow
        // password, which is 4 characters with this value.
        lockTokenLength = 3;
        // The default of 5 failed attempts applies unless `getSystemInformation` reads a value
        // from the remote system.
        allowedRetries = 5;
        ifLoginRetrySystem=false;
       
    }

    /**
     * Unlike the no-argument constructor, this one assigns none of the DEF_ format fields or the
     * user_attr path. It only loads the command defaults and the three status settings.
     */
    public SolarisConnector(ConnectorConfig config, Log log) {
        super(config, log);
        loadDefaultInfo(getClass().getName());
        lockTokenLength = 3;
        allowedRetries = 5;
        ifLoginRetrySystem=false;
    }

    /**
     * Overridden method of UnixConnector.<br>
     * Gets the old account attribute value from unix.
     * 
     * @param userName
     *            the user name
     * @param key
     *            the key
     * @param account
     *            account flag
     * 
     * @return String value
     * 
     */
    @Override
    public String getOldAccountAttributeValue(String userName, String key, Boolean account) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getOldAccountAttributeValue()...");
        }

        String result = null;
        // The "groups" key is answered from the group membership command. Any other key is looked
        // up in the user's user_attr entry.
        if (key.equalsIgnoreCase("groups")) {
            // Command to fetch group information
            CommandBuilder cmdObj = new CommandBuilder("get.oldaccountgroups", config, log, m_defaultCommandInfo);
            // The command template is filled with the plain user name, so the command itself
            // decides how exactly the name is matched.
            Command cmd = cmdObj.buildCommand(userName);
            m_objSshComm.setCommand(cmd.getCommandString());
            if (log.isDebugEnabled()) {
                log.debug("Command- Get group details for the specified user. " + cmd.getCommandString());
            }
            String output = m_objSshComm.sshCommandExecute();
            String strStatus = m_objSshComm.getShellExecutionStatus();
            // A non-null output is needed here because it is trimmed and split below.
            if (strStatus.equals("0") && output != null) {
                String newLine = System.getProperty("line.separator");
                // When the output has several lines, the loop leaves `output` holding the last
                // one, which drops any lines printed before it.
                if (output.contains(newLine)) {
                    String tokens[] = null;
                    try {
                        tokens = output.split(newLine);
                    } catch (java.util.regex.PatternSyntaxException e) {
                        throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. "
                                + e.getMessage(), null, e);
                    }
                    if (tokens != null) {
                        for (String entry : tokens) {
                            output = entry;
                        }
                    }
                }
                // Each whitespace character becomes a comma, so a line "staff sysadmin" yields
                // "staff,sysadmin". `read` later takes the part before the first comma as the
                // primary group.
                result = output.trim().replaceAll("\\s", ",");
                return result;
            } else {
                // Status "1" is treated as "no memberships": a warning is logged and the method
                // returns null. Any other failure status throws and includes the command text.
                if (!strStatus.equals("1")) {
                    throw new InvalidResponseException("Command failed. Cannot collect user's membership (secondary). Status: "
                            + strStatus + " , Output: " + output,
                            "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                            + cmd.getCommandString(), null);
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("No group membership found. Status: " + strStatus + " , Error: " + output);
                    }
                }
            }

        } else {

            // Get the existing value from the user_attr file.
            CommandBuilder cmdObj = new CommandBuilder("get.oldaccountval", config, log, m_defaultCommandInfo);
            // Reuses the user_attr read command. Because the user name is not anchored here, the
            // line filter below matters.
            Command cmd = cmdObj.buildCommand(userName);

            String modifyCommand = cmd.getCommandString();
            if (modifyCommand != null)
            // To get exact value of the key.
            {
                // The trailing colon is appended to the built command text so it matches the name
                // followed by the field separator rather than any prefix, as the inline comment
                // states.
                cmd.setCommandString(modifyCommand.concat(":"));
            }
            if (log.isDebugEnabled()) {
                log.debug("Command- Read Old Value: " + cmd.getCommandString());
            }
            m_objSshComm.setCommand(cmd.getCommandString());

            String output = m_objSshComm.sshCommandExecute();
            String strStatus = m_objSshComm.getShellExecutionStatus();
            if (strStatus.equals("0") && output != null) {
                String newLine = System.getProperty("line.separator");
                if (output.contains(newLine)) {
                    String tokens[] = null;
                    try {
                        tokens = output.split(newLine);
                    } catch (java.util.regex.PatternSyntaxException e) {
                        throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. "
                                + e.getMessage(), null, e);
                    }
                    if (tokens != null) {
                        // Keeps the last line that is not a "#" comment and contains the user name
                        // anywhere. This is why a `startsWith` check follows.
                        for (String entry : tokens) {
                            if (entry != null) {
                                if (!entry.startsWith("#")) {
                                    if (entry.contains(userName)) {
                                        output = entry;
                                    }
                                }
                            }
                        }
                    }
                }

                Map<String, Object> attrList = null;
                // Only a line beginning with the user name is parsed. Otherwise `attrList` stays
                // null and the method returns null after a warning.
                if (output.startsWith(userName.trim())) {
                    // `getExtendedAttributeList` yields a map keyed by user name. The value for
                    // this user is cast to the attribute map whose entries are looked up by key.
                    attrList = (Map) getExtendedAttributeList(output).get(userName);
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("The extended attribute role for the user: " + userName + " not found.");
                    }
                }
                Object tempObj = null;
                // A null result means the user has no such key. A present value is turned into a
                // string by `convertValue`.
                if (attrList != null && (tempObj = attrList.get(key)) != null) {
                    result = convertValue(tempObj);
                }
                return result;
            } else {
                // Same status rule as the groups branch: "1" logs a warning and yields null, and
                // any other non-zero status throws.
                if (!strStatus.equals("1")) {
                    throw new InvalidResponseException("Command failed. Cannot collect user's extended attributes. Status: "
                            + strStatus + " , Output: " + output,
                            "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                            + cmd.getCommandString(), null);
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("No extended attributes associated with user. Status: " + strStatus + " , Output: " + output);
                    }
                }
            }

        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting getOldAccountAttributeValue()...");
        }
        return result;
    }

    /**
     * This method reads required system information required for identifying the account status
     * 
     * 
     */
    @Override
    public void getSystemInformation() {
        if (log.isDebugEnabled()) {
            log.debug("Entering getSystemInformation()...");
        }
        // First fetches the remote date. Only after it parses are the retry settings read, and the
        // method throws at its end if the date step failed.
        CommandBuilder cmdObjDate = new CommandBuilder("get.RemoteDate", config, m_log, m_defaultCommandInfo);
        Command cmdDate = cmdObjDate.buildCommand();
        m_objSshComm.setCommand(cmdDate.getCommandString());
        if (m_log.isDebugEnabled()) {
            m_log.debug("Command - get Remote Date: " + cmdDate.getCommandString());
        }

        String dateOutput = m_objSshComm.sshCommandExecute();

        String dateStatus = m_objSshComm.getShellExecutionStatus();

        // Connection messages can come before the date, so only the text after the last line break
        // (CR LF or LF) is parsed.
        if (dateOutput.contains("\n"))
        // Output may carry connection messages before the date; keep only the last line
        {
            String[] output = dateOutput.split("\\r?\\n");
            dateOutput = output[output.length - 1];
        }

        // `dateOutput` has already been dereferenced above, so the status decides this branch in
        // practice.
        if (dateStatus.equals("0") && dateOutput != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
            try {
                Date date = sdf.parse(dateOutput);
                // Milliseconds are divided by 86,400,000 to get whole days since the epoch,
                // matching the day units of the shadow expire field. For example, 172,800,000 ms
                // gives 2.
                currentRemoteDate = date.getTime() / (24 * 60 * 60 * 1000);
            } catch (java.text.ParseException e) {
                throw new InvalidResponseException("Cannot collect systems current date. Date parse failed. "
                        + e.getMessage(), null, e);
            }
            // Reads the allowed retry count. On success the first usable line replaces the
            // default; on status "1" the current value is kept.
            CommandBuilder cmdObjRetries = new CommandBuilder("get.AllowedLoginRetries", config, m_log, m_defaultCommandInfo);
            Command cmdcmdObjRetries = cmdObjRetries.buildCommand();
            m_objSshComm.setCommand(cmdcmdObjRetries.getCommandString());
            if (log.isDebugEnabled()) {
                log.debug("Command - get Allowed login retries count: " + cmdcmdObjRetries.getCommandString());
            }
            String retriesOutput = m_objSshComm.sshCommandExecute();

            if (log.isDebugEnabled()) {
                log.debug("Output returned for get Allowed login retries count: " + retriesOutput);
            }
            String retriesStatus = m_objSshComm.getShellExecutionStatus();
            if (retriesStatus.equals("0") && retriesOutput != null) {
                String[] finalOutput = null;
                try {
                    finalOutput = retriesOutput.split("\\r?\\n");
                } catch (java.util.regex.PatternSyntaxException e) {
                    throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. "
                            + e.getMessage(), null, e);
                }

                if (finalOutput != null && finalOutput.length >= 1) {
                    for (int count = 0; count < finalOutput.length; count++) {
                        // Lines containing "grep" are skipped so that an echoed grep process line
                        // is not read as a setting.
                        if (!(finalOutput[count].trim().contains("grep")))
                        // Ignore output of grep
                        {
                            if (!(finalOutput[count].trim().startsWith("#")))
                            // Ignore commented lines
                            {
                                String[] tokens = null;

                               
                                try {
                                    // A line "KEY=5" splits into ["KEY", "5"], and the trimmed "5"
                                    // becomes `allowedRetries`. A line without "=", or with
                                    // nothing after it, is passed over.
                                    tokens = finalOutput[count].split("=");
                                } catch (java.util.regex.PatternSyntaxException e) {
                                    throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. "
                                            + e.getMessage(), null, e);
                                }

                                if (tokens != null && tokens.length > 1) {
                                    if (tokens[1].length() != 0) {
                                        // A non-numeric value makes `parseInt` throw
                                        // `NumberFormatException`, which is not caught here. The
                                        // break means only the first matching line counts.
                                        allowedRetries = Integer.parseInt(tokens[1].trim());
                                        break;// progressing for first occurence
                                    }
                                }
                                   
                            } // comment
                        } // grep
                    } // for

                } // token
            } // status

            else {
                // Status "1" keeps the earlier `allowedRetries` and only logs a warning. Any other
                // non-zero status throws.
                if (!retriesStatus.equals("1")) {
                    throw new InvalidResponseException("Command failed. Cannot collect count of allowed login retries. Status: "
                            + retriesStatus + " , Output: " + retriesOutput,
                            "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                            + cmdcmdObjRetries.getCommandString(), null);
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("No output returned for get Allowed login retries count.");
                    }
                }
            }

            // To check whether the account gets locked after failed login
            // retries
            CommandBuilder cmdObjRetry = new CommandBuilder("get.loginRetrySetting", config, m_log, m_defaultCommandInfo);
            // Reads the system-wide lock-after-retries setting with the same line filtering as the
            // retry count.
            Command cmdRetry = cmdObjRetry.buildCommand();
            m_objSshComm.setCommand(cmdRetry.getCommandString());
            if (log.isDebugEnabled()) {
                log.debug("Command- get System setting for login retry: " + cmdRetry.getCommandString());
            }
            String retryOutput = m_objSshComm.sshCommandExecute();
            if (log.isDebugEnabled()) {
                log.debug("Output returned for get login retry setting:" + retryOutput);
            }
            String retryStatus = m_objSshComm.getShellExecutionStatus();
            if (retryStatus.equals("0") && retryOutput != null) {
                String[] finalOutput = null;
                try {
                    finalOutput = retryOutput.split("\\r?\\n");
                } catch (java.util.regex.PatternSyntaxException e) {
                    throw new InvalidResponseException("Response parsing failed while getting login retry setting. Invalid regular expression syntax. "
                            + e.getMessage(), null, e);
                }

                if (finalOutput != null && finalOutput.length >= 1) {
                    for (int count = 0; count < finalOutput.length; count++) {
                        if (!(finalOutput[count].trim().contains("grep")))
                        // Ignore output of grep
                        {
                            if (!(finalOutput[count].trim().startsWith("#")))
                            // Ignore commented lines
                            {
                                String[] tokens = null;

                                try {
                                    tokens = finalOutput[count].split("=");
                                } catch (java.util.regex.PatternSyntaxException e) {
                                    throw new InvalidResponseException("Response parsing failed while getting login retry setting. Invalid regular expression syntax. "
                                            + e.getMessage(), null, e);
                                }

                                if (tokens != null && tokens.length > 1) {
                                    if (tokens[1].length() != 0) {
                                        // Only a value equal to "yes" (any case) changes the flag,
                                        // and only to true. "no" or any other value leaves the
                                        // earlier value of `ifLoginRetrySystem` in place.
                                        if (tokens[1].trim().equalsIgnoreCase("yes")) {
                                            ifLoginRetrySystem = true;
                                            break;// progressing for first
                                                  // occurence
                                        }
                                    }
                                }
                            } // comment
                        } // grep
                    } // for

                } // token
            } // status

            else {
                // As above, "1" only warns, and other non-zero statuses throw with the command
                // text.
                if (!retryStatus.equals("1")) {
                    throw new InvalidResponseException("Command failed. Status: " + retryStatus + " , Output: "
                            + retryOutput,
                            "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                            + cmdRetry.getCommandString(), null);
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("No output returned for get System setting for login retry ");
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Exiting getSystemInformation()...");
            }
            // Successful exit. Reaching the throw below means the date command failed or produced
            // no output.
            return;
        } // date
        throw new InvalidResponseException("Command failed. Cannot collect systems current date. Status: " + dateStatus
                + " , Output: " + dateOutput,
                "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                + cmdDate.getCommandString(), null);

    }

    /**
     * 
     * Method to get the status of the given account
     * 
     * @param shadowAttributes
     *            : All shadow attributes will be passed here.
     */

    @Override
    public AccountStatus getAccountStatus(Map<String, String> shadowAttributes, Map<String, Object> userAttributes, String userName) {
        if (m_log.isDebugEnabled()) {
            log.debug("Entering getAccountStatus()...");
        }

        String disableStatusAttribute = null;
        AccountStatus accountStatus = new AccountStatus();
        Boolean retryStatus = false;
        if (shadowAttributes != null) {
            // Indexes 1, 7 and 8 of the shadow format select the password, expire and
            // failedretries fields from the map built by `getShadowRow`.
            String attrValue = shadowAttributes.get(DEF_SHADOW_DB_FORMAT[1]);
            String failedRetriesValue =shadowAttributes.get(DEF_SHADOW_DB_FORMAT[8]);
            String expireValue =  shadowAttributes.get(DEF_SHADOW_DB_FORMAT[7]);
            String userloginRetryStatus=null;
            if (userAttributes!=null){
                // The user_attr map holds list values. A `ClassCastException` would follow if this
                // key held something other than an `ArrayList`.
                ArrayList<String> value = (ArrayList) userAttributes.get("lock_after_retries");
                if (value != null) {
                    int len = value.toString().length();
                    // `List.toString` gives "[yes]"; cutting the first and last characters leaves
                    // "yes". A multi-element list would keep its ", " separators.
                    userloginRetryStatus= value.toString().substring(1, len - 1);
                    if(m_log.isDebugEnabled())
                    {
                        log.debug("Found in user_attr, value for lock_after_retries: " + value);
                    }
                }
            }
            
            int failedRetries = 0;
            int expire=0;
            // 15 is binary 1111, so only the lowest four bits of the stored counter are used as
            // the failure count.
            int maskLowerFourBits=15;
            
            if (failedRetriesValue != null && failedRetriesValue.length() != 0) {
                // For example, a stored value of "21" gives 21 & 15 = 5. A non-numeric value
                // throws `NumberFormatException`.
                int temp=Integer.parseInt(failedRetriesValue) &maskLowerFourBits;
                failedRetries=  temp;
            }
            
            if (expireValue !=null && expireValue.length()!=0){
                // An empty or missing expire field leaves `expire` at 0, which the lock test below
                // treats as "never expires".
                expire=Integer.parseInt(expireValue);
            }
            if (m_log.isDebugEnabled()) {
                log.debug("Failed retries for account: "+ failedRetries);
                log.debug("expire value for account: "+ expire);
            }
            
            // A per-user lock_after_retries entry overrides the system setting. Any value other
            // than "yes" turns retry locking off for that user.
            if (userloginRetryStatus!=null){
               
                if (userloginRetryStatus.equalsIgnoreCase("yes") ){
                    retryStatus=true;
                }
                
            }
            else {
                
                retryStatus = this.ifLoginRetrySystem;
            }
            if (m_log.isDebugEnabled()) {
                log.debug("Effective lock_after_retries for account: "+ retryStatus);
            }
            // With retry locking on, `allowedRetries` 5 and failedRetries 5, the account is
            // locked. With 4 failures it falls through to the expiry test.
            if(retryStatus && (failedRetries>=allowedRetries)) {
                accountStatus.setLockStatus(true);
            }
            else if(expire > 0 && expire <= (this.currentRemoteDate)) {
                accountStatus.setLockStatus(true);
            }
            
           
            // The disabled flag is only evaluated for accounts that are not locked, so a locked
            // account is never reported as disabled by this method.
            if(!accountStatus.getLockStatus())  {
                if (attrValue != null) {
                    if (attrValue.length() > lockTokenLength) {
                        // With `lockTokenLength` 3 this takes 4 characters: "*LK*abc" gives "*LK*"
                        // and marks the account disabled. A password of 3 characters or fewer is
                        // not checked.
                        disableStatusAttribute = attrValue.substring(0, (lockTokenLength + 1));
                        if (log.isDebugEnabled()) {
                            log.debug("Disable Status in record is: " + disableStatusAttribute);
                        }
                        if (disableStatusAttribute.equals("*LK*")) {
                            accountStatus.setDisableStatus(true);
                        }
                    }
                } else {
                    if (m_log.isWarnEnabled()) {
                        log.warn("Shadow password attribute is null");
                    }
                }
            }
        }

        if (m_log.isDebugEnabled()) {
            log.debug("Exiting getAccountStatus()... ");
        }
        return accountStatus;
    }

    /**
     * Gets an array of tokens for an given account
     * 
     * @param nativeIdentifier
     *            name of account
     * @return array of tokens
     */
    String[] getPwdRow(String nativeIdentifier) {
        // Returns the user's passwd fields split on ":", or throws `ObjectNotFoundException` when
        // the command status is "1".
        if (m_log.isDebugEnabled()) {
            log.debug("Entering getPwdRow()... ");
        }
        String[] token = null;
        // Command to read the passwd file
        CommandBuilder cmdObj = new CommandBuilder("get.userpwdrow", config, log, m_defaultCommandInfo);
        // '^nativeIdentifier:' is added to grep the exact nativeIdentifier,
        // e.g. password file contains 'bobby'
        // grep will also fetch 'bobbyjr' entry in password file.To avoid this,
        // '^' is used.
        String dummyNativeIdentifier = "^" + nativeIdentifier + ":";
        // The "^name:" pattern anchors the match to the whole first field, as the comment above
        // explains.
        Command cmd = cmdObj.buildCommand(dummyNativeIdentifier);

        if (log.isDebugEnabled()) {
            log.debug("Command - Read passwd file for the specified nativeIdentifier. " + cmd.getCommandString());
        }
        m_objSshComm.setCommand(cmd.getCommandString());
        String output = m_objSshComm.sshCommandExecute();
        String strStatus = m_objSshComm.getShellExecutionStatus();
        // On success, the last line starting with the name is kept, so any extra lines printed
        // before the record are dropped.
        if (strStatus.equals("0") && output != null) {
            String result = output.trim();
            String newLine = System.getProperty("line.separator");
            // The output may contain several lines;
            // the last line starting with the nativeIdentifier is used.

            if (result.contains(newLine)) {
                String tokens[] = null;
                try {
                    tokens = result.split(newLine);
                } catch (java.util.regex.PatternSyntaxException e) {
                    throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. "
                            + e.getMessage(), null, e);
                }
                if (tokens != null) {
                    for (String entry : tokens) {
                        if (entry != null) {
                            if (entry.trim().startsWith(nativeIdentifier)) {
                                result = entry;
                            }
                        }
                    }
                }
            }
            // For a record "bob:x:100:10:Bob:/home/bob:/bin/sh", token 0 is "bob" and token 3 is
            // "10". `String.split` drops trailing empty fields, so the array can be shorter than
            // the format list.
            token = result.split(":");
            if (m_log.isDebugEnabled()) {
                log.debug("Exiting getPwdRow()... ");
            }
            return token;

        } else if (strStatus.equals("1")) {
            // unsuccessful execution due to account missing
            throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
        } else {
            // Statuses other than "0" and "1" are reported as command failures and include the
            // command text to try by hand.
            throw new InvalidResponseException("Command failed. Cannot collect user's password file attributes. Status: "
                    + strStatus + " , Output: " + output,
                    "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                    + cmd.getCommandString(), null);
        }
    }

    /**
     * Gets a map of shadow file attributes for given account.
     * 
     * @param nativeIdentifier
     *            name of account
     * @return a key value map
     */
    HashMap<String, String> getShadowRow(String nativeIdentifier) {
        // Returns an empty map when no shadow record exists (status "1"), and throws on other
        // failure statuses.
        if (m_log.isDebugEnabled()) {
            log.debug("Entering getShadowRow()... ");
        }
        HashMap<String, String> attrMap = new HashMap<String, String>();
        // Command to read the shadow file
        CommandBuilder cmdObj = new CommandBuilder("get.usershadowrow", config, log, m_defaultCommandInfo);
        // '^nativeIdentifier:' is added to grep the exact nativeIdentifier,
        // e.g. shadow file contains 'bobby'
        // grep will also fetch 'bobbyjr' entry in password file.To avoid this,
        // '^' is used.
        String dummyNativeIdentifier = "^" + nativeIdentifier + ":";
        // Anchored the same way as the passwd lookup, so "bob" does not also match "bobbyjr".
        Command cmd = cmdObj.buildCommand(dummyNativeIdentifier);
        if (log.isDebugEnabled()) {
            log.debug("Command - Read the shadow file for the specified nativeIdentifier. " + cmd.getCommandString());
        }
        m_objSshComm.setCommand(cmd.getCommandString());
        String output = m_objSshComm.sshCommandExecute();
        String strStatus = m_objSshComm.getShellExecutionStatus();
        if (strStatus.equals("0") && output != null) {
            String result = output.trim();
            String tokens[] = null;

            if (m_log.isDebugEnabled()) {
                m_log.debug("Tokenize shadow record: " + result);

            }
            try {
                // Unlike `getPwdRow`, the output is not reduced to one line, so the whole trimmed
                // output is split on ":".
                tokens = result.split(":");
            } catch (java.util.regex.PatternSyntaxException e) {
                throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. "
                        + e.getMessage(), null, e);
            }
            if (tokens != null) {
                // Starts at 1 because token 0 is the user name. For example, token 2 is stored
                // under "pwdlastchg". Trailing empty fields are absent from the map.
                for (int i = 1; i < tokens.length; i++) {
                    attrMap.put(DEF_SHADOW_DB_FORMAT[i], tokens[i]);
                }
            }

        } else if (strStatus.equals("1")) {
            // unable to read account
            if (log.isWarnEnabled()) {
                // A missing shadow record is not an error; the empty map makes `getAccountStatus`
                // see null for every field.
                log.warn("No record found in the shadow file for the user: " + nativeIdentifier);
            }
        } else {
            throw new InvalidResponseException("Command failed. Cannot collect user's shadow file attributes. Status: "
                    + strStatus + " , Output: " + output,
                    "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                    + cmd.getCommandString(), null);
        }
        if (m_log.isDebugEnabled()) {
            log.debug("Exiting getShadowRow()... ");
        }
        return attrMap;
    }

    /**
     * Gets a map of the user_attr file attributes for given account.
     */
    Map<String, Object> getExtendedAttributes(String nativeIdentifier) {
        // Returns the user's user_attr entry as an attribute map, or an empty map when there is
        // none. It can also return null if the parsed result has no entry for this name.
        if (m_log.isDebugEnabled()) {
            log.debug("Entering getExtendedAttributes()... ");
        }
        // Command to read the user_attr file
        Map<String, Object> attrMap = new HashMap<String, Object>();

        // Same command key as the old-value lookup, but filled with the anchored "^name:" pattern
        // instead of appending ":".
        CommandBuilder cmdObj = new CommandBuilder("get.oldaccountval", config, log, m_defaultCommandInfo);

        // '^nativeIdentifier:' is added to grep the exact nativeIdentifier,
        // e.g. user_attr file contains 'bobby'
        // grep will also fetch 'bobbyjr' entry in password file.To avoid this,
        // '^' is used.
        String dummyNativeIdentifier = "^" + nativeIdentifier + ":";
        Command cmd = cmdObj.buildCommand(dummyNativeIdentifier);

        if (log.isDebugEnabled()) {
            log.debug("Command - Read the user_attr file for the specified nativeIdentifier. " + cmd.getCommandString());
        }
        m_objSshComm.setCommand(cmd.getCommandString());
        String tokens[] = null;
        String output = m_objSshComm.sshCommandExecute();
        String strStatus = m_objSshComm.getShellExecutionStatus();
        if (strStatus.equals("0") && output != null) {
            String newLine = System.getProperty("line.separator");
            if (output.contains(newLine)) {
                try {
                    tokens = output.split(newLine);
                } catch (java.util.regex.PatternSyntaxException e) {
                    throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. "
                            + e.getMessage(), null, e);
                }
                if (tokens != null) {
                    for (String entry : tokens) {
                        if (entry != null) {
                            if (!entry.startsWith("#")) {
                                if (entry.contains(nativeIdentifier)) {
                                    output = entry;
                                }
                            }
                        }
                    }
                }
            }
            // Only output beginning with the identifier is parsed. Otherwise the empty map is
            // returned with a warning.
            if (output.startsWith(nativeIdentifier.trim())) {

                // Replaces the empty map with the parsed one, which can be null if
                // `getExtendedAttributeList` has no entry under this exact key.
                attrMap = (Map) getExtendedAttributeList(output).get(nativeIdentifier);
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("The extended attribute role for the user: " + nativeIdentifier + " not found.");
                }
            }

        } else if (strStatus.equals("1")) {
            // Status "1" means no user_attr entry and only logs at debug level.
            if (log.isDebugEnabled()) {
                log.debug("No extended attributes associated with user. Status:" + strStatus + " , Error: " + output);
            }
        } else {
            throw new InvalidResponseException("Command failed. Cannot collect user's extended attributes. Status: "
                    + strStatus + " , Output: " + output,
                    "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                    + cmd.getCommandString(), null);
        }
        if (m_log.isDebugEnabled()) {
            log.debug("Exiting getExtendedAttributes()... ");
        }
        return attrMap;
    }

    /**
     * Reads the object <br>
     * 
     * @param nativeIdentifier
     *            object for which the operation is required
     * @return the return object
     */

    @Override
    public Map<String, Object> read(String nativeIdentifier) {
        // Opens the SSH session, logs in, and returns the attribute map for an account or group.
        // Every error surfaces as a `ConnectorException`.
        if (m_log.isDebugEnabled()) {
            m_log.debug("Entering read()...");
        }

        Map<String, Object> attMap = null;
        try {
            // The session must be initialised and logged in before any of the remote commands
            // below, since they all share `m_objSshComm`.
            m_objSshComm.init(log, config);
            // Login to the Unix System
            unixLogin();

            // `objectType` selects the path. A value other than "account" or "group" leaves
            // `attMap` null, which is reported as not found.
            if ("account".equals(objectType)) {
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Calling refresh for account: " + nativeIdentifier);
                }
                Schema acctSchema = config.getSchema("account");
                String[] pwdRow = null;

                pwdRow = getPwdRow(nativeIdentifier);
                // Guards against a returned row whose first field is not exactly the requested
                // name.
                if (pwdRow == null || !(nativeIdentifier.equals(pwdRow[0]))) {
                    throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
                }
                attMap = new HashMap();

                Map<String, String> shadowAttributes = null;
                Map<String, Object> userAttributes = null;
                // Fetch information required for checking the Account status

                shadowAttributes = getShadowRow(nativeIdentifier);
                // Shadow and user_attr data are fetched up front because both feed the attribute
                // loop and the status check.
                userAttributes = getExtendedAttributes(nativeIdentifier);

                // The group list overrides the passwd primary group when the row has at least four
                // fields.
                String groupAttribute = getOldAccountAttributeValue(nativeIdentifier, "groups", true);
                if (groupAttribute != null && groupAttribute.length() > 0 && pwdRow.length > 3) {

                    try {
                        // With groups "staff,sysadmin", passwd field 3 becomes "staff".
                        pwdRow[3] = groupAttribute.split(",")[0];
                    } catch (java.util.regex.PatternSyntaxException e) {
                        throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. "
                                + e.getMessage(), null, e);
                    }

                }
                // Schema attributes are matched against the four sources in turn.
                List<Schema.Attribute> schemaAttrs = acctSchema.getAttributes();

                // Traverse through the attributes and check for a match in the
                // various files
                Iterator<Schema.Attribute> schemaAttrsIter = schemaAttrs.iterator();
                Schema.Attribute attribute = null;
                while (schemaAttrsIter.hasNext()) {
                    attribute = schemaAttrsIter.next();
                    String attrValue = null;

                    // Null entries in the schema list are skipped rather than failing the read.
                    if (attribute == null) {
                        continue;
                        // this is used to handle possible corrupt schema
                    }

                    if (m_log.isDebugEnabled()) {
                        m_log.debug("Current attribute = " + attribute.getName());
                    }

                    // Multi-valued attributes come only from the group list or user_attr. The
                    // continue skips the single-value sources below.
                    if (attribute.isMulti()) {
                        if (attribute.getName().equals("groups")) {
                            if (groupAttribute != null) {
                                if (groupAttribute.contains(",")) {
                                    List<String> groupList;
                                    try {
                                        // Several groups are stored as a list, e.g.
                                        // "staff,sysadmin" becomes ["staff", "sysadmin"].
                                        groupList = Arrays.asList(groupAttribute.split(","));
                                    } catch (java.util.regex.PatternSyntaxException e) {
                                        throw new InvalidResponseException(
                                                "Response parsing failed.Invalid regular expression syntax. " + e.getMessage(),
                                                null, e);
                                    }
                                    attMap.put("groups", groupList);
                                } else {
                                    // A single group is stored as a plain string rather than a
                                    // one-element list.
                                    attMap.put("groups", groupAttribute);
                                }

                            }

                        } else if (userAttributes != null) {
                            // Multi-valued attributes from the user_attr file
                            ArrayList<String> value = (ArrayList) userAttributes.get(attribute.getName());
                            if (value != null) {
                                attMap.put(attribute.getName(), value);
                            }
                        }
                        continue;
                    }
                    // Single values are taken from shadow, then user_attr, then passwd, and each
                    // later put replaces the earlier. So for "password" the passwd field wins over
                    // the shadow one.
                    if (shadowAttributes != null) {
                        /*
                         * Look for the required attribute from the shadow file
                         */
                        attrValue = shadowAttributes.get(attribute.getName());
                        if (attrValue != null) {
                            if (m_log.isDebugEnabled()) {
                                m_log.debug("Found in Shadow, value: " + attrValue);
                            }
                            attMap.put(attribute.getName(), attrValue);
                        }
                    }
                    if (userAttributes != null) {
                        // Look for the required attribute from the user.attr
                        // file
                        ArrayList<String> value = (ArrayList) userAttributes.get(attribute.getName());
                        if (value != null) {
                            int len = value.toString().length();
                            // The list's bracketed `toString` is cut to its inner text, e.g. [bob]
                            // gives "bob".
                            attrValue = value.toString().substring(1, len - 1);
                            if (m_log.isDebugEnabled()) {
                                log.debug("Found in user_attr, value: " + attrValue);
                            }
                            attMap.put(attribute.getName(), attrValue);
                        }
                    }

                    int kwdIndex = -1;
                    // Look for the required attribute from the passwd file
                    if ((kwdIndex = DEF_PWD_DB_FORMAT.indexOf(attribute.getName())) != -1 && kwdIndex < pwdRow.length) {
                        attrValue = pwdRow[kwdIndex];
                        if (log.isDebugEnabled()) {
                            log.debug("Found in passwd, value: " + attrValue);
                        }
                        attMap.put(attribute.getName(), attrValue);
                        continue;
                    }
                }
                // Must come before `getAccountStatus`, which reads the remote day, the retry count
                // and the system flag set here.
                getSystemInformation();
                AccountStatus accountStatus = getAccountStatus(shadowAttributes, userAttributes, nativeIdentifier);
                if (m_log.isDebugEnabled()) {
                    log.debug("Lock status for account: " + accountStatus.getLockStatus());
                    log.debug("Disable status for account: " + accountStatus.getDisableStatus());
                }
                // adding the lock and status attribute to users
                attMap.put("*locked*", accountStatus.getLockStatus());
                // The status flags are stored under the special keys "*locked*" and "*disabled*"
                // as Boolean values.
                attMap.put("*disabled*", accountStatus.getDisableStatus());
                // The last login time is fetched only when the account schema names a "lastLogin"
                // attribute.
                schema = config.getSchema("account");
                if (schema!=null){
                    List<String> schemaList = schema.getAttributeNames();
                    if (schemaList!= null && schemaList.contains("lastLogin"))
                        getLastLoginTime(attMap,nativeIdentifier);
                }
                
            } // account
            // In case of Group objects
            else if ("group".equals(objectType)) {
                // Groups are read by `readGroup`, and a null return becomes
                // `ObjectNotFoundException` below.
                attMap = readGroup(nativeIdentifier);
            }
            if (attMap == null) {
                // requested object not found
                throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
            }

        } catch (ConnectorException e) {
            if (m_log.isErrorEnabled()) {
                m_log.error("Failed to read the " + objectType + " : " + nativeIdentifier + " . " + e.getMessage(), e);
            }
            // Connector exceptions, including not-found, are logged and rethrown unchanged.
            throw e;
        } catch (Exception e) {
            // Any other exception is wrapped with the object type and name so that callers see
            // only `ConnectorException`.
            ConnectorException ex = new ConnectorException("Failed to read the " + objectType + " : " + nativeIdentifier + " . " + e.getMessage(), null, e);
            if (m_log.isErrorEnabled()) {
                m_log.error(ex.getMessage(), ex);
            }
            throw ex;
        }

        // action complete
        if (m_log.isDebugEnabled()) {
            m_log.debug("Exiting read()...");
        }
        return attMap;

    }

    

    /**
     * @param nativeIdentifier
     * 
     *            Method to set the password of the given account in reset mode.
     */

    @Override
    protected void setPasswordInResetMode(String nativeIdentifier) {
        // Runs the reset-mode password command for the account. Any status other than "0" throws,
        // and the output is used only in that message.
        if (m_log.isDebugEnabled()) {
            m_log.debug("Entering setPasswordInResetMode()...");
        }

        CommandBuilder cmdObj = new CommandBuilder("changepassword.resetmode", config, m_log, m_defaultCommandInfo);
        Command cmd = cmdObj.buildCommand(nativeIdentifier);
        m_objSshComm.setCommand(cmd.getCommandString());

        if (m_log.isDebugEnabled()) {
            m_log.debug("Command - Set password in reset mode: " + cmd.getCommandString());
        }
        String output = m_objSshComm.sshCommandExecute();
        String status = m_objSshComm.getShellExecutionStatus();
        if (!status.equals("0")) {
            throw new InvalidResponseException("Command failed. Status: " + status + " Output: " + output,
                    "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                    + cmd.getCommandString(), null);
        }
        if (m_log.isDebugEnabled()) {
            m_log.debug("Set password for the account: " + nativeIdentifier + " is successful.");
        }

        if (m_log.isDebugEnabled()) {
            m_log.debug("Exiting setPasswordInResetMode()...");
        }

    }

    /**
     * 
     * Method to read last login time for all users on a system.
     * 
     * 
     */

    @Override
    protected void buildLastLoginLookup() {
        // Builds `acctLastLoginMap` from one finger run over all users, whose output is dumped to
        // a remote file and copied locally for parsing.
        if (m_log.isDebugEnabled()) {
            m_log.debug("Entering buildLastLoginLookup()...");
        }
        String user = "";
        String loginTime = "";
        String loginName = "Login name:";
        String inRealLife = "In real life";
        String lastLogin = "Last login ";
        String neverLoggedIn = "Never logged in";
        String onSince = "On since ";

        int onSinceLength = onSince.length();
        int lastLoginLength = lastLogin.length();
        int loginNameLength = loginName.length();

        // The backquoted `dispuid` output supplies the user list to finger, and its output is
        // written into the dump file.
        String command = "finger -bfhp `dispuid` > " + UNIX_LASTLOGIN_DUMP_FILE;

        m_objSshComm.setCommand(command);
        if (log.isDebugEnabled()) {
            log.debug("Command- Read last login time for the users: " + command);
        }

        m_objSshComm.sshCommandExecute();
        String strStatus = m_objSshComm.getShellExecutionStatus();
        if ("0".equals(strStatus)) {
            if (m_log.isDebugEnabled()) {
                m_log.debug("Command to find last login successful. Output dumped into file: " + UNIX_LASTLOGIN_DUMP_FILE);
            }
            // The dump file is fetched to a local copy before the remote one is removed, so the
            // order of these two calls matters.
            File actLastLogin = m_objSshComm.getFile(UNIX_LASTLOGIN_DUMP_FILE);
            this.removeFile(UNIX_LASTLOGIN_DUMP_FILE);

            // An empty local copy only logs a warning and leaves any earlier map in place.
            if (actLastLogin != null && actLastLogin.length() == 0) {
                if (log.isWarnEnabled()) {
                    log.warn("No records fetched for last login.");
                }

            } else {
                String data = null;
                BufferedReader brAcctLastLoginFile = null;
                FileReader fileReader = null;
                try {
                    fileReader = new FileReader(actLastLogin);
                    brAcctLastLoginFile = new BufferedReader(fileReader);
                } catch (FileNotFoundException e) {
                    throw new ConnectorException("File " + actLastLogin.getAbsolutePath() + " not found. "
                            + e.getMessage(), null, e);
                }

                // A fresh map replaces any earlier lookup before parsing.
                acctLastLoginMap = new HashMap<String, String>();
                try {
                    while ((data = brAcctLastLoginFile.readLine()) != null) {
                        // Remember the user of the current record; the login
                        // lines that follow belong to that user.
                        if (data.contains(inRealLife)) {
                            // The user name is the text between "Login name:" and "In real life",
                            // trimmed; it applies to the login lines that follow.
                            user = data.substring(loginNameLength, data.indexOf(inRealLife)).trim();
                        } else if (data.startsWith(loginName)) {
                            user = data.substring(loginNameLength).trim();
                        }
                        // For "Last login <time> on pts/1", the text between the prefix and " on"
                        // is stored. Each such line overwrites any earlier time for the user.
                        if (data.startsWith(lastLogin) && data.contains(" on")) {
                            loginTime = data.substring(lastLoginLength, data.indexOf(" on")).trim();
                            acctLastLoginMap.put(user, loginTime);
                        } else if (data.startsWith(onSince) && data.contains(" on")) {
                            loginTime = data.substring(onSinceLength, data.indexOf(" on")).trim();
                            // An "On since" time is stored only if the user has no entry yet, so a
                            // "Last login" value seen earlier is kept.
                            if (!acctLastLoginMap.containsKey(user)) {
                                acctLastLoginMap.put(user, loginTime);
                            }
                        } else if (data.startsWith(neverLoggedIn)) {
                            // For users who never logged in, the whole line is stored as the
                            // value.
                            loginTime = data;
                            acctLastLoginMap.put(user, loginTime);
                        }
                    }

                } catch (IOException e) {
                    throw new ConnectorException("Error while reading the file " + actLastLogin.getAbsolutePath()
                            + " . " + e.getMessage(), null, e);
                } finally {
                    // Closes the reader and deletes the local copy whether or not parsing
                    // succeeded.
                    try {
                        if (brAcctLastLoginFile != null) {
                            brAcctLastLoginFile.close();
                            brAcctLastLoginFile = null;
                        }
                        if (actLastLogin != null && actLastLogin.exists()) {
                            if (actLastLogin.delete()) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Temporary file: " + actLastLogin.getAbsolutePath() + " is deleted.");
                                }
                            } else {
                                if (log.isWarnEnabled()) {
                                    log.warn("Failed to delete Temporary file: " + actLastLogin.getAbsolutePath());
                                }
                            }
                        }
                    } catch (IOException e) {
                        if (log.isWarnEnabled()) {
                            log.warn("Error while closing the file " + actLastLogin.getAbsolutePath() + " . "
                                    + e.getMessage());
                        }
                    }

                }

            }

        } else {
            if (!strStatus.equals("1")) {
                throw new InvalidResponseException("Failed to read last login time of an account. Status: " + strStatus,
                        "Make sure standalone command works with the UNIX terminal. The standalone command is - "
                        + command, null);

            } else {
                if (log.isErrorEnabled()) {
                    log.error("Failed to read last login time of an account. No output for command: " + command);
                }
                // Status "1" clears the lookup map after logging an error. Any other failure
                // status throws.
                acctLastLoginMap = null;
            }
        }

        if (m_log.isDebugEnabled()) {
            m_log.debug("Exiting buildLastLoginLookup()...");
        }
    }

    /**
     * Method to get recent login time for the users
     * 
     * @param attMap
     * @param userName
     */
    public void getLastLoginTime(Map<String, Object> attMap, String userName) {
        // Runs finger for one user and, if a login line is found, stores its text under
        // "lastLogin" in `attMap`. Failures only log a warning.
        if (log.isDebugEnabled()) {
            log.debug("Entering getLastLoginTime()...");
        }
        // The user name is single-quoted for the remote shell
        String command = "finger -bfhp "
                + (userName == null ? userName : "'" + userName.replace("'", "'\\''") + "'");

        // The name was wrapped in single quotes, with each embedded quote turned into '\'' (close,
        // escaped quote, reopen), so the shell passes it as one literal argument.
        m_objSshComm.setCommand(command);
        if (log.isDebugEnabled()) {
            log.debug("Command- Read last login time for the user: " + command);
        }
        m_objSshComm.sshCommandExecute();
        // The text is taken from `getResult` after execution rather than from the execute call's
        // return value.
        String output = m_objSshComm.getResult();
        
        String shellStatus = m_objSshComm.getShellExecutionStatus();
        if ("0".equals(shellStatus) && null != output) {
            String lastLogin = "Last login ";
            String neverLoggedIn = "Never logged in.";
            String onSince = "On since ";

            int onSinceLength = onSince.length();
            int lastLoginLength = lastLogin.length();

            // The first "Last login " occurrence is used, and the time runs up to the next " on".
            if (output.contains(lastLogin)) {
                output = output.substring(output.indexOf(lastLogin) + lastLoginLength);
                // If " on" is missing or at position 0, nothing is stored.
                if (output.indexOf(" on") > 0) {
                    output = output.substring(0, output.indexOf(" on"));
                    if (m_log.isDebugEnabled()) {
                        log.debug("Last log time: " + output);
                    }
                    attMap.put("lastLogin", output);
                }
            }

            else if (output.contains(onSince)) {
                // "On since " is checked only when no "Last login " text is present.
                output = output.substring(output.indexOf(onSince) + onSinceLength);
                if (output.indexOf(" on") > 0) {
                    output = output.substring(0, output.indexOf(" on"));
                    if (m_log.isDebugEnabled()) {
                        log.debug("Last log time: " + output);
                    }
                    attMap.put("lastLogin", output);
                }
            }

            else if (output.contains(neverLoggedIn)) {
                if (m_log.isDebugEnabled()) {
                    log.debug("Last log time: " + neverLoggedIn);
                }
                // Unlike the bulk lookup, the stored value here is the fixed text "Never logged
                // in." with its period.
                attMap.put("lastLogin", neverLoggedIn);
            }

        } else {
            // A failed command or null output leaves `attMap` unchanged.
            if (log.isWarnEnabled()) {
            log.warn("Command failed. Cannot collect user's recent login time report. Status: " + shellStatus
                    + " , Output: " + output);
            }

        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting getLastLoginTime()...");
        }
    }
}
