package branobex.connector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Base64;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Connector responsible for allowing import of data from an LDIF file
 * 
 * As per the Delimited file connector, schemas are setup via configuration.
 * We default a static user schema (account), and group schema (group), and
 * rely on specifying the mergeColumns if there are multiple instances of data.
 * These are required since we do processing based on existence of attributes
 * and must know if constructed attributes should be set to multivalued==true
 * i.e. attribute definitions. You can also build multiple user and group objects
 * via customization and add them as additional app schemas as done in delimited 
 * flat file connector. However, their structure would also have to be identified.
 * 
 */
public class LDIFConnector extends DelimitedFileConnector
{
	/**
     * Logger.
     */
    static Log log = LogFactory.getLog(LDIFConnector.class);

    /**
     * Connector type constant.
     */
    public static final String CONNECTOR_TYPE = "LDIF Connector";
    
    /**
     * Name of group file attribute that includes comma or carriage 
     * return separate membership list for it. This should be properly
     * noted in account schema with "multi=true", and added as an 
     * account attribute on the app schema.
     */
    public static final String CONFIG_GROUP_MEMBERSHIP_ATTR = "groupMembershipAttribute";
    
    /**
     * Config parameter to turn on and off decoding of report values.
     */
    public static final String CONFIG_DISABLE_DECODE = "disableDecoding";

    /**
     * Config parameter to set list of attributes that do not get 
     * base64 decoded, separated by commas, whitespace, etc.
     */
    public static final String CONFIG_SPECIAL_ATTRIBUTES = "attributesToIgnoreDuringDecode";
    
    /**
     * Commonly used report attributes.
     */
    public static final String ATTR_CN = "cn";
    public static final String ATTR_DN = "dn";
	
    /**
     * Keep around our parsed group definitions.
     * TODO: need to take into account memory hog concerns.
     */
    LDIFParser _groupParser;

    /**
     * Config parameter to hold custom attributes we do not
     * to manipulate. For example objectsid, and objectguid.
     */
    private List _specialAttributes;
    
    /**
     * Default constructor of the class.
     */
    public LDIFConnector(Application app)
    {
        super(app);
        
        this._specialAttributes = Util.csvToList("objectsid,objectguid");
        // A configured list replaces the defaults rather than adding to them, so objectsid and
        // objectguid must be listed again to keep them undecoded.
        List specialAttrs = getListAttribute(CONFIG_SPECIAL_ATTRIBUTES);
        if (specialAttrs != null)
            this._specialAttributes = specialAttrs;
    }

    /**
     * Return the connector type constant.
     */
    public String getConnectorType() 
    {
        return CONNECTOR_TYPE;
    }
    
    /**
     * Used to override the normal iterator when we have multiple columns
     * for a given attribute.  This is done by merging the objects together
     * in the iterator and returning an object that contains a summary
     * representation of all the best value for all columns for the given
     * attribute.
     */
    protected CloseableIterator<ResourceObject> getIterator(InputStream stream, 
                                                   Schema schema,
                                                   Map<String,Object> options) 
        throws ConnectorException 
    {
        return new LDIFFileIterator(stream, schema, options);
    }

    
    /**
     * Return the default account (inetOrgPerson) and group
     * (groupOfUniqueNames) schemas.
     */
    public List<Schema> getDefaultSchemas()
    {
        // add a user schema
        Schema userSchema = new Schema(Application.SCHEMA_ACCOUNT, "inetOrgPerson");
        userSchema.setDisplayAttribute(ATTR_CN);
        userSchema.setIdentityAttribute(ATTR_DN);
        userSchema.addAttributeDefinition("businessCategory", "string","business category");
        userSchema.addMultiValuedAttributeDefinition("carLicense", "string","vehicle license or registration plate");
        userSchema.addAttributeDefinition(ATTR_CN, "string","common name(s) for which the entity is known by");
        userSchema.addAttributeDefinition(ATTR_DN, "string", "distinguished name for which the entity is known by");
        userSchema.addAttributeDefinition("departmentNumber", "string","identifies a department within an organization");
        userSchema.addAttributeDefinition("description", "string","descriptive information");
        userSchema.addAttributeDefinition("destinationIndicator", "string","destination indicator");
        userSchema.addAttributeDefinition("displayName", "string","preferred name to be used when displaying entries");
        userSchema.addAttributeDefinition("employeeNumber", "string", "numerically identifies an employee within an organization");
        userSchema.addAttributeDefinition("employeeType", "string", "type of employment for a person");
        userSchema.addMultiValuedAttributeDefinition("facsimileTelephoneNumber", "string","Facsimile (Fax) Telephone Number");
        userSchema.addAttributeDefinition("givenName", "string","first name(s) for which the entity is known by");
        AttributeDefinition groups = new AttributeDefinition("groups","string", "List of groups a user is a member");
        groups.setMultiValued(true);
        userSchema.addAttributeDefinition(groups);
        userSchema.addAttributeDefinition("homePhone", "string","home telephone number");
        userSchema.addAttributeDefinition("homePostalAddress", "string","home postal address");
        userSchema.addAttributeDefinition("initials", "string", "initials of some or all of names, but not the surname(s).");
        userSchema.addAttributeDefinition("internationalISDNNumber", "string", "international ISDN number");
        userSchema.addAttributeDefinition("l", "string", "city");
        userSchema.addAttributeDefinition("mail", "string", "RFC822 Mailbox");
        userSchema.addAttributeDefinition("manager", "string", "DN of manager");
        userSchema.addAttributeDefinition("mobile", "string","mobile telephone number");
        userSchema.addAttributeDefinition("o", "string","organization this object belongs to");
        userSchema.addAttributeDefinition("ou", "string","organizational unit this object belongs to");
        userSchema.addAttributeDefinition("pager", "string","pager telephone number");
        userSchema.addAttributeDefinition("physicalDeliveryOfficeName", "string","Physical Delivery Office Name");
        userSchema.addAttributeDefinition("postOfficeBox", "string","Post Office Box");
        userSchema.addAttributeDefinition("postalAddress", "string","postal address");
        userSchema.addAttributeDefinition("postalCode", "string","postal code");
        userSchema.addAttributeDefinition("preferredDeliveryMethod", "string", "preferred delivery method");
        userSchema.addAttributeDefinition("preferredLanguage", "string", "preferred written or spoken language for a person");
        userSchema.addAttributeDefinition("registeredAddress", "string", "registered postal address");
        userSchema.addAttributeDefinition("roomNumber", "string", "room number");
        userSchema.addAttributeDefinition("secretary", "string", "DN of secretary");
        userSchema.addAttributeDefinition("seeAlso", "string", "DN of related object");
        userSchema.addAttributeDefinition("sn", "string","last (family) name(s) for which the entity is known by");
        userSchema.addAttributeDefinition("st", "string","state or province which this object resides in");
        userSchema.addAttributeDefinition("street", "string","street address of this object");
        userSchema.addAttributeDefinition("telephoneNumber", "string","Telephone Number");
        userSchema.addAttributeDefinition("teletexTerminalIdentifier", "string","Teletex Terminal Identifier");
        userSchema.addAttributeDefinition("telexNumber", "string","Telex Number");
        userSchema.addAttributeDefinition("title", "string","title associated with the entity");
        userSchema.addAttributeDefinition("uid", "string","user identifier");
        
        // When mergeColumns is not configured, the multi-valued definitions here become the
        // default merge columns, so repeated lines of these attributes are merged as multiple
        // values.
        AttributeDefinition objectClass = new AttributeDefinition("objectClass", "string", "object classes of the entity");
        objectClass.setMultiValued(true); // need to ensure its set to multi
        userSchema.addAttributeDefinition(objectClass);
        
        List<Schema> schemaList = new ArrayList<Schema>();
        schemaList.add(userSchema);

        // add a group schema
        Schema groupSchema = new Schema(Application.SCHEMA_GROUP, "groupOfUniqueNames");
        groupSchema.setDisplayAttribute(ATTR_CN);
        groupSchema.setIdentityAttribute(ATTR_DN);
        groupSchema.addAttributeDefinition(ATTR_CN, "string", "common name(s) for which the entity is known by");
        AttributeDefinition uniqueMembers = new AttributeDefinition("uniqueMember", "string", "unique member of a group");
        uniqueMembers.setMultiValued(true);
        groupSchema.addAttributeDefinition(uniqueMembers);
        groupSchema.addAttributeDefinition(ATTR_DN, "string", "Directory Path");
        groupSchema.addAttributeDefinition("o", "string", "organization this object belongs to");
        groupSchema.addAttributeDefinition("ou", "string", "organizational unit this object belongs to");
        groupSchema.addAttributeDefinition("owner", "string", "owner (of the object)");
        groupSchema.addAttributeDefinition("description", "string", "descriptive information");
        
        schemaList.add(groupSchema);
        
        return schemaList;
    }
    
    /**
     * Return the default list of account and group attribute definitions
     * for use in the schema configuration page of the application debug page.
     * @return a list of AttributeDefinitions
     */
    public List<AttributeDefinition> getDefaultAttributes() 
    {
        List<AttributeDefinition> config = getBaseAttributes();
        config.add(new AttributeDefinition(CONFIG_GROUP_MEMBERSHIP_ATTR, AttributeDefinition.TYPE_STRING, 
        		"This configuration setting holds the name of the attribute from the group file which " +
        		"contains the list of its members. You'll also want to add this attribute to account " +
        		"schema and mark it multi-valued."));
        return config;
    }

    /**
     * After we've merged the rows and columns into a top-level generatic map,
     * we need to transform it into a normalized ResourceObject that branobex
     * recognizes.
     */
    public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String,Object> mergedObject) 
    {
        return defaultTransformObject(schema, mergedObject, false);
    }

    /**
     * Iterator for getting ResourceObjects from the LDIF file source. We enhance
     * the FileContentsIterator to do the magic of implemented getNextRecord and
     * getNextCompleteRecord, as well as a custom file reader and wrapper around
     * our specialized LDIF parser.
     */
    protected class LDIFFileIterator extends DelimitedFileConnector.FileContentsIterator 
    { 
        BufferedReader _reader;
        List<String> _mergeColumns;
        Iterator<Map<String,Object>> _objectIterator;
        Map<String, List<String>> _userToGroupMap;
        String _groupMembershipAttrName;
        boolean _computeGroupMembership = false;
        
        public LDIFFileIterator(InputStream is, Schema schema, Map<String, Object> options)
        throws ConnectorException 
        {
            super(is, schema, options);
            _objectIterator = null;
            _reader = getBufferedReader();
            // Header lines are skipped before any parser reads from _reader.
            skipLines(schema, _reader);
            setMergeColumns(schema);
            _groupMembershipAttrName = getStringAttribute(CONFIG_GROUP_MEMBERSHIP_ATTR);
            // Membership is only computed when a non-blank attribute name is configured.
            if (Util.getString(_groupMembershipAttrName) != null)
            	_computeGroupMembership = true;
        }

        /**
         * Gleaned from the application schemas attributes, determine
         * which ones to merge.
         * @param schema
         */
        private void setMergeColumns(Schema schema) 
        {
            // An explicit mergeColumns setting wins. Otherwise every multi-valued schema attribute
            // is merged, by its internal name when one is set.
            _mergeColumns = getListAttribute("mergeColumns");
            if (_mergeColumns == null)
            {
                _mergeColumns = new ArrayList<String>();
                List<AttributeDefinition> defs = schema.getAttributes();
                for(AttributeDefinition def : defs)
                {
                    if (def.isMulti())
                        _mergeColumns.add(def.getInternalOrName());
                }
            }
        }

        /**
         * Utility to get Group File schema based reader to process the input
         * file. This is necessary if group membership is needed, and we
         * determine its not present from the data.
         * @return new BufferedReader for Group File
         * @throws ConnectorException
         */
        private BufferedReader getGroupFileReader() throws ConnectorException
        {
            BufferedReader reader = null;
            Schema groupSchema = new Schema(Application.SCHEMA_GROUP, "group");
            // The group file path comes from the "file" setting of the group schema, which must be
            // present.
            String groupFile = (String)getRequiredSchemaConfig(groupSchema, "file");
            try 
            {
	            BufferedInputStream bis = new BufferedInputStream(
	                                        new FileInputStream(
	                                            new File(groupFile)));
	            // Without fileEncoding the reader uses the platform default charset. A bad
	            // encoding name or a missing file surfaces as a ConnectorException.
	            String encoding = getStringAttribute("fileEncoding");
	            if (encoding != null)
	                reader = new BufferedReader(new InputStreamReader(bis, encoding));
	            else
	                reader = new BufferedReader(new InputStreamReader(bis));
            }
            catch(Exception e)
            {
            	throw new ConnectorException(e);
            }
            return reader;
        }
        /**
         * Return the next record from getNextRecord that is not filtered out.
         * @throws GeneralException
         * @throws ConnectorException 
         */
        @Override
        public Map<String,Object> getNextCompleteRecord() throws ConnectorException, GeneralException 
        {
            // getNextRecord returns null when we're at the end
            Map<String,Object> obj = getNextRecord();
            // Filtered records are skipped here, so a null returned to callers always means the
            // real end.
            while (obj != null && shouldFilter(obj)) {
            	obj = getNextRecord();
            }
            return obj;
        }

        /**
         * Return the next parsed account or group record, depending
         * on the schema being iterated.
         */
        public Map<String,Object> getNextRecord() throws ConnectorException, GeneralException 
        {
            Map<String, Object> obj = null;
            // A schema that is neither account nor group yields null at once, i.e. an empty
            // iteration.
            if (AbstractConnector.isAccount(_schema))
                obj = getNextCompleteAccountRecord();
            else if (AbstractConnector.isGroup(_schema))
            {
                if (_objectIterator == null)
                {
                    // A parser already built on this connector, for example for group membership,
                    // is reused with the merge columns it was built with, instead of reading
                    // _reader.
                    if (_groupParser == null)
                    {
                        _groupParser = new LDIFParser(_reader, _mergeColumns);
                        _groupParser.parse();
                    }
                    Map<String, Map<String, Object>> objs = _groupParser.getObjects();
                    if (objs != null)
                        _objectIterator = objs.values().iterator();
                }
                // Null once all parsed records have been returned, which ends the iteration.
                if (_objectIterator != null && _objectIterator.hasNext())
                    obj = _objectIterator.next();
            }            

            return obj;
        }
        
        /**
         * Since we've broken out the processing of the parser to support 
         * account, and group schemas, we can no longer leverage the
         * supported DelimitedFileConnector.getNextCompleteRecord since
         * each fetched record is a complet account in this case.
         * 
         * @return Map of fetched record
         * @throws ConnectorException
         * @throws GeneralException 
         */
        public Map<String, Object> getNextCompleteAccountRecord()
        throws ConnectorException, GeneralException 
        {
            if (_objectIterator == null)
            {
                // The whole file is parsed into memory on the first call. Records are then handed
                // out in HashMap order, not file order.
                LDIFParser parser = new LDIFParser(_reader, _mergeColumns);
                parser.parse();
                Map<String, Map<String, Object>> objs =  parser.getObjects();
                if (objs != null)
                     _objectIterator = objs.values().iterator();
            }
            Map<String, Object> current = null;
            if (_objectIterator != null && _objectIterator.hasNext())
                 current = _objectIterator.next();
            
            if (current != null && _computeGroupMembership)
            {
            	String dn = (String)current.get(ATTR_DN);
            	if (dn != null)
            	{
			        Map<String, List<String>> groupMap = getGroupMembershipMap();
			        if (groupMap != null)
			        {
					    // The lookup uses the account's dn exactly as written, because the map is
					    // keyed by the member strings from the group file. Any difference in case
					    // or spacing misses.
					    List<String> userGroups = groupMap.get(dn);
					    // When a dn has groups, the membership attribute is replaced by the list
					    // of group DNs. When it has none, whatever the account file gave is left.
					    if (userGroups != null && userGroups.size() > 0)
					    	current.put(_groupMembershipAttrName, userGroups);
			        }
            	}
            }
            return current;
        }
        
        /**
         * Need an inverted map of user dn to list of groups they belong to.
         * Computed as we need it the first time.
         * @return Map of userDN -> list of group DNs
         * @throws GeneralException 
         */
        private Map<String, List<String>> getGroupMembershipMap() throws GeneralException
        {
            // Built once per iterator, on the first account that has a dn, and reused for all
            // later accounts.
            if (_userToGroupMap == null)
                _userToGroupMap = buildGroupMemberships();
            
            return _userToGroupMap;
        }

        /**
         * Utility to use when above map is not pre-built. Retrieves group
         * DNs, user DNs from group's member attribute list, and populates
         * the inverted index.
         * @return Map of userDN -> list of group DNs
         * @throws GeneralException 
         */
        private Map<String,List<String>> buildGroupMemberships() throws GeneralException
        {
            Map<String, List<String>> groups = new HashMap<String, List<String>>();
            
            BufferedReader groupReader = null;
            try {
	            groupReader = getGroupFileReader();
	            
	            Map<String,Map<String,Object>> groupDefs = new HashMap<String,Map<String,Object>>();
	            // _groupParser belongs to the connector, so once it has been built here or by a
	            // group iteration it is reused and parsing is skipped.
	            if (_groupParser == null)
	            {
	                List<String> mergeColumns = new ArrayList<String>();
	                // Only the membership attribute is merged, so repeated member lines within a
	                // group collect into one list.
	                mergeColumns.add(_groupMembershipAttrName);
	                _groupParser = new LDIFParser(groupReader, mergeColumns);
	                _groupParser.parse();
	            }
	            
	            groupDefs = _groupParser.getObjects();
	            
	            // process the group dn, users
	            Collection<Map<String, Object>> vals = groupDefs.values();
	            for(Map<String, Object> group : vals)
	            {
	                String groupdn = (String)group.get(ATTR_DN);
	                Object mems = group.get(_groupMembershipAttrName);
	                // A single value or a list is accepted here; a group with no members adds
	                // nothing.
	                List<String> members = Util.asList(mems);
	                if (members != null && members.size() > 0)
	                {
	                    for(String member : members)
	                    {
	                        List<String> userGroups = groups.get(member);
	                        if (userGroups == null)
	                            userGroups = new ArrayList<String>();
	                        // A group listed twice for the same member, e.g. through repeated
	                        // records, is recorded only once.
	                        if (!userGroups.contains(groupdn))
	                            userGroups.add(groupdn);
	                        groups.put(member, userGroups);
	                    }
	                }
	            }
            }
            catch(Exception e)
            {
            	throw new GeneralException(e);
            }
            finally
            {
            	if (groupReader != null)
            	{
            		try
            		{
            			groupReader.close();
            		}
            		catch(IOException e)
            		{
            			throw new GeneralException(e);
            		}
            	}
            }
            
            return groups;
        }

		/**
		 * We need to override the close method, since we're using an
		 * array structure for this file rather than iterating on;
		 * force it to be closed when closing connectors so read resource
		 * is cleaned up properly.
		 */
		@Override
		public void close() 
		{   
			// Both streams are set to null after closing, so a second close() call skips them
			// here.
			try {
				if (_bis != null) {
					_bis.close();
					_bis = null;
				}
				if (_reader != null) {
					_reader.close();
					_reader = null;
				}
				
				super.close();
			} catch (IOException e) {
				if (log.isWarnEnabled())
					log.warn("Error closing reader while closing reader." + e.getMessage(), e);
			}
		}

    }
    
    /**
     * Little parser class specific to LDIF files. This can be used in conjunction
     * with an input stream, groups by user object and returns a Map of nvpairs.
     */
    private class LDIFParser
    {
    	int _lineNum;
    	List<String> _mergeCols;
    	Map<String, Object> _currentRecord;
    	HashMap<String, Map<String,Object>> _mapOfObjects;
    	BufferedReader _reader;
    	String _peekAhead;
    	
    	/**
    	 * CTOR - initializes the map of parsed objects.
    	 */
    	protected LDIFParser()
    	{
    		_mapOfObjects = new HashMap<String, Map<String,Object>>();
    	}
    	
    	/**
    	 * CTOR.
    	 * @param reader Stream reader to use to read input file
    	 * @param mergeCols List of columns we want to merge at the end. i.e. Multi-valued.
    	 */
		public LDIFParser(BufferedReader reader, List<String> mergeCols)
		{
			this();
			_mergeCols = mergeCols;
			_reader = reader;
			_lineNum = 1;
		}
		
		/**
		 * Getter for call back after parse() is finished
		 * @return map of parsed objects
		 */
		public Map<String,Map<String,Object>> getObjects()
		{
			return _mapOfObjects;
		}
		
		/**
		 * Guides parsing of the LDIF records from the input, merging
		 * records with the same dn. The output of this is
		 * stored in the map returned by getObjects().
		 */
		public void parse() throws GeneralException 
		{
			try {
				Map<String, Object> ldifobject = null;
				int ldifObjs = 0;
                // Records are keyed by dn and merged with defaultMergeMaps over _mergeCols, so a
                // dn that appears in several records, or that was split as described in
                // getNextLDIFRecord, ends up as one map. Lines before the first dn line collect
                // under a null key.
                while((ldifobject = getNextLDIFRecord()) != null) 
                {
                	ldifObjs++;
                	
                	String dn = (String)ldifobject.get(ATTR_DN);
                	Map<String,Object> existing = _mapOfObjects.get(dn);
                	if (existing != null) 
                	{
                		existing = AbstractConnector.defaultMergeMaps(existing, ldifobject, _mergeCols);
                		_mapOfObjects.put(dn, existing);
                	}
                	else 
                	{
                		_mapOfObjects.put(dn, ldifobject);
                	}
                	
                	// Progress is logged every 10,000 records, e.g. at 10000 and 20000.
                	if (ldifObjs % 10000 == 0 && log.isInfoEnabled())
                		log.info("Ldif objects processed[" + ldifObjs + "]");
                }
			}
			catch(Exception ioe)
			{
				// Errors are logged and rethrown, so callers do not iterate a partial map as if it
				// were complete.
				if (log.isErrorEnabled()) log.error("Exception reading group memberships!" + ioe.getMessage(), ioe);
				throw new GeneralException(ioe);
			}
		}

		/**
		 * Return the next LDIF record as a map of attribute names to
		 * values. Empty lines are skipped; a line carrying a dn starts
		 * a new record.
		 * @return Map of record attributes, null when there are no more lines
		 */
		public Map<String, Object> getNextLDIFRecord() throws ConnectorException, GeneralException 
        {
            Map<String, Object> object = null;
            
            String line = getNextLine();
            while(line != null) 
            {
            	// Blank or whitespace-only lines are skipped; record boundaries come only from dn
            	// lines.
            	if (Util.getString(line.trim()) == null) {
            		if (log.isDebugEnabled())
            			log.debug("Empty line found and being skipped.[" + line + "]");
            		line = getNextLine();
            		continue;
            	}

                object = buildObject(line);
                
                // keep around until file enumeration is complete
                // first row record means it could be missing in subsequent rows
                if (_currentRecord == null)
                	_currentRecord = object;
                
                // isNewRecord is true when the line carries no dn, so such lines are merged into
                // the record in progress. A line with a dn ends that record: the record is
                // returned as a copy, and the dn line's own map starts the next one.
                if (!isNewRecord(object))
                {
					// On the very first dn line _currentRecord is that same map, so the first call
					// returns a map holding only that dn. The full record with the same dn comes
					// back on a later call, and parse() merges the two by dn.
					HashMap<String, Object> copy = new HashMap<String, Object>(_currentRecord);

					_currentRecord = new HashMap<String, Object>(object);
					object = copy;
					break;
                }
                else
                {
					Map<String, Object> mergedObject = AbstractConnector.defaultMergeMaps(_currentRecord, object, _mergeCols);
					
					_currentRecord = mergedObject;
					object = mergedObject;
					
                    line = getNextLine();                	
                }
            } 

            // When input ends, the loop exits and the record built so far is returned. The
            // following call finds no line and returns null, which ends parse().
            return object;
        }

		/**
		 * Utility to get next non-comment line.
		 * @return String line, possibly null if end of input is reached
		 * @throws ConnectorException 
		 */
		private String getNextLine() throws ConnectorException 
		{
			String line = null;
			try 
			{
				if (_peekAhead != null) 
				{
					line = _peekAhead;
					_peekAhead = null;
				}
				else {
					line = _reader.readLine();
					_lineNum++;
				}
					
				// The comment check also applies to a line taken from _peekAhead. "version:" lines
				// are dropped wherever they appear. Only a "#" in column zero makes a comment, so
				// an indented "#" line can be read as a continuation.
				while (line != null && isComment(line)) 
				{
					if (log.isDebugEnabled())
						log.debug("Empty or comment found and being skipped.[" + line + "]");
					line = _reader.readLine();
				}
			}
			catch (IOException io) {
				throw new ConnectorException(io);
			}
			
			return line;
		}

		/**
		 * Turn a line into a report attribute name and value. Seperate
		 * method because before we set the data, we may have to go through
		 * change request processing, which allows addition of multi-valued
		 * attributes using the siplified LDIF format.  Utilized when
		 * reading next line and populated quasi-member variable NV pairs.
		 * @param line line of data from input file
		 * @return rootobject map of pairs
		 * @throws ConnectorException 
		 */
		private Map<String, Object> buildObject(String line) throws ConnectorException 
		{
			Map<String, Object> object = new HashMap<String,Object>();              

                // Split at the first colon only, so values that contain colons, such as DNs, stay
                // whole. A line without any colon yields an empty map.
                String[] tokens = line.split(":",2);
                String name = null;
                String value = null;
                boolean isEncoded = false;
                if (tokens.length == 2)
                {
                    String token = tokens[0];
                    if (token != null)
                        name = Util.getString(token.trim());
                    
                    token = null;
                    token = tokens[1];
                    if (token != null)
                    {
                        // A "::" separator marks a base64 value. The remaining text keeps its
                        // leading colon: "objectGUID:: AbCd" leaves ": AbCd", which base64Decode
                        // strips.
                        isEncoded = token.startsWith(":");
                        if (isChangeRequest(name, _currentRecord))
                        {
                            String firstValue = Util.getString(token.trim());
                            value = dealWithChangeRequest();
                            if (firstValue != null && _currentRecord.get(name) == null && "modify".equals(_currentRecord.get("changetype")))
                                value = (value != null) ? firstValue + value : firstValue;
                        }
                        else if (isContinuation(token) && token.length() == 1)
                        {
                        	// The value part is exactly one space ("name: "), so the whole value
                        	// is on the folded lines that follow.
                        	value = readFoldedAttributeValue(isEncoded);
                        }
                        else
                        {
	                        String firstValue = Util.getString(token.trim());
	                        // Called even for an ordinary one-line value. The first
	                        // non-continuation line it reads is left in _peekAhead and handed back
	                        // by the next getNextLine(), so no line is lost. For example, after
	                        // "cn: Bob" it reads "sn: Smith" and parks it.
	                        String foldedValue = readFoldedAttributeValue(isEncoded);
	                        if (foldedValue != null)
	                        {
	                        	value = firstValue + foldedValue;
	                        }
	                        else
	                        {
		                        value = firstValue;
	                        }
                        }
                    }
                }
                else if (log.isWarnEnabled())
                {
                    log.warn("Invalid line found [" + line + "] ignored..");
                }
                
                if (name != null && value != null)
                {
                    Map<String, Object> temp = new HashMap<String, Object>();
                    // Names are lowercased before the lookup, so configured special attributes
                    // only match when written in lower case. Those attributes keep the raw text,
                    // including the leading colon marker.
                    if (isEncoded && !_specialAttributes.contains(name.toLowerCase())) 
                        value = base64Decode(value);
                    temp.put(name, value);
                    object = AbstractConnector.defaultMergeMaps(object, temp, _mergeCols);
                }
                
			return object;
		}

		
		/**
		 * When an attribute is base64 encoded, we can disable due to
		 * disableDecoding in config. This method gets called during
		 * buildObject, and does the actual decoding if required.
		 */
		private String base64Decode(String value) 
		{
			// With decoding disabled, the value is returned unchanged and still carries the
			// leading colon marker.
			if (getBooleanAttribute(CONFIG_DISABLE_DECODE))
				return value;
			
			// at this point, we know its encoded
			String decoded = Util.getString(value);
			if (decoded != null && decoded.startsWith(":"))
			{
			    // Skip the marker left by buildObject: ": AbCd" skips 2 to give "AbCd", and
			    // ":AbCd" skips 1.
			    int skip = 1;
				if (decoded.startsWith(": "))
				    skip = 2; 
				String encoded = decoded.substring(skip);
				if (encoded != null)
				{
				    // The decoded bytes are read as UTF-8 text.
				    byte[] outBytes = Base64.decode(encoded);
				    if (outBytes != null)
				        decoded = new String(outBytes, StandardCharsets.UTF_8);
				}
			}
			return decoded;
		}

		/**
		 * Change of request processing for attribute imports.
		 * @param name Attribute involved in change request
		 * @param currentRec Current line information
		 * @return true if detection logic we expect is matched, false otherwise
		 */
		private boolean isChangeRequest(String name, Map<String, Object> currentRec) 
		{
			if (currentRec != null) {
				String changeType = (String)currentRec.get("changetype");
				// A change request needs a changetype other than "add" (exact, case-sensitive) and
				// an "add" value naming this attribute, e.g. "changetype: modify", "add: title",
				// then a "title:" line.
				if (changeType != null && "add".compareTo(changeType) != 0)
				{
					String val = (String)currentRec.get("add");
					if (val != null && val.compareTo(name) == 0)
					{      
						return true;
					}
				}
			}
						
			return false;
		}

		/**
		 * A simplified change request processing. We expect the LDIF content
		 * to come in a certain format for this to work. The program starts in
		 * buildObject where it detects the change request via name being
		 * involved in current record changes using isChangeRequest. Buildobject
		 * calls this method at which point we start reading the data properly
		 * formatted where we end when we reach a '-' character.
		 * <p>dn: ...
		 * add: title
		 * title: Analyst
		 * -
		 * @return the collected value, or null
		 * @throws ConnectorException 
		 */
		private String dealWithChangeRequest() throws ConnectorException 
		{
	        String value = null;                
			
			if (_currentRecord != null)
	        {                    
			    String changeType = (String)_currentRecord.get("changetype");
			    String attributeName = (String)_currentRecord.get("add");
	            if (attributeName != null)
	            {
	            	Object addVal = _currentRecord.get(attributeName);
	            	// Only "modify" is collected, and only while the attribute is not yet on the
	            	// record. Other change types are logged and give a null value, so the
	            	// attribute is not set.
	            	if (addVal == null && changeType != null && "modify".compareTo(changeType) == 0)
	                {
	                    // grab the rest of the lines up until the separator, then dismiss when we get -
	                	StringBuilder sb = new StringBuilder();
	                	String nextLine = getNextLine();
	                	// The text on the triggering line is not read here; buildObject puts it in
	                	// front of the result. The lines after it, each losing one leading
	                	// whitespace character, are joined without separators until a line that is
	                	// exactly "-" or the end of input. The "-" line is consumed.
	                	while(nextLine != null && nextLine.compareTo("-") != 0)
	                	{
	                		String ln = Util.getString(nextLine);
	                		if (ln != null)
	                			sb.append(trim(ln, false));
	                		nextLine = getNextLine();
	                	}
	                	value = Util.getString(sb.toString());
	                }
	                else if (log.isWarnEnabled())
	                    log.warn("Unsupported changetype[" + changeType + "].");
	            }
	        }
			
			return value;
		}

		/**
		 * Folded attributes are those that exceed the maximum report
		 * line width.  Folded portions of such attribute values start
		 * at position zero. For example, a report user might have the
		 * following line:
		 * <code>
		 * memberof: cn=Firs
		 * t Marketing Crea
		 * tive Services,cn=users,dc=acme,dc=com
		 * </code>
		 * This method reads the next line and prepends the subsequent
		 * values to the current value so we can import the complete 
		 * attribute value and be able to use it.
		 * @throws ConnectorException 
		 */         
		private String readFoldedAttributeValue(boolean isEncoded) throws ConnectorException 
		{
			StringBuilder sb = new StringBuilder();
			String nextLine = getNextLine();
			while(shouldContinue(nextLine, isEncoded))
			{
				String after = trim(nextLine, false);
				String ln = Util.getString(after);
				if (ln != null)
					sb.append(ln);
				nextLine = getNextLine();			
			} 
			// The line that stopped the loop is kept for the next getNextLine(). At end of input
			// this stores null, clearing any earlier look-ahead.
			if (nextLine != null) {
				_peekAhead = nextLine;	
			}
			else
				_peekAhead = nextLine;
			return Util.getString(sb.toString());
        }

		boolean shouldContinue(String nextLine, boolean isEncoded) 
		{
			// A base64 value also continues on lines without a leading space, as long as they are
			// non-blank and hold no colon. Plain values continue only on lines starting with a
			// space.
			if (nextLine != null && isContinuation(nextLine) ||
				(isEncoded && isEncodedContinuation(nextLine)))
				return true;
			return false;
		}

		/**
		 * Determine if the passed map we've just built lacks a dn,
		 * i.e. belongs to the record currently being built.
		 * @param newMap Map of attributes we just built, contains LDIF record parts
		 * @return true if the map has no dn and a record is in progress, false otherwise
		 */
		private boolean isNewRecord(Map newMap) 
		{
			if (newMap != null && _currentRecord != null)
			{
				String dn = (String)newMap.get(ATTR_DN);
				if (dn == null)
					return true;
			}
			
			return false;
		}

		/**
		 * Determine if line should be discarded.
		 * @param line input line read from source file
		 * @return true if comment or version line, false otherwise
		 */
		private boolean isComment(String line) 
		{
			if ( line.startsWith("#") || line.startsWith("version:"))
				return true;
			return false;
		}

		/**
		 * Continuation lines look something like this:
		 * Continuation lines are those that exceed the maximum report
		 * line width.  Continued portions of such attribute values start
		 * at position zero. For example, a report user might have the
		 * following line:
		 * <code>
		 * memberof: cn=Firs
		 * t Marketing Crea
		 * tive Services,cn=users,dc=acme,dc=com
		 *
		 * Version 1 does not support logical line cont	inuations.
		 * </code>
		 * This method determines if the passed line contains the start
		 * of a continuation, and if so continues to read until we no 
		 * longer detect the next successive line as a continuation in
		 * getNextLDIFRecord. Note that all this must take place in the
		 * context of a new object's definition. Meaning these lines are
		 * contiguous.
		 * <p>Continuation line example:
		 * <code>
		 * description: this is a continuation line exam
		 *  ple that will be appended and join to the
		 *   data originally contained in the first line
		 *    of this attribute value report.
		 * </code>
		 * @param line input line read from source file
		 * @return true if continuation, false otherwise
		 */
		private boolean isContinuation(String line) 
		{
			// hmmm, the spec says at least one space, some seem ok with any white space
			if (line.startsWith(" "))
			    return true;
			// Only a leading space counts; a line starting with a tab is not treated as a
			// continuation.
			return false;
		}
		
		private boolean isEncodedContinuation(String line) 
		{
			// encoded text from continuatiion lines is not prefixed by space
			if (Util.getString(line) != null && !line.contains(":"))
			    return true;
			return false;
		}

		/**
		 * For some reason String trim is failing for non-delimiting space
		 * characters. So I'm wrriting my own trim to remove just one space
		 * character for things like report lines, values that represent
		 * normal connector reports where we always want to take only until
		 * the last piece of the line value.
		 * @param str String to be trimmed
		 * @param alsoTrimEnd whether trailing white space is removed too
		 * @return trimmed string, or null if blank
		 */
		public String trim(String str, boolean alsoTrimEnd) 
		{
			String trimmed = Util.getString(str);
			if (trimmed != null)
			{
				int len = trimmed.length();
				if (len > 0)
				{
					int frontIndex = 0;
					int spacesOnEnd = 0;
					
					// check for only white space to begin with
					// NOTE: we only want to trim one
					if (Character.isWhitespace(trimmed.charAt(0)))
					{
						// remove 1 space, if more, they have meaning
						frontIndex = 1;
					}

					// next check for only white space on ned
					if (alsoTrimEnd)
					{
						if (Character.isWhitespace(trimmed.charAt(len - 1)))
						{
							// front and back, remove then re-check for blank only string
							char[] chars = trimmed.toCharArray();
							// Stopping before index 0 keeps len - spacesOnEnd from falling below
							// frontIndex. For three blanks this gives frontIndex 1, spacesOnEnd 2
							// and substring(1,1).
							for(int i = (chars.length - 1); i > 0; i--)
							{
								char ch = chars[i];
								if (!Character.isWhitespace(ch))
									break;
								spacesOnEnd++;								
							}
						}
					}
					if (frontIndex > 0 || spacesOnEnd > 0)
						trimmed = trimmed.substring(frontIndex , len - spacesOnEnd);
				}
				trimmed = Util.getString(trimmed);
			}
			return trimmed;
		}

    }
}
