package branobex.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.XMLObjectFactory;

/**
 * Base class to assist with parsing flat files that are made up
 * of records that have fields. Records are defined as Strings with
 * attributes that give the field boundaries.
 *
 * Fields are grouped within Records so we have LineRecords and
 * LineRecordFields classes that declare what the field boundaries
 * are.
 */

public abstract class RecordParsingConnector extends DelimitedFileConnector 
{

    public static Log log = LogFactory.getLog(RecordParsingConnector.class);

    public static final String CONFIG_TS_ATTRIBUTE_RULE = "Top Secret Attribute Customization Rule";
    public static final String CONFIG_RACF_ATTRIBUTE_RULE = "RACF Attribute Customization Rule";
    public static final String CONFIG_ATTRIBUTE_RULE = "Attribute Customization Rule";

    /////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    /////////////////////////////////////////////////////////////

    public RecordParsingConnector(Application app)
    {
        super(app);
    }

    /////////////////////////////////////////////////////////////
    //
    // Abstract Methods
    //
    /////////////////////////////////////////////////////////////

    /**
     * Build and return a Map of LineRecord objects.
     * Extending classes must implement this; it is used to parse different
     * record types.
     */
    protected abstract Map<String,LineRecord> getRecordDefinitions(Schema schema);

    /**
     * Coerce the value to a boolean.
     *
     * Should return true if the value is true.
     */
    protected abstract boolean coerceToBoolean(String val);

    /////////////////////////////////////////////////////////////
    //
    // Utility Methods
    //
    /////////////////////////////////////////////////////////////

    public String parseValue(LineRecordField field, String line)
    {
        // Field positions are 1-based and inclusive at both ends, so start 1 and end 8 read the
        // first eight characters. Start must be at least 1, because a start of 0 gives substring a
        // left index of -1, which throws.
        int start = field.getStart();
        int end = field.getEnd();
        // Subtracting one from start makes it 0-based, and leaving end unchanged turns the
        // inclusive end into substring's exclusive end.
        String parsedValue = parseValue(line, start - 1, end);
        return Util.getString(parsedValue);
    }

    /**
     * Method to parse through the fields of a line and build a
     * Map given a LineRecord schema.
     */
    public Map<String,Object> parseFieldToMap(LineRecord attr, String line)
    {

        // A null LineRecord yields an empty map, never null.
        Map<String,Object> object = new HashMap<String,Object>();
        if (attr != null)
        {
            List<LineRecordField> fields = attr.getFields();
            for( LineRecordField field : fields) 
            {
                if ( log.isDebugEnabled() )
                    log.debug("Parsing field [" + field.getName() + "]");
                String val = parseValue(field, line);
                // A null value comes from an empty line or a line that ends before the field
                // starts, and leaves the key out.
                if (val != null) 
                {
                    // Boolean fields are stored only as the string "true"; a false value leaves
                    // the key absent rather than storing "false".
                    if ( field.isBoolean() ) 
                    {
                        if ( coerceToBoolean(val) )
                            putValue(object, field.getName(), "true");
                    } 
                    else 
                    {
                        putValue(object, field.getName(), val);
                    }
                }
            }
        }
        return object;
    }

    /**
     * Parse the value out of a string and return
     * the modified string. -- This method makes bounds
     * checks against the string length.
     */
    public String parseValue(String src, int left, int rightMost)
    {

        // Returns null for a null or empty source and when left is past the clamped right edge;
        // left equal to that edge gives "". Example: "ABCDEFG" with left 2 and rightMost 10 clamps
        // right to 7 and returns "CDEFG".
        String val = null;
        if (src != null && src.length() > 0) 
        {
            int right = rightMost;
            if (right > src.length())
                right = src.length();
            // Only the right edge is clamped, so a negative left still reaches substring and
            // throws.
            if (left <= right)
                val = src.substring(left, right);
        }
        return val;
    }

    public void addRecordDef(Map<String,LineRecord> map, LineRecord rec)
    {
        // A null record is ignored. A record whose id is already in the map replaces the earlier
        // one.
        if (rec != null) 
        {
            map.put(rec.getId(), rec);
        }
    }

    protected List<AttributeDefinition> convertRecordDefinitionsToAttributeDefs(Map<String,LineRecord> attrMap)
    {
        // Permission records add no attributes. Every named field becomes one definition, typed
        // boolean or string, so a name used in two records yields two definitions. A null map
        // gives an empty list.
        List<AttributeDefinition> defs = new ArrayList<AttributeDefinition>();
        if ( attrMap != null ) {
            Collection<LineRecord> attrs = attrMap.values();
            for( LineRecord attr : attrs) {
                if ( !attr.isPermissionAttribute() ) {
                    List<LineRecordField> fields = attr.getFields();
                    for( LineRecordField field : fields ) {
                        String name = field.getName();
                        if ( name != null ) {
                            String type = "string";
                            if ( field.isBoolean() ) {
                                type = "boolean";
                            }
                            AttributeDefinition def = new AttributeDefinition(name, type);
                            if ( field.isMulti() ) {
                                def.setMulti(true);
                            }
                            defs.add(def);
                        }
                    }
                }
            }
        }

        return defs;
    }

    protected Map<String,LineRecord> runAttrCustomizationRule(Schema schema, Map<String,LineRecord> attrMap)
    {
        try {
            // With no rule configured, attrMap is returned unchanged.
            String attrRule = this.getRuleName();
            if ( attrRule != null ) {
                Map<String,Object> ruleContext = new HashMap<String,Object>();
                ruleContext.put("application", this.getApplication());
                ruleContext.put("config", this.getAttributes());
                ruleContext.put("schema", schema);
                ruleContext.put("defaultAttributes", attrMap);

                Object ruleResult = runRule(attrRule, ruleContext);
                // A null result also fails this test, so a rule that returns nothing keeps the
                // defaults.
                if ( ruleResult instanceof Map ) {
                    attrMap = (Map)ruleResult;
                } else {
                    log.error("Attribute Rule didn't return a map, using the defaults.");
                }
            }
        } catch(GeneralException e) {
            // Rule errors are logged and swallowed, and the caller gets attrMap back as passed in.
            if ( log.isErrorEnabled() ) 
                log.error("Error running rule. " + e.getMessage(), e);
        }
        return attrMap;
    }

    protected void printObject(String marker, Map<String,Object> object) throws GeneralException
    {
        // The XML serialization runs only when debug logging is on.
        if ( log.isDebugEnabled() )
        {
            if (object != null )
                log.debug(marker + " Object :" + XMLObjectFactory.getInstance().toXml(object));
            else
                log.debug("Map is null.");
        }
    }

    private static void annotateLine(String line)
    {
        char chars[] = line.toCharArray();
        for(int i=0;i<chars.length;i++)
        {
            char ch = chars[i];
            System.out.println("Char[" + ch + "] at position[" + i + "]");
        }
    }

    protected String getRuleName() throws GeneralException
    {
        // Precedence is the generic key, then the Top Secret key, then the RACF key; the first
        // non-null name wins.
        String attrRule = this.getStringAttribute(CONFIG_ATTRIBUTE_RULE);
        if ( attrRule == null )
            attrRule = this.getStringAttribute(CONFIG_TS_ATTRIBUTE_RULE);
        if ( attrRule == null )
            attrRule = this.getStringAttribute(CONFIG_RACF_ATTRIBUTE_RULE);
        return attrRule;
    }

    /**
     * find the schema but if it hasn't been defined yet
     * create it here.
     */
    protected Schema getSchemaInternal(String objectType)
    {
        // Never returns null. A missing schema, whether signalled by SchemaNotDefinedException or
        // by a null return, is replaced by a new Schema built with objectType for both arguments.
        Schema schema = null;
        try 
        {
            schema = getSchema(objectType);
        }
        catch (SchemaNotDefinedException e)
        {
            if (log.isDebugEnabled())
                log.debug("getSchemaInternal : "+ e.getMessage());
        }
        if (schema == null)
        {
            return new Schema(objectType, objectType);
        }
        return schema;
    }

    /**
     * Iterator that builds objects from record lines and merges
     * consecutive lines belonging to the same record.
     */
    protected abstract class AbstractRecordIterator extends DelimitedFileConnector.FileContentsIterator
    {

        /**
         * Reader use to read the File.
         */
        BufferedReader _reader;
        /**
         * Column names whose values mergeMaps combines when consecutive lines form one record.
         */
        List<String> _mergeColumns;

        /**
         * Holds the last complete record.  This is needed so that the
         * multi-valued fields can be collected and set appropriately.
         */
        Map<String,Object> _lastRecord = null;

        /**
         * Record definitions used to parse the lines.
         */
        Map<String,LineRecord> _tsAttributes;

        /**
         * Pushed back line that is returned by the next call
         * to getNextLine.
         */
        String _dirtyLine;
        List<String> _accountTypes;
        List<String> _groupTypes;
        /**
         * Incremented on every getNextLine call, including returned pushed-back lines and the
         * final null read, so it holds 2 after the first line.
         */
        Integer _lineNum;
        /**
         * Codes reported and cleared in close().
         */
        List<String> _codesNotFound;
        ///////////////////////////////////////////////////////////////////
        //
        // Abstract Methods
        //
        ///////////////////////////////////////////////////////////////////

        /**
         * Method to construct the object Map from each line.
         */
        abstract protected Map<String,Object> buildObject(String line) throws ConnectorException;

        /**
         * Method to compare if two objects are the same.
         */
        abstract protected boolean sameRecord(Map<String,Object> object);

        /**
         * Filter the object if it matches the rules
         * of the connector
         */
        abstract protected boolean filter(Map<String,Object> object) throws GeneralException;

        /**
         * Ctor
         */
        public AbstractRecordIterator (InputStream is, Schema schema, Map<String,Object> options )
            throws ConnectorException
        {
            super(is, schema, options);
            try
            {
                _reader = this.getBufferedReader();
                // Connector specific code to skip header lines
                skipLines(schema, _reader);

                // close() sorts this list, so it must exist even when no code is ever recorded.
                if (_codesNotFound == null)
                    _codesNotFound = new ArrayList<String>();
                _lineNum = new Integer(1);
                // Record definitions must be loaded before setMergeColumns, which iterates them.
                _tsAttributes = getRecordDefinitions(getSchema());
                setMergeColumns();
            }
            catch (GeneralException e)
            {
                throw new ConnectorException(e);
            }
        }

        private void setMergeColumns() throws GeneralException
        {
            // A configured mergeColumns list replaces the defaults entirely. directPermissions and
            // the multi-valued fields are added only when no list is configured.
            _mergeColumns = getListAttribute("mergeColumns");
            if ( _mergeColumns == null ) 
            {
                _mergeColumns = new ArrayList<String>();
                // many of the groups will have the same name but different
                // permissions -- so add this as well
                _mergeColumns.add("directPermissions");
                // Every field flagged multi in any record is added, so a name repeated across
                // records appears more than once.
                Collection<LineRecord> attrs = _tsAttributes.values();
                for( LineRecord attr : attrs) {
                    if ( attr.hasMultiValuedField() ) {
                        List<LineRecordField> fields = attr.getFields();
                        for( LineRecordField field : fields) {
                            if( field.isMulti() ) {
                                _mergeColumns.add(field.getName());
                            }
                        }
                    }
                }
            }
        }

        ///////////////////////////////////////////////////////////////////
        //
        // Public Methods
        //
        ///////////////////////////////////////////////////////////////////

        /**
         * Get the next complete record from the file.
         *
         * Consecutive lines that the subclass considers the same
         * record are merged into one object.
         */
        public Map<String,Object> getNextCompleteRecord() throws ConnectorException, GeneralException
        {
            String line = null;
            // A record is returned only once the first line of the next record, or the end of
            // input, has been read.
            while( (line = getNextLine()) != null )
            {
                // skip empty and too short lines
                if ( Util.getString(line.trim()) != null && line.length() >= 12 ) 
                { 
                    // buildObject returns null for lines it does not turn into an object. Those
                    // lines are skipped without ending the current record.
                    Map<String,Object> object = buildObject(line);
                    if ( object == null )
                    {
                        continue;
                    }
                    // The first object seeds _lastRecord, and sameRecord is asked only after this.
                    if (_lastRecord == null)
                    {
                        log.debug("Last record == null! -- must be the first object?");
                        _lastRecord = object;
                    }
                    if (sameRecord(object))
                    {
                        _lastRecord = mergeMaps(_schema, _lastRecord, object, _mergeColumns);
                        printObject("MERGE", _lastRecord);

                    } 
                    else 
                    {
                        log.debug("No merge, returning object.");
                        // When filter returns true, the finished record is dropped, the new line
                        // starts the next record, and reading continues.
                        if ( filter(_lastRecord) )
                        {
                            _lastRecord = object;
                            continue;
                        }
                        else
                        {
                            // return a copy of the Map
                            HashMap<String, Object> copy = new HashMap<String, Object>(_lastRecord);
                            // The caller gets a copy, and accumulation restarts from a copy of the
                            // new object, so later merges never change a map already returned.
                            _lastRecord = new HashMap<String,Object>(object);
                            return copy;
                        }
                    }
                } else {
                    if (log.isInfoEnabled())
                        log.info("Empty or invalid line found and being skipped.[" + line + "]");
                }
            }
            // At end of input, the pending record is returned only if it is non-empty and not
            // filtered.
            Map<String,Object> current = null;
            if (_lastRecord != null)
            {
                if ( (!Util.isEmpty(_lastRecord)) && (!filter(_lastRecord)) ) 
                {
                    // return a copy of the Map
                    current = new HashMap<String,Object>(_lastRecord);
                }
                // Cleared so that calls after the end return null.
                _lastRecord = null;
            }
            printObject("END", current);
            return current;
        }

        /**
         * Close all the things being used to read the file.
         */
        public void close()
        {
            try
            {
                if ( log.isInfoEnabled() )
                {
                    // The missing-code report is written and the list cleared only when info
                    // logging is on.
                    Collections.sort(_codesNotFound);
                    log.info("===============");
                    for(String code : _codesNotFound)
                        log.info("Missing mapping for code [" + code + "]");
                    _codesNotFound.clear();
                }
                // The reader is closed before _bis and super.close(). An IOException from either
                // close skips the later steps and is only logged.
                if (_reader != null)
                {
                    _reader.close();
                    _reader = null;
                }
                if (_bis != null)
                {
                    _bis.close();
                    _bis = null;
                }
                super.close();
                _tsAttributes = null;
            }
            catch(IOException e)
            {
                if(log.isWarnEnabled())
                    log.warn("Error closing reader while closing reader." + e.getMessage(), e);
            }

        }

        ///////////////////////////////////////////////////////////////////
        //
        // Protected Methods
        //
        ///////////////////////////////////////////////////////////////////

        /**
         * Return the pushed back line if there is one, otherwise
         * read the next line from the file.
         */
        protected String getNextLine() throws ConnectorException
        {
            String line=null;
            try
            {
                // use the dirty buffer before grabbing another from the file.
                if (_dirtyLine != null)
                {		 
                    // A pushed-back line is returned before anything is read from the file, and it
                    // is used only once.
                    line = _dirtyLine;
                    _dirtyLine = null;
                    if (log.isDebugEnabled())
                        log.debug("reusing left over line[" + line + "]");
                }		 
                else 
                {
                    // Null at end of file, which ends the loop in getNextCompleteRecord.
                    line = _reader.readLine();
                    if (log.isDebugEnabled())
                        log.debug("line [" + line + "]");
                }
                _lineNum = new Integer(_lineNum.intValue() + 1);
                return line;
            }
            catch(IOException io)
            {
                throw new ConnectorException(io);
            }
        }

        /**
         * Method to parse through the fields of a line and put
         * them into the given Map using a LineRecord schema.
         */
        public void parseFields(LineRecord attr, Map<String,Object> object, String line)
        {

            // Fills the caller's map. Parsed keys overwrite existing entries, while fields with no
            // value or a false boolean leave entries untouched.
            if (attr != null)
            {
                List<LineRecordField> fields = attr.getFields();
                for( LineRecordField field : fields) 
                {
                    if ( log.isDebugEnabled() )
                        log.debug("Parsing field [" + field.getName() + "]");
                    String val = parseValue(field, line);
                    if (val != null) 
                    {
                        if ( field.isBoolean() ) 
                        {
                            if ( coerceToBoolean(val) )
                                putValue(object, field.getName(), "true");
                        } 
                        else 
                        {
                            putValue(object, field.getName(), val);
                        }
                    }
                }
            }
        }


    } // END FILE RECORD ITERATOR

    ///////////////////////////////////////////////////////////////////////////
    //
    // Utility Methods
    //
    ///////////////////////////////////////////////////////////////////////////

    public static void putValue(Map<String,Object> map, String field, String val)
    {
        // Null, empty or whitespace-only values never reach the map, so they cannot clear an
        // existing key.
        if (val != null)
        {
            // trim the value and ignore it when empty
            String v = Util.getString(val.trim());
            if ( (v != null) && (v.length() > 0) )
            {
                // collapse repeated whitespace between words into one space
                v = v.replaceAll("\\b\\s{2,}\\b"," ");

                // The pattern needs a word character on both sides, so "JOHN   SMITH" becomes
                // "JOHN SMITH" but the spaces in "A   (B)" stay.
                map.put(field, v);
            }
        }
    }
}
