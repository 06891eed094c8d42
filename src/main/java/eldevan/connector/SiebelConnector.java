/*
 * Connects the connector framework to a Siebel server through the Siebel Java data bean API, and
 * handles account and group records: create, read, update, delete, enable, disable and password
 * set. Most operations log in with a fresh SiebelDataBean through siebelLogin and open the
 * business object and component named in configuration, or the ones getMVGBusinessObjectDetails
 * resolves for groups and multi-valued fields. They then query by identity, release the components
 * and log off before returning or rethrowing as ConnectorException. getMVGBusinessObjectDetails
 * keeps its results in instance fields that later calls read, so it must run before those fields
 * are used. Aggregation goes from iterate through getObjectsMap into the inner SiebelAggregation,
 * which keeps one logged-in cursor open and yields one record per fetch. provision sends each plan
 * request to delete, create or update and attaches the result.
 */
package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;
import eldevan.Schema;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the per-connector state that the operations share. This is the MVG lookup cache, the
 * aggregation cursors and their one-record pages, and the list of tolerated error codes, so one
 * instance should not run overlapping operations.
 */
public class SiebelConnector extends AbstractConnector {



    /**
     * getMVGBusinessObjectDetails writes these five fields and callers read them right after it.
     * They hold the field name last resolved, its MVG component, the business object and component
     * holding its target records, and the field used to search those records.
     */
    String curMvgAttrib;
    String mvgBusComp;
    String curBusObj;
    String curBusComp;
    String curSrchAttr;
    /**
     * createGroup fills this after writing a group, from the group schema's identity attribute.
     * provision clears it before each create and copies it into a request that arrived without an
     * id.
     */
    String internalID;

    /**
     * Shared cursor over the current aggregation page. iterate seeds it; PagingIterator reads it,
     * and IterateNextPage replaces it when a page runs out.
     */
    private Iterator<Map<String, Object>> it = null;
    /**
     * Page counters. iterate and IterateNextPage reset them to 1, and getObjectsMap adds one per
     * fetch; which record comes next is decided by the SiebelAggregation cursor.
     */
    private int m_nUserPage;

    private int m_nGroupPage;

    /**
     * Configuration keys. enable and disable read "enableStatus" and "disableStatus" as literals
     * with the same text; getAccount reads "activeStatusList" the same way, while
     * SiebelAggregation reads it through this constant.
     */
    private static final String CONFIG_ENABLE_STATUS = "enableStatus";

    private static final String CONFIG_DISABLE_STATUS = "disableStatus";

    private static final String CONFIG_STATUS_ACTIVE_LIST = "activeStatusList";


    /**
     * Fallback Employment Status values. enable writes Active and disable writes Terminated when
     * neither the options nor the configuration supply a status, and the disabled flag treats an
     * exact Active as enabled.
     */
    private static final String STATUS_ACTIVE = "Active";

    private static final String STATUS_TERMINATED = "Terminated";

    /**
     * One aggregation cursor per object type. Both constructors create them; getObjectsMap
     * initializes one lazily on its first use for the current objectType.
     */
    SiebelAggregation siebAccAggr = null;

    SiebelAggregation siebGrpAggr = null;

    /**
     * Account field names written by setPassword; both fields receive the same new password so the
     * pair matches.
     */
    public final String ATTR_PASSWORD = "Password";

    public final String ATTR_VERIFYPASSWORD = "Verify Password";

    /**
     * Account field that enable and disable write and that getAccount and aggregation read to
     * derive the *disabled* flag.
     */
    public final String ATTR_STATUS = "Employment Status";

    /**
     * Name of the configuration attribute that lists error codes as strings. When it is absent,
     * siebelLogin loads the five numeric defaults below instead.
     */
    public final String ERR_CODE_INVALID_RECORD = "ERR_CODE_INVALID_RECORD";

    /**
     * View mode passed to setViewMode before every query in this class.
     */
    public final int AllView = 3;

    /**
     * Default members of errCodeInvalidRecordList, added by siebelLogin only when the
     * configuration has no ERR_CODE_INVALID_RECORD attribute.
     */
    public final int ERR_CODE_DUPLICATE = 7668069;

    public final int ERR_CODE_NORECORD = 7667927;

    public final int ERR_CODE_NORECORD1 = 7668105;

    public final int ERR_CODE_DELPRIMPOS = 7667990;

    public final int ERR_CODE_UNKNOWN = 8716503;

    /**
     * Error codes that many catch blocks treat as a no-record or unknown-field condition: they log
     * a warning and skip or stop instead of rethrowing. siebelLogin appends to the list on each
     * call; codes not in it are rethrown.
     */
    private List<Integer> errCodeInvalidRecordList  = new ArrayList<Integer>();

    public final String ATTR_PRIMRESPID = "Primary Responsibility Id";

    /**
     * Values equal to this text, ignoring case, are treated as an empty link. Scalar reads drop
     * them, and isPrimaryGroupInRemove treats them as having no primary group.
     */
    public final String MSG_NOMATCHROWID = "No Match Row Id";

    public final String ATTR_ID = "Id";

    public final String ATTR_NONE = "none";

    public final String ATTR_BLANK= "";

    /**
     * Account field holding the primary group. isPrimaryGroupInRemove compares it against values
     * being removed.
     */
    public final String ATTR_PRIMGROUP = "Primary Position Id";



	private static Log log = LogFactory.getLog(SiebelConnector.class);

    /**
     * One-page caches filled by getObjectsMap. Each fetch clears the map and adds at most one
     * record, so a page holds zero or one entry keyed by identity value.
     */
    private Map<String, Map<String,Object>> accounts = new HashMap<String, Map<String, Object>>();

    private Map<String, Map<String,Object>> groups   = new HashMap<String, Map<String, Object>>();
    /**
     * These stay true until the aggregation cursor returns no record. After that, getObjectsMap
     * stops fetching and keeps returning the map it last cleared, which is empty.
     */
    private boolean m_bMoreUsers1;

    private boolean m_bMoreGroups;

    /**
     * Iterator returned by iterate. It walks the shared field it and calls IterateNextPage to load
     * the next one-record page when the current one is used up. Trace for three accounts: iterate
     * loads A; after A is read, hasNext loads B, then C; the next load finds no record, clears the
     * map and flips the flag, so hasNext returns false.
     */
    private class PagingIterator implements Iterator<Map<String,Object>> {

		private Iterator<Map<String, Object>> itc;
		Map<String,Object> obj;

		public PagingIterator(Iterator<Map<String,Object>> it1) {
			itc = it;
		}

		/**
		 * Only an exhausted page triggers a reload. Once the more-records flag is false,
		 * IterateNextPage hands back the same exhausted iterator, so this returns false and
		 * iteration ends.
		 */
		public boolean hasNext() {
			if (!it.hasNext())
			{
				if(log.isDebugEnabled()){
        		log.debug("Inside hasNext() call");
        		}
				it=IterateNextPage(null);
			    return it.hasNext();
			}
			else
			{
				return it.hasNext();
			}
		}

		/**
		 * Each record is removed from the backing collection after it is taken. The first page is
		 * an ArrayList copy; later pages are the live values view of accounts or groups, so
		 * removal drains the cached page as it is read.
		 */
		public Map<String,Object> next() {
			if(log.isDebugEnabled()){
    		log.debug("Inside next() call");
    		}
			obj=it.next();
			if (obj != null)
				remove();
			return obj;
		}

		public void remove() {
			it.remove();
	}
    }

    /**
     * Reloads the shared iterator for the current objectType. While more records remain, it calls
     * getObjectsMap, which fetches the next record and returns the refreshed one-entry map.
     * Otherwise it only resets the page counter and returns the current iterator unchanged. Any
     * objectType other than account or group also leaves it as it was.
     */
    public Iterator<Map<String, Object>> IterateNextPage(Filter filter)
    {
    	if ("account".equals(objectType))
    	{
			if (!m_bMoreUsers1)
				m_nUserPage = 1;
			else
			{
            if(log.isDebugEnabled()){
            log.debug("Call IterateNextPage() for User");
            }
			it = getObjectsMap().values().iterator();
			}
		}

		else if ("group".equals(objectType))
		{
			if (!m_bMoreGroups)
				m_nGroupPage = 1;
			else
			{
			 if(log.isDebugEnabled()){
			 log.debug("Call IterateNextPage() for Group");
			 }
			 it = getObjectsMap().values().iterator();
			}
		}
	return it;
}


    /**
     * Both constructors set the more-records flags to true so that the first getObjectsMap call
     * fetches, and create separate aggregation cursors for accounts and groups.
     */
    public SiebelConnector() {
		super();
    	curBusComp = null;
        curBusObj = null;
        curMvgAttrib = null;
        mvgBusComp = null;
        curSrchAttr = null;
        m_bMoreUsers1=true;
        m_bMoreGroups=true;
        m_nUserPage=1;
        m_nGroupPage=1;

        //For Aggregation
        siebAccAggr = new SiebelAggregation("account");
        siebGrpAggr = new SiebelAggregation("group");

    }

    public SiebelConnector(ConnectorConfig config, eldevan.Log log) {
        super(config, log);
        curBusComp = null;
        curBusObj = null;
        curMvgAttrib = null;
        mvgBusComp = null;
        curSrchAttr = null;
        m_bMoreUsers1=true;
        m_bMoreGroups=true;
        m_nUserPage=1;
        m_nGroupPage=1;

        //For Aggregation
        siebAccAggr = new SiebelAggregation("account");
        siebGrpAggr = new SiebelAggregation("group");
    }


    /**
     * Private setters that only getMVGBusinessObjectDetails calls, after it has resolved every
     * value; a failed lookup therefore leaves the previous cached values in place.
     */
    private void setBusinessObject(String busObj ) {
        this.curBusObj = busObj;
    }

     private void setBusinessComponent(String busComp) {
        this.curBusComp = busComp;
    }

     private void setCurMvgAttrib(String fieldName)
     {
    	 this.curMvgAttrib = fieldName;
     }

     private void setMVGComponent(String mVGC)
     {
    	 this.mvgBusComp = mVGC;
     }

     private void setSerchKey(String searchkey)
     {
    	 this.curSrchAttr = searchkey;
     }

     /**
      * Logs off and turns a logoff failure into a warning. The exception the caller is already
      * propagating is then not replaced by a logoff error.
      */
     private void logoffQuietly(SiebelDataBean dataBean)
     {
    	 try {
    		 dataBean.logoff();
    	 } catch (SiebelException ex) {
    		 if (log.isWarnEnabled()) {
    			 log.warn((new StringBuilder()).append("Failed to logOff dataBean object. Error: ").append(ex.getErrorMessage()).toString());
    		 }
    	 }
     }

     /**
      * Writes the exception and each stack frame at debug level; callers usually invoke it next to
      * an error-level log of the same exception.
      */
     public void exceptionDescribe(Throwable IN_exception)
  	{
  		log.debug("Entering function exceptionDescribe...................");
  		log.debug("Exception: " + IN_exception.toString());
  		StackTraceElement stack[] = IN_exception.getStackTrace();
  		if(stack!=null)
  		{
  			log.debug("Exception Stacktrace: ");
  			for (int i=0;i<stack.length;i++)
  			{
  				StackTraceElement stackTraceElem = stack[i];
  				log.debug("Error is       " + stackTraceElem.toString());
  			}
  		}
  		log.debug("Exception: end");
  		log.debug("Exitting function exceptionDescribe...................");
  	}


    /**
     * Decides whether a field is multi-valued. First it compares the field, ignoring case, with
     * the first colon-separated part of each customMVGAttr configuration entry. If none matches,
     * it uses the isMulti flag of the same-named attribute in the account schema, or the group
     * schema for any other objectType. Any exception inside, including a missing schema, becomes a
     * ConnectorException naming the field.
     */
    boolean isMultiAttribute(String fieldName)
    {
     String mvgEntry = null;
     Boolean found = false;
     Map<String, Object> _attrList = null;
     List iiqCustomAttributeList = null;

   	 if(log.isDebugEnabled()){
   		 log.debug("Entering isMultiAttribute()..............." + fieldName);
   	 }

        try{
        _attrList = config.getConfig();
       if( null!= _attrList )
       {
      	Object tempAttrList = _attrList.get("customMVGAttr");
      	if(null!= tempAttrList  )
      	{
      		 if(tempAttrList instanceof List)
          	 {
      			 iiqCustomAttributeList = (List)tempAttrList;

                if(null == iiqCustomAttributeList)
                {
                	if(log.isDebugEnabled()){
                		 log.debug("No custom attribute is defined in config parameter");
                	 }
                	throw (new ConnectorException("CustomMVGAttribute is empty"));
                }
                else
                {
                	if(log.isDebugEnabled()){
               		 log.debug("CustomMVGAttribute is configured...............");
               	 	}
                		 Iterator<String> iter = iiqCustomAttributeList.listIterator();
                		 while(iter.hasNext()){
                			 mvgEntry = iter.next();

                			 // Only the text before the first colon is compared here. For an entry
                			 // "Skill:SkillMVG:SkillBO:SkillBC:Name", field "skill" matches;
                			 // getMVGBusinessObjectDetails reads the other four parts.
                			 if( mvgEntry.split(":")[0].equalsIgnoreCase(fieldName))
                			 {
                				 if(log.isDebugEnabled()){
                            		 log.debug("CustomMVGAttribute found...............");
                            	 }
                				found = true;
                				break;
                			 }
                		 }


                }
          	 }
      	}
      	// The schema is consulted only when no configured entry matched. A configured entry
      	// therefore marks a field multi-valued even if the schema attribute is single-valued.
      	if( false == found)
      	{


     		 Schema objSchema;
          	
      		 if("account".equals(objectType))
      		 {
      			 objSchema = this.config.getSchema("account");
      		 }
      		 else
      		 {
      			 objSchema = this.config.getSchema("group");
      		 }

     		 List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
     		 Iterator<Schema.Attribute> mappedAttrsIter = mappedAttrs.iterator();
     		Schema.Attribute mappedAttr;

     		 while (mappedAttrsIter.hasNext())
     		 {
     			 mappedAttr = mappedAttrsIter.next();
     			 if( (null != mappedAttr.getName()) && (mappedAttr.getName().equalsIgnoreCase(fieldName)))
                  {
     				 if(log.isDebugEnabled()){
                   		 log.debug("Found Schema Attribute: " + fieldName);
                   	 }
     				 // The loop stops at the first attribute whose name matches, ignoring case,
     				 // whether or not it is multi-valued.
     				 if(mappedAttr.isMulti())
     				 {
     					 if(log.isDebugEnabled()){
                       		 log.debug(fieldName + " is multi attribute...............");
                       	 }
     					 found = true;
     				 }
     				 break;
                  }
     		 }

      	}

       }

        } // try
        catch(Exception e)
        {
            if(log.isErrorEnabled())
                log.error((new StringBuilder()).append("The multi-valued attribute '").append(fieldName).append("' not found. Error: ").append(e.getMessage()).toString(), e);
        	throw (new ConnectorException((new StringBuilder()).append("The multi-valued attribute '").append(fieldName).append("' not found").toString()));
        }

       if(log.isDebugEnabled()){
     		 log.debug("Exiting isMultiAttribute()...............");
      	 }
   	 return found;
    }

    /**
     * Resolves where a multi-valued field's values live and stores that in the five MVG fields. A
     * matching customMVGAttr entry supplies field, MVG component, business object, business
     * component and search key in that order. Otherwise fixed defaults cover Responsibility,
     * Position and Organization, and any other field is rejected. Every failure becomes a
     * ConnectorException starting "Error Finding CustomMVGAttribute info".
     */
    void getMVGBusinessObjectDetails(String fieldName) {
        String field = null;
        String mvgComp = null;
        String busComp = null;
        String busObj = null;
        String searchkey = null;
        Boolean found = false;
        String mvgEntry = null;
        Map<String, Object> _attrList = null;
        List iiqCustomAttributeList = null;

        if (log.isDebugEnabled()) {
            log.debug((new StringBuilder()).append("Entering getMVGBusinessObjectDetails()...............").append(" for : ").append(fieldName).toString());
        }



        // A repeat request for the field resolved last returns at once. close() clears
        // curMvgAttrib to force the next call to resolve again.
        if(null!=curMvgAttrib)
        {
        	 // The cache test is an exact match, so only the field resolved last returns here with
        	 // its cached settings.
        	 if ( fieldName.equals(curMvgAttrib))
        	 {
        		 return;
        	 }
        }



         try{
     	 _attrList = this.config.getConfig();

        if( null!= _attrList )
        {
       	Object tempAttrList = _attrList.get("customMVGAttr");
       	if(null!= tempAttrList  )
       	{
       		 if(tempAttrList instanceof List)
           	 {
       			 iiqCustomAttributeList = (List)tempAttrList;

                 if(null == iiqCustomAttributeList)
                 {
                 	if(log.isDebugEnabled()){
                  		 log.debug("No custom attribute is defined in config parameter");
                  	 }
                 	throw (new ConnectorException("CustomMVGAttribute is empty"));
                 }
                 else
                 {

                		 Iterator<String> iter = iiqCustomAttributeList.listIterator();
                		 while(iter.hasNext()){
                			 mvgEntry = iter.next();

                			 // The first entry whose first part equals the field, ignoring case,
                			 // wins; later entries for the same field are never read.
                			 if( mvgEntry.split(":")[0].equalsIgnoreCase(fieldName))
                			 {
                				 if(log.isDebugEnabled()){
                            		 log.debug("Custom MVGAttribute found" + mvgEntry);
                            	 }
                				found = true;
                				break;
                			 }
                		 }


                 }
           	 }
       	}
       	if(true == found)
       	{
       		 // An entry needs at least five colon-separated parts.
       		 // "Skill:SkillMVG:SkillBO:SkillBC:Name" gives field Skill, MVG component SkillMVG,
       		 // business object SkillBO, component SkillBC and search key Name. With fewer parts
       		 // the array index fails, and the outer catch turns that into a ConnectorException.
       		 String[] strArray = mvgEntry.split(":");
       		 field = strArray[0];
       		 mvgComp = strArray[1];
       		 busObj = strArray[2];
       		 busComp = strArray[3];
       		 searchkey = strArray[4];
       		 if( (field == null) || (mvgComp == null) || (busObj == null) || (busComp == null) || (searchkey == null))
       		 {
       			if(log.isDebugEnabled()){
                		 log.debug("Custom MVGAttribute not configured correctly");
                	 }
       			throw (new ConnectorException("CustomMVGAttribute in Schema not configured correctly"));
       		 }
       	}

        }
         if( false == found)
       	{

      	 if(log.isDebugEnabled()){
         		 log.debug("Custom MVGAttribute not configured, so using default business objects");
          	 }
         
         // The defaults compare names exactly and case-sensitively, unlike the configured entries.
         // "Position" matches, "position" does not and is rejected. Position is searched by Id,
         // the other two by Name.
         if( fieldName.compareTo("Responsibility") == 0)
         {
        	mvgComp = "Responsibility";
        	busComp = "Responsibility";
        	busObj = "Responsibility";
        	searchkey = "Name";
        }
        else if( fieldName.compareTo("Position") == 0)
        {
        	mvgComp = "Position";
        	busComp = "Position";
        	busObj = "Position";
        	searchkey = "Id";
        }
        else if( fieldName.compareTo("Organization") == 0)
        {
        	mvgComp = "Organization";
        	busComp = "Organization";
        	// The default Organization mapping uses a business object name that differs from its
        	// component name; the values here are used as written.
        	busObj = "Organizations";
        	searchkey = "Name";
        }
        else {
            	if(log.isDebugEnabled()){
                		 log.debug("Custom MVGAttribute not configured in application and it is not present in defaults");
                 	 }
            	throw (new ConnectorException("New Custom MVGAttribute found which is not configured in Application: " + fieldName));
            }
       	}

        }

    catch(Exception e)
    {
 	   throw (new ConnectorException("Error Finding CustomMVGAttribute info " + e.getMessage()));
    }

    if(log.isDebugEnabled()){
    	log.debug("Before setting member vars for business object");
    }
    // Reached only after a successful lookup, so the cache key and the four settings always change
    // together.
    setCurMvgAttrib(fieldName);
    setMVGComponent(mvgComp);
    setBusinessComponent(busComp);
    setBusinessObject(busObj);
    setSerchKey(searchkey);

    if(log.isDebugEnabled()){
		 log.debug("Exiting getMVGBusinessObjectDetails()...............");
	 }
    }

    /**
     * Creates an account in the configured bo/bc component. It opens a new record, sets the
     * identity field to userName, then applies each item. Multi-valued items go through
     * addMultivalAttrToAccount on the same component before the single writeRecord. Scalar items
     * are set only when non-blank after trimming. Components are released in the inner finally;
     * failures are logged and rethrown as ConnectorException.
     */
    public Result createAccount(String userName, List<Item> items,
            SiebelDataBean dataBean)  throws ConnectorException
    {
       if(log.isDebugEnabled()){
                log.debug("Entering createAccount()...............");
            }
        SiebelBusObject busObj = null;
        SiebelBusComp busComp = null;
        Result result = new Result(Result.Status.Committed);
        try {
            busObj = dataBean.getBusObject(this.config.getString("bo"));
            busComp = busObj.getBusComp(this.config.getString("bc"));
            try {
            	 busComp.newRecord(true);
                 // The identity attribute from the framework schema is trimmed before use because
                 // it is passed as a Siebel field name.
                 String identityAttr = this.schema.getIdentityAttribute().trim();
                 busComp.setFieldValue(identityAttr, userName);
                 
            for (Item item : items) {
            	 // The multi-valued test comes before the null-value test. A multi-valued item
            	 // with a null value still reaches addMultivalAttrToAccount, which then has
            	 // nothing to add.
            	 if(isMultiAttribute(item.getName()))
            	 {
            		 addMultivalAttrToAccount( busComp, item);
            		 continue;
            	 }
            	 if (item.getValue() != null && item.getName() instanceof String) {
            		 String idName = item.getName();
            		 String idValue = item.getValue().toString().trim();
                    
                    	// Blank values are skipped, so a field given "   " keeps whatever default
                    	// the new record carries instead of being set to empty.
                    	if(idValue.length() != 0) {
                        if(log.isDebugEnabled()){
                        log.debug((new StringBuilder()).append("createAccount: setFieldValue(").append(idName).append(",").append(idValue).append(")").toString());
                        }
                        busComp.setFieldValue(idName, idValue);
                    } else {
                        if(log.isDebugEnabled()){
                        log.debug("createAccount: FieldValue for Field" + idName + " is Blank");
                        }
                    }
                }
            }
            // The record is written once, after every scalar field and MVG change has been applied
            // to the new row.
            busComp.writeRecord();
            if(log.isDebugEnabled()){
            log.debug("Write record successful for User Account " + userName);
            }
            } catch (SiebelException busEx) {
                throw busEx;
            } catch (Exception Ex) {
                throw Ex;
            } finally {
                if (busComp != null) {
                    busComp.release();
                }
                if (busObj != null) {
                    busObj.release();
                }
            }
            } catch (SiebelException e) {
			if (log.isErrorEnabled()){
				log.error((new StringBuilder()).append("Failed to create user account: ").append(userName).append(". ").append(e.getMessage()).toString(), e);
				exceptionDescribe(e);
			}
			throw (new ConnectorException((new StringBuilder()).append("Failed to create user account: ").append(userName).append(". ").append(e.getMessage()).toString(), e));
		} catch (Exception e) {
			if (log.isErrorEnabled()){
				log.error((new StringBuilder()).append("Failed to create user account: ").append(userName).append(". ").append(e.getMessage()).toString(), e);
				exceptionDescribe(e);
			}
			throw (new ConnectorException((new StringBuilder()).append("Error:") .append(e.getMessage()).toString()));
		}
            if(log.isDebugEnabled()){
                log.debug("Exiting createAccount()...............");
            }
            return result;
    }

    /**
     * Creates a group as a new record in the component resolved for the account group attribute
     * (by default the Position component of the Position object). Every item with a value is set
     * on that record, then the record is written. The group schema's identity field is read back
     * into internalID for provision.
     */
    public Result createGroup( String groupName, List<Item> items,
             SiebelDataBean dataBean)  throws ConnectorException {
         if (log.isDebugEnabled()) {
             log.debug((new StringBuilder()).append("Entering createGroup() for '").append(groupName).append("'").toString());
         }
         SiebelBusObject busObj = null;
         SiebelBusComp busComp = null;
         Result result = new Result(Result.Status.Committed);
         Schema objAccSchema = this.config.getSchema("account");
         String groupAttr = getGroupAttribute();
         try {
         		// This must run before curBusObj and curBusComp are read. It also replaces the MVG
         		// cache with the group attribute's settings.
         		getMVGBusinessObjectDetails(groupAttr);
                busObj = dataBean.getBusObject(curBusObj);
                busComp = busObj.getBusComp(curBusComp);
                try {
                    busComp.newRecord(true);
                    for (Item item : items) {
                    	 if (item.getValue() != null && item.getName() instanceof String) {
                    		 String idName = item.getName();
                    		 String idValue = item.getValue().toString().trim();
                            // The length test uses the untrimmed value and the written value is
                            // trimmed, so a value of only spaces passes the test and is written as
                            // an empty string.
                            if (item.getValue().toString().length() != 0) {
                                if(log.isDebugEnabled()){
                                log.debug("createGroup: setFieldValue(" + idName + "," + idValue + ")");
                                }
                                busComp.setFieldValue(idName, idValue);
                            } else {
                                if(log.isDebugEnabled()){
                                log.debug("createAccount: FieldValue for Field" + idName + " is Blank");
                                }
                            }
                        }
                    }
                    busComp.writeRecord();
                    Schema objGrpSchema = this.config.getSchema("group");
                      if (log.isDebugEnabled()) {
                          log.debug("Search key: " + objGrpSchema.getIdentityAttribute());
                      }
                      try {
                          // The group identity is read after writeRecord so that provision can
                          // assign it to a request created without an id. Error codes in
                          // errCodeInvalidRecordList only cause a warning and leave internalID
                          // unchanged.
                          internalID = busComp.getFieldValue(objGrpSchema.getIdentityAttribute());
                      } catch (SiebelException ex) {
                          if (errCodeInvalidRecordList.contains(ex.getErrorCode())) {
                              if (log.isWarnEnabled()) {
                                  log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(objGrpSchema.getIdentityAttribute()).append("'. Error code: ").append(ex.getErrorCode()).toString());
                                }
                          } else {
                              if (log.isErrorEnabled()) {
                                  log.error((new StringBuilder()).append("Error occurred while calling getFieldValue for ").append(objGrpSchema.getIdentityAttribute()).append(". Error code: ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                              }
                              throw ex;
                          }
                      }
                      if(log.isDebugEnabled()){
                          log.debug("Write record successful for User Account Group" + groupName);
                          }
                } catch (SiebelException busEx) {
                    throw busEx;
                } catch (Exception Ex) {
                    throw Ex;
                } finally {
                    if (busComp != null) {
                        busComp.release();
                    }
                    if (busObj != null) {
                        busObj.release();
                    }
                }
            } catch (SiebelException e) {
			if (log.isErrorEnabled()){
				log.error((new StringBuilder()).append("Failed to create user group: ").append(groupName).append(". ").append(e.getMessage()).toString(), e);
				exceptionDescribe(e);
			}
			throw (new ConnectorException((new StringBuilder()).append("Failed to create user group: ").append(groupName).append(". ").append(e.getMessage()).toString(), e));
		} catch (Exception e) {
			if (log.isErrorEnabled()){
				log.error((new StringBuilder()).append("Error while Creating User Group ").append(groupName).append(" on Siebel server").toString(), e);
				exceptionDescribe(e);
			}
			
			
			throw (new ConnectorException((new StringBuilder()).append("Error:") .append(e.getMessage()).toString()));
		}
                if (log.isDebugEnabled()) {
                    log.debug("Exiting createGroup()...............");
                }
                return result;
            }

    /**
     * Logs in, sends the call to createAccount or createGroup by objectType, and logs off in
     * finally whenever the login succeeded. For accounts it then reads the new record back through
     * read(), in a separate session, and attaches the attributes to the result; a failed read only
     * logs a warning. Any other objectType, or a login that returns false, yields a Committed
     * result with nothing created.
     */
    public Result create(String nativeIdentifier, List<Item> items)
            throws ConnectorException, ObjectAlreadyExistsException
    {

    	if(log.isDebugEnabled()){
    		log.debug("Entering create()...............");
    	}

    	SiebelDataBean dataBean = new SiebelDataBean();
    	Result result = new Result(Result.Status.Committed);
    	Boolean flag = false;

    	try
        {
    		flag = siebelLogin(dataBean);
    		if(flag)
    		{
    			try
    			{
    				if ("account".equals(objectType)) {
                        if(log.isDebugEnabled()){
                            log.debug("Calling createAccount() for :" + nativeIdentifier);
                            }
                        result = createAccount(nativeIdentifier, items, dataBean);
                    }
                    else if ("group".equals(objectType)) {
                        result = createGroup(nativeIdentifier, items, dataBean);
                    }

    			}catch ( ConnectorException createConnEx ) {
    				throw createConnEx;
    			}
    		}
    	}catch ( ConnectorException connEx ) {
    		if(log.isErrorEnabled()){
    		log.error((new StringBuilder()).append("Failed to create the ").append(objectType).append(" : ").append(nativeIdentifier).append(". ").append(connEx.getMessage()).toString(), connEx);
    		}
	 		throw connEx;
    	}catch (Exception e) {
    		// Exceptions that are not ConnectorException are wrapped with the object type and
    		// identifier, with the cause kept. ConnectorException is rethrown unchanged.
    		ConnectorException ex = new ConnectorException((new StringBuilder()).append("Failed to create the ").append(objectType).append(" : ").append(nativeIdentifier).append(". ").append(e.getMessage()).toString(), null ,e);
    		if(log.isErrorEnabled()){
    		log.error(ex.getMessage(), ex);
    		}
    		throw ex;
    	}finally
    	{
    		// The session is logged off only when the login succeeded; a logoff failure is
    		// downgraded to a warning so the create outcome stands.
    		if(flag){
    			try {
                    dataBean.logoff();
                } catch (SiebelException ex) {
                    if (log.isWarnEnabled()) {
                        log.warn((new StringBuilder()).append("Failed to logOff dataBean object. Error: ").append(ex.getErrorMessage()).toString());
                    }
                }
    	}
    	}
    	  try {

    		  // The read-back runs after the logoff above, because read opens its own session.
    		  if ("account".equals(objectType)) {
                      if(log.isDebugEnabled()){
                          log.debug((new StringBuilder()).append("Retrieve the '").append(nativeIdentifier).append("' object from Siebel server and update the result.").toString());
                          }
                      Map<String, Object> attMap = read(nativeIdentifier);
                      if (attMap != null) {
                          result.setObject(attMap);
                      }
              }
    	  }catch ( ConnectorException e ) {
        	  if(log.isWarnEnabled()){
        		  log.warn((new StringBuilder()).append("Failed to retrieve the '").append(nativeIdentifier).append("' post create operation. Error: ").append(e.getMessage()).toString(), e);
        	  }
          }
    	  if(log.isDebugEnabled()){
              log.debug("Exiting create()...............");
          }
          return result;
    }

    /**
     * Reads the connection settings, checks the required ones, trims them, builds the connection
     * URL and loads the error-code list, then logs in. It returns what the data bean's login
     * returns. Missing settings, a non-numeric error code and login errors are all thrown as
     * ConnectorException rather than returned as false.
     */
    boolean siebelLogin(SiebelDataBean dataBean){
    	Boolean flag = false;

        if(log.isDebugEnabled()){
            log.debug("Entering siebelLogin()...............");
        }

     try
     {
            String m_serverHost = this.config.getString("SiebelServerHost");
            String m_serverPort = this.config.getString("scbport");
            String m_enterprise = this.config.getString("enterprise");
            String m_objmgr = this.config.getString("objmgr");
            String m_user = this.config.getString("adminuser");
            String m_passwd = this.config.getString("passwd");
            String m_lang = this.config.getString("language");
            String m_bo = this.config.getString("bo");
            String m_bc = this.config.getString("bc");
            String m_pbo = this.config.getString("pbo");
            String m_pbc = this.config.getString("pbc");
            String m_transport = this.config.getString("transport");
            String m_compression = this.config.getString("compression");
            String m_encr = this.config.getString("encryption");
            String m_siebelURL = this.config.getString("siebelURL");


            // User, password, language and both business object/component pairs (bo/bc and
            // pbo/pbc) are required whatever the connection style.
            if ( (m_user == null) || (m_passwd == null) || (m_lang == null)
                || (m_bo == null) || (m_bc == null)
                || (m_pbo == null) || (m_pbc == null))
            {
            	flag = false;
            	if (log.isErrorEnabled())
            		log.error("Unable to connect to Siebel Server. Error: Specify mandatory parameters.");
            	throw (new ConnectorException("Unable to connect to Siebel Server. Error: Specify mandatory parameters"));
            }

            // A full siebelURL removes the need for host, port, enterprise and object manager;
            // without it, all four must be present.
            if ( (m_siebelURL == null) &&
                 ( (m_serverHost == null) || (m_serverPort == null) ||
                   (m_enterprise == null) || (m_objmgr == null) ))
            {
            	flag = false;
            	if (log.isErrorEnabled())
            		log.error("Unable to connect to Siebel Server. Error: Mandatory parametrs or Siebel server Connection String is null.");
            	throw (new ConnectorException("Unable to connect to Siebel Server. Error: Mandatory parametrs or Siebel server Connection String is null."));
            }


            if ( (m_bo == null) || (m_bc == null)
                || (m_pbo == null) || (m_pbc == null))
            {
            	flag = false;
            	if (log.isErrorEnabled())
            		log.error("Unable to connect to Siebel Server. Error: Specify mandatory parameters.");
            	throw (new ConnectorException("Unable to connect to Siebel Server. Error: Specify mandatory parameters") );
            }


            if (m_serverHost != null) {
                m_serverHost = m_serverHost.trim();
            }
            if (m_serverPort != null) {
                m_serverPort = m_serverPort.trim();
            }
            if (m_enterprise != null) {
                m_enterprise = m_enterprise.trim();
            }
            if (m_objmgr != null) {
                m_objmgr = m_objmgr.trim();
            }
            if (m_user != null) {
                m_user = m_user.trim();
            }
            if (m_passwd != null) {
                m_passwd = m_passwd.trim();
            }
            if (m_lang != null) {
                m_lang = m_lang.trim();
            }


            if (m_transport != null) {
                m_transport = m_transport.trim();
            }
            if (m_compression != null) {
                m_compression = m_compression.trim();
            }
            if (m_encr != null) {
                m_encr = m_encr.trim();
            }

            if (m_siebelURL != null) {
                m_siebelURL = m_siebelURL.trim();
            }

            // Transport "none", in any case, empties transport, compression and encryption, so the
            // URL starts "Siebel...://".
            if ((m_transport != null) && (m_transport.equalsIgnoreCase("none"))) {
                m_transport = "";
                m_compression = "";
                m_encr = "";
            }



            String sieburl = "Siebel." + (m_transport != null ? m_transport : "") + "." +
                (m_encr != null ? m_encr : "") + "." +
                (m_compression != null ? m_compression : "") + "://" +
                m_serverHost + ":" + m_serverPort + "/" +
                m_enterprise + "/" + m_objmgr + "_" + m_lang;

            if(log.isDebugEnabled()){
            log.debug("URL for login is:" + sieburl);
            }

                // A configured siebelURL replaces the built URL entirely; the built string is only
                // logged.
                if (m_siebelURL != null) {
                    sieburl = m_siebelURL;
                    if(log.isDebugEnabled()){
                    log.debug("Using connection string.");
                    }
                }

                List<String> errorCodeList = new ArrayList<>();
                // With no configured list, the five default codes are added. A configured list
                // must hold numeric strings: an entry such as "abc" throws NumberFormatException,
                // which the first catch below reports with its port message.
                if (this.config.getAttribute(ERR_CODE_INVALID_RECORD) == null) {
                	if(log.isDebugEnabled()){
                        log.debug((new StringBuilder()).append("Attribute '").append(ERR_CODE_INVALID_RECORD).append("' not defined in configuration. Considering default.").toString());
                        }
                    errCodeInvalidRecordList.add(Integer.valueOf(ERR_CODE_DUPLICATE));
                    errCodeInvalidRecordList.add(Integer.valueOf(ERR_CODE_NORECORD));
                    errCodeInvalidRecordList.add(Integer.valueOf(ERR_CODE_NORECORD1));
                    errCodeInvalidRecordList.add(Integer.valueOf(ERR_CODE_DELPRIMPOS));
                    errCodeInvalidRecordList.add(Integer.valueOf(ERR_CODE_UNKNOWN));
                } else if (this.config.getAttribute(ERR_CODE_INVALID_RECORD) instanceof List) {
                    errorCodeList = (List<String>) this.config.getAttribute(ERR_CODE_INVALID_RECORD);
                    for (Iterator<String> iterator = errorCodeList.iterator(); iterator.hasNext(); ) {
                        String errorCode = iterator.next();
                        errCodeInvalidRecordList.add(Integer.valueOf(Integer.parseInt(errorCode)));
                    }
                }
                if ((errCodeInvalidRecordList.isEmpty()) == false) {
                    if (log.isDebugEnabled()) {
                        log.debug((new StringBuilder()).append("Siebel Invalid Record error codes: ").append(errCodeInvalidRecordList.toString()).toString());
                    }
                }

                	// The login result becomes the return value. A false result is only logged
                	// here, so callers must check it before using the bean.
                	flag = dataBean.login(sieburl, m_user, m_passwd, m_lang);


                if ( flag == false ) {
                 	if(log.isDebugEnabled()){
                        log.debug("Error connecting to Siebel server");
                    }
                } else {
                	if(log.isDebugEnabled()){
                        log.debug("Connected to Siebel server sucessfully");
                    }
                }

    }catch (NumberFormatException ne)
    {
        if (log.isErrorEnabled()){
			log.error((new StringBuilder()).append("SCB Port not correct").append(ne).toString());
			exceptionDescribe(ne);
		}
		if(log.isErrorEnabled()){
			log.error("SCB Port specified is not correct. Please enter a valid SCB Port");
    	}
		throw (new ConnectorException((new StringBuilder()).append("Please enter a valid SCB Port. Error:") .append(ne.getMessage()).toString()));
    }
    catch (SiebelException ex)
    {
    	flag = false;
    	if ( log.isErrorEnabled()){
			log.error((new StringBuilder()).append("Siebel Exception: Error while connecting to Siebel server").append(ex).toString());
			exceptionDescribe(ex);
		}
    	throw (new ConnectorException((new StringBuilder()).append("Cannot connect to Siebel Server. Please check Siebel Settings. Error:") .append(ex.getMessage()).toString()));
    }
    catch (Exception ex)
    {
    	flag = false;
    	if ( log.isErrorEnabled()){
			log.error((new StringBuilder()).append("Error while connecting to Siebel server").append(ex).toString());
			exceptionDescribe(ex);
		}
    	throw (new ConnectorException((new StringBuilder()).append("Error:") .append(ex.getMessage()).toString()));
    }

	if(log.isDebugEnabled()){
		log.debug("Exiting siebelLogin()...............");
	}
    return flag;

	}

	/**
	 * Logs in and, if the login succeeded, logs off again; any failure on the way becomes a
	 * ConnectorException with the original message. A login that returns false completes without
	 * an exception.
	 */
	public void testConnection() throws ConnectorException
	{
      SiebelDataBean dataBean = new SiebelDataBean();

      Boolean flag = false;

      if(log.isDebugEnabled()){
    	  log.debug("Entering testConnection()...............");
      }
      try
      {
    	  if(log.isDebugEnabled()){
    		  log.debug("About to verify the connection to server...");
      	}
    	  flag = siebelLogin(dataBean);
    	  if(flag)
    	  {
              dataBean.logoff();
    	  }

  		 if(log.isDebugEnabled()){
  			 log.debug("After logout from Siebel Server...");
  		}
      }
      catch(Exception ex )
      {
		if(log.isErrorEnabled()){
  		log.error((new StringBuilder()).append("Error for TestConnection").append(ex).toString());
  		}
		// The cleanup logoff is tried only when the login succeeded. A logoff failure here
		// replaces the original error with a logoff ConnectorException.
		try
        {
			  if(flag)
			  {
                  dataBean.logoff();
			  }

         }
           catch(SiebelException ex1)
        {
        	if(log.isErrorEnabled()){
        		log.error((new StringBuilder()).append("Error for logoff").append(ex.getMessage()).toString());
        	}
        	throw (new ConnectorException((new StringBuilder()).append("Error for logoff:") .append(ex1.getMessage()).toString()));
        }
        throw (new ConnectorException(ex.getMessage()));
      }

	if(log.isDebugEnabled()){
		log.debug("Exiting testConnection()...............");
	}
	}

	/**
	 * Every framework feature is reported for every object type.
	 */
	public List<Connector.Feature> getSupportedFeatures(String objectType)
    {
        return Arrays.asList(Connector.Feature.values());
    }

    /**
     * Adds "group" to the types the superclass reports and returns the same list object.
     */
    public List<String> getSupportedObjectTypes()
    {
        List types = super.getSupportedObjectTypes();
        types.add("group");
        return types;
    }

  /**
   * Returns the current one-record page for objectType. On first use it initializes that type's
   * SiebelAggregation, which logs in and queries every record. While the more-records flag is
   * true, each call clears the map and pulls one record from the cursor. When the cursor returns
   * null, the flag goes false and the map stays empty. Init and fetch failures release the cursor
   * and become ConnectorException.
   */
  private Map<String, Map<String, Object>> getObjectsMap() throws ConnectorException {
    if (log.isDebugEnabled())
        log.debug((new StringBuilder()).append("Entering getObjectsMap()...").toString());

    if ("account".equals(objectType))
    {
			// isInitDone is true as soon as init starts, so only the first call per object type
			// runs init; the boolean init returns is not checked here.
			if (!siebAccAggr.isInitDone()) {
            	try {
            		siebAccAggr.init();
            	} catch (SiebelException ex) {
            		siebAccAggr.release();
            		throw (new ConnectorException((new StringBuilder()).append("Initializing Siebel failed during Aggregation.").append(ex.getMessage()).toString()));
            	}
        	}
			// Once the flag is false the map is returned without clearing or fetching. It was
			// emptied by the fetch that found no record, so callers see an empty page from then
			// on.
			if (m_bMoreUsers1==true)
			{
		 		accounts.clear();

		 		try {
		 			AggrObject aggObj = siebAccAggr.getNextRecord();

		 			if (aggObj == null) {
		 				if (log.isDebugEnabled()) {
		 	                log.debug("No more Users in target syatem");
		 	            }

		 				m_bMoreUsers1 = false;
		 			} else {
		 				 // Records are keyed by the identity value read from the record. A later
		 				 // record with the same identity would replace the earlier one, but each
		 				 // page holds only one fetch.
		 				 accounts.put(aggObj.identityAttr, aggObj.attMap);
		 				 if (log.isDebugEnabled()) {
		 	                   log.debug((new StringBuilder()).append("Account retrieved: ").append(aggObj.identityAttr).toString());
		 	                }
		 			}

		 			m_nUserPage++;
				}
		 		catch (SiebelException ex) {
					siebAccAggr.release();
					if (log.isDebugEnabled()) {
	                    log.debug((new StringBuilder()).append("Failed to get Accounts from Siebel server, error: ").append(ex.getErrorMessage()).toString());
	                }
					if(log.isErrorEnabled()){
					    log.error((new StringBuilder()).append("Siebel Exception: Error fetching Accounts from Siebel server").append(ex).toString());
					    exceptionDescribe(ex);
					}
					throw (new ConnectorException((new StringBuilder()).append("Failed to fetch Accounts from Siebel").append(ex.getMessage()).toString()));
				}
		 }
		 if (log.isDebugEnabled())
             log.debug((new StringBuilder()).append("Exiting getObjectsMap()...").toString());

        return accounts;
    } else
    if ("group".equals(objectType))
    {
			if (!siebGrpAggr.isInitDone()) {
            	try {
            		siebGrpAggr.init();
            	} catch (SiebelException ex) {
            		siebGrpAggr.release();
            		throw (new ConnectorException((new StringBuilder()).append("Initializing Siebel failed during Aggregation.").append(ex.getMessage()).toString()));
            	}
        	}
			if (m_bMoreGroups==true)
			{
		 		groups.clear();

		 		try {
		 			AggrObject aggObj = siebGrpAggr.getNextRecord();

		 			if (aggObj == null) {
		 				if (log.isDebugEnabled()) {
		 	                log.debug("No more groups in target syatem");
		 	            }

		 				m_bMoreGroups = false;
		 			} else {
		 				groups.put(aggObj.identityAttr, aggObj.attMap);
		 				 if (log.isDebugEnabled()) {
		 	                   log.debug((new StringBuilder()).append("Group retrieved: ").append(aggObj.identityAttr).toString());
		 	                }
		 			}

		 	m_nGroupPage++;
				}
		 		catch (SiebelException ex) {
					siebGrpAggr.release();
					if (log.isDebugEnabled()) {
	                    log.debug((new StringBuilder()).append("Failed to get Entitlements from Siebel server, error: ").append(ex.getErrorMessage()).toString());
	                }
					if(log.isErrorEnabled()){
					    log.error((new StringBuilder()).append("Siebel Exception: Error fetching Entitlements from Siebel server").append(ex).toString());
					    exceptionDescribe(ex);
					}
					throw (new ConnectorException((new StringBuilder()).append("Failed to fetch Entitlements from Siebel").append(ex.getMessage()).toString()));
				}
		 }
		 if (log.isDebugEnabled())
             log.debug((new StringBuilder()).append("Exiting getObjectsMap()...").toString());

        return groups;
    }
	else
        throw new ConnectorException((new StringBuilder()).append("Unhandled object type: ").append(objectType).toString());
}

    /**
     * Reads one account with a dedicated query on the configured component. It activates every
     * account schema attribute through a property set header, searches by identity, and fails with
     * ObjectNotFoundException when no row matches. Each attribute is then mapped in one of three
     * ways: the group attribute becomes a list from its MVG, other multi-valued fields become
     * lists, and scalars are copied when meaningful. The *disabled* flag is added last.
     */
    Map<String, Object> getAccount(String nativeIdentifier,
    		SiebelDataBean dataBean)
    {
        SiebelBusObject busObj = null;
        SiebelBusComp busComp = null;
        SiebelBusComp busCompPos = null;
        SiebelBusComp busCompResp = null;
        SiebelPropertySet oPsDR_Header = null;
        SiebelPropertySet lPS_values = null;
        Map<String, Object> attMap = null;
        if(log.isDebugEnabled()){
        log.debug((new StringBuilder()).append("Entering GetAccount() for the user: ").append(nativeIdentifier).toString());
        }
         	try
 		    {
     		Schema objSchema = this.config.getSchema("account");
     		List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
     		Iterator<Schema.Attribute> mappedAttrsIter ;
            Schema.Attribute mappedAttr;
            String groupAttr = getGroupAttribute();
            busObj = dataBean.getBusObject(this.config.getString("bo"));
            busComp = busObj.getBusComp(this.config.getString("bc"));
            oPsDR_Header = dataBean.newPropertySet();
            lPS_values = dataBean.newPropertySet();
            mappedAttrsIter = mappedAttrs.iterator();
            if(log.isDebugEnabled()){
            log.debug("Setting Property set header with all attributes started...............");
            }
            while (mappedAttrsIter.hasNext()) {
                mappedAttr = mappedAttrsIter.next();
                oPsDR_Header.setProperty(mappedAttr.getName(), "");
            }

            // View mode, search spec and field activation are all set before executeQuery; setting
            // them after the query would not affect the rows already fetched.
            busComp.setViewMode(AllView);

			busComp.setSearchSpec(schema.getIdentityAttribute(), nativeIdentifier);
            busComp.activateMultipleFields(oPsDR_Header);
            if(log.isDebugEnabled()){
            log.debug("Setting Property set header with all attributes done...............");
            }
            busComp.executeQuery(true);
            if (!busComp.firstRecord())
            {
            	if(log.isDebugEnabled()){
                    log.debug("Requested Account not found. Seeting Status to deleted");
                }
            	throw new ObjectNotFoundException();
            }

            String identityAttr = schema.getIdentityAttribute();
            attMap = new HashMap<String, Object>();

            // One call copies every activated field of the current row into lPS_values; the scalar
            // branch below reads from it instead of calling getFieldValue per field.
            busComp.getMultipleFieldValues(oPsDR_Header, lPS_values);

            if(log.isDebugEnabled()){
            log.debug((new StringBuilder()).append("Found the account").append(lPS_values.getProperty(identityAttr)).toString());
            }

            attMap.clear();
            mappedAttrsIter = mappedAttrs.iterator();
            while (mappedAttrsIter.hasNext()) {

            	mappedAttr = mappedAttrsIter.next();
                String idName = mappedAttr.getName();
                // The group attribute takes the Position-style path even when isMultiAttribute
                // would not mark it multi-valued. The match ignores case.
                if (idName.equalsIgnoreCase(groupAttr)) {
                    getMVGBusinessObjectDetails(groupAttr);
                    List<String> posList = new ArrayList<String>();
                    try {
                        busCompPos = busComp.getMVGBusComp(mvgBusComp);
                        busCompPos.firstRecord();
                        // The do-while reads the current MVG row before asking for the next, so at
                        // least one value read is attempted. A listed error code on a read ends
                        // the loop with the values gathered so far.
                        do {
                            String namePos;
                            try {
                                if (log.isDebugEnabled()) {
                                    log.debug((new StringBuilder()).append("Search key: ").append(curSrchAttr).toString());
                                }
                               namePos = ((busCompPos.getFieldValue(curSrchAttr) != null) ? busCompPos.getFieldValue(curSrchAttr).toString().trim() : "");
                            } catch (SiebelException ex) {
                                if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                                    if (log.isWarnEnabled()) {
                                        log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(curSrchAttr).append("'. Error code: ").append(ex.getErrorCode()).toString());
                                    }
                                    break;}
                                else {
                                    if (log.isErrorEnabled()) {
                                        log.error((new StringBuilder()).append("Failed to retrieve value of the attribute '").append(curSrchAttr).append("'. Error code ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                                    }
                                    throw ex;
                                }
                            }
                            posList.add(namePos);
                        } while (busCompPos.nextRecord());
                    } catch (SiebelException ex) {
                        if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                            if (log.isWarnEnabled()) {
                                log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(groupAttr).append("'. Error code: ").append(ex.getErrorCode()).toString());
                            }
                            // This break leaves the attribute loop, not only the MVG read.
                            // Attributes after the group attribute are then not mapped, but the
                            // disabled flag below is still computed.
                            break;
                        }
                        else  {
                            if (log.isErrorEnabled()) {
                            	  log.error((new StringBuilder()).append("Error occurred for the attribute: ").append(groupAttr).append(" Error code : ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                            }
                              throw ex;
                        }
                    }
                    attMap.put(mappedAttr.getName(), posList);
                } else if (isMultiAttribute(idName)) {
                    getMVGBusinessObjectDetails(idName);
                    List<String> respList = new ArrayList<String>();
                    // busCompResp is reused for each multi-valued attribute, so the previous MVG
                    // component is released before another is opened; finally releases the last
                    // one.
                    if (busCompResp != null) {
                        busCompResp.release();
                        busCompResp = null;
                    }
                    try {
                        busCompResp = busComp.getMVGBusComp(mvgBusComp);
                        busCompResp.firstRecord();
                    } catch (SiebelException ex) {
                        if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                            if (log.isWarnEnabled()) {
                                log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(idName).append("'. Error code: ").append(ex.getErrorCode()).toString());
                            }
                            // A listed error while opening this MVG skips only this attribute and
                            // moves on to the next.
                            continue;
                        }
                        else {
                            if (log.isErrorEnabled()) {
                                log.error((new StringBuilder()).append("Error occurred while calling getMVGBusComp() for the attribute: ").append(idName).append(" .  Error code: ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                            }
                            throw ex;
                        }
                    }
                    do {
                        String nameResp;
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug((new StringBuilder()).append("Search key: ").append(curSrchAttr).toString());
                            }
                            nameResp = busCompResp.getFieldValue(curSrchAttr).toString().trim();
                        } catch (SiebelException ex) {
                            if (errCodeInvalidRecordList.contains(ex.getErrorCode())) {
                                if (log.isWarnEnabled()) {
                                    log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(curSrchAttr).append("'. Error code: ").append(ex.getErrorCode()).toString());
                                }
                                break;}
                            else {
                                if (log.isErrorEnabled()) {
                                    log.error((new StringBuilder()).append("Failed to retrieve value of the attribute '").append(curSrchAttr).append("'. Error code ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                                }
                                throw ex;
                            }
                        }
                        respList.add(nameResp);
                    } while (busCompResp.nextRecord());
                    attMap.put(mappedAttr.getName(), respList);
                } else {
                    String idValue = lPS_values.getProperty(idName);
                    // Null, empty and "No Match Row Id" values are left out of the map, so an
                    // absent key means no usable value.
                    if (idValue != null && !"".equals(idValue) && (idValue.equalsIgnoreCase(MSG_NOMATCHROWID) == false)) {
                        attMap.put(idName, idValue);
                    }
                }
            }

            // An account starts as disabled and is enabled only by a matching Employment Status.
            // With activeStatusList ["Active","On Leave"], status "On Leave" gives false and
            // "Terminated" gives true. With no list, only an exact "Active" enables.
            Boolean disabled = Boolean.valueOf(true);
            if (this.config.getAttribute("activeStatusList") != null && this.config.getAttribute("activeStatusList") instanceof List) {
                List<String> activeEmploymentStatusList = (ArrayList<String>) this.config.getAttribute("activeStatusList");
                if ((activeEmploymentStatusList.contains(lPS_values.getProperty(ATTR_STATUS)) == true) || lPS_values.getProperty(ATTR_STATUS).equals(STATUS_ACTIVE) == true) {
                    disabled = Boolean.valueOf(false);
                }
            } else if (lPS_values.getProperty(ATTR_STATUS).equals(STATUS_ACTIVE) == true) {
                disabled = Boolean.valueOf(false);
            }
            attMap.put("*disabled*", disabled);
            if(log.isDebugEnabled()){
            log.debug("Completed Account get");
            }
 		    }
            catch(NullPointerException ni)
            {
            	if(log.isErrorEnabled()){
            		log.error((new StringBuilder()).append("Error for Get").append(ni).toString());
            		exceptionDescribe(ni);
            	}
            	throw (new ConnectorException((new StringBuilder()).append("Get failed with message : ").append(ni.getMessage()).toString()));
            }
	         catch(SiebelException si)
	         {
	         	 if(log.isErrorEnabled()){
	        		log.error((new StringBuilder()).append("Error for Get").append(si).toString());
	         	 exceptionDescribe(si);
	         	 }
	         	throw (new ConnectorException((new StringBuilder()).append("Get failed with message : ").append(si.getMessage()).toString()));
	         }
	         catch(ObjectNotFoundException obj_no)
	         {
	        	throw obj_no;
	         }
	         catch(Exception ex)
	        {
	        	 if(log.isErrorEnabled()){
	        		log.error((new StringBuilder()).append("Error for Get").append(ex).toString());
	        		exceptionDescribe(ex);
	        	 }
	        	 throw (new ConnectorException((new StringBuilder()).append("Get failed with message : ").append(ex.getMessage()).toString()));
	        }
	         finally
	         {
	        	 if (busObj != null) {
                     busObj.release();
                 }
                 if (busComp != null) {
                     busComp.release();
                 }
                 if (busCompPos != null) {
                     busCompPos.release();
                 }
                 if (busCompResp != null) {
                     busCompResp.release();
                 }
	         }

            if(log.isDebugEnabled()){
            	log.debug("Exiting GetAccount()...............");
            }
            return attMap;
	}


    /**
     * Reads one group from the component resolved for the account group attribute. The search uses
     * that component's search key (Id for the default Position mapping) rather than the group
     * schema's identity field. Every group schema attribute is read as a trimmed scalar, and blank
     * values are left out.
     */
    Map<String, Object> getGroup(String nativeIdentifier, SiebelDataBean dataBean)
        {
            SiebelBusObject busObj = null;
            SiebelBusComp busComp = null;
            SiebelPropertySet oPsDR_Header = null;
            SiebelPropertySet lPS_values = null;
            Map<String,Object>  attMap = null;
            Schema objAccSchema = null;
            String groupAttr = null;
            if(log.isDebugEnabled()){
            log.debug("Entering GetGroup()...");
            }
    	         	try
    			    {
                        objAccSchema = this.config.getSchema("account");
            		    groupAttr = getGroupAttribute();
    	        		Schema objSchema = this.config.getSchema("group");
    	        		List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
    	        		Iterator<Schema.Attribute> mappedAttrsIter;
    	                Schema.Attribute mappedAttr;

    	        		// Resolving the group attribute first fills curBusObj, curBusComp and
    	        		// curSrchAttr, which the next three calls depend on.
    	        		getMVGBusinessObjectDetails(groupAttr);

    	                busObj = dataBean.getBusObject(curBusObj);
    	                busComp = busObj.getBusComp(curBusComp);
    	                busComp.setViewMode(AllView);
    	                busComp.setSearchSpec(curSrchAttr, nativeIdentifier);
    	                oPsDR_Header = dataBean.newPropertySet();
    	                lPS_values = dataBean.newPropertySet();
    	                mappedAttrsIter = mappedAttrs.iterator();

    	                if(log.isDebugEnabled()){
    	                log.debug("Setting Property set header with all attributes started...............");
    	                }
    	                while (mappedAttrsIter.hasNext()) {
    	                    mappedAttr = mappedAttrsIter.next();
    	                    oPsDR_Header.setProperty(mappedAttr.getName(), "");
    	                }

    	                busComp.activateMultipleFields(oPsDR_Header);
    	                if(log.isDebugEnabled()){
    	                log.debug("Setting Property set header with all attributes done...............");
    	                }

    	                //Execute Query
    	                busComp.executeQuery(true);
    	                // A group that is not found is reported as ObjectNotFoundException, the
    	                // same way as a missing account.
    	                if (!busComp.firstRecord()) {
    	                	if(log.isDebugEnabled()){
    	                    log.debug("Requested Account Group not found.");
    	                    }
    	                    throw new ObjectNotFoundException();
    	                }

                        String identityAttr = objSchema.getIdentityAttribute();
                        attMap = new HashMap<String, Object>();

                        busComp.getMultipleFieldValues(oPsDR_Header, lPS_values);
                        if(log.isDebugEnabled()){
                         log.debug((new StringBuilder()).append("Found the account group").append(lPS_values.getProperty(identityAttr)).toString());
                        }

                         attMap.clear();
                         mappedAttrsIter = mappedAttrs.iterator();
                         while (mappedAttrsIter.hasNext()) {
                             mappedAttr = mappedAttrsIter.next();
                             String attrName = mappedAttr.getName();
                             String value = lPS_values.getProperty(attrName).toString().trim();

                             if ((value != null) && (!"".equals(value))){
                                attMap.put(attrName, value);
                            }
                      }

                        if(log.isDebugEnabled()){
            	            log.debug("Completed AccountGroup get");
                            }

    			    } catch(NullPointerException ni)
    	            {
    	            	if(log.isErrorEnabled()){
    	            	log.error((new StringBuilder()).append("Error for Get AccountGroup").append(ni).toString());
    	            	exceptionDescribe(ni);
    	            	}
    	            	throw (new ConnectorException((new StringBuilder()).append("Get AccountGroup failed with message : ").append(ni.getMessage()).toString()));
    	            }
    		         catch(SiebelException si)
    		         {
    		         	 if(log.isErrorEnabled()){
    		         	 log.error((new StringBuilder()).append("Error for Get AccountGroup").append(si).toString());
                         exceptionDescribe(si);
    		         	 }
    		         	 throw (new ConnectorException((new StringBuilder()).append("Get AccountGroup failed with message : ").append(si.getMessage()).toString()));
    		         }
    	             catch(ObjectNotFoundException obj_no)
    		         {
    	                 throw obj_no;
    		         }
    		         catch(Exception ex)
    		        {
    		        	 if(log.isErrorEnabled()){
    		        	 log.error((new StringBuilder()).append("Error for Get AccountGroup").append(ex).toString());
                         exceptionDescribe(ex);
    		        	 }
    		        	 throw (new ConnectorException((new StringBuilder()).append("Get AccountGroup failed with message : ").append(ex.getMessage()).toString()));
    		        }
    		         finally
    		         {
    		        	 if (busObj != null) {
                             busObj.release();
                         }
                         if (busComp != null) {
                             busComp.release();
                         }
    		         }

                    if(log.isDebugEnabled()){
                    	log.debug("Exiting GetGroup()...");
                    }
                    return attMap;
    	}


    /**
     * Reads one account or group in its own session. A login that returns false makes it return
     * null without an exception. For groups, a null or empty identifier skips the lookup, and a
     * null result after logoff becomes ObjectNotFoundException; an unknown objectType ends the
     * same way. Siebel and other failures become ConnectorException after a logoff attempt.
     */
    public Map<String,Object> read(String nativeIdentifier)
            throws ConnectorException, IllegalArgumentException
    {

    	Map<String,Object> obj = null;
    	if(log.isDebugEnabled()){
    		log.debug("Entering read()...............");
    	}

		SiebelDataBean dataBean = new SiebelDataBean();

		Boolean flag = false;

		try
	        {
	                flag = siebelLogin(dataBean);

	                if(flag == false)
	                	return obj;

	        		if ("account".equals(objectType)) {
	        			if(log.isDebugEnabled()){
                        log.debug("Calling refresh for Account - " + nativeIdentifier);
                        }
	        			obj = getAccount(nativeIdentifier,dataBean);
	        		} else if ("group".equals(objectType) && (nativeIdentifier != null) && (nativeIdentifier.length() != 0)) {
	        			obj = getGroup(nativeIdentifier, dataBean);
	               }

	                // The flag is cleared before logoff so that a failing logoff reaches the catch
	                // blocks without a second logoff attempt on the same bean.
	                flag = false;
	                dataBean.logoff();

	                if (obj == null) {
	                   throw new ObjectNotFoundException(); 
	                }


		}
		catch(SiebelException si)
		{
			if (log.isDebugEnabled()) {
                log.error((new StringBuilder()).append("Error for Get").append(si).toString());
            }
			if (flag) {
                try {
                    dataBean.logoff();
                } catch (SiebelException subEx) {
                    if (log.isWarnEnabled()) {
                        log.warn((new StringBuilder()).append("Failed to logOff dataBean object. Error: ").append(subEx.getErrorMessage()).toString());
                    }
                }
            }
			throw (new ConnectorException((new StringBuilder()).append("Get failed with message : ").append(si.getMessage()).toString()));
		}
        catch(ObjectNotFoundException objn)
        {
        	if (flag)
        		logoffQuietly(dataBean);
        	throw objn;
        }
		catch(Exception e)
		{
			 if (log.isDebugEnabled()) {
                 log.error((new StringBuilder()).append("Error for Get").append(e).toString());
                   exceptionDescribe(e);
             }
			if (flag)
				logoffQuietly(dataBean);
			throw (new ConnectorException((new StringBuilder()).append("Get failed with message : ").append(e.getMessage()).toString()));
		}

    if(log.isDebugEnabled()){
    	log.debug("Exiting read()...............");
    }
    return obj;
    }

    /**
     * Looks up an identity in the current aggregation page only; a page holds at most one record,
     * so any other identity gives null. forUpdate returns the live map, otherwise a copy. A null
     * identifier is rejected before the page is touched.
     */
    private Map<String, Object> read(String nativeIdentifier, boolean forUpdate)
            throws ConnectorException, IllegalArgumentException
        {
            if(null == nativeIdentifier)
                throw new IllegalArgumentException("nativeIdentitifier is required");
            Map<String, Object> obj = getObjectsMap().get(nativeIdentifier);
            return forUpdate ? obj : copy(obj);
        }

   /**
    * Shallow copy: top-level keys can be changed freely, but list values such as position lists
    * are still shared with the cached map.
    */
   private Map<String, Object> copy(Map<String, Object> obj)
   {
        return (null != obj) ? new HashMap<String, Object>(obj) : null;
    }


   /**
    * Starts aggregation. It resets the page counters and snapshots the current page into an
    * ArrayList, which also triggers the first fetch and lazy init, then wraps the shared iterator
    * in PagingIterator.
    */
   public Iterator<Map<String,Object>> iterate(Filter filter) throws ConnectorException
   {
	   m_nUserPage = 1;
	   m_nGroupPage=1;
	   it = (new ArrayList<Map<String, Object>>(getObjectsMap().values())).iterator();
       return new PagingIterator(it);
   }

   /**
    * Removes values from an account's multi-valued field. It resolves the field's MVG settings,
    * opens the MVG component named by the field itself, and for each value deletes the first MVG
    * row whose search key equals it. A value may be a single String or an ArrayList; any other
    * type removes nothing. Listed delete errors are skipped, others are rethrown.
    */
   public void removeMultivalAttrfromAccount(SiebelBusComp busComp, Item item,  String nativeIdentifier)
           throws SiebelException, Exception
       {
           String name = item.getName();
           Object value = item.getValue();
           
	   	   if(log.isDebugEnabled())
	           log.debug((new StringBuilder()).append("Removing ").append(name).append(" from User Account...............").toString());
           
    	   SiebelBusComp busCompRemAtt = null;        
     	   try {

	        	 getMVGBusinessObjectDetails(name);
	             busCompRemAtt = busComp.getMVGBusComp(curMvgAttrib);
	             ArrayList<String> mulValList = new ArrayList<String>();
	             if(value != null && (value instanceof ArrayList))
	             {
	            	 mulValList.addAll((ArrayList<String>)value);
	             }
	             else if(value != null && (value instanceof String))
	             {
	            	 mulValList.add(value.toString());
	             }

	             for(Iterator<String> mulValIter=mulValList.iterator(); mulValIter.hasNext(); )
	             {
	            	 // clearToQuery comes first so that the search spec of the previous value does
	            	 // not narrow this query.
	            	 busCompRemAtt.clearToQuery();
	            	 busCompRemAtt.setViewMode(AllView);  
	            	 busCompRemAtt.setSearchSpec(curSrchAttr, mulValIter.next());
	                 busCompRemAtt.executeQuery2(true, false);
                 if (busCompRemAtt.firstRecord())
                 {
                	 	if(log.isDebugEnabled())
                           log.debug((new StringBuilder()).append("Found ").append(name).toString());
                	 	try
                	 	{
                	 		busCompRemAtt.deleteRecord();
                	 	}
                	 	catch (SiebelException ex) {
                            // Listed error codes on delete cover rows that cannot be removed, such
                            // as a primary position. They are logged and the loop moves on to the
                            // next value instead of failing the update.
                            if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                                if (log.isWarnEnabled()) {
                                    log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(curSrchAttr).append("'. Error code: ").append(ex.getErrorCode()).toString());
                                    log.warn((new StringBuilder()).append("Can not remove Primary ").append(name).append(" ").append(value.toString()).append(" from user account: ").append(nativeIdentifier).toString());
                                    log.warn("Continuing removing other entities.....");
                                }
                                continue;
                            } else {
                                if (log.isErrorEnabled()) {
                                    log.error((new StringBuilder()).append("Error occurred while deleting record. Error code: ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                                }
                                throw ex;
                            }
                		}

                	 	if(log.isDebugEnabled())
                         	log.debug((new StringBuilder()).append("Removed ").append(name).append(" from User Account").toString());
                 }
                 else
                 {
                	 if(log.isDebugEnabled()){
                		 log.debug((new StringBuilder()).append("No ").append(name).append(" found").toString());
                	 }
                 }
	          }
	                     
     	   } catch(SiebelException ex)
           {
			if(log.isErrorEnabled()) {
				log.error((new StringBuilder()).append("Error while removing ").append(name).append("from User Account").append(nativeIdentifier).toString());
				exceptionDescribe(ex);
			}                    
			throw ex;
           
           }
           catch (Exception ex)
           {
 			if(log.isErrorEnabled()) {
 				log.error((new StringBuilder()).append("Error while removing ").append(name).append("from User Account").append(nativeIdentifier).toString());
 				exceptionDescribe(ex);
 			}
 			throw ex;
           }finally
           {
        	   if (busCompRemAtt != null) {
                   busCompRemAtt.release();
               }
           }
     }

   /**
    * Adds values to an account's multi-valued field. Each trimmed value is searched in the
    * association component by the resolved search key. A match is associated with the account;
    * with no match, a new row holding only the search key value is created in the MVG component.
    * Listed association errors are only logged; the association and MVG components are released in
    * finally.
    */
   public void addMultivalAttrToAccount(SiebelBusComp busComp, Item item)
	     throws SiebelException, Exception
	 {

	  if(log.isDebugEnabled()){
	      	log.debug("Entering addMultivalAttrToAccount()...............");
	      }
	        String name = item.getName();
	        Object value = item.getValue();
	        SiebelBusComp busCompMulti = null;
	        SiebelBusComp busCompAddMulti = null;
	        ArrayList<String> mulvalList = new ArrayList<String>();

	        	// This runs outside the try, so an unresolved field raises its ConnectorException
	        	// without touching any component.
	        	getMVGBusinessObjectDetails(name);
	            try
	            {
	            	busCompMulti = busComp.getMVGBusComp(mvgBusComp);
	            	// Existing targets are associated through the association component. Values
	            	// not found there are added as new rows of the MVG component below.
	            	busCompAddMulti = busCompMulti.getAssocBusComp() ;

	            	if(value != null && (value instanceof ArrayList))
		             {
		            	 mulvalList.addAll((ArrayList<String>)value);
		             }
		             else if(value != null && (value instanceof String))
		             {
		            	 mulvalList.add(value.toString());
		             }



	            	for(Iterator<String> mulValIter=mulvalList.iterator(); mulValIter.hasNext(); )
		             {
	            		// Values are trimmed before searching, so " 1-ABC " and "1-ABC" find the
	            		// same target.
	            		String respToAdd = mulValIter.next().toString().trim();
	            	 busCompAddMulti.clearToQuery();
	            	 busCompAddMulti.setViewMode(AllView);
	                 busCompAddMulti.setSearchSpec(curSrchAttr, respToAdd);
	                 busCompAddMulti.executeQuery(true);
	                 if (busCompAddMulti.firstRecord())
	                 {
	                	 try
	                	 {
	                		 busCompAddMulti.associate(true);
	                	 }catch (SiebelException ex) {
                             // A listed error code during associate is logged and the loop
                             // continues with the next value; any other code is logged and
                             // rethrown.
                             if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                                 if (log.isWarnEnabled()) {
                                     log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(curSrchAttr).append("'. Error code: ").append(ex.getErrorCode()).toString());
                                     log.warn("Siebel Exception:", ex);
                                     exceptionDescribe(ex);
                                     log.warn("Continuing to add other entities");
                                 }
                             } else {
                                 if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                                     if (log.isErrorEnabled()) {
                                         log.error((new StringBuilder()).append("No Record or Unknown attribute ID: ").append(respToAdd).append(". Error code: ").append(ex.getErrorCode()).toString());
                                         log.error("Please verify if you have provided valid value in one of the List fileds");
                                         log.error("Siebel Exception:", ex);
                                     }
                                     exceptionDescribe(ex);
                                     throw new ConnectorException((new StringBuilder()).append("Siebel Exception: Please verify if you have provided valid value in one of the List fileds").append(ex).toString());
                                 }

                                 if (log.isErrorEnabled()) {
                                     log.error((new StringBuilder()).append("Error occurred. Error code: ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                                 }
                                 exceptionDescribe(ex);
                                 throw ex;
                             }
                     }
	                 } else {
                     //if it's not there in the respective table
                     //then it will be added
                     busCompMulti.newRecord(true);
                     busCompMulti.setFieldValue(curSrchAttr, respToAdd);
                     }
		             }  //repeat for(Iterator

	            }  //try
	    		 catch(SiebelException ex)
	              {
	    			throw ex;
	              }
	              catch (Exception ex)
	              {
	    			throw ex;
	              }
	              finally
	              {
	            	  if (busCompAddMulti != null) {
	                      busCompAddMulti.release();
	                  }

	            	  if (busCompMulti != null) {
	                      busCompMulti.release();
	                  }
	              } // finally


       if(log.isDebugEnabled()){
      		log.debug("Exiting addMultivalAttrToAccount()...............");
       }
   }



   /**
    * Checks whether an update would remove the account's primary group. It reads Primary Position
    * Id for the account; a "No Match Row Id" value counts as no primary. Then it scans the Remove
    * items on the group attribute. If any lists the primary value, the result is failed with two
    * messages and true is returned so that update stops before changing anything.
    */
   public Boolean isPrimaryGroupInRemove(SiebelDataBean dataBean, String nativeIdentifier,List<Item> items, Result result) throws SiebelException, Exception
   {
	   Boolean flag = false;
	   SiebelBusObject busObjPG = null;
	   SiebelBusComp busCompPG = null;

	   try
	   {
		   busObjPG = dataBean.getBusObject(config.getString("bo"));
		   busCompPG = busObjPG.getBusComp(config.getString("bc"));

		   String idAttr = this.schema.getIdentityAttribute();
		   String groupAttr = getGroupAttribute();

	       String primgrp;

		   primgrp = null;

		   // Both fields are activated before the query so the primary value and the identity are
		   // fetched with the row.
		   busCompPG.activateField(ATTR_PRIMGROUP);
		   busCompPG.activateField(idAttr);
		   busCompPG.setViewMode(AllView);
	       busCompPG.setSearchSpec(idAttr, nativeIdentifier);
	       busCompPG.executeQuery(true);
	       if(busCompPG.firstRecord())
	       {
	    	   try
			   {
	    		   if (log.isDebugEnabled()) {
	                  log.debug((new StringBuilder()).append("Search key: ").append(ATTR_PRIMGROUP).toString());
	    		   }
			   primgrp = busCompPG.getFieldValue(ATTR_PRIMGROUP);
			   }
			   catch (SiebelException ex) {
                   if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                       if (log.isWarnEnabled()) {
                           log.warn((new StringBuilder()).append("Failed to retrieve value of the attribute '").append(ATTR_PRIMGROUP).append("'. Error code ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                       }
                   } else {
                       if (log.isErrorEnabled()) {
                           log.error((new StringBuilder()).append("Failed to retrieve value of the attribute '").append(ATTR_PRIMGROUP).append("'. Error code ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                       }
                       throw ex;
                   }
               }
	           // An unset link comes back as the no-match text; it is mapped to null so it never
	           // matches a value being removed.
	           if(primgrp != null && primgrp.equalsIgnoreCase(MSG_NOMATCHROWID))
	           		primgrp = null;
	       }


	       if(busCompPG != null)
	    	   busCompPG.release();

	       if(busObjPG != null)
	    	   busObjPG.release();

		   if(primgrp != null)
		   {
	           for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();) {
	               Item pitem = iterator.next();
	               if (pitem.getOperation().toString().equalsIgnoreCase("Remove") && pitem.getName().equals(groupAttr)) {
	                   Object value = pitem.getValue();
	                   ArrayList<String> mulValList = new ArrayList<String>();
	                   if (value != null && (value instanceof ArrayList)) {
	                       mulValList.addAll((ArrayList)value);
	                   } else if (value != null && (value instanceof String)) {
	                       mulValList.add(value.toString());
	                   }
	                   // The match is exact and case-sensitive. With primary "1-ABC", removing
	                   // ["1-ABC","1-XYZ"] blocks the update, while removing only "1-XYZ" goes
	                   // ahead.
	                   if (mulValList.contains(primgrp)) {
	                       result.fail((new StringBuilder()).append("Can not remove primary ").append(groupAttr).append(" ").append(primgrp).append(" from User Account ").append(nativeIdentifier).toString());
	                       result.add("Aborting task operation");
	                       flag = true;
	                       break;
	                   }
	               }
	           }

		   }

	   }
	   catch(SiebelException siebEx)
	   {
		   exceptionDescribe(siebEx);
		   throw siebEx;
	   }
	   catch(Exception Ex)
	   {
		   exceptionDescribe(Ex);
		   throw Ex;
	   }
	   finally
	   {
		   if(busCompPG != null)
	    	   busCompPG.release();

		   if(busObjPG != null)
	    	   busObjPG.release();
	   }

	   return flag;
   }



   /**
    * Updates one account or group in its own session. Accounts are first checked by
    * isPrimaryGroupInRemove, then each item is applied with its own query and writeRecord. Groups
    * ignore Add and Remove and apply Set items through a property set. A login that returns false
    * leaves a Committed result with nothing changed. Failures are logged off and rethrown as
    * ConnectorException, except ObjectNotFoundException.
    */
   public Result update(String nativeIdentifier, List<Item> items)
            throws ConnectorException, ObjectNotFoundException
    {
	     if(log.isDebugEnabled()){
             log.debug((new StringBuilder()).append("Entering Update() for : ").append(nativeIdentifier).toString());
         }
	     SiebelDataBean dataBean = new SiebelDataBean();
	     SiebelBusObject busObj = null;
	     SiebelBusComp busComp = null;
         SiebelPropertySet properties = null;
	     Result result = new Result(Result.Status.Committed);
	     Boolean flag = false;

		try
		{
			flag = siebelLogin(dataBean);

			if(flag)
			{
					if ("account".equals(objectType))
					{
								try
								{
                                    // A blocked removal ends the update here. The result already
                                    // carries the failure messages, and no item has been written.
                                    if (isPrimaryGroupInRemove(dataBean, nativeIdentifier, items, result) == true) {
                                        logoffQuietly(dataBean);
                                        return result;
                                    }


                                      if (items != null) {
                                           for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();) {
                                            Item item = iterator.next();
                                        	String name = item.getName();
                                            Object value = item.getValue();
                                            String identityAttr = this.schema.getIdentityAttribute();
                                            // Each item opens its own business object and
                                            // component, queried afresh and released at the end of
                                            // the iteration. The catch blocks below release the
                                            // pair left open by a failing item.
                                            busObj = dataBean.getBusObject(this.config.getString("bo"));
                                            busComp = busObj.getBusComp(this.config.getString("bc"));

                                            //To impact both retrieve and search
												busComp.activateField(name);
												busComp.setViewMode(AllView);
                                                busComp.setSearchSpec(identityAttr, nativeIdentifier);
                                                busComp.executeQuery(true);
                                                Item.Operation op = item.getOperation();

                                                if (busComp.firstRecord()) {
                                                     switch (op) {
                                                      // Add on a multi-valued field associates values; on
                                                      // a scalar field it behaves like Set, writing the
                                                      // trimmed value or an empty string when the value is
                                                      // null or empty.
                                                      case Add: {
                                            	     	  if(isMultiAttribute(name))
                                                    	  {
                                            	     		 addMultivalAttrToAccount( busComp, item);
                                                     	}
                                                    	 else if( value != null && !value.toString().equalsIgnoreCase(""))
                                                     	{
                                                     	   busComp.activateField(name);
                                                     	   
                                                     	    if(log.isDebugEnabled()){
                                                     	    log.debug((new StringBuilder()).append("Updating value for Field ").append(name).append(" as ").append(value.toString().trim()).toString());
                                                     	    }
                                                     	    busComp.setFieldValue(name, value.toString().trim());
                                                     	}
                                                     	else
                                                     	{
                                                    	busComp.activateField(name);
                                                     	if(log.isDebugEnabled()){
                                                     	log.debug((new StringBuilder()).append("Updating value for Field ").append(name).append(" as blank ").toString());
                                                     	}
                                                     	busComp.setFieldValue(name, "");
                                                     	}
                                              	 	  break;
                                                     }
                                             	 // Remove changes only multi-valued fields; for a
                                             	 // scalar field nothing is set, but the record is
                                             	 // still written below.
                                             	 case Remove: {
                                            	 	if(isMultiAttribute(name))
                                            	 	{
                                            	 		removeMultivalAttrfromAccount(busComp, item, nativeIdentifier);
                                            	 	}

                                            	 	break;
                                           }
                                         	// Set writes the trimmed value, or an empty string for
                                         	// null or empty input. A multi-valued field given Set
                                         	// is therefore written as a plain field value.
                                         	case Set: {

                                         		if( value != null && !value.toString().equalsIgnoreCase(""))
                                         		{
                                         			busComp.activateField(name);
                                         			
                                         			if(log.isDebugEnabled()){
                                         			log.debug((new StringBuilder()).append("Updating value for Field ").append(name).append(" as ") .append(value.toString().trim()).toString());
                                         			}
                                         			busComp.setFieldValue(name, value.toString().trim());
                                         		}
                                         		else
                                         		{
                                        			busComp.activateField(name);
                                         			if(log.isDebugEnabled()){
                                         			log.debug((new StringBuilder()).append("Updating value for Field ").append(name).append(" as blank") .toString());
                                         			}
                                         			busComp.setFieldValue(name, "");
                                         		}
                                         		break;

                                               }
                                               default:
                                   			    throw new IllegalArgumentException((new StringBuilder()).append("Unknown operation: ").append(op).toString());
                                   		}
                                             // Each item's changes are written immediately, so
                                             // items before a failing one stay committed.
                                             busComp.writeRecord();
                                            } //outer if
                                           else
                                           {
                                        	   if(log.isDebugEnabled()){
                                               	   log.debug((new StringBuilder()).append("User Account record Not found for search attribute ").append(identityAttr).append(" with value ").append(nativeIdentifier).toString());
                                               }
                                        	   throw new ObjectNotFoundException();
                                           	}

                                           if (busComp != null) {
                                                   busComp.release();
                                            }
                                           if (busObj != null) {
                                                   busObj.release();
                                             }
                                           } //for

                                           if(log.isDebugEnabled()){
                                               log.debug((new StringBuilder()).append("Update operation for User Account ").append(nativeIdentifier).append(" completed").toString());

                                               }
                                      } //if(items)


								}catch(SiebelException busEx)
									{
									if (busComp != null) {
                                        busComp.release();
                                    }
                                    if (busObj != null) {
                                        busObj.release();
                                    }
                                    throw busEx;
								}
								catch(Exception Ex)
								{
									if (busComp != null) {
                                        busComp.release();
                                    }
                                    if (busObj != null) {
                                        busObj.release();
                                    }
                                    throw Ex;
								}
					}
					else if("group".equals(objectType)) {
                         Schema objAccSchema = this.config.getSchema("account");

                     try {
                    	 // Groups live in the component resolved for the account group attribute,
                    	 // so the business object and component come from the MVG cache here, not
                    	 // from bo/bc.
                    	 getMVGBusinessObjectDetails(getGroupAttribute());
                         busObj = dataBean.getBusObject(curBusObj);
                         busComp = busObj.getBusComp(curBusComp);

                         if (items != null) {

                        	for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();)
                             {
                        		 Item item = iterator.next();
                        		 String name = item.getName();
                        		 Object value = item.getValue();
                                  // Items with a null value are skipped before their operation is
                                  // examined, so they neither trigger a write nor raise the
                                  // unknown-operation error.
                                  if(value == null)
                                      continue;
                                  Item.Operation op = item.getOperation();
                                  switch(op)
                                  {
                                  case Set: {
                                	  String identityAttr = this.schema.getIdentityAttribute();

                                      properties = dataBean.newPropertySet();

                                      busComp.setViewMode(AllView);
                                      busComp.setSearchSpec(identityAttr, nativeIdentifier);
                                      busComp.executeQuery(true);
                                      if (busComp.firstRecord()) {
                                          if(log.isDebugEnabled()){
                                              log.debug((new StringBuilder()).append("Found Group: ").append(properties.getProperty(nativeIdentifier)).toString());
                                             }
                                          // Every item, whatever its operation, is copied into the
                                          // property set, so one Set item writes all supplied
                                          // values. A null or empty value becomes an empty string.
                                          // With several Set items, the same full set is written
                                          // once per Set item.
                                          for (Iterator<Item> iterator1 = items.iterator(); iterator1.hasNext(); ) {
                                             Item attrInput = iterator1.next();

                                              if ((attrInput.getValue() == null) || (attrInput.getValue().toString().length() == 0)) {
                                                  if(log.isDebugEnabled()){
                                              	    log.debug((new StringBuilder()).append("Updating value for Field ").append(attrInput.getName()).append(" as Blank").toString());
                                                    }
                                                  properties.setProperty(attrInput.getName(), "");
                                              } else {
                                                if(log.isDebugEnabled()){
                                            	    log.debug((new StringBuilder()).append("Updating value for Field ") .append(attrInput.getName()).append(" as ").append(attrInput.getValue().toString().trim()).toString());
                                                  }
                                                properties.setProperty(attrInput.getName(), attrInput.getValue().toString().trim());
                                                }
                                           }

                                           busComp.activateMultipleFields(properties);
                                           busComp.setMultipleFieldValues(properties);
                                           busComp.writeRecord();

                                           if(log.isDebugEnabled()){
                                          	  log.debug("User Account Group update complete.");
                                            }
                                      }else
                                      {
                                    	  if(log.isDebugEnabled()){
                                    		  log.debug((new StringBuilder()).append("User Account Group record Not found for search attribute ").append(identityAttr).append(" with value ").append(nativeIdentifier).toString());
                                     	  }
                                    	 throw new ObjectNotFoundException();
                                      }

                                      break;
                              	}
                                  case Remove:
                                  case Add:
                              	 // Add and Remove have no effect on groups; they are skipped
                              	 // without error.
                              	 continue;

                                  default:
                                  	throw new IllegalArgumentException((new StringBuilder()).append("Unknown operation: ").append(op).toString());

                                  }
                        	}
                               }
                         }
                         catch(SiebelException busEx)
         				{
         					throw busEx;
         				}
                         catch(ObjectNotFoundException obj_no)
 					    {
                            throw obj_no;
 					    }
         				catch(Exception Ex)
         				{
         					throw Ex;
         				}
                         finally
         				{
                        	  if (busComp != null) {
                                  busComp.release();
                              }
                              if (busObj != null) {
                                  busObj.release();
                              }
         				} //finally
					} //else

					// The flag is cleared before logoff for the same reason as in read: a failing
					// logoff must not trigger a second one in the catch blocks.
					flag = false;
					dataBean.logoff();
				} //if flag
					else
	                {
	                	log.debug("Error connecting to Siebel server");
	                }

		}// try
	          catch(SiebelException updateEx)
	          {
	        	  if(log.isErrorEnabled()){
	        		  log.error((new StringBuilder()).append("Siebel Exception:").append(updateEx).toString());
	        		  exceptionDescribe(updateEx);
	        	  }
						if (flag) {
                            try {
                                dataBean.logoff();
                            } catch (SiebelException subEx) {
                                if (log.isWarnEnabled()) {
                                    log.warn((new StringBuilder()).append("Failed to logOff dataBean object. Error: ").append(subEx.getErrorMessage()).toString());
                                }
                            }
                        }
						throw (new ConnectorException((new StringBuilder()).append("Siebel Error:") .append(updateEx.getMessage()).toString()));
	          }
	          catch(ObjectNotFoundException objN)
			    {
		        	   if (flag)
		        		   logoffQuietly(dataBean);
		        	   throw objN;
			    }
			    catch(Exception updateEx)
	            {
			    	if (flag)
			    		logoffQuietly(dataBean);
			    	if(log.isErrorEnabled()){
	        		  log.error((new StringBuilder()).append("Error:").append(updateEx).toString());
	        		  exceptionDescribe(updateEx);
				    }
			    	throw (new ConnectorException((new StringBuilder()).append("Error:") .append(updateEx.getMessage()).toString()));
	            }

     if(log.isDebugEnabled()){
         log.debug("Exiting Update()...............");
        }
     return result;
}   //function

   /**
    * Deletes one account or group in its own session. Accounts are searched in the bo/bc component
    * by the framework schema's identity attribute. Groups are searched in the component resolved
    * for the group attribute, using that same identity attribute. The first matching row is
    * deleted, and no match gives ObjectNotFoundException. A login that returns false returns a
    * Committed result with nothing deleted.
    */
   public Result delete(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException
    {
        if(log.isDebugEnabled()){
        log.debug((new StringBuilder()).append("Entering delete() for account :").append(nativeIdentifier).toString());
        }
        SiebelDataBean dataBean = new SiebelDataBean();
        SiebelBusObject busObj = null;
        SiebelBusComp busComp = null;
        Result result = new Result(Result.Status.Committed);
        Boolean flag = false;
        SiebelPropertySet oPsDR_Header = null;

        try
		{
        	flag = siebelLogin(dataBean);

            if(flag)
            {
            	if ("account".equals(objectType))
           		{
                    if(log.isDebugEnabled()){
                    	log.debug((new StringBuilder()).append("Delete User Account requested for ").append(nativeIdentifier).toString());
                    }
                    busObj = dataBean.getBusObject(this.config.getString("bo"));
            		oPsDR_Header = dataBean.newPropertySet();
                    busComp = busObj.getBusComp(this.config.getString("bc"));
                    try
                    {
                    	Schema objSchema = config.getSchema("account");
		                List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
		                Iterator<Schema.Attribute> mappedAttrsIter = mappedAttrs.iterator();
                        Schema.Attribute mappedAttr;

                        // Every schema attribute is activated before the query so that the row is
                        // fully loaded when deleteRecord runs.
                        while (mappedAttrsIter.hasNext())
                        {
            	                mappedAttr = mappedAttrsIter.next();
            	                oPsDR_Header.setProperty(mappedAttr.getName(), "");
                        }

                        String identityAttr = this.schema.getIdentityAttribute();
                    	busComp.setViewMode(AllView);
                        busComp.setSearchSpec(identityAttr, nativeIdentifier);
                        busComp.activateMultipleFields(oPsDR_Header);
                        busComp.executeQuery(true);
                        if (busComp.firstRecord())
                        {
                            if(log.isDebugEnabled()){
                            	log.debug((new StringBuilder()).append("User Account record found for search attribute ").append(identityAttr).append(" with value ") .append(nativeIdentifier).toString());
                            }
                            busComp.deleteRecord();
                            if(log.isDebugEnabled()){
                            	log.debug("User Account record delete successfully");
                            }
                        }
                        else
                        {
                            if(log.isDebugEnabled()){
                            	log.debug((new StringBuilder()).append("User Account record Not found for search attribute ").append(identityAttr).append(" with value ").append(nativeIdentifier).toString());
                            }
                            throw new ObjectNotFoundException();
                        }

                    }catch(SiebelException busEx)
            		{
            			if(log.isErrorEnabled()){
            			   log.error((new StringBuilder()).append("Error while deleting User Account entity").toString(), busEx);
            			   exceptionDescribe(busEx);
            			   }
            			throw busEx;
            		}
            		catch(ObjectNotFoundException objN)
            	    {
                        throw objN;
            	    }
            		catch(Exception Ex)
            		{
            			throw Ex;
            		}
            		finally
            		{
            			  if (busComp != null) {
                                busComp.release();
                            }
                            if (busObj != null) {
                                busObj.release();
                            }
            		}
                }
				else if("group".equals(objectType)) {
                            if(log.isDebugEnabled()){
                            	log.debug((new StringBuilder()).append("Delete User Account Group requested for ").append(nativeIdentifier).toString());
                            }
                            // This must run before curBusObj and curBusComp are read below.
                            getMVGBusinessObjectDetails(getGroupAttribute());
                            busObj = dataBean.getBusObject(curBusObj);
                            oPsDR_Header = dataBean.newPropertySet();
                            busComp = busObj.getBusComp(curBusComp);

                            Schema objSchema = config.getSchema("group");
                            try
                            {
               				 List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
            		         Iterator<Schema.Attribute> mappedAttrsIter = mappedAttrs.iterator();
                             Schema.Attribute mappedAttr;

                             while (mappedAttrsIter.hasNext())
                             {
                 	                mappedAttr = mappedAttrsIter.next();
                 	                oPsDR_Header.setProperty(mappedAttr.getName(), "");
                             }
                             
                             String identityAttr = this.schema.getIdentityAttribute();
                         	 busComp.setViewMode(AllView);
                             busComp.setSearchSpec(identityAttr, nativeIdentifier);
                             busComp.activateMultipleFields(oPsDR_Header);
                             busComp.executeQuery(true);
                             if (busComp.firstRecord())
                             {
                                 if(log.isDebugEnabled()){
                                 log.debug((new StringBuilder()).append("User Account Group record found for search attribute ").append(identityAttr).append(" with value ") .append(nativeIdentifier).toString());
                                 }
                                 busComp.deleteRecord();
                                 if(log.isDebugEnabled()){
                                 log.debug("User Account Group record deleted successfully");
                                 }
                             }
                             else
                             {
                                 if(log.isDebugEnabled()){
                                 log.debug((new StringBuilder()).append("User Account Group record Not found for search attribute ").append(identityAttr).append(" with value ") .append(nativeIdentifier).toString());
                                 }
                                 throw new ObjectNotFoundException();
                             }

                            }catch(SiebelException busEx)
                    		{
                    			if(log.isErrorEnabled()){
                    			   log.error((new StringBuilder()).append("Error while deleting User Account Group entity").toString(), busEx);
                    			   exceptionDescribe(busEx);
                    			   }
                    			throw busEx;
                    		}
                            catch(ObjectNotFoundException obj_no)
                    	    {
                                throw obj_no;
                    	    }
                    		catch(Exception Ex)
                    		{
                    			throw Ex;
                    		}
                    		finally
                    		{
                    			  if (busComp != null) {
                                        busComp.release();
                                    }
                                    if (busObj != null) {
                                        busObj.release();
                                    }
                    		}
                     } //else if
				flag = false;
				dataBean.logoff();
            }
		} // try
		catch(SiebelException deleteEx)
		{
			if(log.isErrorEnabled()){
			log.error((new StringBuilder()).append("Error while Deleting an entity in Siebel Server").toString(), deleteEx);
			}
			if (flag) {
                try {
                    dataBean.logoff();
                } catch (SiebelException subEx) {
                    if (log.isWarnEnabled()) {
                        log.warn((new StringBuilder()).append("Failed to logOff dataBean object. Error: ").append(subEx.getErrorMessage()).toString());
                    }
                }
            }
			// Siebel failures are rethrown with the exception's full text as the message, while
			// other failures keep only their message after "Error:".
			throw new ConnectorException(deleteEx.toString());

		}
		catch(ObjectNotFoundException objN)
	    {
	    	if (flag)
	    		logoffQuietly(dataBean);
        	   throw objN;
	    }

		catch(Exception genEx)
        {
        	if (flag)
        		logoffQuietly(dataBean);
			if(log.isErrorEnabled()){
          		  log.error((new StringBuilder()).append("Error while Enabling User Account entity on Siebel server").toString(), genEx);
				  exceptionDescribe(genEx);
			     }
			throw (new ConnectorException((new StringBuilder()).append("Error:") .append(genEx.getMessage()).toString()));
				
				 
        }
        if(log.isDebugEnabled()){
        log.debug("Exiting delete()...............");
        }
        return result;
    }


  /**
   * Enables an account by writing Employment Status. The value comes first from options, then from
   * the enableStatus configuration, and finally defaults to Active. It works on the bo/bc account
   * component whatever the objectType, and fails with ObjectNotFoundException when the identity
   * matches no row.
   */
  public Result enable(String nativeIdentifier, Map<String, Object> options)
		    throws ConnectorException, ObjectNotFoundException
		{
         if(log.isDebugEnabled()){
		   log.debug((new StringBuilder()).append("Entering enable()for account...............").append(nativeIdentifier).toString());
         }
		    Result result = new Result(Result.Status.Committed);
            SiebelDataBean dataBean = new SiebelDataBean();
            SiebelBusObject busObj = null;
            SiebelBusComp busComp = null;
            Boolean flag = false;

            try
			{
               flag = siebelLogin(dataBean);

			   if(flag)
			   {
				     try
				   {
                      busObj = dataBean.getBusObject(this.config.getString("bo"));
            		  busComp = busObj.getBusComp(this.config.getString("bc"));
            		  String identityAttr = this.schema.getIdentityAttribute();
            		  busComp.setViewMode(AllView);
                      busComp.setSearchSpec(identityAttr, nativeIdentifier);
                      busComp.executeQuery(true);
                      if (!busComp.firstRecord())
                      {
                          if(log.isDebugEnabled()){
                    	  log.debug((new StringBuilder()).append("User Account record Not found for search attribute ").append(identityAttr).append(" with value ") .append(nativeIdentifier).toString());
                          }
                          throw new ObjectNotFoundException();
                      }
                      else{
                    	  if(log.isDebugEnabled()){
                          log.debug((new StringBuilder()).append("Record found for search attribute ").append(identityAttr).append(" with value ").append(nativeIdentifier).toString());
                    	  }
                      }

                      busComp.activateField("Employment Status");
                      Object value = options.get("Employment Status");
                      // A whitespace-only option counts as absent, so options {"Employment
                      // Status":"  "} fall through to the configured status; the option value
                      // itself is trimmed before use.
                      if((value != null) && !value.toString().trim().isEmpty())
                      {
   	               		busComp.setFieldValue( "Employment Status", value.toString().trim());
                      } else {
                          String defaultEnableEmployementStatus = this.config.getString("enableStatus");
                          if (Util.isNullOrEmpty(defaultEnableEmployementStatus)) {
                              if (log.isDebugEnabled()) {
                                  log.debug((new StringBuilder()).append("Attribute '").append("enablestatus").append("' not defined in configuration. Considering default Employment status as '").append("Active").append("'").toString());
                              }
                              busComp.setFieldValue("Employment Status", "Active");
                          } else {
                              busComp.setFieldValue("Employment Status", defaultEnableEmployementStatus);
                          }
                      }



                      busComp.writeRecord();
                       if(log.isDebugEnabled()){
       				   log.debug((new StringBuilder()).append("Write record successful for enabling User Account entity ").append(nativeIdentifier).toString());
                       }
				   } catch(SiebelException busEx)
				   {
					if(log.isErrorEnabled()){
					     log.error((new StringBuilder()).append("Error while Enabling User Account ").append(nativeIdentifier).toString());
					}
					throw busEx;
				   }
                   catch(ObjectNotFoundException objN)
				    {
			        	   throw objN;
				    }
				   catch(Exception Ex)
				   {
					throw Ex;
				   }
                   finally
				   {
					  if (busComp != null) {
                          busComp.release();
                      }
                      if (busObj != null) {
                          busObj.release();
                      }
				   }
				   // The flag is cleared before logoff so that a failing logoff does not trigger a
				   // second logoff in the catch blocks.
				   flag = false;
				   dataBean.logoff();
			   }
		      } //try
		      catch (SiebelException enableEx)
		      {
		        if (log.isErrorEnabled()){
					  log.error("Error while Enabling User entity", enableEx);
					  exceptionDescribe(enableEx);
				 }
				if (flag) {
                    try {
                        dataBean.logoff();
                    } catch (SiebelException subEx) {
                        if (log.isWarnEnabled()) {
                            log.warn((new StringBuilder()).append("Failed to logOff dataBean object. Error: ").append(subEx.getErrorMessage()).toString());
                        }
                    }
                }
				throw (new ConnectorException((new StringBuilder()).append("Error while Enabling User entity ") .append(enableEx.toString()).toString()));
		      } //catch
		      catch(ObjectNotFoundException objN)
			    {
			    	if (flag)
			    		logoffQuietly(dataBean);
		        	   throw objN;
			    }
			    catch(Exception genEx)
		        {
		        	if (flag)
		        		logoffQuietly(dataBean);
				    if(log.isErrorEnabled()){
					  log.error((new StringBuilder()).append("Error while Enabling User Account entity on Siebel server").toString(), genEx);
					  exceptionDescribe(genEx);
				     }
				    throw (new ConnectorException((new StringBuilder()).append("Error:") .append(genEx.getMessage()).toString()));
				
		        }
		        if(log.isDebugEnabled()){
		        log.debug("Exiting enable()...............");
		        }
		        return result;
		} //function


    /**
     * Disables an account by writing Employment Status: the options value, then the disableStatus
     * configuration, then Terminated. The flow matches enable. Because getAccount treats any
     * status outside the active list as disabled, writing a non-active status is enough to change
     * the flag.
     */
    public Result disable(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException
    {
        if(log.isDebugEnabled()){
        log.debug((new StringBuilder()).append("Entering disable() for account : ").append(nativeIdentifier).toString());
        }
        SiebelDataBean dataBean = new SiebelDataBean();
        SiebelBusObject busObj = null;
        SiebelBusComp busComp = null;
        Result result = new Result(Result.Status.Committed);
        Boolean flag = false;
        try
        {
        	flag = siebelLogin(dataBean);
            if(flag)
            {
            		    busObj = dataBean.getBusObject(this.config.getString("bo"));
    		            busComp = busObj.getBusComp(this.config.getString("bc"));
    		            try{
    		            String identityAttr = this.schema.getIdentityAttribute();
                        busComp.setViewMode(AllView);
                        busComp.setSearchSpec(identityAttr, nativeIdentifier);
                        busComp.executeQuery(true);
                        if (!busComp.firstRecord())
                        {
                            if(log.isDebugEnabled()){
                        	log.debug((new StringBuilder()).append("User Account record Not found for search attribute ").append(identityAttr).append(" with value ") .append(nativeIdentifier).toString());
                            }
                            throw new ObjectNotFoundException();
                        }
                        else{
                        	if(log.isDebugEnabled()){
                            log.debug((new StringBuilder()).append("Record found for search attribute ").append(identityAttr).append(" with value ") .append(nativeIdentifier).toString());
                        	}
                        }

                        busComp.activateField("Employment Status");
                        Object value = options.get("Employment Status");
                        // A value that trims to empty falls through to the configured or default
                        // status, as in enable.
                        if((value != null) && !value.toString().trim().isEmpty())
                        {
     	               		busComp.setFieldValue( "Employment Status", value.toString().trim());
                        } else {
                            String defaultDisableEmployementStatus = this.config.getString("disableStatus");
                            if (Util.isNullOrEmpty(defaultDisableEmployementStatus)) {
                                if (log.isDebugEnabled()) {
                                    log.debug((new StringBuilder()).append("Attribute '").append("disablestatus").append("' not defined in configuration. Considering default Employment status as '").append("Terminated").append("'").toString());
                                }
                                busComp.setFieldValue("Employment Status", "Terminated");
                            }  else {
                                busComp.setFieldValue("Employment Status", defaultDisableEmployementStatus);
                            }
                        }
                        
                        busComp.writeRecord();
                        if(log.isDebugEnabled()){
                   	    log.debug((new StringBuilder()).append("Write record successful for disabling User Account entity ").append(nativeIdentifier).toString());
                        }
    		            } catch (SiebelException busEx)
    		            {
    		       		if(log.isErrorEnabled()){
    		       		log.error((new StringBuilder()).append("Error while disabling User Account ").append(nativeIdentifier).toString());
    		       		}
    		       		throw busEx;
    		            }
    		            catch(ObjectNotFoundException objN)
    				    {
    			        	   throw objN;
    				    }
    		            catch(Exception Ex)
						{
        		         throw Ex;
					    }
    		            finally
						{
							  if (busComp != null) {
                                  busComp.release();
                              }
                              if (busObj != null) {
                                  busObj.release();
                              }
						}
    		            
                        flag = false;
                        dataBean.logoff();
            } //if
        } //try
        catch (SiebelException disableEx)
        {
		  log.debug("Exception occured is ", disableEx);
		 if (log.isErrorEnabled()){
		    log.error("Error while Disabling User entity", disableEx);
		    exceptionDescribe(disableEx);
		 }
		if (flag) {
            try {
                dataBean.logoff();
            } catch (SiebelException subEx) {
                if (log.isWarnEnabled()) {
                    log.warn((new StringBuilder()).append("Failed to logOff dataBean object. Error: ").append(subEx.getErrorMessage()).toString());
                }
            }
        }
           throw (new ConnectorException((new StringBuilder()).append("Error while Disabling User entity ") .append(disableEx.toString()).toString()));
        } //catch
        catch(ObjectNotFoundException objN)
	    {
	    	if (flag)
	    		logoffQuietly(dataBean);
        	   throw objN;
	    }
	    catch(Exception genEx)
        {
        	if (flag)
        		logoffQuietly(dataBean);
          if(log.isErrorEnabled()){
		     log.error((new StringBuilder()).append("Error while Disabling User Account entity on Siebel server").toString(), genEx);
             exceptionDescribe(genEx);
		  }
		     throw (new ConnectorException((new StringBuilder()).append("Error:") .append(genEx.getMessage()).toString()));
        }
        if(log.isDebugEnabled()){
        log.debug("Exiting disable()...............");
        }
        return result;
    } //function


    /**
     * Reports success without contacting the server.
     */
    public Result unlock(String nativeIdentifier, Map<String, Object> options) 
			throws ConnectorException, ObjectNotFoundException
	{
	   return new Result(Result.Status.Committed);
	} //function




    /**
     * Sets an account's password by writing the new value into both Password and Verify Password
     * on the account found by identity, then writing the record. A missing account gives
     * ObjectNotFoundException; Siebel and other failures become ConnectorException after a logoff
     * attempt.
     */
    public Result setPassword(String nativeIdentifier, String newPassword,
            String currentPassword, Date expiration, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException
    {
	       Result result = null;
	       if(log.isDebugEnabled()){
		   log.debug((new StringBuilder()).append("Entering setPassword() for account...............").append(nativeIdentifier).toString());
	       }
	       SiebelDataBean dataBean = new SiebelDataBean();
	       SiebelBusObject busObj = null;
           SiebelBusComp busComp = null;
           Boolean flag = false;
           //Set pwd
		try
        {
              result = new Result(Result.Status.Committed);
              flag = siebelLogin(dataBean);
              if(flag)
              {
            	  try
  				{
            	  busObj = dataBean.getBusObject(this.config.getString("bo"));
                  busComp = busObj.getBusComp(this.config.getString("bc"));

                  String identityAttr = this.schema.getIdentityAttribute();
                  busComp.setViewMode(AllView);
                  busComp.setSearchSpec(identityAttr, nativeIdentifier);
                  busComp.executeQuery(true);
                  if (!busComp.firstRecord())
                  {
                	  if(log.isErrorEnabled()){
                      log.error((new StringBuilder()).append("User Account ").append(nativeIdentifier).append(" not found").toString());
                	  }
                      throw new ObjectNotFoundException();
                  }
                  else
				  {
                	  if(log.isDebugEnabled()){
                      log.debug((new StringBuilder()).append("Found the account").append(busComp.getUserProperty(identityAttr)).toString());
                	  }
                  }
				  
			       busComp.activateField(ATTR_PASSWORD);
				   busComp.activateField(ATTR_VERIFYPASSWORD);

				    // Both fields get the same value so the pair matches when the record is
				    // written.
				    busComp.setFieldValue(ATTR_PASSWORD, newPassword);
				    busComp.setFieldValue(ATTR_VERIFYPASSWORD, newPassword);
                     
				    busComp.writeRecord();
                    if(log.isDebugEnabled()){
   		         log.debug((new StringBuilder()).append("Updated the password sucessfully").append(busComp.getUserProperty(identityAttr)).toString());
                    }
                       
					
            } //try
            catch(SiebelException busEx)
			{
				if(log.isErrorEnabled()){
					log.error((new StringBuilder()).append("Error while setting password for User Account ").append(nativeIdentifier).toString());
				}
				throw busEx;
			}
			catch(ObjectNotFoundException objN)
		    {
	        	   throw objN;
		    }
			catch(Exception Ex)
			{
				throw Ex;
			}
			finally
			{
				  if (busComp != null) {
                      busComp.release();
                  }
                  if (busObj != null) {
                      busObj.release();
                  }
			}
	     } //if flag
          flag = false;
          dataBean.logoff();
        } //try
        catch (SiebelException e)
        {
    		 if(log.isErrorEnabled()){
    		 log.error((new StringBuilder()).append("Siebel Exception:").append(e).toString());
    		 exceptionDescribe(e);
                    }
    		 if (flag) {
                 try {
                     dataBean.logoff();
                 } catch (SiebelException subEx) {
                     if (log.isWarnEnabled()) {
                         log.warn((new StringBuilder()).append("Failed to logOff dataBean object. Error: ").append(subEx.getErrorMessage()).toString());
                     }
                 }
             }

              throw (new ConnectorException((new StringBuilder()).append("Error:") .append(e.getMessage()).toString()));
        }
        catch(ObjectNotFoundException objN)
	    {
	    	if (flag)
	    		logoffQuietly(dataBean);
       	   throw objN;
	    }
       catch(Exception e)
       {
       	if (flag)
       		logoffQuietly(dataBean);
    	    if(log.isErrorEnabled() ){
    	    log.error((new StringBuilder()).append("Error while setting password").append(e).toString());
    	    exceptionDescribe(e);
               }
	       throw (new ConnectorException((new StringBuilder()).append("Error:") .append(e.getMessage()).toString()));
       }
       if(log.isDebugEnabled()){
       log.debug("Exiting setPassword()...............");
       }
       return result;
    } //function


    /**
     * Authenticates by reading the account through read() and comparing its "Password" attribute
     * with the given password exactly. The attribute is present only when the account schema maps
     * it. A null read, such as after a login that returned false, gives ObjectNotFoundException; a
     * mismatch or missing attribute gives AuthenticationFailedException.
     */
    public Map<String, Object> authenticate(String identity, String password) 
	            throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException
	    {
	        Map<String, Object> obj = read(identity);
	        if(null != obj)
	        {
	            String actualPassword = (String)obj.get("Password");
	            if(null != actualPassword && actualPassword.equals(password))
	                return obj;
	            else
	                throw new AuthenticationFailedException();
	        } else
	        {
	            throw new ObjectNotFoundException(identity);
	        }
    } //function

	public static void dump()
	{

	}


    /**
     * Clears the MVG cache so the next getMVGBusinessObjectDetails call resolves again. The
     * aggregation cursors and their sessions are left as they are.
     */
    public void close()
    {

        curMvgAttrib = null;
        mvgBusComp = null;
        curBusComp = null;
        curBusObj = null;
        curSrchAttr = null;
    }

    /**
     * Server-side cursor for aggregation of one entity type. init logs in with its own data bean,
     * opens the component and queries every record with all schema attributes active.
     * getNextRecord turns the current row into an AggrObject and advances the cursor. release
     * frees the components and logs off once the last row is read or a fetch fails.
     */
    class SiebelAggregation {
		private boolean bInitStatus;
		private String m_entityType;
		SiebelDataBean m_dataBean = null;
		SiebelBusObject m_busObj = null;
		SiebelBusComp m_busComp = null;
		SiebelBusComp m_busCompPos = null;
		SiebelBusComp m_busCompResp = null;

		SiebelPropertySet m_oPsDR_Header = null;
		SiebelPropertySet m_lPS_values = null;
		/**
		 * True while the cursor sits on a row that has not been returned yet; getNextRecord
		 * returns null once it is false.
		 */
		boolean bRecordExist = false;
		Schema objSchema;
        List<Schema.Attribute> mappedAttrs;
        Iterator<Schema.Attribute> mappedAttrsIter;

	    SiebelAggregation(String entityType) {
	    	 m_entityType = entityType;
	    }

		boolean isInitDone() {
	    	 return bInitStatus;
	    }

		boolean init() throws SiebelException {
			if (log.isDebugEnabled())
	           log.debug("Entering init()...");

			// The status is set to done before anything else. A failed init is therefore not
			// retried by getObjectsMap, which checks only isInitDone.
			bInitStatus = true;
			boolean bSiebelLogOn = false;
			m_dataBean = new SiebelDataBean();
        	bSiebelLogOn = siebelLogin(m_dataBean);
        	if (log.isDebugEnabled())
        		log.debug("Log on to Siebel server successful.");

        	// No search spec is set, so the query returns every account in the all-records view,
        	// forward only.
        	if ("account".equals(m_entityType)) {
        		objSchema = config.getSchema("account");
        		mappedAttrs = objSchema.getAttributes();
        		try {
        			m_busObj = m_dataBean.getBusObject(config.getString("bo"));
        			m_busComp = m_busObj.getBusComp(config.getString("bc"));
        		} catch (SiebelException e) {
        			if(log.isErrorEnabled()){
        				 log.error((new StringBuilder()).append("Failed to get Business Object or Component. Error: ").append(e.getErrorMessage()).toString());
        			}
        			exceptionDescribe(e);
        			throw e;
        		}

        		m_oPsDR_Header = m_dataBean.newPropertySet();
        		m_lPS_values = m_dataBean.newPropertySet();

        		mappedAttrsIter = mappedAttrs.iterator();
        		if (log.isDebugEnabled()) {
        			log.debug("Setting Property set header with all attributes started...............");
        		}

        		while (mappedAttrsIter.hasNext()) {
        			Schema.Attribute mappedAttr = mappedAttrsIter.next();
        			m_oPsDR_Header.setProperty(mappedAttr.getName(), "");
               }
        		if (log.isDebugEnabled())
        			log.debug("Setting Property set header with all attributes done...............");

        		// clearToQuery resets any earlier spec on the component before the view mode,
        		// field activation and query are applied.
        		m_busComp.clearToQuery();
        		m_busComp.setViewMode(AllView);
        		m_busComp.activateMultipleFields(m_oPsDR_Header);
        		m_busComp.executeQuery2(true, false);
        		// bRecordExist starts true only when the query returned at least one row; with
        		// none, the first getNextRecord returns null and aggregation ends.
        		if (m_busComp.firstRecord()) {
           			bRecordExist = true;
               }

            } else if ("group".equals(m_entityType)) {
            	Schema objAccSchema = schema;
        		String identityAttr = objAccSchema.getIdentityAttribute();
        		// To get Account Schema for group attr
        		objAccSchema = config.getSchema("account");
        		String groupAttr = getGroupAttribute();
        		// Group rows live in the component resolved for the account group attribute, so
        		// that must be resolved before curBusObj and curBusComp are used.
        		getMVGBusinessObjectDetails(groupAttr);

        		objSchema = config.getSchema("group");
        		mappedAttrs = objSchema.getAttributes();
        		try {
                    m_busObj = m_dataBean.getBusObject(curBusObj);
                    m_busComp = m_busObj.getBusComp(curBusComp);
                } catch (SiebelException e) {
                	if (log.isDebugEnabled()) {
                        log.debug((new StringBuilder()).append("Failed to get Business Obj/Comp. SiebelException- ").append(e.getErrorMessage()).toString());
                      }
                    exceptionDescribe(e);
                    throw e;
                }
        		m_oPsDR_Header = m_dataBean.newPropertySet();
        		m_lPS_values = m_dataBean.newPropertySet();

        		mappedAttrsIter = mappedAttrs.iterator();
        		if (log.isDebugEnabled()) {
        			log.debug("Setting Property set header with all attributes started...............");
        		}

        		while (mappedAttrsIter.hasNext()) {
        			Schema.Attribute mappedAttr = mappedAttrsIter.next();
        			m_oPsDR_Header.setProperty(mappedAttr.getName(), "");
        		}
               if (log.isDebugEnabled())
            	   log.debug("Setting Property set header with all attributes done...............");

               m_busComp.clearToQuery();
               m_busComp.setViewMode(AllView);
               m_busComp.activateMultipleFields(m_oPsDR_Header);
               m_busComp.executeQuery2(true, false);

               if(m_busComp.firstRecord()) {
  			       	bRecordExist = true;
               }
          }

        	if (log.isDebugEnabled())
                log.debug("Entering init()...");
        	return bSiebelLogOn;
        	}

		 /**
		  * Builds an AggrObject from the current row and moves to the next. For accounts it
		  * mirrors getAccount: group attribute and multi-valued fields become lists, scalars are
		  * filtered, and *disabled* is added. For groups it copies the non-empty schema attribute
		  * values. After the last row release() closes the session; with no current row it returns
		  * null, which getObjectsMap treats as the end.
		  */
		 AggrObject getNextRecord() throws SiebelException {
	        	if (log.isDebugEnabled())
	                log.debug("Entering getNextRecord()...");

	        	boolean isNextRecordPresent;
	        	AggrObject aggObj = null;

	        	if ("account".equals(m_entityType)) {
	        	if(bRecordExist) {
	        		if (log.isDebugEnabled())
	        			log.debug("Retrieve Account data");
	        		String groupAttr = getGroupAttribute();
		            Map<String, Object> attMap = new HashMap<String, Object>();

		            // The whole row is copied into m_lPS_values in one call before the attributes
		            // are mapped.
		            m_busComp.getMultipleFieldValues(m_oPsDR_Header, m_lPS_values);

		            mappedAttrsIter = mappedAttrs.iterator();
    	            while (mappedAttrsIter.hasNext()) {
    	            	Schema.Attribute mappedAttr = mappedAttrsIter.next();
    	            	 if (mappedAttr.getName().equalsIgnoreCase(groupAttr))
    	                 {
    	                     getMVGBusinessObjectDetails(groupAttr);
    	                     List<String> posList = new ArrayList<String>();
    	                     try
    	                     {
    	                     m_busCompPos = m_busComp.getMVGBusComp(mvgBusComp);
    	                     } catch(SiebelException ex){
                            		if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                                        if (log.isWarnEnabled()) {
                                    	log.warn((new StringBuilder()).append("No record found while calling getMVGBusComp for the attribute: ").append(groupAttr).append(" , Error code: ").append(ex.getErrorCode()).toString());
                                        }
                                        // stop reading attributes of this record
                                        break;
                            		} else
                                    {
                                 	   if(log.isErrorEnabled()){
                                 		  log.error((new StringBuilder()).append("Error occurred while calling getMVGBusComp for the attribute: ").append(groupAttr).append(" Error code: ")
                                    		     				.append(ex.getErrorCode()).append("Error: ").append(ex.getMessage()).toString());
                                 	   }
                                       throw ex;
                                    }
    	                     	}

	    	                     // The do-while reads the current MVG row first and stops at the
	    	                     // first listed error; values read before it are kept in posList.
	    	                     m_busCompPos.firstRecord();
	    	                     String namePos = "";
                                 try
                                 {
                                 do {
                                      try {
                                          if (log.isDebugEnabled()) {
                                              log.debug((new StringBuilder()).append("Search key: ").append(curSrchAttr).toString());
                                          }
                                         namePos = ((m_busCompPos.getFieldValue(curSrchAttr) != null)? m_busCompPos.getFieldValue(curSrchAttr).toString().trim():"");
                                     } catch (SiebelException ex) {
                                         if (errCodeInvalidRecordList.contains(ex.getErrorCode())) {
                                             if (log.isWarnEnabled()) {
                                                 log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(curSrchAttr).append("'. Error code: ").append(ex.getErrorCode()).toString());
                                               }
                                             break;
                                         } else {
                                             if (log.isErrorEnabled()) {
                                                 log.error((new StringBuilder()).append("Error occurred for getFieldValue. Error code: ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                                             }
                                             throw ex;
                                         }
                                     }
                                     if (log.isDebugEnabled()) {
                                         log.debug((new StringBuilder()).append("Field '").append(mvgBusComp).append("' retreived with value '").append(namePos).append("'").toString());
                                     }
                                     posList.add(namePos);
                                 } while (m_busCompPos.nextRecord());
                                 } catch(SiebelException ex){
                                	 if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                                           if (log.isWarnEnabled()) {
                                         log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(curSrchAttr).append("'. Error code: ").append(ex.getErrorCode()).toString());
                                           }
                                	 } else
                                	 {
                            	    if(log.isErrorEnabled()){
                            		  log.error((new StringBuilder()).append("Error occurred while calling nextRecord. Error code: ").append(ex.getErrorCode())
                            		     				.append(" , Error: ").append(ex.getMessage()).toString());
                            	   }
                                      throw ex;
                                	 }
                                 }


    	                     attMap.put(mappedAttr.getName(), posList);
    	                 }
    	                 else if (isMultiAttribute(mappedAttr.getName()))
    	                 {
    	                     getMVGBusinessObjectDetails(mappedAttr.getName());
    	                     List<String> respList = new ArrayList<String>();
    	                     try
                             {
    	                     // One MVG component is kept per record, so the previous one is
    	                     // released before the next multi-valued attribute opens its own.
    	                     if(m_busCompResp != null)
    	                     {
    	                         m_busCompResp.release();
    	                         m_busCompResp = null;
    	                     }
    	                     m_busCompResp = m_busComp.getMVGBusComp(mvgBusComp);
    	                     m_busCompResp.firstRecord();
                             }catch(SiebelException ex){
                              	 if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
                                      if (log.isWarnEnabled()) {
                                  	log.warn((new StringBuilder()).append("No record found while calling getMVGBusComp for the attribute: ").append(groupAttr).append(" Error code: ").append(ex.getErrorCode()).toString());
                                      }
                                      // stop reading attributes of this record
                                      break;
                          		} else
                                 {
                               	   if(log.isErrorEnabled()){
                               		  log.error((new StringBuilder()).append("Error occurred while calling getMVGBusComp for the attribute: ").append(groupAttr).append(" Error code: ")
                                  		     				.append(ex.getErrorCode()).append("Error: ").append(ex.getMessage()).toString());
                               	   }
                                     throw ex;
                                 }
                          	}
    	                     try
    	                     {
    	                     do
    	                     {
    	                         String nameResp;
    	                         try
                                 {
                                      if(log.isDebugEnabled()){
                                          log.debug((new StringBuilder()).append("Search key: ").append(curSrchAttr).toString());
                                          }
    	                             nameResp = m_busCompResp.getFieldValue(curSrchAttr).toString().trim();
    	                         }
    	                         catch(SiebelException ex)
    	                         {

    	                             if(errCodeInvalidRecordList.contains(ex.getErrorCode()))
    	                             {
    	                                 if(log.isWarnEnabled())
                                          log.warn((new StringBuilder()).append("Record not found or unknown attribute '").append(curSrchAttr).append("'. Error code: ").append(ex.getErrorCode()).toString());
    	                                 break;
    	                             } else
    	                             {
    	                                 if(log.isErrorEnabled())
                                          log.error((new StringBuilder()).append("Error occurred while calling getFieldValue. Error code: ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString());
                                          throw ex;
    	                             }
                                      }
                                     if(log.isDebugEnabled())
                                      log.debug((new StringBuilder()).append("Field '").append(mvgBusComp).append("' retreived with value '").append(nameResp).append("'").toString());
                                     respList.add(nameResp);
                                   } while(m_busCompResp.nextRecord());
    	                     } catch(SiebelException ex){
    	                    	 if (errCodeInvalidRecordList.contains(Integer.valueOf(ex.getErrorCode()))) {
    	                    		 if (log.isWarnEnabled()) {
    	                    			 log.warn((new StringBuilder()).append("No record found while calling nextRecord. Error code: ").append(ex.getErrorCode()).toString());
    	                    		 }
    	                    	 } else
    	                    	 {
    	                    		 if(log.isErrorEnabled()){
    	                    			 log.error((new StringBuilder()).append("Error occurred while calling nextRecord. Error code: ").append(ex.getErrorCode())
    	                    					 .append(" , Error: ").append(ex.getMessage()).toString());
    	                    		 }
    	                    		 throw ex;
    	                    	 }
    	                     }
                                  attMap.put(mappedAttr.getName(), respList);
                               }
                             else
                             {
                                 String value = m_lPS_values.getProperty(mappedAttr.getName());
                                             // Scalar values that are empty or equal to the
                                             // no-match text are left out, as in getAccount.
                                             if(value != null && !"".equals(value)&& (value.equalsIgnoreCase(MSG_NOMATCHROWID)== false ))
                                 {
                                     attMap.put(mappedAttr.getName(), value);
                                     if(log.isDebugEnabled())
                                        log.debug((new StringBuilder()).append("Field '").append(mappedAttr.getName()).append("' retreived with value '").append(value).append("'").toString());
                                 }
                            }
    	                 }

    	                 if(log.isDebugEnabled())
                           log.debug("Retrieved all Account attributes");

    	                 //Status
    	                 Boolean disabled = Boolean.valueOf(true);
    	                 if(config.getAttribute(CONFIG_STATUS_ACTIVE_LIST) != null && (config.getAttribute(CONFIG_STATUS_ACTIVE_LIST) instanceof List))
    	                 {
    	                     List<String> activeEmploymentStatusList = (ArrayList<String>)config.getAttribute(CONFIG_STATUS_ACTIVE_LIST);
    	                     if((activeEmploymentStatusList.contains(m_lPS_values.getProperty(ATTR_STATUS)) == true) || m_lPS_values.getProperty(ATTR_STATUS).equals(STATUS_ACTIVE) == true)
    	                         disabled = Boolean.valueOf(false);
    	                 } else
    	                 if(m_lPS_values.getProperty(ATTR_STATUS).equals(STATUS_ACTIVE) == true)
    	                     disabled = Boolean.valueOf(false);


    	                 if(log.isDebugEnabled())
                          log.debug((new StringBuilder()).append("Field 'Employment Status' retreived with value '").append(m_lPS_values.getProperty(ATTR_STATUS)).append("'").toString());
    	                 attMap.put("*disabled*", disabled);

    	                 aggObj = new AggrObject();
    	        		 // The identity value read from the row becomes the page key in
    	        		 // getObjectsMap.
    	        		 String identityAttr = schema.getIdentityAttribute().trim();
    	        		 aggObj.identityAttr = m_lPS_values.getProperty(identityAttr);
    	        		 aggObj.attMap = attMap;

    	        		isNextRecordPresent = false;
    	        		try
                        {
    	        		 isNextRecordPresent = m_busComp.nextRecord();
    	        		}catch(SiebelException e)
        	  	   		{
                            	// A listed error while advancing is treated as the end of the
                            	// records, so the current record is still returned and the cursor
                            	// then closes.
                            	if (errCodeInvalidRecordList.contains(Integer.valueOf(e.getErrorCode()))) {
                                if (log.isWarnEnabled()) {
                            		log.warn((new StringBuilder()).append("Next record not found for account aggregation. Error code: ").append(e.getErrorCode()).toString());
                                }
	        	  	   		} else
                        	  	   		{
                     				if(log.isErrorEnabled()){
            	  	   			log.error((new StringBuilder()).append("Error occurred while getting next record for account aggregation. Error code: ").append(e.getErrorCode()).append(" , Error: ").append(e.getMessage()).toString());
                    	  	   		}
            	  	   		throw e;
                				 }
        	  	   		}
    	        		if(isNextRecordPresent)
    	        		{
    	        			bRecordExist = true;
    	        			 if (log.isDebugEnabled())
                            	  log.debug("Move to next record");
    	        			}

    	        			else {
    	        				bRecordExist = false;
                                if(log.isDebugEnabled())
                                 log.debug("No more records");
    	        				// Releasing here logs off the aggregation session as soon as the
    	        				// last row has been read, before the caller asks again.
    	        				release();
    	        		}
    	        	}
	        			// The per-record MVG components are released after each account so they do
	        			// not outlive the row they belong to.
	        			if(m_busCompResp != null)
        		 	  	{
        		 			m_busCompResp.release();
        		 		    m_busCompResp = null;
        		 	  	}
	        			if(m_busCompPos != null)
        		 	  	{
        		 			m_busCompPos.release();
        		 		    m_busCompPos = null;
        		 	  	}

	        	}//if account statement
	        	else if ("group".equals(m_entityType) && bRecordExist) {
        			if (log.isDebugEnabled())
        	           log.debug("Retrieve Group data");
        			Map<String, Object> attMap = new HashMap<String, Object>();
                    String identityAttr;
                    String value;
        			m_busComp.getMultipleFieldValues(m_oPsDR_Header, m_lPS_values);
                    attMap.clear();
                    mappedAttrsIter = mappedAttrs.iterator();
                    while (mappedAttrsIter.hasNext()) {
                        	Schema.Attribute mappedAttr = mappedAttrsIter.next();
                        	value = m_lPS_values.getProperty(mappedAttr.getName());
                        	if ((value != null) && (!"".equals(value))){
                             attMap.put(mappedAttr.getName(), value);
                             if (log.isDebugEnabled())
                         	   log.debug((new StringBuilder()).append("Field '").append(mappedAttr.getName()).append("' retreived with value '").append(value).append("'").toString());
                            }
                        }

                   	if (log.isDebugEnabled())
                   	   log.debug("Retrieved all Group attributes");
           			aggObj = new AggrObject();
		   			identityAttr = schema.getIdentityAttribute().trim();
		   			aggObj.identityAttr = m_lPS_values.getProperty(identityAttr);
		   			aggObj.attMap = attMap;

		   			isNextRecordPresent = false;
	        		try
                    {
                    	isNextRecordPresent = m_busComp.nextRecord();
	        		}catch(SiebelException e)
	        			{
                         	if (errCodeInvalidRecordList.contains(Integer.valueOf(e.getErrorCode()))) {
                                if (log.isDebugEnabled()) {
                             		log.debug((new StringBuilder()).append("Next record not found for group aggregation. Error code: ").append(e).toString());
                                }
             	  	   		}else
            	  	   		{
                 					if(log.isErrorEnabled()){
        	  	   			     log.error((new StringBuilder()).append("Error occurred while getting next record for group aggregation. Error code: ").append(e.getErrorCode()).append(" , Error: ").append(e.getMessage()).toString());
                	  	   		}
        	  	   		throw e;
            		  	   	}
	        			}
	        			if(isNextRecordPresent)
    	        		{
    	        			if(log.isDebugEnabled()){
                            log.debug("Move to next record");
            		  	   		}
    	        			bRecordExist = true;
    	        			}

    	        			else {
    	        				bRecordExist = false;
                                if(log.isDebugEnabled()){
            		  	   	  log.debug("No more records");
            		  	   		}
    	        				// As for accounts, the session closes right after the last group
    	        				// row is read.
    	        				release();
    	        		}
           		}

	        	 if (log.isDebugEnabled())
	                 log.debug("Exiting getNextRecord...");

	        	 return aggObj;

	        }

		/**
		 * Releases MVG components first, then the component, the business object and finally the
		 * session. Each reference is nulled, so a second call does nothing; a logoff failure is
		 * only logged.
		 */
		private void release(){
			if (log.isDebugEnabled())
	         	log.debug("Invoke release funtion");

			if(m_busCompResp != null)
	{
		m_busCompResp.release();
		    m_busCompResp = null;
	}
if(m_busCompPos != null)
	{
		m_busCompPos.release();
		    m_busCompPos = null;
	}
			if (m_busComp != null)
			{
				m_busComp.release();
				m_busComp = null;
			}

			if (m_busObj != null)
			{
				m_busObj.release();
				m_busObj = null;
			}

			try {
 
				if (m_dataBean != null)
				{
     				 m_dataBean.logoff();
					 m_dataBean = null;
				}
			} catch (SiebelException ex) {
				if (log.isWarnEnabled()) {
					log.warn((new StringBuilder()).append("Failed to logOff dataBean object. Error: ") .append(ex.getErrorMessage()).toString());
	            }
			}

		}

   	}


     /**
      * Pairs a record's identity value with its attribute map so getObjectsMap can store it under
      * that key.
      */
     class AggrObject {
	     String identityAttr;
	     Map<String, Object> attMap;
   }


	
   /**
    * Runs each plan request in order. A request without an id is skipped unless it is a Create.
    * Delete calls delete; Create moves a *password* system item into the schema items and calls
    * create; other operations call update when schema items exist. Any Throwable is captured in a
    * failed Result instead of stopping the plan, and every result goes through setRetryStatus
    * before being attached to its request.
    */
   public void provision(Plan plan)
            throws ConnectorException, ObjectAlreadyExistsException, ObjectNotFoundException, UnsupportedOperationException
    {
        if(plan != null)
        {
            if(log.isInfoEnabled())
            {
                log.info("Provisioning Plan:");
                log.info(plan.toJson());
            }
            List<Request> requests = plan.getRequests();
            if(requests != null)
            {
                for(Iterator<Request> iterator = requests.iterator(); iterator.hasNext();)
                {
                    Request req = iterator.next();
                    String id = req.getId();
                    Request.Operation op = req.getEffectiveOperation();
                    // Only Create may lack an id; for example a Modify or Delete with a null id is
                    // logged and skipped.
                    boolean idRequired = !Request.Operation.Create.equals(op);
                    if(null == id && idRequired)
                    {
                        getLog().warn((new StringBuilder()).append("ID was null for request - skipping: ").append(req.toJson()).toString());
                    } else
                    {
                        if(op == Request.Operation.Delete)
                        {
                            Result result1 = null;
                            try
                            {
                                result1 = delete(id, req.getArguments());
                                if(result1 == null)
                                    result1 = new Result();
                            }
                            catch(Throwable t)
                            {
                                result1 = new Result();
                                result1.fail(t);
                            }
                            setRetryStatus(result1);
                            req.setResult(result1);
                        } else
                        {
                            List<Item> schemaItems = req.getSchemaItems();
                            List<Item> systemItems = req.getSystemItems();
                            if(op == Request.Operation.Create)
                            {
                                // The password arrives as a system item, but create sends only
                                // schema items to the server, so it is moved into the schema items
                                // before the call.
                                Item pwd = Item.remove(systemItems, "*password*");
                                if(pwd != null)
                                    schemaItems.add(pwd);
                            }
                            Result result = null;
                            try
                            {
                                if(op == Request.Operation.Create)
                                {
                                    internalID = null;
                                    result = create(id, schemaItems);
                                    if(result == null)
                                        result = new Result();
                                    // internalID is cleared before each create and only assigned
                                    // by createGroup, so an account created without an id gets no
                                    // value from an earlier group create.
                                    if(id == null)
                                        req.setId(internalID);
                                } else
                                if(schemaItems != null)
                                    result = update(id, schemaItems);
                            }
                            catch(Throwable t)
                            {
                                result = new Result();
                                result.fail(t);
                            }
                            // System items are handled only when no result exists yet or the
                            // result is still in submitted state; their messages are then added to
                            // the main result.
                            if(result == null || result.isSubmitted())
                            {
                                Result r = doSystemItems(req, systemItems, id);
                                if(result == null)
                                    result = r;
                                else
                                if(r != null)
                                    result.add(r.getMessages());
                            }
                            if(result == null)
                                result = new Result();
                            setRetryStatus(result);
                            req.setResult(result);
                        }
                    }
                }

            }
        }
    }

	/**
	 * Returns the account attribute that holds group membership: the groupATTR configuration
	 * value, or Position when it is not set. getAccount, getGroup, createGroup, update and delete
	 * all resolve their group component through it.
	 */
	public String getGroupAttribute()
    {

    	 if(log.isDebugEnabled())
         	log.debug("Entering getGroupAttribute()...");

    	 String defaultGroupAttribute = (config.getString("groupATTR")!=null)?config.getString("groupATTR"):"Position";

    	 if(log.isDebugEnabled())
          	log.debug("Exiting getGroupAttribute()...");

    	 return defaultGroupAttribute;
    }





}
