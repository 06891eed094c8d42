package branobex.connector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.RegExStreamParser;
import branobex.tools.Util;

/**
 * Connector that reads mainframe accounts through a host access screen scraper.
 *
 * The application configuration supplies the command used to query for records
 * and the regular expression handed to a RegExStreamParser to split the command
 * output into records. Each record is turned into a ResourceObject by a
 * configured transformation rule.
 */
public class HostAccessConnector extends AbstractConnector {

    /**
     * Our logger.
     */
    private static Log log = LogFactory.getLog(HostAccessConnector.class);

	public static final String CONNECTOR_TYPE = "Mainframe";

	
	/** 
	 * Application Attribute Name for 
	 * the rule name to be used to logoff of the connection.
	 **/
	public static final String CONFIG_LOGOFF_RULE = "logoffRule";

	/** 
	 * Application Attribute Name for 
	 * the rule name to be used to logon to the connection.
	 */
	public static final String CONFIG_LOGON_RULE = "logonRule";

	/** 
	 * Application Attribute Name for 
	 * the default timeout between commands to a connection. 
	 */
	public static final String CONFIG_TIMEOUT = "defaultTimeout";

    /** 
	 * Application Attribute Name for 
	 * the default timeout before a connection becomes idle. 
	 */
  	public static final String CONFIG_IDLE_TIMEOUT = "defaultIdleTimeout";

	/** 
	 * Application Attribute Name for 
	 * the prompt expected string for multi screen output. 
	 */
	public static final String CONFIG_MORE_PROMPT = "morePrompt";

	/** 
	 * Application Attribute Name for 
	 * the ready mainframe prompt expected after the command has executed. 
	 */
	public static final String CONFIG_READY_PROMPT = "readyPrompt";

	/** 
	 * Application Attribute Name for 
	 * the properties file used to initialize host access api. 
	 */
	public static final String CONFIG_HAPROPERTIES = "haProperties";

	/** 
	 * Application Attribute Name for 
	 * the rule that will perform the resource object creation. 
	 */
	public static final String CONFIG_TRANSFORM_RULE = "userTransformRule";

	/** 
	 * Application Attribute Name for 
	 * the comand to iterate and retieve user records. 
	 */
	public static final String CONFIG_USER_ITERATE_COMMAND = "userIterateCommand";

	/** 
	 * Application Attribute Name for the regular 
	 * expression string for the iterato command. 
	 */
	public static final String CONFIG_USER_ITERATE_REGEX = "userIterateRegularExpression";

	/** 
	 * Application Attribute Name for 
	 * the timeout for the executed command. 
	 */
	public static final String CONFIG_USER_ITERATE_TIMEOUT = "userIterateTimeout";

	/** 
	 * Application Attribute Name for 
	 * the command to retieve a user record from the mainframe. 
	 */
	public static final String CONFIG_USER_FETCH_COMMAND = "userFetchCommand";

	/** 
	 * Application Attribute Name for 
	 * the regular expression string to build account records. 
	 */
	public static final String CONFIG_USER_FETCH_REGEX = "userFetchRegularExpression";

	/** 
	 * Schema Attributes Name. 
	 */
	public static final String ATTR_ATTRIBUTES = "ATTRIBUTES";
	/** 
	 * Schema Attributes Name. 
	 */
	public static final String ATTR_USER = "USER";
	/** 
	 * Schema Attributes Name. 
	 */
	public static final String ATTR_NAME = "NAME";
	/** 
	 * Schema Attributes Name. 
	 */
	public static final String ATTR_GROUP = "GROUP";
	/** 
	 * Schema Attributes Name. 
	 */
	public static final String ATTR_DEFAULT_GROUP = "DEFAULT-GROUP";
	/** 
	 * Schema Attributes Name. 
	 */
	public static final String ATTR_OWNER = "OWNER";
	/** 
	 * Schema Attributes Name. 
	 */
	public static final String ATTR_SECURITY_LABEL = "SECURITY-LABEL";

	/** 
	 * Builds the connector with the managing Application. 
	 */
	public HostAccessConnector(Application application) {
		super(application);
	}

	/* (non-Javadoc)
	 * @see branobex.connector.AbstractConnector#getConnectorType()
	 */
	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	/* (non-Javadoc)
	 * @see branobex.connector.AbstractConnector#getDefaultAttributes()
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		
		config.add(new AttributeDefinition("host", "string", "Hostname of the RACF server", true, "host.example.com"));
		config.add(new AttributeDefinition("port", "string", "Port to connect", true, "3270"));
		config.add(new AttributeDefinition("user","string", "Connection User", true, "ADMIN"));
		config.add(new AttributeDefinition("password","secret", "Connection User's Password"));
		config.add(new AttributeDefinition(CONFIG_LOGON_RULE,"string", "Name of the rule to preform the logon.", true));
		config.add(new AttributeDefinition(CONFIG_LOGOFF_RULE,"string", "Name of the rule to preform the logon.", true));
		config.add(new AttributeDefinition(CONFIG_USER_ITERATE_REGEX,"string", "Regular Expression that can be used to break screens into records.", true));
		config.add(new AttributeDefinition(CONFIG_TRANSFORM_RULE, "string", "Rule that will be called to transform each parsed record into ResourceObjects.", true)); 
		config.add(new AttributeDefinition(CONFIG_USER_ITERATE_COMMAND,"string", "Command that will be executed once logged in to iterate over the users of this system.", true));
		config.add(new AttributeDefinition(CONFIG_TIMEOUT, "int", "Timeout.", true, new Integer(30000)));
		config.add(new AttributeDefinition(CONFIG_IDLE_TIMEOUT, "int", "Idle timeout.", true, new Integer(30000)));
		config.add(new AttributeDefinition(CONFIG_MORE_PROMPT, "string", "More prompt when iterating pages for a command", true));
		config.add(new AttributeDefinition(CONFIG_READY_PROMPT, "string", "Ready prompt", true));
		
		return config;
	}

	/* (non-Javadoc)
	 * @see branobex.connector.AbstractConnector#getDefaultSchemas()
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> schemaList = new ArrayList<Schema>();
		
		Schema userSchema = new Schema( "account", "User");
		userSchema.setDisplayAttribute(ATTR_NAME);
		// USER is the identity attribute and NAME is the display attribute. These names must match
		// what the transform rule puts into the ResourceObject.
		userSchema.setIdentityAttribute(ATTR_USER);
		userSchema.addAttributeDefinition(ATTR_USER, "string", "User ID");
		userSchema.addAttributeDefinition(ATTR_NAME, "string", "User Name");
		userSchema.addAttributeDefinition(ATTR_DEFAULT_GROUP, "string", "Default Group");
		userSchema.addAttributeDefinition(ATTR_OWNER, "string", "Owner");
		userSchema.addAttributeDefinition(ATTR_SECURITY_LABEL, "string", "Security Label");
		
		// ATTRIBUTES and GROUP are the only multi-valued attributes. The others hold a single
		// string.
		AttributeDefinition attributes = new AttributeDefinition(ATTR_ATTRIBUTES, "string", "Attributes");
		attributes.setMultiValued(true);
		userSchema.addAttributeDefinition(attributes);
		
		AttributeDefinition groups = new AttributeDefinition(ATTR_GROUP, "string", "Groups");
		groups.setMultiValued(true);
		userSchema.addAttributeDefinition(groups);
		
		schemaList.add(userSchema);
		return schemaList;
	}

	/* (non-Javadoc)
	 * @see branobex.connector.AbstractConnector#testConfiguration()
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException,
			ConnectorException {
		
		HAScreenScraper scraper = null;
		
		try {
			scraper = new HAScreenScraper(getApplication());
			scraper.logon();
			// The session stays logged on for 500 ms before logoff. An interrupt during the wait
			// is wrapped in ConnectorException like any other failure.
			Thread.sleep(500);
			scraper.logoff();
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			// If logon fails, logoff is not attempted and the scraper is only closed.
			if (scraper != null) {
                scraper.close();
                scraper = null;
            }
		}
	}

	// CREATE UPDATE DELETE ISNT CURRENTLY IMPLEMENTED
	
	private String expandCommand(String cmd, String identity ){
		
		Map<String,Object> map = new HashMap<String,Object>();
		// "identity" is the only variable available to the configured fetch command.
		map.put("identity", identity);
		
		return Util.expandVariables(cmd,map);
		
	}

	/* (non-Javadoc)
	 * @see branobex.connector.AbstractConnector#getObject(java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		
		Schema schema = getSchema(objectType);
		HAScreenScraper scraper = null;
		ResourceObject ro = null;
		
		// This check runs before a scraper exists, so rejecting a null identity leaves no session
		// to release.
		if ( identity == null ) {
			throw new ConnectorException("Identity was null to getObject.");
		}
		
		try {
			scraper = new HAScreenScraper( getApplication());
            scraper.logon();

			String regex = null;
			String cmd = null;
			
			// Only the "account" type is supported. A null objectType makes compareTo throw
			// NullPointerException, which is not wrapped, but the finally block still logs off.
			if ("account".compareTo(objectType) == 0 ) {
				
				cmd = getRequiredStringAttribute(CONFIG_USER_FETCH_COMMAND);
				// The fetch regex is optional and falls back to the iterate regex, so one
				// expression can serve both the fetch and iterate commands.
				regex = getStringAttribute(CONFIG_USER_FETCH_REGEX);
				if ( regex == null ) {
					regex = getRequiredStringAttribute(CONFIG_USER_ITERATE_REGEX);
				}
				
			} else {
				throw new ConnectorException("Unsuported objectType");
			}
			
			// The configured fetch command receives the requested identity through the variable
			// named "identity".
			String cmdBuffer = expandCommand(cmd, identity);
			
			if ( log.isDebugEnabled() ) {
				log.debug("Executing:" + cmdBuffer.toString());
			}
			
            String output = scraper.executeCommand(cmdBuffer.toString());

            if ( output == null ) {
            	throw new ConnectorException("Command ["+cmdBuffer.toString()+"] result was null.");
            }

            // getBytes uses the platform default charset, so the regex is matched against text
            // re-decoded the same way.
            InputStream stream = new ByteArrayInputStream(output.getBytes());
			
	        RegExStreamParser parser = new RegExStreamParser(stream, regex);
	        parser.setMultiLinedMode(true);

	        CloseableIterator<List<String>> tokens = parser.getTokenIterator();

	        // Only the first parsed record is used and any further matches are ignored. When there
	        // is no match, ro stays null and ObjectNotFoundException is thrown.
	        if ( tokens.hasNext() ) {
	        	List<String> attrs = tokens.next();
	        	ro = buildObject(schema, attrs);
	        }
	        
	        if ( ro == null ) {
	        	throw new ObjectNotFoundException("Object named ["+identity+"] was not found.");
	        }
	        
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		} finally {
			// The session is logged off and closed on every path, including not-found and failed
			// commands.
			if (scraper != null) {
                scraper.logoff();
                scraper.close();
                scraper = null;
            }
		}
		return ro;
	}

	long DEFAULT_TIMEOUT = 300000;
	
	/**
	 * Iterate over objects specified by the object type.
	 * 
	 * @param objectType
	 *            The type of objects to iterate over.
	 * @param filter
	 *            The filter; not applied.
	 * @param options
	 *            Any other options. Can be null or empty.
	 * @return A CloseableIterator over the BranoBex Objects of the
	 *         specified type.
	 * @throws ConnectorException 
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {
		
		Application app = getApplication();
		Attributes<String,Object> configAttrs = app.getAttributes();
		Schema schema = getSchema(objectType);
		HAScreenScraper scraper = null;
		CloseableIterator<ResourceObject> iterator = null;
		
		try {
			scraper = new HAScreenScraper(app);
			scraper.logon();
			
			String cmd = null;
			long cmdTimeout = 500000L;
			
			
			// Logon happens before the object type is checked, so an unsupported type still opens
			// a session, which the catch block then closes.
			if ("account".compareTo(objectType) == 0 ) {			
				cmd = getRequiredStringAttribute(CONFIG_USER_ITERATE_COMMAND);
				if ( configAttrs.containsKey(CONFIG_USER_ITERATE_TIMEOUT) )  {
					Object val = configAttrs.get(CONFIG_USER_ITERATE_TIMEOUT);
					if ( val != null ) {
						cmdTimeout = getLongAttribute(CONFIG_USER_ITERATE_TIMEOUT);
					}
				}
			} else {
				throw new ConnectorException("Unsuported objectType");
			}

			// The parser reads from this end while the listener writes pages into the connected
			// output end. A write blocks once the pipe buffer is full until the parser reads, so
			// the reader and the writer must run on different threads.
			PipedInputStream is = new PipedInputStream();
			PipedOutputStream os = new PipedOutputStream(is);
			
			IteratorPageListener listener = new IteratorPageListener(os);

			String regex =getRequiredStringAttribute(CONFIG_USER_ITERATE_REGEX);

			RegExStreamParser parser = new RegExStreamParser(is, regex);
			parser.setMultiLinedMode(true);
			
			// Pages reach the parser only through the listener. The parser sees end of input only
			// after the listener's complete() closes the output end.
			scraper.executeCommand(cmd, listener, -1);
			
			// On success, ownership of the logged-on scraper passes to the iterator, whose close()
			// must be called to log off.
			iterator = new RACFIterator(scraper, parser, schema );

		    return iterator;

		} catch ( Exception e) {
			// The session is released only on failure. On success it stays open for the returned
			// iterator.
			if (scraper != null) {
                scraper.logoff();
                scraper.close();
                scraper = null;
			}
            throw new ConnectorException(e);
		}

	}

	/***
	 * A HAPageListener that is called when a screen is received. 
	 * The received screens are written to the passed in output stream,
	 * which feeds the RegExStreamParser class. 
	 */
	private class IteratorPageListener implements HAPageListener {
		
		/**
		 * This is the writing end of the pipe that feeds the RegExStreamParser created in
		 * iterateObjects.
		 */
		private PipedOutputStream _os;
		
		public IteratorPageListener( PipedOutputStream os ) throws IOException {
			
			_os=os;
			
		}

		
		/**
		 * Call for each page received on the iteration. 
		 * page is passed to the output stream to be parsed in the iterator. 
		 * IO Pipe is used since the IterateObject method needs to return only
		 * one record at a time. 
		 */
		@Override
		public void nextPage( String page ) {
			
			// Holding the listener's lock keeps concurrent nextPage calls from interleaving the
			// bytes of two pages in the pipe.
			synchronized (this) {
				try {
					
					if ( page != null ) {
						if ( log.isDebugEnabled()) {
							log.debug("NextPage being written to the stream ["+page+"]");
						}
						_os.write(page.getBytes());
						log.debug("Page Written to stream");	
					} else {
						log.warn("Screen passed to listener was null.");
					}
					
				} catch (IOException e) {
					if ( log.isErrorEnabled()) {
						log.error("Error writing bytes to output stream. " + e.getMessage(),e);
					}
				} 
			}
		}

		/**
		 * Called when the pages have all been received 
		 * by the listener. 
		 */
		@Override
		public void complete() {
			try {
				// Closing the output end is what lets the parser's reads return end of stream.
				// Without it the reading side waits for more data.
				_os.close();
			} catch ( Exception e ) {
				if ( log.isWarnEnabled() ) {
					log.warn("Exception while closing: " + e.getMessage(), e);
				}
			}
		}
		
		/**
		 * Normalizes screen output.
		 * The Host emulator ouputs fixed record length plus a carriage return. 
		 * This method will single line the record so that it be properly parsed by 
		 * the regular expression parser. 
		 * @param s String buffer that will be normalized. 
		 * @return Single lined record with carriage returns from the string buffer passed in. 
		 */
		private String normalize(String s) {
			
			int recordSize = 80;
			int total = 0;
			StringBuffer sb = new StringBuffer();
			String buffer = null;
			for( total=0; total < s.length(); total += recordSize ){
				int num = ( total + recordSize );
				if ( num > s.length()) {
					num = s.length();
				}
				buffer = s.substring(total,num);
				sb.append(buffer.trim());
				sb.append("\n");
			}
			
			return sb.toString();
		}
	}
	
	/**
	 * Internal method that will build a new ResourceObject called by all iterators. 
	 * It calls the configured transformation rule and passes it the schema and record 
	 * passed in. The rule MUST return a ResourceObject containing the attributes 
	 * described in the passed in schema. 
	 * 
	 * 
	 * @param schema A Schema object definining the object that will be returned. 
	 * @param record A list of String's that represents attributes defined by the schema 
	 * used to build the ResourceObject 
	 * @return ResourceObject The object representing the passed in record list composed of 
	 * record an schema instances. 
	 * @throws GeneralException
	 * @throws ConnectorException 
	 */
    public ResourceObject buildObject(Schema schema, List<String> record) throws GeneralException, ConnectorException {
        ResourceObject object = null;

		// The rule name is read again for every record, so every record needs this attribute to be
		// set.
		String transformRule = getRequiredStringAttribute(CONFIG_TRANSFORM_RULE);
        object = ruleTransformation(transformRule, schema, record);
		
		return object;
	}


    /**
	 * Perform the transformation of the record with the given rule
	 * @param record The record to transform
	 * @return the ResourceObject returned by the rule
     * @throws ConnectorException if the rule is missing, fails or does not return a ResourceObject
	 */
	public ResourceObject ruleTransformation(String transformRule, Schema schema, List<String> record) throws ConnectorException {
		
		ResourceObject object = null;
		BranoBexContext context = null;
		
		try {
			
			context = BranoBexFactory.getCurrentContext();
			
			// The rule is looked up by name in the current thread's context. A missing rule raises
			// ConnectorException, which the catch below wraps again.
			Rule rule =  (Rule) context.getObject(Rule.class, transformRule);
			if ( rule == null) {
				throw new ConnectorException("Rule: " + transformRule + " not found.");
			}
			
			// build context
            Map<String,Object> ruleContext = new HashMap<String,Object>();

			ruleContext.put("application", getApplication());
			ruleContext.put("record",record);
			ruleContext.put("schema",schema);
			
			// run it
			Object ruleResult = context.runRule(rule, ruleContext);
            // instanceof is false for null, so a rule returning null is rejected as well. This
            // method therefore never returns null.
            if (!(ruleResult instanceof ResourceObject)) {
				throw new ConnectorException("Rule must return a ResourceObject.");
			}
			object = (ResourceObject)ruleResult;
			
		} catch ( Exception e) {
			throw new ConnectorException(e);
		}
		return object;
	}

	/**
	 * IObjectIterator implementation that associates a
	 * CloseableIterator over specific objects.
	 */
    public class RACFIterator extends AbstractObjectIterator<ResourceObject> {

		private CloseableIterator<List<String>> _objects;

        private HAScreenScraper _scraper;

        private ResourceObject _nextElement = null;

		/**
		 * Ctor.
		 * 
		 * @param schema
		 * @throws ConnectorException
		 * @throws GeneralException 
		 */
		public RACFIterator(HAScreenScraper scraper, 
				RegExStreamParser parser, Schema schema) 
			throws ConnectorException, GeneralException {

			// The input stream of screen data should have already been passed to the
		     //   RegExStreamParser instance that is passed to this iterator. 
			super(schema);

			_scraper = scraper;
	        // The token iterator pulls records lazily from the pipe-backed parser, so each step
	        // may block until more screen data has been written.
	        _objects = parser.getTokenIterator();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			// Builds the next object from the parser and stores it for next(). A stored object that
			// next() has not yet returned is kept, so repeated calls do not skip records.
			try {
				if (_nextElement == null) {
					_nextElement = getNextNonNullElement();
				}
			} catch (ConnectorException e) {
				// Iterator.hasNext cannot throw checked exceptions, so rule and parse failures
				// surface as RuntimeException.
				throw new RuntimeException(e);
			} 

			return _nextElement != null;
		}

		/**
		 * Builds an account object from the next parsed record. 
		 * @return next available object or null. 
		 * @throws ConnectorException 
		 */
        private ResourceObject getNextNonNullElement() throws ConnectorException  {

            // This returns null only when the parser has no more records, because buildObject
            // either returns an object or throws.
            ResourceObject ro = null;

            try {
                if (_objects.hasNext()) {
                    List<String> tokens = _objects.next();
                    ro = buildObject(getSchema(), tokens);
                }
            } catch (GeneralException e) {
					throw new ConnectorException(e);
				}

			return ro;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
        @Override
        public ResourceObject next() {
			// next() returns the element stored by hasNext and clears it, or throws if nothing
			// remains.
			if (!hasNext()) {
				throw new NoSuchElementException("No more matching elements");
			}

			ResourceObject ro = _nextElement;
			_nextElement = null;
			return ro;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException("Remove is unsupported.");
		}

		/* (non-Javadoc)
		 * @see java.io.Closeable#close()
		 */
		@Override
		public void close() {
			
			// The scraper is logged off before the token iterator is closed. Setting both fields
			// to null makes repeated close calls do nothing.
			if (_scraper != null) {
				_scraper.logoff();
				_scraper.close();
				_scraper = null;
			}
			
			if ( _objects != null) {
				_objects.close();
				_objects = null;
			}

		}
	}

	@Override
	public List<Application.Feature> getSupportedFeatures() {
		return null;
	}


}
