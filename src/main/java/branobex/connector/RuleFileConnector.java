/*
 * Reads file records by handing a configured rule the open reader, the raw stream, the schema, the
 * connector config and the iteration state, once per record. getIterator returns a
 * RuleBasedParsingIterator. Its constructor resolves the rule name and skips any header lines
 * before any rule runs. Each getNextCompleteRecord call runs the rule and returns its Map as the
 * record. close then releases the reader, the stream and the superclass resources, in that order.
 */
package branobex.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * File connector that calls a configured rule to parse each
 * record from the file.
 */
public class RuleFileConnector extends DelimitedFileConnector {

    private static Log log = LogFactory.getLog(RuleFileConnector.class);
    
    public final static String CONNECTOR_TYPE = "Rule File Parsing Connector";
    public final static String CONFIG_PARSE_RULE = "parseRule";

    public RuleFileConnector(Application app) {
        super(app);
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    @Override
    protected CloseableIterator<ResourceObject> getIterator(InputStream is, Schema schema, Map<String,Object> state) 
        throws ConnectorException {
    
        return new RuleBasedParsingIterator(is, schema, state);
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Adds the parse rule setting to the inherited base attribute definitions, so it is
        // offered next to the shared file settings.
        List<AttributeDefinition> config = super.getBaseAttributes();
        config.add(new AttributeDefinition(CONFIG_PARSE_RULE, "string", "A rule that will be called by the connecto to return each record from the file.  This rule should be used in places where parsing the file using a regular expression cannot be used.  This rule gets the File Stream and should retun a Map representation of the record.", true));
        return config;
    }

    /**
     * Iterator that calls the configured rule for parsing the next record.
     */
    protected class RuleBasedParsingIterator extends FileContentsIterator {

        private BufferedReader _reader;
        private String _parseRuleName;


        /**
         * @exclude
         * 
         * FileContentsIterator Ctor with the InputStream
         * to read the file contents from.
         */
        public RuleBasedParsingIterator(InputStream is, Schema schema, Map<String,Object> state)
                                                                        throws ConnectorException {
            super(is, schema, state);
            
            try {
                // A missing rule name raises GeneralException here; it is wrapped so that the
                // constructor only throws ConnectorException.
                _parseRuleName = getRequiredStringAttribute(CONFIG_PARSE_RULE);
            } catch ( GeneralException e ) {
                throw new ConnectorException(e);
            }

            _reader = this.getBufferedReader();
            // A count of zero or less leaves the reader at the start of the file. Otherwise the
            // header lines are consumed now, so the rule never sees them.
            int linesToSkip = RuleFileConnector.this.getIntAttribute("numberOfLinesToSkip");
            if ( linesToSkip > 0 )  {
                // skip some lines for files with header info
                AbstractFileBasedConnector.skipLines(_reader, linesToSkip);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public Map<String,Object> getNextCompleteRecord() throws ConnectorException, GeneralException {

            Map<String,Object> nextObject = null;
            // A fresh context is built on each call, but the same reader and state objects go into
            // it every time. This lets the reader's position, and anything the rule keeps in
            // state, carry over from one record to the next.
            Map<String,Object> ruleContext = new HashMap<String,Object>();
            ruleContext.put("application", RuleFileConnector.this.getApplication());
            ruleContext.put("config", RuleFileConnector.this.getAttributes());
            ruleContext.put("schema", this.getSchema());
            ruleContext.put("inputStream", _bis);
            ruleContext.put("reader", _reader);
            ruleContext.put("state", _state);

            Object ruleResult = RuleFileConnector.this.runRule(_parseRuleName, ruleContext);
            // A null result is passed straight back to the caller. Any result that is not a Map
            // fails the call instead of being skipped.
            if ( ruleResult != null ) {
                if ( ruleResult instanceof Map )
                    nextObject = (Map<String,Object>) ruleResult;
                else 
                    throw new ConnectorException("Parsing rule must return a MAP");
            }
            return nextObject;
        }

        public void close() {
            // The reader is closed before the underlying stream, and each field is nulled so that
            // a repeated close does nothing. An IOException from the reader skips closing _bis and
            // super.close.
            try {
                if ( _reader != null ) {
                    _reader.close();
                    _reader = null;
                }
                if ( _bis != null ) {
                    _bis.close();
                    _bis = null;
                }
                super.close();
            } catch (IOException e) {
                if ( log.isWarnEnabled() )
                    log.warn("Error closing reader while closing reader." + e.getMessage(), e);
            }
        }
    }
    
}
