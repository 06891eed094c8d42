/*
 * Provisions and aggregates people and groups held in a Domino directory database through a Notes
 * session. It reads and writes documents directly and sends some password and administrative
 * operations to an IQService endpoint over RPC. Aggregation is paged: iterateObjects loads the
 * first page, and PagingIterator asks IterateNextPage or IterateDeltaNextPage for further pages
 * until the stop flag is raised, with first, stop, dc, it and the accounts and groups maps
 * carrying state between calls. Provisioning runs through provision, which first looks each
 * existing object up with getObject; that lookup stores the user's names in userFullName and
 * vectorFullName, which later steps use instead of the request's native identity. Searches use
 * formula search when indxDb is "N" and the full-text index when it is "Y", and both write into
 * the shared dc and formula fields, so only one operation at a time can use an instance.
 */
package branobex.connector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Registration;
import lotus.domino.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * <code>LotusDomino</code> is the connector for Lotus Domino.
 * <p>
 * Operations supported - Create Account,Create Group,Delete,Modify,Disable,Enable,setPassword
 */
public class LotusDomino extends AbstractIQserviceConnector {
    /**
     * Name of the IQService connector that handles the RPC requests
     */
    private static final String RPC_SERVICE = "LotusDominoConnector";
    /**
     * This is the IP Address or URL of the Domino
     */
    private String hostName;
    /**
     * This is the Name of the Admin of the Domino
     */
    private String admin;
    /**
     * This is the corresponding Password of Admin
     */
    private String password;
    /* Database Name is the full name of the database
     * e.g. Names.nsf
     */
    private String dbName;
    /* Server Name is the full name of the Server
     * on which the operations shall be performed
     * 
     */
    private String serverName;
    /**
     * This is the object to Session
     */
    private Session session = null;
    /**
     * This is the object of the Database on which operations are performed
     */
    private Database database;
    /**
     * This value tells if the database is indexed or not
     */
    private String indxDb;
    /**
     * Full-text query text read by getFTSearch. Every caller assigns it immediately before calling
     * getFTSearch, so its value only matters for that one call and is overwritten by the next
     * search of any kind.
     */
    private String formula;
    /**
     * Collection shared by most searches. During a full aggregation it holds the documents still
     * to be read between pages, and getAccounts and getGroups shrink it page by page; any method
     * that assigns it in between, such as checkIfDisabled, replaces the collection the next page
     * would read.
     */
    private DocumentCollection dc;
    /**
     * This value signifies if there exists any more pages of documents
     */
    boolean stop = false;
    /**
     * True until the first page of an aggregation has been read
     */
    boolean first = true;
    /*
     * list of disabled users
     */
    private List<String> denyMembers;
    /**
     * Names of the attribute requests consumed by create. modify skips these names for Create
     * requests, so values already given to the registration or the group creation are not written
     * to the document a second time. A new list is made on every create call.
     */
    private List<String> createAttributes;
    /**
     * Name of the user being provisioned. getObject and getDeltaData set it to the abbreviated
     * FullName, create sets it from the FullName request and enable leaves it as the first raw
     * FullName value; delete, disable, handleGroupRequest, modify and setPassword act on whatever
     * was stored last.
     */
    private String userFullName = null;
    /**
     * All values of the user's FullName item, loaded by getObject and getDeltaData. enable,
     * handleSetRequest and removeConnection act on every value, so memberships stored under any of
     * the user's name forms are found and removed.
     */
    private Vector<String> vectorFullName = null;
    /* 
     * Batch Size
     */
    private int pageSize;
    /**
     * Maximum size in bytes of a group's Members attribute, 0 for no check
     */
    private int memberSize = 0;
    /**
     * This is the array list of documents stored while aggregating inside this connector
     */
    private Map<String, Map<String, Object>> accounts = new HashMap<String, Map<String, Object>>();
    /**
     * Page of aggregated groups. Full aggregation keys it by ListName; delta aggregation keys live
     * groups by ListName and deleted ones by hexadecimal note ID. It is replaced or cleared at the
     * start of each page.
     */
    private Map<String, Map<String, Object>> groups = new HashMap<String, Map<String, Object>>();

    /**
     * Only passes the application to the superclass; connection settings are read later by init,
     * so no session exists until init or authenticate opens one.
     */
    public LotusDomino(Application app) {
        super(app);
        if(log.isDebugEnabled())
            log.debug("inside parameterised constructor of LotusDomino");
    }
    /**
     * Method to initialize the connector
     *
     * @throws ConnectorException
     */
    private void init() throws ConnectorException {
        // Reads the connection settings and opens the session and the database. A missing required
        // attribute, a failed connection or a non-numeric number setting all end in a
        // ConnectorException with a hint to check the connection details.
        try {
            hostName = getRequiredStringAttribute("hostName");
            admin = getRequiredStringAttribute("adminName");
            password = getRequiredStringAttribute("password");
            dbName = getRequiredStringAttribute("dbName");
            serverName = getRequiredStringAttribute("serverName");
            if(log.isDebugEnabled())
                log.debug("Opening a session");
            // Opens a remote session on hostName with the admin name and password; a
            // NotesException here is reported with its Notes text plus the connection hint.
            session = NotesFactory.createSession(hostName, admin, password);
            if(log.isDebugEnabled())
                log.debug("Session opened successfully");
            // Only obtains the database object; whether it is actually open is checked later by
            // testConfiguration and getObjectsMap, not here.
            database = session.getDatabase(serverName, dbName);
            indxDb = getRequiredStringAttribute("indxDb");
            // indxInterval is read only when indxDb is "Y" and the database really has a full-text
            // index; otherwise the field keeps its previous value, which starts at 0. With
            // indxInterval "5", getFTSearch waits five seconds before its single retry.
            if(indxDb.equalsIgnoreCase("Y") && database.isFTIndexed()) {
                String intervalString = getStringAttribute("indxInterval");
                if(intervalString != null)
                    indxInterval = Integer.parseInt(intervalString);
                else
                    indxInterval = 0;
            }
            // memberSize stays 0 when groupMembersSize is unset, which turns the size check in
            // handleGroupRequest off; a value such as 30000 refuses group adds once the printed
            // member list reaches that many UTF-8 bytes.
            String memberString = getStringAttribute("groupMembersSize");
            if(memberString != null)
                memberSize = Integer.parseInt(memberString);
            // Clears the delta flag on every init; iterateObjects sets it again from its options
            // right after calling init, so a value left over from an earlier run does not leak
            // into provisioning.
            isDeltaAgg = false;
            // Number of documents read per aggregation page and the batch bound in getDeltaData. A
            // non-numeric value fails init through the general catch below.
            pageSize = Integer.parseInt(getRequiredStringAttribute("pageSize"));
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            // e.text carries the Notes error message, which is passed on instead of the exception
            // itself.
            throw new ConnectorException(e.text + ". Please check the connection details.");
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException("Please check the connection details. " + e);
        }
    }
    /**
     * Method to get a list of all supported features for this connector
     */
    public List<Application.Feature> getSupportedFeatures(String objectType) {
        // Reports every Application.Feature constant, whatever object type is asked about.
        return Arrays.asList(Application.Feature.values());
    }
    /**
     * Method to perform full text search
     *
     * @return DocumentCollection object containing the documents matching the specified formula
     * @throws Exception
     */
    DocumentCollection getFTSearch() throws Exception {
        // Runs the full-text query held in formula. If Domino answers that the index is in use, it
        // waits indxInterval seconds and tries exactly once more, letting a second failure
        // propagate. With indxInterval 0 it does not retry and returns null, which getObjectsMap
        // reports as an incorrect search formula.
        DocumentCollection dc_temp = null;
        try {
            dc_temp = database.FTSearch(formula);
        } catch(Exception e) {
            // The busy case is recognised only by this text inside the exception's string form;
            // any other error is rethrown unchanged.
            if(e.toString().contains("The full text index for this database is in use")) {
                if(indxInterval > 0) {
                    // indxInterval is in seconds, so 5 becomes a 5000 ms sleep on the calling
                    // thread.
                    Thread.sleep(indxInterval * 1000);
                    dc_temp = database.FTSearch(formula);
                }
            } else {
                throw e;
            }
        }
        return dc_temp;
    }
    /**
     * Method to delete an account or group
     *
     * @param object AbstractRequest containing the account/group to be deleted
     * @throws ConnectorException
     */
    private void delete(AbstractRequest object) throws ConnectorException {
        // Deletes through an administration process on serverName. The account branch deletes by
        // userFullName, which the getObject call in provision loaded, not by the request's native
        // identity; groups are deleted by native identity, which is their ListName.
        try {
            if(log.isDebugEnabled())
                log.debug("After init");
            AdministrationProcess adp = session.createAdministrationProcess(serverName);
            if(log.isDebugEnabled())
                log.debug("AdministrationProcess created successfully");
            // delete req for account
            if(object.isAccountRequest()) {
                // The remaining deleteUser arguments are passed as fixed values for every account.
                adp.deleteUser(userFullName, true, 2, "");
                if(log.isDebugEnabled())
                    log.debug("Account " + userFullName + " deleted successfully");
            } else if(object.isGroupRequest()) {
                // delete req for group
                adp.deleteGroup(object.getNativeIdentity(), true);
                if(log.isDebugEnabled())
                    log.debug("Group " + object.getNativeIdentity() + " deleted successfully");
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ConnectorException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        }
    }
    /**
     * Method to disable an account
     *
     * @param account AccountRequest containing the account to be disabled
     * @throws ConnectorException
     */
    private void disable(AccountRequest account) throws ConnectorException {
        // Disables a user by adding them to a deny group, a group document whose GroupType is 3.
        // The first deny-group document that has a ListName item gets the user through the
        // administration process and the search stops there; if that add throws, the error is
        // reported at once and no other deny group is tried.
        try {
            if(indxDb.equalsIgnoreCase("N")) {
                if(log.isDebugEnabled())
                    log.debug("Before search");
                // Formula search for all deny groups; the "Y" branch asks the full-text index for
                // the same documents with its own query syntax.
                dc = database.search("GroupType = \"3\"");
                if(log.isDebugEnabled())
                    log.debug("After search");
            } else if(indxDb.equalsIgnoreCase("Y")) {
                formula = "[GroupType] = 3";
                if(log.isDebugEnabled())
                    log.debug("Before getFTSearch");
                dc = getFTSearch();
                if(log.isDebugEnabled())
                    log.debug("After getFTSearch");
            }
            if(log.isDebugEnabled())
                log.debug("Number of deny groups found - " + dc.getCount());
            Document doc = dc.getFirstDocument();
            Vector items = null;
            Vector member = null;
            // flag stays 1 until a member add succeeds. It remains 1 when no deny-group document
            // with a ListName item exists, including an empty search result, and the method then
            // fails with the message below.
            int flag = 1;
            while(doc != null) {
                items = doc.getItems();
                for(int j = 0; j < items.size(); j++) {
                    Item i = (Item) items.get(j);
                    if(i.getName().equalsIgnoreCase("ListName")) {
                        if(log.isDebugEnabled())
                            log.debug("ListName - " + i.getValueString());
                        member = new Vector<String>();
                        // The member added is userFullName as getObject last stored it, normally
                        // the abbreviated FullName such as User/Unit.
                        member.add(userFullName);
                        AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                        if(log.isDebugEnabled())
                            log.debug("AdministrationProcess created successfully.");
                        try {
                            adminProcess.addGroupMembers(i.getValueString(), member);
                            flag = 0;
                            if(log.isDebugEnabled())
                                log.debug("After adminProcess.addGroupMembers");
                        } catch(NotesException e) {
                            if(log.isDebugEnabled())
                                log.debug("Notes Exception occured", e);
                            throw new ConnectorException(e.text);
                        }
                        // Leaves the item loop; the flag test below then leaves the document loop,
                        // so only one deny group ever receives the user.
                        break;
                    }
                }
                if(flag == 1)
                    doc = dc.getNextDocument();
                else
                    break;
            }
            // Reached with flag 1 only when every deny-group document was examined without any add
            // being made.
            if(flag == 1) {
                if(log.isDebugEnabled())
                    log.debug("Disable failed!  Please check if the deny group size has increased beyond 32K.  Please add new deny groups to the database and then try again.");
                throw new ConnectorException("Disable failed!  Please check if the deny group size has increased beyond 32K.  Please add new deny groups to the database and then try again.");
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ConnectorException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        }
    }
    /**
     * Method to enable an account
     *
     * @param account AccountRequest containing the account to be enabled
     * @throws ConnectorException
     */
    private void enable(AccountRequest account) throws ConnectorException {
        // Enables a user by removing every FullName form from every deny group that lists it. For
        // each form, matching deny groups are searched and the canonical name is removed from each
        // group's Members item, which is then saved; a failed save stops the method with an error
        // naming the user.
        try {
            Vector values = null;
            Vector items = null;
            Document doc = null;
            Name name = null;
            // Example: with FullName values CN=User/O=Unit and User, both values are searched, so
            // memberships stored under either form are cleared. vectorFullName must have been
            // loaded by getObject first.
            for(int k = 0; k < vectorFullName.size(); k++) {
                name = session.createName(vectorFullName.get(k));
                // userFullName is overwritten on each pass with the abbreviated form; it is set
                // again after the loop.
                userFullName = name.getAbbreviated();
                // search SQL
                if(indxDb.equalsIgnoreCase("N")) {
                    if(log.isDebugEnabled())
                        log.debug("Before search");
                    // Formula search matches the canonical name against Members; the full-text
                    // branch below matches the abbreviated name instead.
                    dc = database.search("Select GroupType = \"3\" & Members = " + quoteFormula(name.getCanonical()));
                    if(log.isDebugEnabled())
                        log.debug("After search");
                } else if(indxDb.equalsIgnoreCase("Y")) {
                    formula = "[GroupType] = \"3\" & [Members] = \"" + userFullName + "\"";
                    if(log.isDebugEnabled())
                        log.debug("Before getFTSearch");
                    dc = getFTSearch();
                    if(log.isDebugEnabled())
                        log.debug("After getFTSearch");
                }
                // Zero matches for this name form simply moves on to the next form.
                if(dc.getCount() > 0) {
                    if(log.isDebugEnabled())
                        log.debug("Number of groups in which the member " + userFullName + " is " + dc.getCount());
                    doc = dc.getFirstDocument();
                    while(doc != null) {
                        items = doc.getItems();
                        for(int j = 0; j < items.size(); j++) {
                            Item i = (Item) items.get(j);
                            if(i.getName().equalsIgnoreCase("Members")) {
                                values = i.getValues();
                                // The abbreviated name is turned back into canonical form for the
                                // removal; Vector.remove drops only the first Members value
                                // exactly equal to that canonical string.
                                name = session.createName(userFullName);
                                values.remove(name.getCanonical());
                                doc.replaceItemValue("Members", values);
                                // Each group document is saved right after its change, so groups
                                // processed before a failed save stay changed.
                                if(!doc.save()) {
                                    if(log.isDebugEnabled())
                                        log.debug("Failed to save document.");
                                    throw new ConnectorException("Failed to save group document while enabling user - " + userFullName);
                                }
                                break;
                            }
                        }
                        if(log.isDebugEnabled())
                            log.debug("Before getNextDocument");
                        doc = dc.getNextDocument();
                    }
                }
            }
            // Leaves userFullName as the first raw FullName value rather than the abbreviated
            // form; later steps of the same provision call, such as modify, use this value.
            userFullName = vectorFullName.get(0);
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ConnectorException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        }
    }
    /**
     * Method to get the details of an account or group based on the short name
     *
     * @param objectType The type of object to be returned ("account" or "group").
     * @param identity   The name of the object.
     * @param options    The options
     * @return ResourceObject object
     * @throws ConnectorException
     */
    private ResourceObject getObjectFullName(String objectType, String identity, Map<String, Object> options) throws ConnectorException, SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException {
        // Looks an account up by name instead of note ID: the identity is made canonical and
        // matched against FullName with a formula search, whatever indxDb says. It opens a session
        // when none exists and recycles it in finally only in that case. Only the account type is
        // handled; the returned object carries the note ID as UUID and as NOTEID.
        Document doc = null;
        boolean isSessionNew = false;
        ResourceObject ro = null;
        try {
            if(session == null) {
                if(log.isDebugEnabled())
                    log.debug("Before init");
                init();
                isSessionNew = true;
            }
            // getSchema supplies the attribute definitions that decide whether each item is
            // returned as a list or a single string.
            Schema schema = getSchema(objectType);
            AttributeDefinition attrDef = null;
            if(objectType.equalsIgnoreCase("account")) {
                if(log.isDebugEnabled())
                    log.debug("Before search");
                Name name = session.createName(identity);
                // quoteFormula escapes quotes and backslashes in the canonical name before it is
                // placed inside the formula.
                dc = database.search("FullName = " + quoteFormula(name.getCanonical()));
                if(log.isDebugEnabled())
                    log.debug("After search");
                doc = dc.getFirstDocument();
                // No person document with this name is reported as ObjectNotFoundException, which
                // the catch below rethrows with the same type.
                if(doc == null) {
                    throw new ObjectNotFoundException();
                }
                if(log.isDebugEnabled())
                    log.debug("After doc != null");
                Vector items = null;
                Map<String, Object> account = new HashMap<String, Object>();
                items = doc.getItems();
                for(int j = 0; j < items.size(); j++) {
                    Item item = (Item) items.get(j);
                    if(item.getName().equalsIgnoreCase("FullName")) {
                        // FullName is returned exactly as the caller passed it, not as stored;
                        // UserName carries the stored value, as a list when the schema marks
                        // UserName multi-valued.
                        account.put(item.getName(), identity);
                        attrDef = schema.getAttributeDefinition("UserName");
                        if(attrDef != null && attrDef.isMulti()) {
                            account.put("UserName", item.getValues());
                        } else {
                            account.put("UserName", item.getValueString());
                        }
                        DocumentCollection dc_temp = null;
                        if(log.isDebugEnabled())
                            log.debug("Before search");
                        name = session.createName(identity);
                        // Membership in any deny group marks the account IIQDisabled; when there
                        // is none the key is left out rather than set to false.
                        dc_temp = database.search("Select GroupType = \"3\" & Members = " + quoteFormula(name.getCanonical()));
                        if(log.isDebugEnabled())
                            log.debug("After search");
                        if(dc_temp.getCount() > 0) {
                            account.put("IIQDisabled", true);
                            if(log.isDebugEnabled())
                                log.debug("User is disabled");
                        }
                    } else if(item.getName().equalsIgnoreCase("CheckPassword")) {
                        // CheckPassword "2" marks the account IIQLocked, the value unlock replaces
                        // with "1"; the raw value is still copied as an ordinary attribute below.
                        if(item.getValueString().equalsIgnoreCase("2")) {
                            if(log.isDebugEnabled())
                                log.debug("Account is locked");
                            account.put("IIQLocked", true);
                        }
                        attrDef = schema.getAttributeDefinition(item.getName());
                        if(attrDef != null && attrDef.isMulti()) {
                            account.put(item.getName(), item.getValues());
                        } else {
                            account.put(item.getName(), item.getValueString());
                        }
                    } else {
                        // Every other item is copied under its own name, including items the
                        // schema does not define: as a list when the schema says multi-valued,
                        // otherwise as getValueString returns it.
                        attrDef = schema.getAttributeDefinition(item.getName());
                        if(attrDef != null && attrDef.isMulti()) {
                            account.put(item.getName(), item.getValues());
                        } else {
                            account.put(item.getName(), item.getValueString());
                        }
                    }
                }
                DocumentCollection dc_temp = null;
                if(log.isDebugEnabled())
                    log.debug("Before search");
                name = session.createName(identity);
                // Group memberships come from documents of Type Group whose Members contain the
                // canonical name; each found document contributes its ListName value.
                dc_temp = database.search("Select Type = \"Group\" & Members = " + quoteFormula(name.getCanonical()));
                if(log.isDebugEnabled())
                    log.debug("Number of groups connected to the user - " + dc_temp.getCount());
                Document doc_group = dc_temp.getFirstDocument();
                items = null;
                List<String> groupList = new ArrayList<String>();
                while(doc_group != null) {
                    items = doc_group.getItems();
                    for(int j = 0; j < items.size(); j++) {
                        Item item = (Item) items.get(j);
                        if(item.getName().equalsIgnoreCase("ListName")) {
                            groupList.add(item.getValueString());
                            break;
                        }
                    }
                    doc_group = dc_temp.getNextDocument();
                }
                if(groupList.size() > 0) {
                    if(log.isDebugEnabled())
                        log.debug("Groups connected to the user - " + groupList);
                    attrDef = schema.getAttributeDefinition("Groups");
                    if(attrDef != null && attrDef.isMulti()) {
                        account.put("Groups", groupList);
                    } else {
                        // With a single-valued Groups attribute only the first group found is
                        // kept, so [A, B] is reported as A.
                        account.put("Groups", groupList.get(0));
                    }
                }
                if(account.size() > 0) {
                    // The note ID is stored both as the NOTEID attribute and as the UUID, matching
                    // what getObject and aggregation return.
                    account.put("NOTEID", doc.getNoteID());
                    ro = AbstractConnector.defaultTransformObject(schema, account);
                    ro.setUuid(doc.getNoteID());
                    return ro;
                } else {
                    throw new ObjectNotFoundException();
                }
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ConnectorException(e.text);
        } catch(ObjectNotFoundException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            // Not-found stays a distinct exception type, so callers such as provision can fail the
            // plan for a missing object rather than record a general error.
            throw new ObjectNotFoundException(e);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        } finally {                
            try {
                // Recycles only a session this call opened; a session opened by the caller, as in
                // provision or aggregation, is left for the caller to close.
                if(isSessionNew && session != null) {
                    session.recycle();
                    if(log.isDebugEnabled())
                        log.debug("Session closed successfully");
                }
            }
            catch(NotesException e) {
                if(log.isDebugEnabled())
                    log.debug("Notes Exception occured.", e);
            }
            catch(Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Exception occured.", e);
            }
        }
        // Reached only for object types other than account.
        return null;
    }
    
    /**
     * Method to get the details of an account or group based on the unique ID of the object
     *
     * @param objectType The type of object to be returned ("account" or "group").
     * @param identity   The unique ID of the object.
     * @param options    The options
     * @return ResourceObject object
     * @throws ConnectorException
     */
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException, SchemaNotDefinedException, ObjectNotFoundException,
                                                                                                            ConnectionFailedException {
        // Reads an account by note ID or a group by ListName. For accounts it also stores the
        // abbreviated FullName in userFullName and all FullName values in vectorFullName, which
        // provisioning steps rely on afterwards. When no document has that note ID the identity is
        // treated as a name and getObjectFullName is used. It opens a session when none is usable
        // and recycles it in finally only in that case.
        Document doc = null;
        boolean isSessionNew = false;
        ResourceObject ro = null;
        try {
            // Opens a new session when there is none or the current one reports itself invalid;
            // isSessionNew makes finally recycle only that new session.
            if(session == null || !session.isValid()) {
                if(log.isDebugEnabled())
                    log.debug("Before init");
                init();
                isSessionNew = true;
            }
            Schema schema = getSchema(objectType);
            AttributeDefinition attrDef = null;
            if(objectType.equalsIgnoreCase("account")) {
                if(log.isDebugEnabled())
                    log.debug("Identity attribute - " + identity);
                // getDocumentByID takes the note ID as a hexadecimal string; a NotesException from
                // this lookup with error id 4323 is retried by name in the catch below.
                doc = database.getDocumentByID(identity);
                if(doc != null) {
                    if(log.isDebugEnabled())
                        log.debug("After doc != null");
                    Vector items = null;
                    Map<String, Object> account = new HashMap<String, Object>();
                    items = doc.getItems();
                    for(int j = 0; j < items.size(); j++) {
                        Item item = (Item) items.get(j);
                        if(item.getName().equalsIgnoreCase("FullName")) {
                            Name name = null;
                            name = session.createName(item.getValueString());
                            // Example: CN=User/O=Unit is stored as User/Unit; this value is both
                            // the returned FullName and the name later provisioning steps act on.
                            userFullName = null;
                            userFullName = name.getAbbreviated();
                            account.put(item.getName(), userFullName);
                            attrDef = schema.getAttributeDefinition("UserName");
                            if(attrDef != null && attrDef.isMulti()) {
                                account.put("UserName", item.getValues());
                            } else {
                                account.put("UserName", item.getValueString());
                            }
                            vectorFullName = new Vector<String>();
                            // vectorFullName takes all values of the FullName item. Each value is
                            // checked with checkIfDisabled, which runs its own search and replaces
                            // the shared dc field; the first value found in a deny group marks the
                            // account disabled.
                            vectorFullName = doc.getItemValue("FullName");
                            for(int i = 0; i < vectorFullName.size(); i++) {
                                if(checkIfDisabled(vectorFullName.get(i)) > 0) {
                                    account.put("IIQDisabled", true);
                                    if(log.isDebugEnabled())
                                        log.debug("User is disabled");
                                    break;
                                }
                            }
                        } else if(item.getName().equalsIgnoreCase("CheckPassword")) {
                            if(item.getValueString().equalsIgnoreCase("2")) {
                                if(log.isDebugEnabled())
                                    log.debug("Account is locked");
                                account.put("IIQLocked", true);
                            }
                            attrDef = schema.getAttributeDefinition(item.getName());
                            if(attrDef != null && attrDef.isMulti()) {
                                account.put(item.getName(), item.getValues());
                            } else {
                                account.put(item.getName(), item.getValueString());
                            }
                        } else {
                            attrDef = schema.getAttributeDefinition(item.getName());
                            if(attrDef != null && attrDef.isMulti()) {
                                account.put(item.getName(), item.getValues());
                            } else {
                                account.put(item.getName(), item.getValueString());
                            }
                        }
                    }
                    // group formula
                    DocumentCollection dc_temp = null;
                    // Memberships use formula search for "N" and the full-text index for "Y"; the
                    // formula matches the canonical name while the full-text query matches the
                    // abbreviated one.
                    if(indxDb.equalsIgnoreCase("N")) {
                        if(log.isDebugEnabled())
                            log.debug("Before search");
                        Name name = session.createName(userFullName);
                        dc_temp = database.search("Select Type = \"Group\" & Members = " + quoteFormula(name.getCanonical()));
                        if(log.isDebugEnabled())
                            log.debug("After search");
                    } else if(indxDb.equalsIgnoreCase("Y")) {
                        formula = "[Type] = \"Group\" & [Members] = \"" + userFullName + "\"";
                        if(log.isDebugEnabled())
                            log.debug("Before getFTSearch");
                        dc_temp = getFTSearch();
                        if(log.isDebugEnabled())
                            log.debug("After getFTSearch");
                    }

                    if(log.isDebugEnabled())
                        log.debug("Number of groups connected to the user - " + dc_temp.getCount());
                    // Each group document contributes only its ListName value; a group without a
                    // ListName item adds nothing.
                    Document doc_group = dc_temp.getFirstDocument();
                    items = null;
                    List<String> groupList = new ArrayList<String>();
                    while(doc_group != null) {
                        items = doc_group.getItems();
                        for(int i = 0; i < items.size(); i++) {
                            Item item = (Item) items.get(i);
                            if(item.getName().equalsIgnoreCase("ListName")) {
                                groupList.add(item.getValueString());
                                break;
                            }
                        }
                        doc_group = dc_temp.getNextDocument();
                    }
                    if(groupList.size() > 0) {
                        if(log.isDebugEnabled())
                            log.debug("Groups connected to the user - " + groupList);
                        attrDef = schema.getAttributeDefinition("Groups");
                        if(attrDef != null && attrDef.isMulti()) {
                            account.put("Groups", groupList);
                        } else {
                            account.put("Groups", groupList.get(0));
                        }
                    }
                    // A document that yields no attributes is looked up again by name instead of
                    // being returned empty.
                    if(account.size() > 0) {
                        account.put("NOTEID", doc.getNoteID());
                        ro = AbstractConnector.defaultTransformObject(schema, account);
                        ro.setUuid(doc.getNoteID());
                        return ro;
                    } else {
                        Name name = session.createName(identity);
                        ro = getObjectFullName(objectType, name.getAbbreviated(), options);
                        return ro;
                    }
                } else {
                    // No document has this note ID, so the identity is abbreviated and searched by
                    // name; an identity such as CN=User/O=Unit becomes User/Unit, which
                    // getObjectFullName makes canonical again for its search.
                    Name name = session.createName(identity);
                    ro = getObjectFullName(objectType, name.getAbbreviated(), options);
                    return ro;
                }
            }
            // group formula
            else if(objectType.equalsIgnoreCase("group")) {
                // Groups are matched on ListName with an exact formula or full-text query; only
                // the first matching document is read.
                if(indxDb.equalsIgnoreCase("N")) {
                    if(log.isDebugEnabled())
                        log.debug("Before search");
                    dc = database.search("ListName = " + quoteFormula(identity));
                    if(log.isDebugEnabled())
                        log.debug("After search");
                } else if(indxDb.equalsIgnoreCase("Y")) {
                    formula = "[ListName] = " + quoteFormula(identity);
                    if(log.isDebugEnabled())
                        log.debug("Before getFTSearch");
                    dc = getFTSearch();
                    if(log.isDebugEnabled())
                        log.debug("After getFTSearch");
                }
                doc = dc.getFirstDocument();
                Vector items = null;
                Map<String, Object> group = new HashMap<String, Object>();
                Vector values = null;
                // A group name with no document is reported as not found rather than returning
                // null.
                if(doc == null) {
                    throw new ObjectNotFoundException();
                }
                items = doc.getItems();
                // NOTEID is stored before the items, so the map is never empty once a document is
                // found and the size check below always passes.
                group.put("NOTEID", doc.getNoteID());
                for(int j = 0; j < items.size(); j++) {
                    Item item = (Item) items.get(j);
                    // Numeric codes "0" to "4" become their labels; any other code leaves
                    // GroupType out of the map. modify turns the labels back into codes.
                    if(item.getName().equalsIgnoreCase("GroupType")) {
                        if(item.getValueString().equalsIgnoreCase("0"))
                            group.put(item.getName(), "Multi-purpose");
                        if(item.getValueString().equalsIgnoreCase("1"))
                            group.put(item.getName(), "Mail only");
                        if(item.getValueString().equalsIgnoreCase("2"))
                            group.put(item.getName(), "Access Control List only");
                        if(item.getValueString().equalsIgnoreCase("3"))
                            group.put(item.getName(), "Deny List only");
                        if(item.getValueString().equalsIgnoreCase("4"))
                            group.put(item.getName(), "Servers only");
                    } else if(item.getName().equalsIgnoreCase("GroupName")) {
                        group.put(item.getName(), item.getValueString());
                    } else if(item.getName().equalsIgnoreCase("ListName")) {
                        group.put(item.getName(), item.getValueString());
                    } else {
                        attrDef = schema.getAttributeDefinition(item.getName());
                        if(attrDef != null && attrDef.isMulti()) {
                            group.put(item.getName(), item.getValues());
                        } else {
                            group.put(item.getName(), item.getValueString());
                        }
                    }
                }
                if(group.size() > 0) {
                    group.put("NOTEID", doc.getNoteID());
                    ro = AbstractConnector.defaultTransformObject(schema, group);
                    ro.setUuid(doc.getNoteID());
                    return ro;
                } else {
                    throw new ObjectNotFoundException();
                }
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            // A forgot password request can pass the user name instead of a note ID
            if(4323 == e.id) {
                if(log.isDebugEnabled())
                    log.debug("Can be a forgot Password operation", e);
                // Only this Notes error id sends the identity, unchanged, to getObjectFullName as
                // a name, matching a forgot-password request that carries a user name; every other
                // Notes error becomes a ConnectorException with the Notes text.
                ro = getObjectFullName("account", identity, null);
                return ro;
            }
            throw new ConnectorException(e.text);
        } catch(ObjectNotFoundException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ObjectNotFoundException(e);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        } finally {                

            try {
                if(isSessionNew && session != null) {
                    session.recycle();
                    if(log.isDebugEnabled())
                        log.debug("Session closed successfully");
                }
            }
            catch(NotesException e) {
                if(log.isDebugEnabled())
                    log.debug("Notes Exception occured.", e);
            }
            catch(Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Exception occured.", e);
            }
        }
        return null;
    }
    /**
     * Method to test the connection to the database
     *
     * @throws ConnectorException
     */
    public void testConfiguration() throws ConnectorException {
        // Opens the session and database through init and fails when the database is not open. The
        // session is recycled in finally whether the test passed or not.
        try {
            if(log.isDebugEnabled())
                log.debug("Before init");
            init();
            // init succeeding does not prove the database exists; isOpen is the actual check.
            if(!database.isOpen()) {
                throw new ConnectorException("Could not open database.  Please check connection details.");
            }
            if(log.isDebugEnabled())
                log.debug("Database open - Test Connection successful");
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured during Test Connection.", e);
            throw new ConnectorException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured during Test Connection.", e);
            throw new ConnectorException(e);
        } finally {
            try {
                if(session != null) {
                    session.recycle();
                    if(log.isDebugEnabled())
                        log.debug("Session closed successfully");
                }
            }
            catch(NotesException e) {
                if(log.isDebugEnabled())
                    log.debug("Notes Exception occured.", e);
            }
            catch(Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Exception occured.", e);
            }
        }
    }
    /**
     * Method to add accounts to the array list for aggregation
     *
     * @throws ConnectorException
     */
    private void getAccounts() throws ConnectorException {
        // Reads one page of at most pageSize person documents from the shared collection dc into
        // accounts, keyed by abbreviated FullName. Each processed document is removed from dc with
        // deleteDocument, which in the Notes API drops it from the collection only, so the next
        // call starts again at getFirstDocument. stop is set when the collection runs out.
        try {
            Document doc = dc.getFirstDocument();
            Vector items = null;
            Map<String, Object> account = null;
            String fullName = "";
            Name name = null;
            // An empty collection ends aggregation at once with an empty page.
            if(doc == null) {
                stop = true;
                return;
            }
            // The schema is read once per page and decides the list-or-string form of every
            // attribute.
            Schema schema = getSchema("account");
            AttributeDefinition attrDef = null;
            // Trace with pageSize 3 and seven documents d1 to d7: the first call reads d1, d2 and
            // d3, advancing after d1 and d2 only, and removes all three; the second starts at d4;
            // the third reads d7, whose next document is null, so stop becomes true and that last
            // page is still returned.
            for(int i = 0; i < pageSize; i++) {
                if(dc.getCount() <= 0 || doc == null)
                    break;
                account = new HashMap<String, Object>();
                items = doc.getItems();
                for(int j = 0; j < items.size(); j++) {

                    Item item = (Item) items.get(j);
                    if(item.getName().equalsIgnoreCase("FullName")) {
                        Vector<String> vector = new Vector<String>();
                        vector = doc.getItemValue("FullName");
                        for(int k = 0; k < vector.size(); k++) {
                            // denyMembers holds the Members values of all deny groups, collected
                            // on the first page; the test is an exact, case-sensitive string match
                            // against each raw FullName value.
                            if(denyMembers.contains(vector.get(k))) {
                                if(log.isDebugEnabled())
                                    log.debug(item.getValueString() + " is disabled");
                                account.put("IIQDisabled", true);
                                break;
                            }
                        }
                        name = session.createName(item.getValueString());
                        // Example: CN=User/O=Unit becomes User/Unit, used as the FullName value
                        // and as the map key. Two documents whose names abbreviate alike leave
                        // only the later one on the page.
                        fullName = name.getAbbreviated();
                        account.put(item.getName(), fullName);
                        attrDef = schema.getAttributeDefinition("UserName");
                        if(attrDef != null && attrDef.isMulti()) {
                            account.put("UserName", item.getValues());
                        } else {
                            account.put("UserName", item.getValueString());
                        }

                    } else if(item.getName().equalsIgnoreCase("CheckPassword")) {
                        if(item.getValueString().equalsIgnoreCase("2")) {
                            if(log.isDebugEnabled())
                                log.debug("User is locked");
                            account.put("IIQLocked", true);
                        }
                        attrDef = schema.getAttributeDefinition(item.getName());
                        if(attrDef != null && attrDef.isMulti()) {
                            account.put(item.getName(), item.getValues());
                        } else {
                            account.put(item.getName(), item.getValueString());
                        }
                    } else {
                        attrDef = schema.getAttributeDefinition(item.getName());
                        if(attrDef != null && attrDef.isMulti()) {
                            account.put(item.getName(), item.getValues());
                        } else {
                            account.put(item.getName(), item.getValueString());
                        }
                    }
                }
                // An account is added only when its map is non-empty, fullName is non-empty and,
                // below, the document has a non-empty note ID.
                if(!account.isEmpty() && !fullName.equalsIgnoreCase("")) {
                    // group code
                    attrDef = schema.getAttributeDefinition("Groups");
                    // The extra membership search per person runs only when the account schema
                    // defines Groups.
                    if(attrDef != null) {

                        DocumentCollection dc_temp = null;

                        if(indxDb.equalsIgnoreCase("N")) {

                            if(log.isDebugEnabled())
                                log.debug("Before search");
                            name = session.createName(fullName);
                            dc_temp = database.search("Select Type = \"Group\" & Members = " + quoteFormula(name.getCanonical()));
                            if(log.isDebugEnabled())
                                log.debug("After search");

                        } else if(indxDb.equalsIgnoreCase("Y")) {

                            // The full-text membership query matches the abbreviated name; the
                            // formula branch above uses the canonical one.
                            formula = "[Type] = \"Group\" & [Members] = \"" + fullName + "\"";
                            if(log.isDebugEnabled())
                                log.debug("Before getFTSearch");
                            dc_temp = getFTSearch();
                            if(log.isDebugEnabled())
                                log.debug("After getFTSearch");

                        }

                        Document doc_group = dc_temp.getFirstDocument();
                        if(log.isDebugEnabled())
                            log.debug("Number of groups connected to the user " + fullName + " are - " + dc_temp.getCount());
                        items = null;
                        List<String> groupList = new ArrayList<String>();
                        while(doc_group != null) {
                            items = doc_group.getItems();
                            for(int j = 0; j < items.size(); j++) {

                                Item item = (Item) items.get(j);
                                if(item.getName().equalsIgnoreCase("ListName")) {
                                    groupList.add(item.getValueString());
                                    break;
                                }
                            }
                            doc_group = dc_temp.getNextDocument();
                        }
                        if(groupList.size() > 0) {
                            if(log.isDebugEnabled())
                                log.debug("Groups connected to the user - " + groupList);
                            // Single-valued Groups keeps only the first group found.
                            if(attrDef.isMulti()) {
                                account.put("Groups", groupList);
                            } else {
                                account.put("Groups", groupList.get(0));
                            }
                        }
                    }
                    String noteID = doc.getNoteID();
                    if(noteID != null && !noteID.equalsIgnoreCase("")) {
                        account.put("NOTEID", noteID);
                        accounts.put(fullName, account);
                    }
                }
                // doc_temp keeps the processed document so it can be removed after advancing. On
                // the last slot of the page the cursor is not advanced, so doc stays non-null and
                // the end of the collection is detected by getCount reaching 0 instead.
                Document doc_temp = doc;
                if(i < (pageSize - 1))
                    doc = dc.getNextDocument();

                try {
                    // Removal failures are only logged; a document left in dc is read again at the
                    // start of the next page.
                    if(doc_temp != null)
                        dc.deleteDocument(doc_temp);
                }
                catch(NotesException e) {
                    if(log.isDebugEnabled())
                        log.debug("Exception during dc.deleteDocument - ", e);
                }
                // stop ends the whole aggregation after this page: either the collection is empty
                // or there is no next document.
                if(dc.getCount() == 0 || doc == null) {
                    if(log.isDebugEnabled())
                        log.debug("inside if(dc.getCount() == 0)");
                    stop = true;
                    break;
                }

            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured in getAccounts() method.", e);
            throw new ConnectorException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured occured in getAccounts() method.", e);
            throw new ConnectorException(e);
        }

    }
    /**
     * Method to add groups to the array list for aggregation
     *
     * @throws GeneralException
     */
    private void getGroups() throws GeneralException {
        // Same paging scheme as getAccounts, for group documents, filling groups keyed by
        // ListName. GroupType codes become labels and the note ID is stored as NOTEID when
        // present. Errors surface as GeneralException rather than ConnectorException.
        try {
            Document doc = dc.getFirstDocument();
            Vector items = null;
            Map<String, Object> group = null;
            String listName = null;
            if(doc == null) {
                stop = true;
                return;
            }
            Schema schema = getSchema("group");
            AttributeDefinition attrDef = null;
            Vector values = null;
            for(int i = 0; i < pageSize; i++) {
                if(dc.getCount() <= 0 || doc == null)
                    break;
                items = doc.getItems();
                group = new HashMap<String, Object>();
                // NOTEID is added only when the note ID is non-empty, so the map can lack it.
                if(Util.isNotNullOrEmpty(doc.getNoteID())) {
                    group.put("NOTEID", doc.getNoteID());
                }
                for(int j = 0; j < items.size(); j++) {
                    Item item = (Item) items.get(j);
                    if(item.getName().equalsIgnoreCase("ListName")) {
                        listName = item.getValueString();
                        group.put(item.getName(), listName);
                    } else if(item.getName().equalsIgnoreCase("GroupType")) {
                        if(item.getValueString().equalsIgnoreCase("0"))
                            group.put(item.getName(), "Multi-purpose");
                        if(item.getValueString().equalsIgnoreCase("1"))
                            group.put(item.getName(), "Mail only");
                        if(item.getValueString().equalsIgnoreCase("2"))
                            group.put(item.getName(), "Access Control List only");
                        if(item.getValueString().equalsIgnoreCase("3"))
                            group.put(item.getName(), "Deny List only");
                        if(item.getValueString().equalsIgnoreCase("4"))
                            group.put(item.getName(), "Servers only");
                    } else if(item.getName().equalsIgnoreCase("GroupName")) {
                        group.put(item.getName(), item.getValueString());
                    } else {
                        attrDef = schema.getAttributeDefinition(item.getName());
                        if(attrDef != null && attrDef.isMulti()) {
                            group.put(item.getName(), item.getValues());
                        } else {
                            group.put(item.getName(), item.getValueString());
                        }
                    }
                }
                if(!group.isEmpty()) {
                    // Groups with the same ListName overwrite each other within a page.
                    groups.put(listName, group);
                }
                Document doc_temp = doc;
                if(i < (pageSize - 1))
                    doc = dc.getNextDocument();
                try {
                    // Already deleted documents are skipped before removing from the collection;
                    // removal failures are only logged.
                    if(doc_temp!=null && !doc_temp.isDeleted())
                        dc.deleteDocument(doc_temp);
                }
                catch(NotesException e) {
                    if(log.isDebugEnabled())
                        log.debug("Exception during dc.deleteDocument - ", e);
                }
                // Same end test as getAccounts: an empty collection or no next document stops the
                // run after this page.
                if(dc.getCount() == 0 || doc == null) {
                    if(log.isDebugEnabled())
                        log.debug("inside if(dc.getCount() == 0)");
                    stop = true;
                    break;
                }

            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured in getGroups() method.", e);
            throw new GeneralException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured occured in getGroups() method.", e);
            throw new GeneralException(e);
        }
    }
    /**
     * Method to add accounts or groups to the array list for aggregation
     *
     * @param objectType "account" or "group"
     * @return Map of the accounts or groups
     * @throws ConnectorException
     */
    private Map<String, Map<String, Object>> getObjectsMap(String objectType) throws ConnectorException, SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException {
        // Produces one aggregation page for the schema's object type. On the first page it builds
        // the search: for accounts it first collects every deny-group member into denyMembers,
        // then selects persons with the searchAccount formula or a default; for groups it uses
        // searchGroup or a default. Later pages only continue reading the collection left in dc,
        // so dc must not be replaced between pages.
        try {
            Schema schema = getSchema(objectType);
            // The database opened by init must still be open; aggregation fails before any search
            // otherwise.
            if(database.isOpen() == false) {
                if(log.isDebugEnabled())
                    log.debug("Could not open database");
                throw new ConnectorException("Could not open database.");
            }
            if(log.isDebugEnabled())
                log.debug("Database opened successfully");
            if(isAccount(schema)) {
                // A fresh map for every page; the previous page's map stays with the iterator that
                // was built over it.
                accounts = new HashMap<String, Map<String, Object>>();
                if(first) {
                    if(log.isDebugEnabled())
                        log.debug("inside first==true");
                    // find groups with deny groups formula
                    if(indxDb.equalsIgnoreCase("N")) {
                        // The deny-group search uses dc itself, which is then replaced by the
                        // person search below.
                        if(log.isDebugEnabled())
                            log.debug("Before search");
                        dc = database.search("Select GroupType = \"3\"");
                        if(log.isDebugEnabled())
                            log.debug("After search");
                    } else if(indxDb.equalsIgnoreCase("Y")) {
                        formula = "[GroupType] = 3";
                        if(log.isDebugEnabled())
                            log.debug("Before getFTSearch");
                        dc = getFTSearch();
                        if(log.isDebugEnabled())
                            log.debug("After getFTSearch");
                    }

                    if(log.isDebugEnabled())
                        log.debug("Number of deny groups - " + dc.getCount());
                    // denyMembers is rebuilt only on the first page and reused for every later
                    // page of the same run.
                    denyMembers = new ArrayList<String>();
                    Document doc = dc.getFirstDocument();
                    Vector items = null;
                    Vector member = null;
                    while(doc != null) {
                        items = doc.getItems();
                        for(int j = 0; j < items.size(); j++) {
                            Item i = (Item) items.get(j);
                            if(i.getName().equalsIgnoreCase("Members")) {
                                member = i.getValues();
                                for(int k = 0; k < member.size(); k++) {
                                    denyMembers.add((String) member.get(k));
                                }
                                break;
                            }
                        }
                        doc = dc.getNextDocument();
                    }
                    // A non-empty searchAccount replaces the default query entirely and must be
                    // written for the chosen mode: a selection formula when indxDb is "N", a
                    // full-text query otherwise.
                    String searchAccount = getStringAttribute("searchAccount");
                    if(indxDb.equalsIgnoreCase("N")) {
                        if(searchAccount != null && !searchAccount.equalsIgnoreCase("")) {
                            if(log.isDebugEnabled())
                                log.debug("searchAccount query - " + searchAccount);
                            dc = database.search(searchAccount);
                        } else {
                            if(log.isDebugEnabled())
                                log.debug("Before search");
                            // Default selection: documents whose Type item is Person.
                            dc = database.search("SELECT @IsMember (Type;'Person')");
                            if(log.isDebugEnabled())
                                log.debug("After search");
                        }
                    } else {
                        if(searchAccount != null && !searchAccount.equalsIgnoreCase("")) {
                            if(log.isDebugEnabled())
                                log.debug("searchAccount query - " + searchAccount);
                            formula = searchAccount;
                            dc = getFTSearch();
                        } else {
                            formula = "[Type] = \"Person\"";
                            if(log.isDebugEnabled())
                                log.debug("Before getFTSearch");
                            dc = getFTSearch();
                            if(log.isDebugEnabled())
                                log.debug("After getFTSearch");
                        }
                    }
                    // A null collection, which getFTSearch returns when the index is busy and no
                    // retry interval is set, is reported as an incorrect search formula.
                    if(dc != null) {
                        if(log.isDebugEnabled())
                            log.debug("Number of accounts - " + dc.getCount());
                        if(log.isDebugEnabled())
                            log.debug("Before getAccounts");
                        getAccounts();
                        if(log.isDebugEnabled())
                            log.debug("After getAccounts");
                        // first becomes false only after a successful first page; IterateNextPage
                        // sets it back to true once stop is reached, so the next run searches
                        // again.
                        first = false;
                        if(log.isDebugEnabled())
                            log.debug("Number of accounts in map - " + accounts.size());
                        return accounts;
                    } else {
                        if(log.isDebugEnabled())
                            log.debug("Incorrect Account Search Formula.");
                        throw new ConnectorException("Incorrect Account search formula.");
                    }
                } else {
                    if(log.isDebugEnabled())
                        log.debug("Before getAccounts");
                    getAccounts();
                    if(log.isDebugEnabled())
                        log.debug("After getAccounts");
                    if(log.isDebugEnabled())
                        log.debug("Number of accounts in map - " + accounts.size());
                    return accounts;
                }
            } else if(isGroup(schema)) {
                groups = new HashMap<String, Map<String, Object>>();
                if(first) {
                    if(log.isDebugEnabled())
                        log.debug("inside first==true");
                    // Group aggregation reads pageSize again here, on its first page only.
                    pageSize = Integer.parseInt(getRequiredStringAttribute("pageSize"));
                    String searchGroup = getStringAttribute("searchGroup");
                    if(indxDb.equalsIgnoreCase("N")) {
                        if(searchGroup != null && !searchGroup.equalsIgnoreCase("")) {
                            if(log.isDebugEnabled())
                                log.debug("searchGroup query - " + searchGroup);
                            dc = database.search(searchGroup);
                        } else {
                            if(log.isDebugEnabled())
                                log.debug("Before search");
                            // Default group selection is documents whose Form contains Group; the
                            // full-text default below asks for Form equal to Group.
                            dc = database.search("@Contains(Form; \"Group\")");
                            if(log.isDebugEnabled())
                                log.debug("After search");
                        }
                    } else {
                        if(searchGroup != null && !searchGroup.equalsIgnoreCase("")) {
                            if(log.isDebugEnabled())
                                log.debug("searchGroup query - " + searchGroup);
                            formula = searchGroup;
                            dc = getFTSearch();
                        } else {
                            formula = "[Form] = \"Group\"";
                            if(log.isDebugEnabled())
                                log.debug("Before getFTSearch");
                            dc = getFTSearch();
                            if(log.isDebugEnabled())
                                log.debug("After getFTSearch");
                        }
                    }
                    if(dc != null) {
                        if(log.isDebugEnabled())
                            log.debug("Before getGroups");
                        getGroups();
                        if(log.isDebugEnabled())
                            log.debug("After getGroups");
                        first = false;
                        if(log.isDebugEnabled())
                            log.debug("Number of groups in map - " + groups.size());
                        return groups;
                    } else {
                        if(log.isDebugEnabled())
                            log.debug("Incorrect Account Group Search Formula.");
                        throw new ConnectorException("Incorrect Account Group search formula.");
                    }
                } else {
                    if(log.isDebugEnabled())
                        log.debug("Before getGroups");
                    getGroups();
                    if(log.isDebugEnabled())
                        log.debug("After getGroups");
                    if(log.isDebugEnabled())
                        log.debug("Number of groups in map - " + groups.size());
                    return groups;
                }
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ConnectorException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        }

        // Reached only when the schema is neither account nor group.
        return null;
    }
    /**
     * Method to read the latest time when delta aggregation for accounts/groups was performed
     * @param objectType "account" or "group"
     * @return Latest time of the delta aggregation
     * @throws ConnectorException
     */
    private String readLatestTime(String objectType) throws ConnectorException {
        // Returns the saved timestamp for the object type from the application's deltaAggregation
        // map, so a delta aggregation needs an earlier full one. A missing map, or a missing key
        // for account or group, throws with a message asking for a full aggregation; any other
        // object type returns an empty string.
        String date = "";
        Map application_obj = (Map) this.getApplication().getAttributeValue(CONFIG_DELTA_AGGREGATION);
        if(application_obj != null) {
            if(log.isDebugEnabled())
                log.debug("Found map in application object.");
            if(objectType.equalsIgnoreCase("account")) {
                if(application_obj.containsKey(ATTR_ACCOUNT_DATE))
                    date = (String) application_obj.get(ATTR_ACCOUNT_DATE);
                else {
                    if(log.isDebugEnabled())
                        log.debug("Full account aggregation has not been performed yet.  No date found.");
                    throw new ConnectorException("Full account aggregation has not been performed yet.  No date found.");
                }
            } else if(objectType.equalsIgnoreCase("group")) {
                if(application_obj.containsKey(ATTR_GROUP_DATE))
                    date = (String) application_obj.get(ATTR_GROUP_DATE);
                else {
                    if(log.isDebugEnabled())
                        log.debug("Full group aggregation has not been performed yet.  No date found.");
                    throw new ConnectorException("Full group aggregation has not been performed yet.  No date found.");
                }
            }
        } else {
            if(log.isDebugEnabled())
                log.debug("Full aggregation has not been performed yet.  Please perform full aggregation first");
            throw new ConnectorException("Full aggregation has not been performed yet.  Please perform full aggregation first");
        }
        return date;
    }
    /**
     * Method to save the latest time of delta aggregation
     *
     * @param objectType "account" or "group"
     */
    private void saveLatestTime(String objectType) {
        // Stores the current local time as a 14-digit yyyyMMddHHmmss string under the type's key.
        // Full aggregation calls this before reading; delta aggregation calls it from
        // IterateDeltaNextPage after its last page. Group times are not stored during a two-phase
        // delta aggregation.
        Map<String, Object> date_map = new HashMap<String, Object>();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();
        String date = dateFormat.format(cal.getTime());
        Map application_obj = (Map) this.getApplication().getAttributeValue(CONFIG_DELTA_AGGREGATION);
        if(objectType.equalsIgnoreCase("account")) {
            if(application_obj != null && application_obj.containsKey(ATTR_GROUP_DATE))
                date_map.put(ATTR_GROUP_DATE, (String) application_obj.get(ATTR_GROUP_DATE));
            date_map.put(ATTR_ACCOUNT_DATE, date);
            // setAttribute replaces the whole deltaAggregation map, which is why the other type's
            // date is copied in first.
            this.getApplication().setAttribute(CONFIG_DELTA_AGGREGATION, date_map);
        } else if(objectType.equalsIgnoreCase("group") && !twoPhaseDeltaAgg) {
            if(application_obj != null && application_obj.containsKey(ATTR_ACCOUNT_DATE))
                date_map.put(ATTR_ACCOUNT_DATE, (String) application_obj.get(ATTR_ACCOUNT_DATE));
            date_map.put(ATTR_GROUP_DATE, date);
            this.getApplication().setAttribute(CONFIG_DELTA_AGGREGATION, date_map);
        }
    }
    /**
     * Method to start a full or delta aggregation of accounts or groups
     *
     * @param objectType "account" or "group"
     * @param filter
     * @param options
     * @return CloseableIterator of the aggregated objects
     * @throws ConnectorException
     */
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        // Starts an aggregation. On the first call of a run it opens the session and clears stop.
        // Delta mode asks the IQService for the note IDs of changed documents and loads the first
        // batch with getDeltaData; full mode saves the current time and loads the first page with
        // getObjectsMap. The returned PagingIterator then pulls further pages through the shared
        // it field.
        _filter = filter;
        Schema schema = null;
        // first is true on a new instance and after a finished run; when it is false, init is
        // skipped and the existing session and collection are reused.
        if(first) {
            if(log.isDebugEnabled())
                log.debug("Before init");
            init();
            stop = false;
        }

        // Both flags stay on the instance because PagingIterator and saveLatestTime read them on
        // later calls.
        isDeltaAgg = Util.getBoolean(options, CONFIG_DELTA_AGGREGATION);
        twoPhaseDeltaAgg = Util.getBoolean(options, ARG_TWO_PHASE_DELTA_AGG);
        if(isDeltaAgg) {
            try {
                if(log.isDebugEnabled())
                    log.debug("Inside isDeltaAgg");
                String date = readLatestTime(objectType);
                if(log.isDebugEnabled())
                    log.debug("After readLatestTime");
                Map<String, Object> application = new HashMap<String, Object>(getAttributes());
                // The application attributes are copied so the password can be replaced with its
                // encoded form without changing the connector's own attributes.
                if(application.get("password") != null) {
                    // encode password into encoded_value
                    String encoded_value = RPCService.encode(application.get("password").toString());
                    // replace the plain password with the encoded value
                    application.put("password", encoded_value);
                }
                if(date != null) {
                    if(log.isDebugEnabled())
                        log.debug("date - " + date);
                    // The saved timestamp travels as the date entry of the Application map in the
                    // deltaAggregation request.
                    application.put("date", date);
                }
                Map<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put("Application", application);
                if(log.isDebugEnabled())
                    log.debug("Before getService();");
                RPCService service = getService();
                if(log.isDebugEnabled())
                    log.debug("After getService();");
                // The request names the connector service and the deltaAggregation method; the
                // whole Application map is its data.
                RpcRequest request = new RpcRequest(RPC_SERVICE, "deltaAggregation", dataMap);
                if(log.isDebugEnabled())
                    log.debug("Before service.execute(request);");
                RpcResponse response = service.execute(request);
                if(log.isDebugEnabled())
                    log.debug("After service.execute(request);");
                // processResponse throws when the service reported errors, so a failed delta query
                // never reaches getDeltaData.
                processResponse(response);
                if(log.isDebugEnabled())
                    log.debug("After processResponse");
                Map<String, Object> responseMap = response.getResultAttributes();
                if(responseMap != null) {
                    if(log.isDebugEnabled())
                        log.debug("Inside responseMap != null");
                    // noteIDs holds decimal note IDs as Integers; getDeltaData consumes them in
                    // batches and removes each one as it goes.
                    noteIDs = (List<Integer>) responseMap.get("noteIDs");
                    if(noteIDs != null) {
                        if(log.isDebugEnabled())
                            log.debug("Before getDeltaData");
                        it = getDeltaData(objectType).values().iterator();
                        if(log.isDebugEnabled())
                            log.debug("After getDeltaData");
                    } else {
                        if(log.isDebugEnabled())
                            log.debug("noteIDs == null");
                        // No note IDs means nothing to report: an empty iterator is returned and
                        // stop is set, so the first hasNext ends the run through
                        // IterateDeltaNextPage, which also saves the new time.
                        accounts.clear();
                        it = new ArrayList<Map<String, Object>>(accounts.values()).iterator();
                        stop = true;
                    }
                }
            } catch(Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Exception occurred - ", e);
                throw new ConnectorException(e);
            }
        } else {
            try {
                // The start time is saved before reading, so the next delta aggregation looks for
                // changes made after this run began.
                saveLatestTime(objectType);
                if(log.isDebugEnabled())
                    log.debug("Before getObjectsMap");
                // The first page is copied into a list, so removing entries through this iterator
                // does not touch the accounts or groups map.
                it = new ArrayList<Map<String, Object>>(getObjectsMap(objectType).values()).iterator();
                if(log.isDebugEnabled())
                    log.debug("After getObjectsMap");
            } catch(Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Exception occurred - ", e);
                throw new ConnectorException(e);
            }
        }
        if(log.isDebugEnabled())
            log.debug("Before getSchema");
        // The schema handed to PagingIterator decides how each map is turned into a
        // ResourceObject.
        schema = getSchema(objectType);
        if(log.isDebugEnabled())
            log.debug("After getSchema");
        // PagingIterator pages through the connector's it field, which the code above has just
        // set.
        return new PagingIterator(it, schema);
    }

    /**
     * Method to read a batch of changed or deleted accounts or groups for delta aggregation
     *
     * @param objectType "account" or "group"
     * @return Map of the accounts or groups of the batch
     * @throws ConnectorException
     */
    private Map<String, Map<String, Object>> getDeltaData(String objectType) throws ConnectorException {
        // Reads up to pageSize documents named by noteIDs. Each ID is turned into a hexadecimal
        // note ID and fetched; a missing document becomes a deletion entry carrying that ID, while
        // a document whose Form is exactly Person or Group is read like getObject does, with
        // memberships and the disabled and locked flags. Every fetched ID is removed from noteIDs,
        // and stop is set once the list is exhausted.
        try {
            if(log.isDebugEnabled())
                log.debug("Inside getDeltaData");
            Document doc = null;
            int noteID = 0;
            int i = 0;
            String noteIDString = "";
            Schema schema = getSchema(objectType);
            AttributeDefinition attrDef = null;
            Vector form_vector = null;
            ListIterator iterate = null;
            Vector items = null;
            List<String> groupList = new ArrayList<String>();
            if(objectType.equalsIgnoreCase("account")) {
                DocumentCollection dc_temp = null;
                Name name = null;
                Vector form_account = new Vector();
                form_account.add("Person");
                Map<String, Object> account = null;
                Item item = null;
                account = new HashMap<String, Object>();
                int k = 0;
                // The loop bound relies on accounts being empty at the start of a batch;
                // PagingIterator.next removes each entry it returns through the values iterator,
                // which empties the map as the page is consumed.
                iterate = noteIDs.listIterator();
                while(iterate.hasNext() && accounts.size() < pageSize) {
                    if(log.isDebugEnabled())
                        log.debug("Inside while loop");
                    noteID = (Integer) iterate.next();
                    if(log.isDebugEnabled())
                        log.debug("noteID - " + noteID);
                    // Example: note ID 2310 becomes 906, the hexadecimal form getDocumentByID
                    // expects.
                    noteIDString = Integer.toHexString(noteID);
                    if(log.isDebugEnabled())
                        log.debug("noteIDString - " + noteIDString);
                    try {
                        doc = database.getDocumentByID(noteIDString);
                    } catch(NotesException e) {
                        // On this message the session is reopened through init and the fetch is
                        // tried once more; any other Notes error ends the batch. The group branch
                        // below has no such retry.
                        if(e.text.contains("Session closed due to communications failure")) {
                            // session timeout
                            init();
                            doc = database.getDocumentByID(noteIDString);
                        } else {
                            throw e;
                        }
                    }

                    account = new HashMap<String, Object>();
                    if(doc != null) {
                        if(log.isDebugEnabled())
                            log.debug("Inside doc != null");
                        form_vector = doc.getItemValue("Form");
                        // Vector.equals compares element by element, so only documents whose Form
                        // item holds exactly the single value Person are read; other documents
                        // produce no entry, though their ID is still consumed.
                        if(form_vector.equals(form_account)) {
                            if(log.isDebugEnabled())
                                log.debug("Inside formAccount");
                            items = doc.getItems();
                            for(int j = 0; j < items.size(); j++) {
                                item = (Item) items.get(j);
                                if(item.getName().equalsIgnoreCase("FullName")) {
                                    name = session.createName(item.getValueString());
                                    userFullName = null;
                                    userFullName = name.getAbbreviated();
                                    account.put(item.getName(), userFullName);
                                    attrDef = schema.getAttributeDefinition("UserName");
                                    if(attrDef != null && attrDef.isMulti()) {
                                        account.put("UserName", item.getValues());
                                    } else {
                                        account.put("UserName", item.getValueString());
                                    }
                                    vectorFullName = new Vector<String>();
                                    vectorFullName = doc.getItemValue("FullName");
                                    if(log.isDebugEnabled())
                                        log.debug("userFullName - " + userFullName);
                                    for(k = 0; k < vectorFullName.size(); k++) {

                                        // checkIfDisabled replaces the shared dc field; the first
                                        // FullName value found in a deny group marks the account
                                        // disabled.
                                        if(checkIfDisabled(vectorFullName.get(k)) > 0) {
                                            account.put("IIQDisabled", true);
                                            if(log.isDebugEnabled())
                                                log.debug("User is disabled");
                                            break;
                                        }
                                    }
                                } else if(item.getName().equalsIgnoreCase("CheckPassword")) {
                                    if(item.getValueString().equalsIgnoreCase("2")) {
                                        if(log.isDebugEnabled())
                                            log.debug("Account is locked");
                                        account.put("IIQLocked", true);
                                    }
                                    attrDef = schema.getAttributeDefinition(item.getName());
                                    if(attrDef != null && attrDef.isMulti()) {
                                        account.put(item.getName(), item.getValues());
                                    } else {
                                        account.put(item.getName(), item.getValueString());
                                    }
                                } else {
                                    attrDef = schema.getAttributeDefinition(item.getName());
                                    if(attrDef != null && attrDef.isMulti()) {
                                        account.put(item.getName(), item.getValues());
                                    } else {
                                        account.put(item.getName(), item.getValueString());
                                    }
                                }
                            }
                            // group formula
                            if(indxDb.equalsIgnoreCase("N")) {
                                if(log.isDebugEnabled())
                                    log.debug("Before search");
                                name = session.createName(userFullName);
                                dc_temp = database.search("Select Type = \"Group\" & Members = " + quoteFormula(name.getCanonical()));
                                if(log.isDebugEnabled())
                                    log.debug("After search");
                            } else if(indxDb.equalsIgnoreCase("Y")) {
                                formula = "[Type] = \"Group\" & [Members] = \"" + userFullName + "\"";
                                if(log.isDebugEnabled())
                                    log.debug("Before getFTSearch");
                                dc_temp = getFTSearch();
                                if(log.isDebugEnabled())
                                    log.debug("After getFTSearch");
                            }

                            if(log.isDebugEnabled())
                                log.debug("Number of groups connected to the user - " + dc_temp.getCount());
                            Document doc_group = dc_temp.getFirstDocument();
                            items = null;
                            groupList.clear();
                            while(doc_group != null) {
                                items = doc_group.getItems();
                                for(int m = 0; m < items.size(); m++) {
                                    item = (Item) items.get(m);
                                    if(item.getName().equalsIgnoreCase("ListName")) {
                                        groupList.add(item.getValueString());
                                        break;
                                    }
                                }
                                doc_group = dc_temp.getNextDocument();
                            }
                            if(groupList.size() > 0) {
                                if(log.isDebugEnabled())
                                    log.debug("Groups connected to the user - " + groupList);
                                attrDef = schema.getAttributeDefinition("Groups");
                                if(attrDef != null && attrDef.isMulti()) {
                                    // A copy is stored because the same groupList object is
                                    // cleared and refilled for the next document.
                                    account.put("Groups", new ArrayList<String>(groupList));
                                } else {
                                    account.put("Groups", groupList.get(0));
                                }
                            }

                            if(account.size() > 0) {
                                account.put("NOTEID", doc.getNoteID());
                                // Changed accounts are keyed by note ID here, not by abbreviated
                                // name as in full aggregation.
                                accounts.put(doc.getNoteID(), account);
                            } else
                                throw new ObjectNotFoundException();
                        }
                    } else {
                        if(log.isDebugEnabled())
                            log.debug("Inside doc == null");
                        // A note ID that no longer resolves to a document is reported as deleted;
                        // PagingIterator.next turns this entry into a delete marker.
                        account.put("NOTEID", noteIDString);
                        account.put("isDeleted", true);
                        accounts.put(noteIDString, account);
                    }
                    // Removing the consumed ID makes the next batch resume at the first unread ID.
                    iterate.remove();
                }
                if(!iterate.hasNext()) {
                    if(log.isDebugEnabled())
                        log.debug("Before stop = true");
                    stop = true;
                }
                // first is cleared so a later iterateObjects call does not rerun init in the
                // middle of a delta run.
                first = false;
                return accounts;
            }
            // group formula
            else if(objectType.equalsIgnoreCase("group")) {

                // The groups map is cleared explicitly for each batch, so the pageSize bound
                // counts only this batch.
                groups.clear();
                Vector form_group = new Vector();
                form_group.add("Group");
                Map<String, Object> group = new HashMap<String, Object>();
                doc = null;
                Item item = null;
                String listName = "";
                Vector values = null;
                iterate = noteIDs.listIterator();
                while(iterate.hasNext() && groups.size() < pageSize) {
                    if(log.isDebugEnabled())
                        log.debug("Inside while loop");
                    noteID = (Integer) iterate.next();
                    if(log.isDebugEnabled())
                        log.debug("noteID - " + noteID);
                    noteIDString = Integer.toHexString(noteID);
                    if(log.isDebugEnabled())
                        log.debug("noteIDString - " + noteIDString);
                    // Unlike the account branch, a lost session is not reopened here; the
                    // NotesException ends the batch.
                    doc = database.getDocumentByID(noteIDString);
                    if(log.isDebugEnabled())
                        log.debug("After getDocumentByID");
                    group = new HashMap<String, Object>();
                    if(doc != null) {
                        if(log.isDebugEnabled())
                            log.debug("After doc != null");
                        form_vector = doc.getItemValue("Form");
                        if(form_vector.equals(form_group)) {
                            items = doc.getItems();
                            group.put("NOTEID", doc.getNoteID());
                            for(int j = 0; j < items.size(); j++) {
                                item = (Item) items.get(j);
                                if(item.getName().equalsIgnoreCase("ListName")) {
                                    listName = item.getValueString();
                                    if(log.isDebugEnabled())
                                        log.debug("listName - " + listName);
                                    group.put(item.getName(), listName);
                                } else if(item.getName().equalsIgnoreCase("GroupType")) {
                                    if(item.getValueString().equalsIgnoreCase("0"))
                                        group.put(item.getName(), "Multi-purpose");
                                    if(item.getValueString().equalsIgnoreCase("1"))
                                        group.put(item.getName(), "Mail only");
                                    if(item.getValueString().equalsIgnoreCase("2"))
                                        group.put(item.getName(), "Access Control List only");
                                    if(item.getValueString().equalsIgnoreCase("3"))
                                        group.put(item.getName(), "Deny List only");
                                    if(item.getValueString().equalsIgnoreCase("4"))
                                        group.put(item.getName(), "Servers only");
                                } else if(item.getName().equalsIgnoreCase("GroupName")) {
                                    group.put(item.getName(), item.getValueString());
                                } else {
                                    attrDef = schema.getAttributeDefinition(item.getName());
                                    if(attrDef != null && attrDef.isMulti()) {
                                        group.put(item.getName(), item.getValues());
                                    } else {
                                        group.put(item.getName(), item.getValueString());
                                    }
                                }
                            }
                            // Live groups are keyed by ListName; deleted ones are keyed by
                            // hexadecimal note ID below.
                            groups.put(listName, group);
                        }
                    } else {
                        if(log.isDebugEnabled())
                            log.debug("Inside doc == null");
                        group.put("NOTEID", noteIDString);
                        group.put("isDeleted", true);
                        groups.put(noteIDString, group);
                    }
                    iterate.remove();
                }
                if(!iterate.hasNext()) {
                    if(log.isDebugEnabled())
                        log.debug("Before stop == true");
                    stop = true;
                }
                first = false;
                return groups;
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            if(4323 == e.id && log.isDebugEnabled()) {

                log.debug("Can be a forgot Password operation", e);
            }
            throw new ConnectorException(e.text);
        } catch(ObjectNotFoundException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ObjectNotFoundException(e);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        }
        return null;
    }
    /**
     * Method to check if a user is disabled/enabled
     *
     * @param userName The name of the user to be checked
     * @return Returns the number of deny groups the user is a member of
     * @throws ConnectorException
     */
    public int checkIfDisabled(String userName) throws Exception {
        // Counts the deny groups, GroupType 3, whose Members contain the user's canonical name;
        // any count above 0 means disabled. It always uses formula search and stores the result in
        // the shared dc field, replacing whatever collection was there.
        Name name = null;
        int count = 0;
        try {
            if(log.isDebugEnabled())
                log.debug("Before createName");
            name = session.createName(userName);
            if(log.isDebugEnabled())
                log.debug("After createName");
            dc = database.search("Select GroupType = \"3\" & Members = " + quoteFormula(name.getCanonical()));
            if(log.isDebugEnabled())
                log.debug("After searching if user is a part of deny group");
            count = dc.getCount();
            return count;
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Inside NotesException", e);
            throw new ConnectorException(e);
        }
    }
    /**
     * Method to authenticate a user
     *
     * @param userName The account ID of the user to authenticate.
     * @param password The password of the user to authenticate.
     * @return ResourceObject object
     * @throws ConnectorException
     */
    public ResourceObject authenticate(String userName, String password) throws ConnectorException, ObjectNotFoundException, SchemaNotDefinedException {
        // Authenticates by opening a Notes session with the user's own name and password, so a
        // wrong password fails in createSession and surfaces as AuthenticationFailedException. The
        // new session replaces the connector's session; the user is rejected when in any deny
        // group, and otherwise the person document's note ID is handed to getObject. The session
        // is recycled on every path.
        Document doc = null;
        Map<String, Object> account = new HashMap<String, Object>();
        String noteID = null;
        try {
            // Only the settings this path needs are read; init is not called, so pageSize and the
            // admin credentials are not loaded here.
            hostName = getRequiredStringAttribute("hostName");
            session = NotesFactory.createSession(hostName, userName, password);
            if(log.isDebugEnabled())
                log.debug("Session for user " + userName + "created successfully");
            indxDb = getRequiredStringAttribute("indxDb");
            dbName = getRequiredStringAttribute("dbName");
            serverName = getRequiredStringAttribute("serverName");
            database = session.getDatabase(serverName, dbName);
            int count = checkIfDisabled(userName);

            if(count > 0) {
                if(log.isDebugEnabled())
                    log.debug("The user is disabled.  Cannot login into IIQ");
                throw new AuthenticationFailedException("The user is disabled.  Cannot login into IIQ");
            }

            if(log.isDebugEnabled())
                log.debug("Before search");
            Name name = session.createName(userName);
            dc = database.search("FullName = " + quoteFormula(name.getCanonical()));
            if(log.isDebugEnabled())
                log.debug("After search");
            doc = dc.getFirstDocument();
            if(doc != null) {
                if(log.isDebugEnabled())
                    log.debug("After doc != null");
                noteID = doc.getNoteID();
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            recycleSession();
            throw new AuthenticationFailedException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            recycleSession();
            throw new AuthenticationFailedException(e);
        }
        try {
            // getObject finds a valid session and therefore does not recycle it; this finally
            // does.
            return this.getObject("account", noteID, null);
        } finally {
            recycleSession();
        }

    }
    /**
     * Method to recycle the current session
     */
    private void recycleSession() {
        // Recycles the session if there is one, logging and swallowing Notes errors; the field
        // keeps its reference afterwards.
        try {
            if(session != null) {
                session.recycle();
                if(log.isDebugEnabled())
                    log.debug("Session closed successfully");
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
        }
    }
    /**
     * Method to unlock an account
     *
     * @param account AccountRequest containing the account to be unlocked
     * @throws ConnectorException
     */
    private void unlock(AccountRequest account) throws ConnectorException {
        // Unlocks by writing "1" to the CheckPassword item of the document whose note ID is the
        // native identity; the readers treat "2" as locked. A missing document or a failed save
        // fails the request.
        try {

            Document doc = database.getDocumentByID(account.getNativeIdentity());
            if(doc == null) {
                if(log.isDebugEnabled())
                    log.debug("Document not found");
                throw new ConnectorException("Document does not exist.");
            }
            doc.replaceItemValue("CheckPassword", "1");
            if(!doc.save()) {
                if(log.isDebugEnabled())
                    log.debug("Failed to save document");
                throw new ConnectorException("Failed to save document, unlock failed.");
            }
            if(log.isDebugEnabled())
                log.debug("Unlock successful");

        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ConnectorException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        }
    }

    /**
     * Method to create an account or group
     *
     * @param object AbstractRequest containing the account or group details
     * @throws ConnectorException
     */
    private void create(AbstractRequest object) throws ConnectorException {
        // Creates a group or registers a user. The group branch uses only ListName. The account
        // branch copies each recognised attribute request into a local, records its name in
        // createAttributes so modify skips it, configures a Registration and calls
        // registerNewUser. An empty string means the setting was not given; attribute names are
        // matched case-insensitively.
        String server = "", certIDFile = "", idType = "", minPasswordLen = "", northAmerican = "";
        String roamingUser = "", expirePeriod = "", registrationLog = "", storeIDinAddressbook = "";
        String createMailDb = "", idFilePath = "", lastName = "", mailServer = "", firstName = "";
        String middleInitial = "", mailFile = "", uniqueShortName = "", mailInternetAddress = "";
        String mailSystem = "", mailTemplateName = "", policyName = "";
        String storeIDinMailFile = "", synchInternetPassword = "";
        String mailForwardingAddress = "", mailACLManager = "";
        String shortName = "", mailOwnerAccess = "", mailQuotaSizeLimit = "", mailQuotaWarningThreshold = "", isCAEnabled = "", certName = "";
        String roamingCleanupPeriod = "", roamingCleanupSetting = "",roamingServer="",roamingSubdir="";
        Registration registration = null;
        createAttributes = new ArrayList<String>();
        String certPassword = "", userIDFilePassword = "";
        List<String> mailReplica = new ArrayList<String>();
        Vector<String> mailReplicaServer = new Vector<String>();
        List<String> group = new ArrayList<String>();

        try {
            final List<AttributeRequest> attrRequests = object.getAttributeRequests();
            // create group
            if(object.isGroupRequest()) {
                String groupName = "";
                // A request with no attribute requests is rejected before anything is created.
                if(Util.size(attrRequests) == 0) {
                    throw new Exception("ObjectRequest for [" + object.getApplication() + "] did not have any attribute requests.");
                } else {
                    for(AttributeRequest attrRequest : attrRequests) {
                        if(attrRequest.getName().equalsIgnoreCase("ListName")) {
                            createAttributes.add(attrRequest.getName());
                            groupName = (String) attrRequest.getValue();
                            break;
                        }
                    }
                }
                // Without a ListName value nothing is created and no error is raised.
                if(!groupName.equalsIgnoreCase("")) {
                    AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                    if(log.isDebugEnabled())
                        log.debug("AdministrationProcess created successfully");
                    Vector<String> v = new Vector<String>();
                    // The group is requested with one empty-string member through the
                    // administration process; its other attributes are written afterwards by
                    // modify, which provision calls after every Create.
                    v.add("");
                    adminProcess.addGroupMembers(groupName, v);
                    if(log.isDebugEnabled())
                        log.debug("After Add Group");
                }

            } else {
                // create user
                if(Util.size(attrRequests) == 0) {
                    throw new Exception("AccountRequest for [" + object.getApplication() + "] did not have any attribute requests.");
                } else {
                    for(AttributeRequest attrRequest : attrRequests) {
                        if(attrRequest.getName().equalsIgnoreCase("Groups")) {
                            Object value = attrRequest.getValue();
                            // Groups may arrive as a list or a single string; a single value is
                            // added to the local list, which later becomes the registration's
                            // group list.
                            if(value instanceof List)
                                group = (List<String>) value;
                            else
                                group.add((String) value);
                            if(log.isDebugEnabled())
                                log.debug("group - " + group);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("FullName")) {
                            // userFullName is set from the request so provision can read the new
                            // account back by name afterwards.
                            userFullName = (String)attrRequest.getValue();
                            createAttributes.add(attrRequest.getName());
                            if(log.isDebugEnabled())
                                log.debug("userFullName - " + userFullName);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("ServerName")) {
                            createAttributes.add(attrRequest.getName());
                            server = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("server - " + server);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("CertifierIDFile")) {
                            createAttributes.add(attrRequest.getName());
                            certIDFile = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("certIDFile - " + certIDFile);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("IDType")) {
                            createAttributes.add(attrRequest.getName());
                            idType = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("idType - " + idType);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MinimumPasswordLength")) {
                            createAttributes.add(attrRequest.getName());
                            minPasswordLen = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("minPasswordLen - " + minPasswordLen);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("IDFileIsNorthAmerican")) {
                            createAttributes.add(attrRequest.getName());
                            northAmerican = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("northAmerican - " + northAmerican);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("RoamingUser")) {
                            createAttributes.add(attrRequest.getName());
                            roamingUser = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("roamingUser - " + roamingUser);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("ExpirationPeriod")) {
                            createAttributes.add(attrRequest.getName());
                            expirePeriod = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("expirationPeriod - " + expirePeriod);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("RegistrationLog")) {
                            createAttributes.add(attrRequest.getName());
                            registrationLog = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("registrationLog - " + registrationLog);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("StoreIDInAddressbook")) {
                            createAttributes.add(attrRequest.getName());
                            storeIDinAddressbook = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("storeIDinAddressbook - " + storeIDinAddressbook);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("CreateMailDatabase")) {
                            createAttributes.add(attrRequest.getName());
                            createMailDb = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("createMailDb - " + createMailDb);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("IDFilePath")) {
                            createAttributes.add(attrRequest.getName());
                            idFilePath = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("idFilePath - " + idFilePath);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("LastName")) {
                            createAttributes.add(attrRequest.getName());
                            lastName = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("lastName - " + lastName);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailServer")) {
                            createAttributes.add(attrRequest.getName());
                            mailServer = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailServer - " + mailServer);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailReplicaServer")) {
                            createAttributes.add(attrRequest.getName());
                            Object obj = attrRequest.getValue();
                            if(obj instanceof List)
                                mailReplica = (List<String>) attrRequest.getValue();
                            else if(obj instanceof String)
                                mailReplica.add((String) attrRequest.getValue());
                            // Mail replicas may be a list or one string; they are copied into the
                            // Vector that Registration takes.
                            mailReplicaServer = new Vector<String>(mailReplica);
                            if(log.isDebugEnabled())
                                log.debug("mailReplicaServer - " + mailReplicaServer);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("FirstName")) {
                            createAttributes.add(attrRequest.getName());
                            firstName = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("firstName - " + firstName);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MiddleInitial")) {
                            createAttributes.add(attrRequest.getName());
                            middleInitial = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("middleInitial - " + middleInitial);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("CertifierPassword")) {
                            createAttributes.add(attrRequest.getName());
                            certPassword = (String) attrRequest.getValue();
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailFileName")) {
                            createAttributes.add(attrRequest.getName());
                            mailFile = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailFile - " + mailFile);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("EnforceUniqueShortName")) {
                            createAttributes.add(attrRequest.getName());
                            uniqueShortName = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("uniqueShortName - " + uniqueShortName);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailInternetAddress")) {
                            createAttributes.add(attrRequest.getName());
                            mailInternetAddress = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailInternetAddress - " + mailInternetAddress);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailSystem")) {
                            createAttributes.add(attrRequest.getName());
                            mailSystem = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailSystem - " + mailSystem);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailTemplateName")) {
                            createAttributes.add(attrRequest.getName());
                            mailTemplateName = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailTemplateName - " + mailTemplateName);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("Policy") || attrRequest.getName().equalsIgnoreCase("PolicyName")) {
                            createAttributes.add(attrRequest.getName());
                            policyName = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("policyName - " + policyName);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("SynchInternetPassword")) {
                            createAttributes.add(attrRequest.getName());
                            synchInternetPassword = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("synchInternetPassword - " + synchInternetPassword);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("StoreIDInMailFile")) {
                            createAttributes.add(attrRequest.getName());
                            storeIDinMailFile = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("storeIDinMailFile - " + storeIDinMailFile);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("UserIDFilePassword")) {
                            createAttributes.add(attrRequest.getName());
                            userIDFilePassword = (String) attrRequest.getValue();
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailForwardingAddress")) {
                            createAttributes.add(attrRequest.getName());
                            mailForwardingAddress = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailForwardingAddress - " + mailForwardingAddress);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailACLManager")) {
                            createAttributes.add(attrRequest.getName());
                            mailACLManager = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailACLManager - " + mailACLManager);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailOwnerAccess")) {
                            createAttributes.add(attrRequest.getName());
                            mailOwnerAccess = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailOwnerAccess - " + mailOwnerAccess);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailQuotaSizeLimit")) {
                            createAttributes.add(attrRequest.getName());
                            mailQuotaSizeLimit = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailOwnerAccess - " + mailQuotaSizeLimit);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("MailQuotaWarningThreshold")) {
                            createAttributes.add(attrRequest.getName());
                            mailQuotaWarningThreshold = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("mailQuotaWarningThreshold - " + mailQuotaWarningThreshold);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("ShortName")) {
                            createAttributes.add(attrRequest.getName());
                            shortName = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("shortName - " + shortName);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("UseCAProcess")) {
                            createAttributes.add(attrRequest.getName());
                            isCAEnabled = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("isCAEnabled - " + isCAEnabled);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("CertifierName")) {
                            createAttributes.add(attrRequest.getName());
                            certName = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("certName - " + certName);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("RoamingCleanupPeriod")) {
                            createAttributes.add(attrRequest.getName());
                            roamingCleanupPeriod = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("roamingCleanupPeriod - " + roamingCleanupPeriod);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("RoamingCleanupSetting")) {
                            createAttributes.add(attrRequest.getName());
                            roamingCleanupSetting = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("roamingCleanupSetting - " + roamingCleanupSetting);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("RoamingServer")) {
                            createAttributes.add(attrRequest.getName());
                            roamingServer = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("roamingServer - " + roamingServer);
                        }
                        if(attrRequest.getName().equalsIgnoreCase("RoamingSubdir")) {
                            createAttributes.add(attrRequest.getName());
                            roamingSubdir = (String) attrRequest.getValue();
                            if(log.isDebugEnabled())
                                log.debug("roamingSubdir - " + roamingSubdir);
                        }
                    }
                }

                // The Registration object collects every setting below before the single
                // registerNewUser call.
                registration = session.createRegistration();
                if(!mailACLManager.equalsIgnoreCase("")) {
                    registration.setMailACLManager(mailACLManager);
                }
                if(!mailOwnerAccess.equalsIgnoreCase("")) {
                    // Mail owner access words map to fixed codes: MANAGER 0, DESIGNER 1, EDITOR 2;
                    // any other word leaves the registration default.
                    if(mailOwnerAccess.equalsIgnoreCase("DESIGNER")) {
                        registration.setMailOwnerAccess(1);
                    }
                    if(mailOwnerAccess.equalsIgnoreCase("MANAGER")) {
                        registration.setMailOwnerAccess(0);
                    }
                    if(mailOwnerAccess.equalsIgnoreCase("EDITOR")) {
                        registration.setMailOwnerAccess(2);
                    }
                }
                if(!group.isEmpty()) {
                    registration.setGroupList(new Vector<String>(group));
                }
                if(!mailQuotaSizeLimit.equalsIgnoreCase("")) {
                    // A non-numeric quota aborts creation with a NumberFormatException, wrapped by
                    // the general catch below.
                    registration.setMailQuotaSizeLimit(Integer.parseInt(mailQuotaSizeLimit));
                }
                if(!mailQuotaWarningThreshold.equalsIgnoreCase("")) {
                    registration.setMailQuotaWarningThreshold(Integer.parseInt(mailQuotaWarningThreshold));
                }
                if(!shortName.equalsIgnoreCase("")) {
                    registration.setShortName(shortName);
                }

                // Flag options are turned on only by "Y" in any case; any other value leaves the
                // registration default.
                if(storeIDinMailFile.equalsIgnoreCase("Y")) {
                    registration.setStoreIDInMailfile(true);
                }
                if(synchInternetPassword.equalsIgnoreCase("Y")) {
                    registration.setSynchInternetPassword(true);
                }
                if(!policyName.equalsIgnoreCase("")) {
                    registration.setPolicyName(policyName);
                }
                if(!mailTemplateName.equalsIgnoreCase("")) {
                    registration.setMailTemplateName(mailTemplateName);
                }
                // Mail system names map to codes 0 to 6 in the order NOTES, POP, IMAP, INOTES,
                // INTERNET, OTHER, NONE. An empty value uses 6, the same as NONE, and an unknown
                // name sets nothing.
                if(!mailSystem.equalsIgnoreCase("")) {
                    if(mailSystem.equalsIgnoreCase("NOTES")) {
                        registration.setMailSystem(0);
                    }
                    if(mailSystem.equalsIgnoreCase("POP")) {
                        registration.setMailSystem(1);
                    }
                    if(mailSystem.equalsIgnoreCase("IMAP")) {
                        registration.setMailSystem(2);
                    }
                    if(mailSystem.equalsIgnoreCase("INOTES")) {
                        registration.setMailSystem(3);
                    }
                    if(mailSystem.equalsIgnoreCase("INTERNET")) {
                        registration.setMailSystem(4);
                    }
                    if(mailSystem.equalsIgnoreCase("OTHER")) {
                        registration.setMailSystem(5);
                    }
                    if(mailSystem.equalsIgnoreCase("NONE")) {
                        registration.setMailSystem(6);
                    }
                } else {
                    registration.setMailSystem(6);
                }
                if(!mailInternetAddress.equalsIgnoreCase("")) {
                    registration.setMailInternetAddress(mailInternetAddress);
                }
                if(uniqueShortName.equalsIgnoreCase("Y")) {
                    registration.setEnforceUniqueShortName(true);
                }
                if(createMailDb.equalsIgnoreCase("Y")) {
                    registration.setCreateMailDb(true);
                }
                if(storeIDinAddressbook.equalsIgnoreCase("Y")) {
                    registration.setStoreIDInAddressBook(true);
                }
                if(!registrationLog.equalsIgnoreCase("")) {
                    registration.setRegistrationLog(registrationLog);
                }
                if(!expirePeriod.equalsIgnoreCase("")) {
                    // Expiration is the current date moved forward by expirePeriod years: "2"
                    // gives an ID that expires two years from now.
                    DateTime date = session.createDateTime("Today");
                    date.setNow();
                    date.adjustYear(Integer.parseInt(expirePeriod));
                    registration.setExpiration(date);
                }
                // Roaming options apply only when RoamingUser is "Y". Cleanup setting names map to
                // 0 to 3; a non-empty cleanup period then always sets 1, the same as CLEANUP EVERY
                // N DAYS, overriding any setting chosen by name.
                if(roamingUser.equalsIgnoreCase("Y")) {
                    registration.setRoamingUser(true);
                    if (!roamingCleanupSetting.equalsIgnoreCase("")) {
                        if (roamingCleanupSetting.equalsIgnoreCase("NEVER CLEANUP"))
                        {
                            registration.setRoamingCleanupSetting(0);
                        }
                        else if (roamingCleanupSetting.equalsIgnoreCase("CLEANUP EVERY N DAYS"))
                        {
                            registration.setRoamingCleanupSetting(1);
                        }
                        else if (roamingCleanupSetting.equalsIgnoreCase("CLEANUP AT SHUTDOWN"))
                        {
                            registration.setRoamingCleanupSetting(2);
                        }
                        else if (roamingCleanupSetting.equalsIgnoreCase("CLEANUP PROMPT"))
                        {
                            registration.setRoamingCleanupSetting(3);
                        }
                    }
                    if (!roamingCleanupPeriod.equalsIgnoreCase("")) {
                        registration.setRoamingCleanupPeriod(Integer.parseInt(roamingCleanupPeriod));
                        registration.setRoamingCleanupSetting(1);
                    }
                }

                // Roaming server and subdirectory are applied whether or not RoamingUser is "Y".
                if(!roamingServer.equalsIgnoreCase("")) {
                    registration.setRoamingServer(roamingServer);
                }
                if(!roamingSubdir.equalsIgnoreCase("")) {
                    registration.setRoamingSubdir(roamingSubdir);
                }
                // The north-American flag is only ever switched off, by "N"; any other value keeps
                // the registration default.
                if(northAmerican.equalsIgnoreCase("N")) {
                    registration.setNorthAmerican(false);
                }
                if(!minPasswordLen.equalsIgnoreCase("")) {
                    registration.setMinPasswordLength(Integer.parseInt(minPasswordLen));
                }

                // ID type names FLAT, HIERARCHICAL and CERTIFIER map to the codes 171, 172 and
                // 173; other names set nothing.
                if(!idType.equalsIgnoreCase("")) {
                    if(idType.equalsIgnoreCase("FLAT")) {
                        registration.setIDType(171);
                    }
                    if(idType.equalsIgnoreCase("HIERARCHICAL")) {
                        registration.setIDType(172);
                    }
                    if(idType.equalsIgnoreCase("CERTIFIER")) {
                        registration.setIDType(173);
                    }
                }
                // With the CA process on, a certifier name is mandatory; without one the request
                // fails before registration.
                if(isCAEnabled.equalsIgnoreCase("Y")) {
                    registration.setUseCertificateAuthority(true);
                    if(!certName.equalsIgnoreCase("")) {
                        registration.setCertifierName(certName);
                    } else {
                        if(log.isDebugEnabled())
                            log.debug("CA process needs Certifier Name to be provided");
                        throw new ConnectorException("CA process needs Certifier Name to be provided");
                    }
                }

                if(!certIDFile.equalsIgnoreCase("")) {
                    registration.setCertifierIDFile(certIDFile);
                }
                if(!server.equalsIgnoreCase("")) {
                    registration.setRegistrationServer(server);
                }
                if(mailReplicaServer.size() > 0) {
                    registration.setMailReplicaServers(mailReplicaServer);
                }
                // The address book update is turned on for every registration, whatever the
                // request says.
                registration.setUpdateAddressBook(true);

                // registerNewUser takes the collected names, paths, passwords and mail settings,
                // with two positional arguments passed as empty strings; a false result becomes an
                // error.
                if(!registration.registerNewUser(lastName, idFilePath, mailServer, firstName, middleInitial, certPassword, "", "", mailFile, mailForwardingAddress,
                                                 userIDFilePassword)) {
                    if(log.isDebugEnabled())
                        log.debug("User Registration failed!");
                    throw new ConnectorException("User Registration failed!");
                } else {
                    if(log.isDebugEnabled())
                        log.debug("User registered successfully.");
                }
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ConnectorException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            // Any other failure, such as a bad number or a failed cast of a non-string value, is
            // wrapped in a ConnectorException.
            throw new ConnectorException(e);
        }
    }
    /**
     * Method to process a provisioning plan
     *
     * @param plan ProvisioningPlan containing all the information to be provisioned
     * @return ProvisioningResult object
     * @throws ObjectNotFoundException
     */
    public ProvisioningResult provision(ProvisioningPlan plan) throws ObjectNotFoundException {
        // Applies every request of the plan in order, sharing one ProvisioningResult among them.
        // Non-create requests first go through getObject, which checks existence and loads
        // userFullName and vectorFullName for the later steps. Groups changes go to
        // handleGroupRequest, or, for Set, are gathered and applied after the loop by
        // handleSetRequest; other changes go to handleObjectRequest. A missing object aborts the
        // plan and the session is recycled in finally.
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            if(plan != null) {
                // write masked plan for logging
                if(log.isDebugEnabled()) {
                    // Masking works on a deep copy used only for the debug log, so the plan that
                    // is provisioned keeps its real values.
                    ProvisioningPlan planCopy = (ProvisioningPlan) plan.deepCopy(BranoBexFactory.getCurrentContext());
                    List<AbstractRequest> requests = planCopy.getAllRequests();
                    if(Util.size(requests) > 0) {
                        for(AbstractRequest req : requests) {
                            List<AttributeRequest> attrRequests = req.getAttributeRequests();
                            if(attrRequests != null && attrRequests.size() > 0) {
                                ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
                                while(iterator.hasNext()) {
                                    AttributeRequest attrReq = iterator.next();
                                    // Names are compared case-insensitively; "*password*" is a
                                    // literal attribute name here, not a pattern.
                                    if("password".equalsIgnoreCase(attrReq.getName()) || "*password*".equalsIgnoreCase(attrReq.getName())) {
                                        attrReq.setValue("*****");
                                        if(attrReq.getArgs() != null && attrReq.getArgs().containsKey("currentPassword")) {
                                            attrReq.getArgs().put("currentPassword", "*****");
                                        }
                                    }
                                    if("UserIDFilePassword".equalsIgnoreCase(attrReq.getName())) {
                                        attrReq.setValue("*****");
                                    }
                                    if("CertifierPassword".equalsIgnoreCase(attrReq.getName())) {
                                        attrReq.setValue("*****");
                                    }
                                    if("AC_certifierPassword".equalsIgnoreCase(attrReq.getName())) {
                                        attrReq.setValue("*****");
                                    }
                                    if("AC_currentCertifierPassword".equalsIgnoreCase(attrReq.getName())) {
                                        attrReq.setValue("*****");
                                    }
                                    if("IDFilePassword".equalsIgnoreCase(attrReq.getName())) {
                                        attrReq.setValue("*****");
                                    }
                                    if("AC_targetCertifierPassword".equalsIgnoreCase(attrReq.getName())) {
                                        attrReq.setValue("*****");
                                    }
                                    if("IDFileCurrentPassword".equalsIgnoreCase(attrReq.getName())) {
                                        attrReq.setValue("*****");
                                    }
                                }
                            }
                        }
                    }
                    log.debug("Provisioning plan: " + planCopy.toXml());
                }
                List<AbstractRequest> objects = plan.getAllRequests();
                if(log.isDebugEnabled())
                    log.debug("Before init");
                // A session is opened for every plan and recycled in the finally block below.
                init();
                if(Util.size(objects) > 0) {
                    int flag = 0;
                    List<String> groupList = new ArrayList<String>();
                    ObjectOperation op = null;
                    for(AbstractRequest obj : objects) {
                        try {
                            // The handlers remove processed attribute requests from this clone,
                            // and its isEmpty check below decides whether anything is left to
                            // dispatch.
                            final AbstractRequest object = obj.cloneRequest();
                            op = object.getOp();
                            // A missing account or group raises ObjectNotFoundException, caught
                            // below to fail the whole plan; on success userFullName and
                            // vectorFullName now describe this object.
                            if(!op.equals(ObjectOperation.Create)) {

                                if(object.isAccountRequest()) {
                                    getObject("account", object.getNativeIdentity(), null);
                                } else if(object.isGroupRequest()) {
                                    getObject("group", object.getNativeIdentity(), null);
                                }

                            }
                            AttributeRequest attrReq = object.getAttributeRequest("Groups");
                            if(attrReq != null) {
                                // A Create that carries Groups goes to create directly, which
                                // passes the groups to the registration; a Create without Groups
                                // reaches create through handleObjectRequest.
                                if(op.equals(ObjectOperation.Create)) {
                                    create(object);
                                } else {
                                    // Set is deferred: group names from every Set request of the
                                    // plan accumulate in groupList and flag records that one was
                                    // seen. Only the Groups values are taken from the request in
                                    // this branch.
                                    if(attrReq.getOp().equals(ProvisioningPlan.Operation.Set)) {
                                        if(log.isDebugEnabled())
                                            log.debug("Set Operation");
                                        flag = 1;
                                        List<AttributeRequest> attrReqList = object.getAttributeRequests();
                                        if(attrReqList != null) {
                                            ListIterator<AttributeRequest> iterator = attrReqList.listIterator();
                                            AttributeRequest attrRequest = null;
                                            while(iterator.hasNext()) {
                                                attrRequest = iterator.next();
                                                if(!"Groups".equalsIgnoreCase(attrRequest.getName()))
                                                    continue;
                                                Object check = attrRequest.getValue();
                                                if(check instanceof List)
                                                    groupList.addAll((List<String>) check);
                                                else if(check != null)
                                                    groupList.add((String) check);
                                            }
                                            if(log.isDebugEnabled())
                                                log.debug("Size of groupList - " + groupList.size());
                                        }
                                    } else {
                                        // Add and Remove of Groups are applied and removed from
                                        // the request; whatever attribute requests remain are then
                                        // dispatched by handleObjectRequest.
                                        handleGroupRequest((AccountRequest) object);
                                        if(!object.isEmpty()) {
                                            handleObjectRequest(object);
                                        }
                                    }
                                }
                            } else {
                                handleObjectRequest(object);
                            }
                            // After any Create, modify writes the attributes create did not
                            // consume; its failure is only a warning because the object was
                            // already created.
                            if(op.equals(ObjectOperation.Create)) {
                                try {
                                    if(log.isDebugEnabled())
                                        log.debug("Before modify operation");
                                    modify(object);
                                    if(log.isDebugEnabled())
                                        log.debug("After modify operation");
                                } catch(Exception e) {
                                    result.addWarning(e.getMessage());
                                }
                                if(object.isAccountRequest()) {
                                    // The new account is read back by name, using the FullName
                                    // given in the request.
                                    result.setObject(getObjectFullName("account", userFullName, null));
                                }
                            }
                        }
                        catch(ObjectNotFoundException e) {
                            if(log.isDebugEnabled())
                                log.debug(e.getMessage(), e);
                            // Marks the shared result failed and rethrows, so requests after this
                            // one are not processed.
                            result.setStatus(ProvisioningResult.STATUS_FAILED);
                            throw new ObjectNotFoundException("Object does not exist");
                        } catch(Exception e) {
                            if(log.isDebugEnabled())
                                log.debug(e.getMessage(), e);
                            // Other failures are recorded as errors on the shared result and
                            // passed to shouldRetry; the loop then continues with the next
                            // request.
                            result.addError(e.toString());
                            shouldRetry(e, null, result);
                        }
                        // The same result object is attached to every request, so an error from
                        // one request appears on all of them.
                        obj.setResult(result);

                    }
                    if(flag == 1) {

                        // Applied once for the whole plan, with the last userFullName loaded and
                        // all Set groups combined.
                        handleSetRequest(userFullName, groupList);
                    }
                }
            }
        }
        catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug(e.getMessage(), e);
            result.addError(e.toString());
            shouldRetry(e, null, result);
        } finally {

            try {
                if(session != null) {
                    session.recycle();
                    if(log.isDebugEnabled())
                        log.debug("Session closed successfully");
                }
            }
            catch(NotesException e) {
                if(log.isDebugEnabled())
                    log.debug("Notes Exception occured.", e);
            }
            catch(Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Exception occured.", e);
            }
        }
        return result;
    }
    /**
     * Method to handle setting of entitlements
     *
     * @param nativeIdentifier The name of the user whose entitlements are to be modified
     * @param groupList        list of the groups to be assigned to the user
     * @throws GeneralException
     */
    private void handleSetRequest(String nativeIdentifier, List<String> groupList) throws GeneralException {
        // Makes the user's memberships equal groupList. Current groups are found for each FullName
        // value; groups in both lists are left alone, the remaining requested groups get the user
        // through the administration process, and the remaining current groups lose every FullName
        // value through removeConnection. Example: current [A, B] and requested [B, C] keep B, add
        // C and remove A. An empty groupList removes the user from all current groups.
        try {
            List<String> groupConnected = new ArrayList<String>();
            Document docGroup = null;
            DocumentCollection dc_temp = null;
            Vector items = null;
            Item item = null;
            Name name = null;
            String name_string = null;
            for(int i = 0; i < vectorFullName.size(); i++) {
                name = session.createName(vectorFullName.get(i));
                name_string = name.getAbbreviated();
                if(indxDb.equalsIgnoreCase("N")) {
                    if(log.isDebugEnabled())
                        log.debug("Before search");
                    dc_temp = database.search("Select Type = \"Group\" & Members = " + quoteFormula(name.getCanonical()));
                    if(log.isDebugEnabled())
                        log.debug("After search");
                } else if(indxDb.equalsIgnoreCase("Y")) {
                    formula = "[Type] = \"Group\" & [Members] = \"" + name_string + "\"";
                    if(log.isDebugEnabled())
                        log.debug("Before getFTSearch");
                    dc_temp = getFTSearch();
                    if(log.isDebugEnabled())
                        log.debug("After getFTSearch");
                }
                if(log.isDebugEnabled())
                    log.debug("Number of groups connected to the user " + name_string + " are - " + dc_temp.getCount());
                docGroup = dc_temp.getFirstDocument();
                while(docGroup != null) {
                    items = docGroup.getItems();
                    for(int j = 0; j < items.size(); j++) {

                        item = (Item) items.get(j);
                        if(item.getName().equalsIgnoreCase("ListName")) {
                            groupConnected.add(item.getValueString());
                            break;
                        }
                    }
                    docGroup = dc_temp.getNextDocument();
                }
            }
            if(groupList.size() > 0) {
                List<String> groupTemp = new ArrayList<String>(groupConnected);
                // groupTemp becomes the intersection; removing it from both lists leaves only
                // additions in groupList and only removals in groupConnected. The caller's
                // groupList is changed in place.
                groupTemp.retainAll(groupList);
                if(groupTemp.size() > 0) {
                    groupList.removeAll(groupTemp);
                    groupConnected.removeAll(groupTemp);
                }
                // Add new connections
                Vector<String> member = null;
                for(int x = 0; x < groupList.size(); x++) {
                    AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                    if(log.isDebugEnabled())
                        log.debug("AdministrationProcess created successfully");
                    member = new Vector<String>();
                    // The member added is nativeIdentifier, which provision passes as
                    // userFullName.
                    member.add(nativeIdentifier);
                    // Empty names in the requested list are skipped rather than sent to the
                    // administration process.
                    if(!groupList.get(x).equalsIgnoreCase("")) {

                        adminProcess.addGroupMembers(groupList.get(x), member);

                        if(log.isDebugEnabled())
                            log.debug("After adminProcess.addGroupMembers");
                    } else {
                        if(log.isDebugEnabled())
                            log.debug("groupList value is empty.");
                    }
                }
            }
            // Remove old existing connections
            HashSet hash = new HashSet();
            // The same group can be found once per FullName value, so duplicates are dropped
            // before removal; the HashSet does not keep the original order.
            hash.addAll(groupConnected);
            groupConnected.clear();
            groupConnected.addAll(hash);
            for(int x = 0; x < groupConnected.size(); x++) {
                removeConnection(groupConnected.get(x));
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new GeneralException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new GeneralException(e);
        }
    }
    /**
     * Method to handle addition or removal of entitlements
     *
     * @param accountReq accountReq of the account or group
     * @throws Exception
     */
    private void handleGroupRequest(AccountRequest accountReq) throws Exception {
        // Applies Add and Remove requests on the Groups attribute for userFullName and removes
        // each handled request from the account request, so provision can tell whether anything is
        // left. Other attribute requests stay in place. userFullName must already be loaded; an
        // empty value stops the method before any change.
        if(accountReq != null) {
            final List<AttributeRequest> attrReq = accountReq.getAttributeRequests();
            final ListIterator<AttributeRequest> iterator = attrReq.listIterator();
            AttributeRequest attrRequest = null;
            if(Util.isNullOrEmpty(userFullName)) {
                if(log.isDebugEnabled())
                    log.debug("User's Full Name is null.  Could not add entitlement");
                throw new ConnectorException("User's Full Name is null.  Could not add entitlement");
            }
            while(iterator.hasNext()) {
                attrRequest = iterator.next();
                if(attrRequest.getOp().equals(Operation.Add) && attrRequest.getName().equalsIgnoreCase("Groups")) {
                    // handle add request
                    Object group = attrRequest.getValue();
                    List groupList = new ArrayList();
                    if(group instanceof List) {
                        groupList = (List) group;
                    } else
                        groupList.add(group);
                    // With memberSize set, every target group must exist and pass the size test
                    // before any add is made for this request.
                    if(memberSize > 0) {
                        for(int i = 0; i < groupList.size(); i++) {
                            if(log.isDebugEnabled())
                                log.debug("Before search");
                            dc = database.search("ListName = " + quoteFormula(groupList.get(i)));
                            if(log.isDebugEnabled())
                                log.debug("After search");
                            Document docGroup = dc.getFirstDocument();
                            Vector items = null;
                            Vector members = null;
                            if(docGroup != null) {
                                items = docGroup.getItems();
                                for(int j = 0; j < items.size(); j++) {
                                    Item item = (Item) items.get(j);
                                    if(item.getName().equalsIgnoreCase("Members")) {
                                        members = item.getValues();
                                        break;
                                    }
                                }
                                // A group with no Members item, or an empty one, passes without
                                // measurement.
                                if(members != null && !members.isEmpty()) {
                                    // The size is measured on the Vector's printed form, brackets
                                    // and separators included. Example: [CN=A/O=X, CN=B/O=X]
                                    // prints as 20 characters, and adding the 8-byte name CN=C/O=X
                                    // gives 28 bytes; with memberSize 28 the add is refused, since
                                    // the test is greater-or-equal.
                                    String memberString = members.toString();
                                    memberString = memberString + userFullName;
                                    byte[] utf8Bytes = memberString.getBytes("UTF-8");
                                    int memberLength = utf8Bytes.length;
                                    if(log.isDebugEnabled())
                                        log.debug("group Members attribute size is - " + memberLength);
                                    if(memberLength >= memberSize) {
                                        if(log.isDebugEnabled())
                                            log.debug("Member cannot be added to group, group size too large");
                                        throw new ConnectorException("Member cannot be added to group, group size too large.");
                                    }
                                }
                            } else {
                                if(log.isDebugEnabled())
                                    log.debug("Group " + groupList.get(i) + " not found");
                                throw new ConnectorException("Group " + groupList.get(i) + " not found");
                            }
                        }
                    }
                    if(log.isDebugEnabled())
                        log.debug("Inside Add connection, before add account to group");
                    AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                    if(log.isDebugEnabled())
                        log.debug("AdministrationProcess created successfully");
                    Vector members = new Vector();
                    members.add(userFullName);
                    if(log.isDebugEnabled())
                        log.debug("Adding user to groups");
                    for(int i = 0; i < groupList.size(); i++) {
                        // One administration process request per group, each adding userFullName.
                        adminProcess.addGroupMembers((String) groupList.get(i), members);
                        if(log.isDebugEnabled())
                            log.debug("Added user to group - " + (String) groupList.get(i));
                    }
                    if(log.isDebugEnabled())
                        log.debug("After add account to group");
                    // Removes the handled request from the request's own list, so
                    // handleObjectRequest does not see it again.
                    iterator.remove();
                } else if(attrRequest.getOp().equals(Operation.Remove) && attrRequest.getName().equalsIgnoreCase("Groups")) {
                    // handle remove request
                    if(log.isDebugEnabled())
                        log.debug("Inside Remove connection, before remove account from group");
                    Object group = attrRequest.getValue();
                    List<String> groupList = new ArrayList<String>();
                    if(group instanceof List)
                        groupList = (List<String>) group;
                    else
                        groupList.add((String) group);
                    // Each named group loses every FullName value of the user through
                    // removeConnection.
                    for(String groups : groupList) {
                        removeConnection(groups);
                        if(log.isDebugEnabled())
                            log.debug("Removed user to group - " + groups);
                    }
                    if(log.isDebugEnabled())
                        log.debug("After remove account from group");
                    iterator.remove();
                }
            }

        }

    }

    /**
     * Method to dispatch an account or group request to the matching operation
     *
     * @param objectReq AbstractRequest containing the account or group details
     * @throws Exception
     */
    private void handleObjectRequest(AbstractRequest objectReq) throws Exception {
        // Dispatches one request to a single operation. A password attribute request takes
        // priority over the request's operation; otherwise Create, Delete, Disable, Enable, Unlock
        // and Modify go to their methods, and Disable, Enable and Unlock are followed by modify
        // when attribute requests remain. Any other operation does nothing. A fresh result is
        // attached to the request first.
        ProvisioningResult result = new ProvisioningResult();
        objectReq.setResult(result);

        ObjectOperation op = objectReq.getOp();
        // account update/set pwd
        AttributeRequest attrReqst = objectReq.getAttributeRequest("password");

        // Once a password request is present, no other operation in the request is dispatched
        // here.
        if(attrReqst != null) {
            if(log.isDebugEnabled())
                log.debug("Before setPassword((AccountRequest) objectReq);");
            setPassword((AccountRequest) objectReq);
            if(log.isDebugEnabled())
                log.debug("After setPassword((AccountRequest) objectReq);");
        }
        // account/group create req
        else if(op.equals(ObjectOperation.Create)) {
            if(log.isDebugEnabled())
                log.debug("Before create(objectReq);");
            create(objectReq);
            if(log.isDebugEnabled())
                log.debug("After create(objectReq);");
        }
        // account/group delete req
        else if(op.equals(ObjectOperation.Delete)) {
            if(log.isDebugEnabled())
                log.debug("Before delete(objectReq);");
            delete(objectReq);
            if(log.isDebugEnabled())
                log.debug("After delete(objectReq);");
        }
        // disable account
        else if(op.equals(ObjectOperation.Disable)) {
            if(log.isDebugEnabled())
                log.debug("Before disable((AccountRequest)objectReq);");
            disable((AccountRequest) objectReq);
            if(log.isDebugEnabled())
                log.debug("After disable((AccountRequest)objectReq);");
            if(objectReq.getAttributeRequests() != null && objectReq.getAttributeRequests().size() > 0) {
                if(log.isDebugEnabled())
                    log.debug("Before modify(objectReq);");
                modify(objectReq);
                if(log.isDebugEnabled())
                    log.debug("After modify(objectReq);");
            }
        }
        // enable account
        else if(op.equals(ObjectOperation.Enable)) {
            if(log.isDebugEnabled())
                log.debug("Before enable((AccountRequest)objectReq);");
            enable((AccountRequest) objectReq);
            if(log.isDebugEnabled())
                log.debug("After enable((AccountRequest)objectReq);");
            if(objectReq.getAttributeRequests() != null && objectReq.getAttributeRequests().size() > 0) {
                if(log.isDebugEnabled())
                    log.debug("Before modify(objectReq);");
                modify(objectReq);
                if(log.isDebugEnabled())
                    log.debug("After modify(objectReq);");
            }
        }
        // unlock account
        else if(op.equals(ObjectOperation.Unlock)) {
            if(log.isDebugEnabled())
                log.debug("Before unlock((AccountRequest)objectReq);");
            unlock((AccountRequest) objectReq);
            if(log.isDebugEnabled())
                log.debug("After unlock((AccountRequest)objectReq);");
            if(objectReq.getAttributeRequests() != null && objectReq.getAttributeRequests().size() > 0) {
                if(log.isDebugEnabled())
                    log.debug("Before modify(objectReq);");
                modify(objectReq);
                if(log.isDebugEnabled())
                    log.debug("After modify(objectReq);");
            }
        }
        // modify account/group
        else if(op.equals(ObjectOperation.Modify)) {
            if(log.isDebugEnabled())
                log.debug("Before modify(objectReq);");
            modify(objectReq);
            if(log.isDebugEnabled())
                log.debug("After modify(objectReq);");
        }

    }

    /**
     * Every service this connector gets marks password as an encrypted attribute before a request
     * is built.
     */
    @Override
    protected RPCService getService() throws ConnectorException {
        RPCService service = super.getService();
        service.addEncryptedAttribute("password");
        return service;
    }

    /**
     * Turns reported errors into one GeneralException whose message lists them comma-separated; a
     * response without errors passes silently.
     */
    private void processResponse(RpcResponse response) throws GeneralException {
        if(response.hasErrors()) {
            final List<String> errors = response.getErrors();
            if(errors != null && errors.size() > 0) {
                String str = Util.listToCsv(errors);
                throw new GeneralException("Error(s) reported back from the IQService. " + str);
            }
            final List<String> messages = response.getMessages();
            if(messages != null && messages.size() > 0) {
                messages.addAll(messages);
            }
        }
    }

    /**
     * Writes non-password changes. For accounts, an Operation attribute request sends the whole
     * request to the IQService; an AC_Operation value selects Rename, Recertify or Move through
     * the administration process; otherwise the person document found by userFullName is edited
     * item by item. For groups the document found by native identity is edited. On Create,
     * attributes already consumed by create are skipped.
     */
    private void modify(AbstractRequest object) throws Exception {
        final ProvisioningResult provResult = new ProvisioningResult();
        if(object.isAccountRequest()) {

            final List<AttributeRequest> attrReq = object.getAttributeRequests();
            AttributeRequest attrRequestOp = object.getAttributeRequest("Operation");

            if(attrRequestOp != null) {
                if(log.isDebugEnabled())
                    log.debug("if(attrRequestOp != null)");
                Map<String, Object> dataMap = new HashMap<String, Object>();
                // The deep copy carries userFullName as its native identity and an encoded
                // IDFilePassword, so the caller's request is not changed.
                AbstractRequest account = (AbstractRequest) object.deepCopy(BranoBexFactory.getCurrentContext());
                account.setNativeIdentity(userFullName);
                // encode secret attributes
                List<AttributeRequest> attrRequests = account.getAttributeRequests();
                if(attrRequests != null && attrRequests.size() > 0) {
                    ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
                    while(iterator.hasNext()) {
                        AttributeRequest attrReqs = iterator.next();
                        if(attrReqs.getName().equalsIgnoreCase("IDFilePassword")) {
                            if(log.isDebugEnabled())
                                log.debug("Encrypting ID file password");
                            // encoded_value stores the encoded value of user password.
                            String encoded_value = RPCService.encode(attrReqs.getValue().toString());
                            attrReqs.setValue(encoded_value);
                        }
                    }
                }
                dataMap.put("Request", account);
                // The connection settings go along with the request, their password encoded as in
                // iterateObjects.
                Map<String, Object> application = new HashMap<String, Object>(getAttributes());
                if(application.get("password") != null) {
                    // encode password into encoded_value
                    String encoded_value = RPCService.encode(application.get("password").toString());
                    // replace the plain password with the encoded value
                    application.put("password", encoded_value);

                }
                dataMap.put("Application", application);


                if(log.isDebugEnabled())
                    log.debug("Before getService();");
                RPCService service = getService();
                if(log.isDebugEnabled())
                    log.debug("After getService();");
                RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", dataMap);
                if(log.isDebugEnabled())
                    log.debug("Before service.execute(request);");
                RpcResponse response = service.execute(request);
                if(log.isDebugEnabled())
                    log.debug("After service.execute(request);");
                processResponse(response);
                // A fresh result is attached only after processResponse found no errors.
                object.setResult(provResult);

            } else if(attrReq != null) {
                if(log.isDebugEnabled())
                    log.debug("Modify account");
                // administrative operations selected by AC_Operation
                AttributeRequest att = object.getAttributeRequest("AC_Operation");
                if(att != null) {
                    // AC_Operation must equal one of three exact, case-sensitive strings; any
                    // other value does nothing.
                    if(att.getValue().equals("Rename User")) {
                        if(log.isDebugEnabled())
                            log.debug("Inside Rename User");
                        // Name parts not supplied stay "*" and are passed that way to
                        // renameNotesUser; altCommonName is never taken from the request.
                        String certifierFile = "", certifierPass = "", firstName = "*", lastName = "*", middleInitial = "*";
                        String orgUnit = "*", altCommonName = "*", altOrgUnit = "*", altLanguage = "*";
                        boolean renameWindowsUser = false;
                        for(AttributeRequest attrRequest : attrReq) {
                            if(attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath")) {
                                certifierFile = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("certifierFile - " + certifierFile);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_certifierPassword"))
                                certifierPass = (String) attrRequest.getValue();
                            if(attrRequest.getName().equalsIgnoreCase("AC_lastName")) {
                                lastName = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("lastName - " + lastName);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_middleInitial")) {
                                middleInitial = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("middleInitial - " + middleInitial);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_firstName")) {
                                firstName = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("firstName - " + firstName);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_orgUnit")) {
                                orgUnit = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("orgUnit - " + orgUnit);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_altOrgUnit")) {
                                altOrgUnit = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("altOrgUnit - " + altOrgUnit);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_altLanguage")) {
                                altLanguage = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("altLanguage - " + altLanguage);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_renameWindowsUser")) {
                                // Boolean.parseBoolean treats anything other than true, in any
                                // case, as false.
                                renameWindowsUser = Boolean.parseBoolean((String) attrRequest.getValue());
                                if(log.isDebugEnabled())
                                    log.debug("renameWindowsUser - " + renameWindowsUser);
                            }
                        }
                        // Certifier file and password are both required before any administration
                        // request is made.
                        if(certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase("")) {
                            if(log.isDebugEnabled())
                                log.debug("Certifier ID File or Password not specified");
                            throw new Exception("Certifier ID File or Password not specified");
                        } else {
                            AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                            if(log.isDebugEnabled())
                                log.debug("AdministrationProcess created successfully");
                            adminProcess.setCertifierFile(certifierFile);
                            adminProcess.setCertifierPassword(certifierPass);
                            String result;
                            result = adminProcess.renameNotesUser(userFullName, lastName, firstName, middleInitial, orgUnit, altCommonName, altOrgUnit, altLanguage,
                                                                  renameWindowsUser);
                            // 0 indicates error
                            if(result.equalsIgnoreCase("0"))
                                throw new Exception("Rename User failed");
                            if(log.isDebugEnabled())
                                log.debug("User renamed successfully");
                        }
                    } else if(att.getValue().equals("Recertify User")) {
                        if(log.isDebugEnabled())
                            log.debug("Inside Recertify User");
                        String certifierFile = "", certifierPass = "";
                        for(AttributeRequest attrRequest : attrReq) {
                            if(attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath")) {
                                certifierFile = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("certifierFile - " + certifierFile);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_certifierPassword"))
                                certifierPass = (String) attrRequest.getValue();
                        }
                        if(certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase("")) {
                            if(log.isDebugEnabled())
                                log.debug("Certifier ID File or Password not specified");
                            throw new Exception("Certifier ID File or Password not specified");
                        } else {
                            AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                            if(log.isDebugEnabled())
                                log.debug("AdministrationProcess created successfully");
                            adminProcess.setCertifierFile(certifierFile);
                            adminProcess.setCertifierPassword(certifierPass);
                            String result = adminProcess.recertifyUser(userFullName);
                            if(result.equalsIgnoreCase("0"))
                                throw new Exception("Recertify User failed");
                            if(log.isDebugEnabled())
                                log.debug("User recertified successfully");
                        }
                    } else if(att.getValue().equals("Move User")) {
                        if(log.isDebugEnabled())
                            log.debug("Inside Move User");
                        String currentCertifierFile = "", currentCertifierPassword = "", targetCertifierName = "";
                        String targetCertifierFilePath = "", targetCertifierPassword = "";
                        for(AttributeRequest attrRequest : attrReq) {
                            if(attrRequest.getName().equalsIgnoreCase("AC_currentCertifierFilePath")) {
                                currentCertifierFile = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("curentCertifierFile - " + currentCertifierFile);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_currentCertifierPassword"))
                                currentCertifierPassword = (String) attrRequest.getValue();
                            if(attrRequest.getName().equalsIgnoreCase("AC_targetCertifierName")) {
                                targetCertifierName = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("targetCertifierName - " + targetCertifierName);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_targetCertifierFilePath")) {
                                targetCertifierFilePath = (String) attrRequest.getValue();
                                if(log.isDebugEnabled())
                                    log.debug("targetCertifierFilePath - " + targetCertifierFilePath);
                            }
                            if(attrRequest.getName().equalsIgnoreCase("AC_targetCertifierPassword"))
                                targetCertifierPassword = (String) attrRequest.getValue();
                        }
                        if(currentCertifierFile.equalsIgnoreCase("") || currentCertifierPassword.equalsIgnoreCase("") || targetCertifierFilePath.equalsIgnoreCase("") ||
                           targetCertifierName.equalsIgnoreCase("") || targetCertifierPassword.equalsIgnoreCase("")) {
                            if(log.isDebugEnabled())
                                log.debug("Please specify Current/Target Certifier Path and Password and name of the Target Certifier");
                            throw new Exception("Please specify Current/Target Certifier Path and Password and name of the Target Certifier");
                        } else {
                            AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                            if(log.isDebugEnabled())
                                log.debug("AdministrationProcess created successfully");
                            adminProcess.setCertifierFile(currentCertifierFile);
                            adminProcess.setCertifierPassword(currentCertifierPassword);
                            adminProcess.setUseCertificateAuthority(false);
                            // Move is two steps: the request is made with the current certifier
                            // and yields a note ID, and the completion step uses that ID with the
                            // target certifier; "0" from the first step stops before completion.
                            String noteID = adminProcess.moveUserInHierarchyRequest(userFullName, targetCertifierName);
                            if(noteID.equalsIgnoreCase("0")) {
                                if(log.isDebugEnabled())
                                    log.debug("Move User in Hierarchy failed - Invalid NoteID");
                                throw new Exception("Move User in Hierarchy failed - Invalid NoteID");
                            } else {
                                adminProcess.setCertifierFile(targetCertifierFilePath);
                                adminProcess.setCertifierPassword(targetCertifierPassword);
                                adminProcess.moveUserInHierarchyComplete(noteID);
                                if(log.isDebugEnabled())
                                    log.debug("Move User in Hierarchy complete");
                            }
                        }
                    }
                } else {

                    // Direct document edit; nothing changes when no person document matches
                    // userFullName.
                    Document doc = null;
                    // search modify

                    if(indxDb.equalsIgnoreCase("N")) {
                        if(log.isDebugEnabled())
                            log.debug("Before search");
                        // The formula branch matches the canonical name; the full-text branch
                        // below matches the raw userFullName.
                        Name name = session.createName(userFullName);
                        dc = database.search("FullName = " + quoteFormula(name.getCanonical()));

                        if(log.isDebugEnabled())
                            log.debug("After search");
                    } else if(indxDb.equalsIgnoreCase("Y")) {
                        formula = "[FullName] = " + quoteFormula(userFullName);
                        if(log.isDebugEnabled())
                            log.debug("Before getFTSearch");
                        dc = getFTSearch();
                        if(log.isDebugEnabled())
                            log.debug("After getFTSearch");
                    }
                    doc = dc.getFirstDocument();
                    if(doc != null) {
                        String name, op;
                        Object value;
                        for(AttributeRequest attrRequest : attrReq) {
                            name = attrRequest.getName();
                            // Skipped: requests without a name, and on Create those named in
                            // createAttributes. Groups is handled elsewhere and UserName is
                            // written into the FullName item.
                            if(null != name && !(object.getOp().equals(ObjectOperation.Create) && createAttributes.contains(name))) {
                                if("Groups".equalsIgnoreCase(name))
                                    continue;
                                if("UserName".equalsIgnoreCase(name))
                                    name = "FullName";
                                op = attrRequest.getOp().toString();
                                value = attrRequest.getValue();
                                Vector items = doc.getItemValue(name);
                                // String values: Add appends to the item's current values, Set
                                // replaces them; any other operation leaves the item unchanged.
                                if(value instanceof String) {
                                    if(op.equalsIgnoreCase("Add")) {
                                        items.add(value);
                                        doc.replaceItemValue(name, items);
                                    } else if(op.equalsIgnoreCase("Set")) {
                                        doc.replaceItemValue(name, value);
                                    }
                                }
                                // List values replace the item; with Add the existing values
                                // follow the new ones, so existing [x] plus Add [y, z] gives [y,
                                // z, x].
                                if(value instanceof List) {
                                    List<String> listValue = (List<String>) value;
                                    Vector vectorValue = new Vector<String>(listValue);
                                    if(op.equalsIgnoreCase("Add")) {
                                        vectorValue.addAll(items);
                                    }
                                    doc.replaceItemValue(name, vectorValue);
                                }
                                // A null value clears the item to an empty string whatever the
                                // operation.
                                if(value == null) {
                                    doc.replaceItemValue(name, "");
                                }
                                // The document is saved after each attribute, so a failure part
                                // way keeps the changes already saved.
                                if(!doc.save()) {
                                    if(log.isDebugEnabled())
                                        log.debug("Failed to save document");
                                    throw new ConnectorException("Failed to save document after updation");
                                }

                            }
                        }

                    }

                }

            }
        } else if(object.isGroupRequest()) {
            List<AttributeRequest> attrReq = object.getAttributeRequests();
            if(attrReq != null) {
                if(log.isDebugEnabled())
                    log.debug("Modify group");
                // modify search
                Document doc = null;

                if(indxDb.equalsIgnoreCase("N")) {
                    if(log.isDebugEnabled())
                        log.debug("Before search");
                    dc = database.search("ListName = " + quoteFormula(object.getNativeIdentity()));
                    if(log.isDebugEnabled())
                        log.debug("After search");
                } else if(indxDb.equalsIgnoreCase("Y")) {
                    formula = "[ListName] = " + quoteFormula(object.getNativeIdentity());
                    if(log.isDebugEnabled())
                        log.debug("Before getFTSearch");
                    dc = getFTSearch();
                    if(log.isDebugEnabled())
                        log.debug("After getFTSearch");
                }
                doc = dc.getFirstDocument();
                if(doc != null) {
                    for(AttributeRequest attrRequest : attrReq) {
                        // Attributes consumed by create are skipped on Create, as in the account
                        // branch.
                        if(object.getOp().equals(ObjectOperation.Create) && createAttributes.contains(attrRequest.getName())) {
                            continue;
                        }
                        // Labels turn back into codes "0" to "4", the reverse of getObject; any
                        // other value is written as given.
                        if(attrRequest.getName().equalsIgnoreCase("GroupType")) {
                            String value = (String) attrRequest.getValue();
                            if(value.equalsIgnoreCase("Multi-purpose"))
                                value = "0";
                            if(value.equalsIgnoreCase("Mail only"))
                                value = "1";
                            if(value.equalsIgnoreCase("Access Control List only"))
                                value = "2";
                            if(value.equalsIgnoreCase("Deny List only"))
                                value = "3";
                            if(value.equalsIgnoreCase("Servers only"))
                                value = "4";
                            doc.replaceItemValue(attrRequest.getName(), value);
                            if(!doc.save()) {
                                if(log.isDebugEnabled())
                                    log.debug("Failed to save document");
                                throw new ConnectorException("Failed to save document after updation");
                            }
                        } else {
                            // Every other attribute is written with replaceItemValue using the
                            // request's value as is, so an Add replaces rather than appends.
                            doc.replaceItemValue(attrRequest.getName(), attrRequest.getValue());
                        }
                        if(!doc.save()) {
                            if(log.isDebugEnabled())
                                log.debug("Failed to save document");
                            throw new ConnectorException("Failed to save document after updation");
                        }
                    }
                }

            }
        }
    }

    /**
     * Changes a password. Without HTTP_PASSWORD_CHANGE, RESET_PASSWORD or IDFilePath it is treated
     * as an HTTP change. With currentPassword and no preExpire it is a self change: HTTPPassword
     * is written directly when ValidateHttpPassword is NO, otherwise the current password is
     * proven by opening a session and changeHTTPPassword is requested. With neither argument
     * HTTPPassword is written directly. Other cases, including preExpire, reset and ID file
     * changes, go to the IQService with secrets encoded.
     */
    private void setPassword(AccountRequest accountReq) throws ConnectorException, ObjectNotFoundException, GeneralException, NotesException {
        final ProvisioningResult provResult = new ProvisioningResult();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        AttributeRequest httpPass = accountReq.getAttributeRequest("HTTP_PASSWORD_CHANGE");
        AttributeRequest resetPass = accountReq.getAttributeRequest("RESET_PASSWORD");
        AttributeRequest idFilePath = accountReq.getAttributeRequest("IDFilePath");
        AttributeRequest validateHttpPassword = accountReq.getAttributeRequest("ValidateHttpPassword");
        AbstractRequest account = (AbstractRequest) accountReq.deepCopy(BranoBexFactory.getCurrentContext());
        // The default HTTP_PASSWORD_CHANGE is added only to the deep copy and read back from it
        // just below, so httpPass is non-null from then on.
        if(httpPass == null && resetPass == null && idFilePath == null) {
            AttributeRequest httpPassChange = new AttributeRequest();
            httpPassChange.setName("HTTP_PASSWORD_CHANGE");
            httpPassChange.setValue("Yes");
            List<AttributeRequest> attrReq = account.getAttributeRequests();
            attrReq.add(httpPassChange);
            account.setAttributeRequests(attrReq);
        }
        httpPass = account.getAttributeRequest("HTTP_PASSWORD_CHANGE");
        boolean httpSelfChange = false;
        // This test always passes once the default above has been applied.
        if(httpPass != null || resetPass != null || idFilePath != null) {
            //Check if we are doing an HTTP self change or an admin change
            if(httpPass != null && httpPass.getValue().equals("Yes")) {
                AttributeRequest passwordReq = accountReq.getAttributeRequest("password");
                Attributes<String, Object> passAttributes = passwordReq.getArguments();
                //Check for self Go Around
                if(passAttributes != null && (passAttributes.get("preExpire") != null || passAttributes.get("currentPassword") != null)) {
                    //Check if its NOT preExpire
                    if(passAttributes.get("preExpire") == null) {
                        if(passAttributes.get("currentPassword") != null) {
                            // ValidateHttpPassword NO skips proving the current password and
                            // writes the new one into the document found by note ID.
                            if(validateHttpPassword != null && "NO".equalsIgnoreCase((String) validateHttpPassword.getValue())) {
                                //Direct database change without verifying the current HTTP password
                                try {
                                    Document doc = database.getDocumentByID(accountReq.getNativeIdentity());
                                    if(doc != null) {
                                        doc.replaceItemValue("HTTPPassword", (String) passwordReq.getValue());
                                        doc.save(true, true);
                                        doc.recycle();
                                    }
                                } catch(Exception e) {
                                    if(log.isDebugEnabled())
                                        log.debug("Exception occurred during change password - ", e);
                                    throw new ConnectorException("Exception during Change Password - " + e);
                                }
                            } else {
                                //create session as user to make sure the existing password is correct
                                String currentPassword = (String) passAttributes.get("currentPassword");
                                // Opening a session with the user's name and current password
                                // proves the password; a failure becomes a ConnectorException
                                // before any change is requested.
                                try {
                                    if(log.isDebugEnabled())
                                        log.debug("Before createSession for user");
                                    //Create temp session for user
                                    Session userSession = NotesFactory.createSession(hostName, userFullName, currentPassword);
                                    if(userSession == null) {
                                        if(log.isDebugEnabled())
                                            log.debug("User Session is null, throwing an exception - Invalid User Name/Password");
                                        throw new ConnectorException("Invalid User Name/Password");
                                    }
                                    //Close the Temporary session
                                    userSession.recycle();
                                    if(log.isDebugEnabled())
                                        log.debug("User session closed successfully");
                                } catch(Exception e) {
                                    if(log.isDebugEnabled())
                                        log.debug("Exception occurred during user session creation - ", e);
                                    throw new ConnectorException("Exception during Change Password - " + e);
                                }
                                AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
                                if(log.isDebugEnabled())
                                    log.debug("AdministrationProcess created successfully");
                                // The administration process receives both the current and the new
                                // password; its returned string is only logged.
                                String str = adminProcess.changeHTTPPassword(userFullName, currentPassword, (String) passwordReq.getValue());
                                if(log.isDebugEnabled())
                                    log.debug("After adminProcess.changeHTTPPassword - " + str);
                            }
                            //set the flag to true                                
                            httpSelfChange = true;
                        }
                    }

                } else {
                    // Without preExpire or currentPassword the new HTTP password is written
                    // straight into the person document found by note ID; a missing document
                    // changes nothing and still counts as done.
                    try {
                        Document doc = database.getDocumentByID(accountReq.getNativeIdentity());
                        if(doc != null) {
                            doc.replaceItemValue("HTTPPassword", (String) passwordReq.getValue());
                            doc.save(true, true);
                            doc.recycle();
                        }
                    } catch(Exception e) {
                        if(log.isDebugEnabled())
                            log.debug("Exception occurred during change password - ", e);
                        throw new ConnectorException("Exception during Change Password - " + e);
                    }
                    httpSelfChange = true;
                }

            }
            /* If Self Change is not performed i.e. 
             * We do either Reset or Idfile Password change
             */
            boolean passwordChange = false;
            //Change password in case Reset Password, idfile password
            if(httpPass != null && !httpSelfChange && httpPass.getValue().equals("Yes")) {
                passwordChange = true;
            } else {
                if(resetPass != null && resetPass.getValue().equals("Yes")) {
                    passwordChange = true;
                } else if(idFilePath != null) {
                    passwordChange = true;
                }
            }

            // Example: RESET_PASSWORD Yes sends the request to the IQService; an HTTP self change
            // already done sends nothing unless a reset or ID file request is also present, and a
            // preExpire change is always sent.
            if(passwordChange) {
                account.setNativeIdentity(userFullName);
                // encode secret attributes
                List<AttributeRequest> attrRequests = account.getAttributeRequests();
                if(attrRequests != null && attrRequests.size() > 0) {
                    ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
                    while(iterator.hasNext()) {
                        AttributeRequest attrReqs = iterator.next();
                        if(attrReqs.getName().toString().equals("password")) {
                            //get secrets if any;
                            Attributes<String, Object> passAttributes = attrReqs.getArguments();
                            // The plain currentPassword argument is replaced in the copy by its
                            // encoded form.
                            if(passAttributes != null && passAttributes.containsKey("currentPassword")) {
                                // get current password and encode it
                                String encoded_value = RPCService.encode((String) passAttributes.get("currentPassword"));
                                // removing current password attribute which is plain text
                                passAttributes.remove("currentPassword");
                                // adding back current password as encoded entity
                                passAttributes.put("currentPassword", encoded_value);
                            }
                        }
                        // Every attribute request that ProvisioningPlan.isSecret names secret has
                        // its value encoded in the copy.
                        if(ProvisioningPlan.isSecret(attrReqs.getName())) {
                            // encoded_value stores the encoded value of user password.
                            String encoded_value = RPCService.encode(attrReqs.getValue().toString());
                            attrReqs.setValue(encoded_value);
                        }
                    }
                }
                if(idFilePath != null) {
                    // Attaching the ID file to mail needs MailServer and MailFile; when either
                    // request is missing, both are read from the person document and appended to
                    // the copy, and a document lacking either value fails the change.
                    AttributeRequest attachIDFile = accountReq.getAttributeRequest(ATTR_ATTACH_ID_TO_MAIL);
                    if(attachIDFile != null) {
                        if(log.isDebugEnabled())
                            log.debug("Attach ID is Yes");
                        AttributeRequest mailServerReq = accountReq.getAttributeRequest(ATTR_MAIL_SERVER);
                        AttributeRequest mailFileReq = accountReq.getAttributeRequest(ATTR_MAIL_FILE);
                        String mailServer = "";
                        String mailFile = "";
                        if(mailServerReq == null || mailFileReq == null) {
                            if(log.isDebugEnabled())
                                log.debug("Mail Server and Mail File are null");
                            Document userDocument = database.getDocumentByID(accountReq.getNativeIdentity());
                            if(userDocument == null) {
                                if(log.isDebugEnabled())
                                    log.debug("Object does not exist");
                                throw new ObjectNotFoundException();
                            } else {
                                Vector items = userDocument.getItems();
                                for(int j = 0; j < items.size(); j++) {
                                    Item item = (Item) items.get(j);
                                    if(item.getName().equalsIgnoreCase(ATTR_MAIL_SERVER))
                                        mailServer = item.getValueString();
                                    if(item.getName().equalsIgnoreCase(ATTR_MAIL_FILE))
                                        mailFile = item.getValueString();
                                }
                                if(mailFile == null || mailFile.isEmpty() || mailServer == null || mailServer.isEmpty()) {
                                    if(log.isDebugEnabled())
                                        log.debug("Mail Server and Mail File values are not present in the document");
                                    throw new ConnectorException("Please check if Mail Server and Mail File values are present for this user");
                                }
                                mailServerReq = new AttributeRequest();
                                mailServerReq.setName(ATTR_MAIL_SERVER);
                                mailServerReq.setValue(mailServer);
                                mailFileReq = new AttributeRequest();
                                mailFileReq.setName(ATTR_MAIL_FILE);
                                mailFileReq.setValue(mailFile);
                                List<AttributeRequest> attrReq = account.getAttributeRequests();
                                attrReq.add(mailServerReq);
                                attrReq.add(mailFileReq);
                                if(log.isDebugEnabled())
                                    log.debug("Before account.setAttributeRequests(attrReq)");
                                account.setAttributeRequests(attrReq);
                                if(log.isDebugEnabled())
                                    log.debug("After account.setAttributeRequests(attrReq)");
                            }
                        }
                    }

                }
                dataMap.put("Request", account);
                try {
                    // Rules configured for this operation are added to the payload as preScript
                    // and postScript.
                    IncludeRules(account.getOp().toString(), dataMap);
                } catch(Exception e) {
                    if(log.isDebugEnabled())
                        log.debug("Exception occurred during including rules - ", e);
                    throw new ConnectorException("Exception occurred during including rules - " + e);
                }
                //include application properties
                Map<String, Object> application = new HashMap<String, Object>(getAttributes());
                if(application.get("password") != null) {
                    // encode password into encoded_value
                    String encoded_value = RPCService.encode(application.get("password").toString());
                    // replace the plain password with the encoded value
                    application.put("password", encoded_value);
                }
                // The connection settings are sent with their password encoded, as in modify.
                dataMap.put("Application", application);
                if(log.isDebugEnabled())
                    log.debug("Before getService();");
                RPCService service = getService();
                if(log.isDebugEnabled())
                    log.debug("After getService();");
                RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", dataMap);
                if(log.isDebugEnabled())
                    log.debug("Before service.execute(request);");
                RpcResponse response = service.execute(request);
                if(log.isDebugEnabled())
                    log.debug("After service.execute(request);");
                processResponse(response);
            }
            //set result
            accountReq.setResult(provResult);

        }
    }

    /**
     * Adds native rules to an RPC payload. For each name in nativeRules it loads the Rule, copies
     * it, re-encodes any stored password for the IQService, and stores it as preScript when its
     * type key is rule_type_before_ plus the operation, or as postScript for rule_type_after_. A
     * later matching rule replaces an earlier one; rules that cannot be found are skipped.
     */
    private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
        // Add Rules if defined
        if(getAttributes().containsKey("nativeRules")) {
            // get right name of rules
            String strPreScriptType = "rule_type_before_" + operation;
            String strPostScriptType = "rule_type_after_" + operation;
            for(Object strRuleName : (ArrayList) (getAttributes().get("nativeRules"))) {
                Rule ruleObj = (Rule) this.getConnectorServices().getObject(Rule.class, (String) strRuleName);
                if(ruleObj != null) {
                    Rule rule = (Rule) ruleObj.deepCopy(BranoBexFactory.getCurrentContext());
                    if(log.isDebugEnabled())
                        log.debug("Rule: " + rule.toXml());
                    Rule.Type ruleType = rule.getType();
                    String password = (String) rule.getAttributeValue("password");
                    if(password != null) {
                        BranoBexContext context = BranoBexFactory.getCurrentContext();
                        // The stored password is decrypted through the context and encoded for the
                        // RPC on the copy only.
                        rule.setAttribute("password", RPCService.encode(context.decrypt(password)));
                    }
                    if(ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {

                        Data.put("preScript", rule);
                    } else if(ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
                        Data.put("postScript", rule);
                    }
                }
            }
        }
    }

    /**
     * Method to write a value as a string literal of a Notes formula
     */
    private static String quoteFormula(Object value) {
        // Builds a double-quoted formula string literal. Backslashes are doubled before quotes are
        // escaped, so the backslashes added for quotes are not doubled again: a"b\c becomes
        // "a\"b\\c". A null value becomes the text null.
        String text = String.valueOf(value);
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Removes every FullName value of the current user from the named group's Members item and
     * saves the group; a group that is not found is left alone without error. vectorFullName must
     * already be loaded, normally by getObject.
     */
    private void removeConnection(String group) throws ConnectorException {

        try {
            Document docGroup = null;
            Name name = null;
            if(indxDb.equalsIgnoreCase("N")) {
                if(log.isDebugEnabled())
                    log.debug("Before search");
                dc = database.search("ListName = " + quoteFormula(group));
                if(log.isDebugEnabled())
                    log.debug("After search");
            } else if(indxDb.equalsIgnoreCase("Y")) {
                formula = "[ListName] = " + quoteFormula(group);
                if(log.isDebugEnabled())
                    log.debug("Before getFTSearch");
                dc = getFTSearch();
                if(log.isDebugEnabled())
                    log.debug("After getFTSearch");
            }
            docGroup = dc.getFirstDocument();
            Vector items = null;
            Vector members = null;
            if(docGroup != null) {
                items = docGroup.getItems();
                for(int j = 0; j < items.size(); j++) {
                    Item item = (Item) items.get(j);
                    if(item.getName().equalsIgnoreCase("Members")) {
                        members = item.getValues();
                        break;
                    }
                }
                name = session.createName(userFullName);
                // removeAll drops every occurrence of each name form, unlike Vector.remove in
                // enable, which drops only the first.
                members.removeAll(vectorFullName);
                docGroup.replaceItemValue("Members", members);
                if(docGroup.save()) {
                    if(log.isDebugEnabled())
                        log.debug("Remove Connection successful");
                } else {
                    if(log.isDebugEnabled())
                        log.debug("Failed to save document");
                    throw new ConnectorException("Remove Connection failed.  Document could not be saved.");
                }
            }
        }
        catch(NotesException e) {
            if(log.isDebugEnabled())
                log.debug("Notes Exception occured.", e);
            throw new ConnectorException(e.text);
        } catch(Exception e) {
            if(log.isDebugEnabled())
                log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        }
    }

    /**
     * Iterator handed to the caller of iterateObjects. It reads the connector's it field, asks for
     * the next page when that is used up, and turns each map into a ResourceObject; close recycles
     * the connector's session.
     */
    private class PagingIterator extends AbstractObjectIterator<ResourceObject> {
        Map<String, Object> obj;

        /**
         * The schema is kept for the conversion in next; the page data comes from the connector's
         * it field.
         */
        public PagingIterator(Iterator<Map<String, Object>> it, Schema schema) {
            super(schema);
        }
        /**
         * Method to check if there are more objects, loading the next page when the current one is exhausted
         *
         * @return False when all pages have been processed
         */
        public boolean hasNext() {
            try {
                // When the page is used up the next one is loaded; once stop is set the page
                // method returns the exhausted iterator, so this reports false and iteration ends.
                if(!it.hasNext()) {
                    if(isDeltaAgg) {
                        it = IterateDeltaNextPage(_schema.getObjectType());
                    } else {
                        it = IterateNextPage(_schema.getObjectType());
                    }
                    return it.hasNext();
                } else {
                    return it.hasNext();
                }
            } catch(Exception e) {
                if(log.isErrorEnabled())
                    log.error("Failed to Aggregate", e);
                // hasNext cannot throw checked exceptions, so page failures are rethrown unchecked
                // with the message attached.
                throw new RuntimeException("Failed to Aggregate" + e.getMessage());
            }
        }
        /**
         * Method to get the next aggregated object
         *
         * @return ResourceObject of the account or group
         */
        public ResourceObject next() {
            obj = it.next();
            // Removing the entry as soon as it is read empties the page map during delta
            // aggregation, which getDeltaData counts against pageSize.
            if(obj != null)
                remove();
            ResourceObject ro;
            if(obj.containsKey("isDeleted")) {
                ro = new ResourceObject();
                String noteID = (String) obj.get("NOTEID");
                String subString = noteID;
                // Deleted entries use at most the last four characters of the hexadecimal note ID
                // as UUID: 1a2b3c gives 2b3c, while 906 stays 906.
                if(noteID.length() > 4)
                    subString = noteID.substring(noteID.length() - 4);
                ro.setUuid(subString);
                ro.setDelete(true);
                return ro;
            } else {
                // Live entries use their NOTEID value unchanged as UUID.
                String noteID = (String) obj.get("NOTEID");
                ro = AbstractConnector.defaultTransformObject(_schema, obj);
                ro.setUuid(noteID);
                return ro;
            }
        }
        /**
         * Method to remove the current object from the page iterator
         *
         */
        public void remove() {
            it.remove();
        }
        /**
         * Recycling errors are only logged, so closing never throws.
         */
        public void close() {
            try {
                if(session != null) {
                    session.recycle();
                    if(log.isDebugEnabled())
                        log.debug("Session closed successfully");
                }
            }
            catch(NotesException e) {
                if(log.isDebugEnabled())
                    log.debug("Notes Exception occured.", e);
            }
            catch(Exception e) {
                if(log.isDebugEnabled())
                    log.debug("Exception occured.", e);
            }
        }
    }

    /**
     * Method to read the next page of a full aggregation (called by the paging iterator)
     *
     * @param objectType The type of object to be returned ("account" or "group").
     * @return Iterator object of the batch of accounts
     */
    public Iterator<Map<String, Object>> IterateNextPage(String objectType) throws ConnectorException {
        // Returns the next full-aggregation page. Once stop is set it returns the exhausted
        // iterator, so hasNext reports false, and sets first back to true so the next
        // iterateObjects call starts a new run.
        try {
            if(stop) {
                if(log.isDebugEnabled())
                    log.debug("After if(stop == true)");
                first = true;
                return it;
            }
            if(log.isDebugEnabled())
                log.debug("IterateNextPage - Before getObjectsMap().values()");
            it = getObjectsMap(objectType).values().iterator();
            if(log.isDebugEnabled())
                log.debug("IterateNextPage - After getObjectsMap().values()");

        } catch(Exception e) {
            throw new ConnectorException(e);
        }
        return it;
    }

    /**
     * Method to read the next page of a delta aggregation (called by the paging iterator)
     *
     * @param objectType The type of object to be returned ("account" or "group").
     * @return Iterator object of the batch of accounts
     */
    public Iterator<Map<String, Object>> IterateDeltaNextPage(String objectType) throws ConnectorException {
        // Returns the next delta batch. Once stop is set it clears stop, sets first and saves the
        // current time as the reference for the next delta aggregation, then returns the exhausted
        // iterator.
        try {
            if(stop) {
                if(log.isDebugEnabled())
                    log.debug("After if(stop == true)");
                stop = false;
                first = true;
                saveLatestTime(objectType);
                return it;
            }
            if(log.isDebugEnabled())
                log.debug("IterateNextPage - Before getDeltaData().values()");
            it = getDeltaData(objectType).values().iterator();
            if(log.isDebugEnabled())
                log.debug("IterateNextPage - After getDeltaData().values()");

        } catch(Exception e) {
            throw new ConnectorException(e);
        }
        return it;
    }
    /**
     * Filter from the last iterateObjects call.
     */
    Filter _filter;
    /**
     * This value points to the current object of the database to be processed
     */
    Iterator<Map<String, Object>> it = null;
    /**
     * This shows if delta aggregation is enabled
     */
    Boolean isDeltaAgg = false;
    /**
     * When true, saveLatestTime does not store the group time.
     */
    boolean twoPhaseDeltaAgg = false;
    /**
     * This is the array list of noteIDs of the documents to be aggregated
     */
    List<Integer> noteIDs;
    /**
     * Seconds to wait before retrying a full text search while the index is in use
     */
    private int indxInterval;
    /**
     * This value is used to read ACCOUNT_DATE for delta aggregation of accounts
     */
    private static final String ATTR_ACCOUNT_DATE = "accountDate";
    /**
     * This value is used to read GROUP_DATE for delta aggregation of groups
     */
    private static final String ATTR_GROUP_DATE = "groupDate";
    /**
     * This value is used to read DATE for delta aggregation 
     */
    private static final String ATTR_DATE = "date";
    /**
     * ATTR_ATTACH_ID_TO_MAIL attr is associated with attach id to mail field on provisioning form used to read the same
     */
    private static final String ATTR_ATTACH_ID_TO_MAIL = "ATTACH_ID_TO_MAIL";
    /**
     * ATTR_MAIL_SERVER is associated with mail server field on provisioning form used to read the same
     */
    private static final String ATTR_MAIL_SERVER = "MailServer";
    /**
     * ATTR_MAIL_FILE is associated with mail file field on provisioning form used to read the same
     */
    private static final String ATTR_MAIL_FILE = "MailFile";
    /**
     * This is the name of the Field in the Application Object used to store the latest timestamp when Delta Aggregation was executed
     */
    private static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
    /**
     * This is the name of the Delta Aggregation attribute in the application data which specifies if
     * Timestamp is to be stored of the current Aggregation is to be used as reference for next Delta Aggregation
     */
    public static final String ARG_TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";
    /**
     * Shared logger; almost every message is guarded by isDebugEnabled.
     */
    private static Log log = LogFactory.getLog(LotusDomino.class);
}
