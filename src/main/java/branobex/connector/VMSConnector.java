/*
 * Reads a text listing of user account records and turns each record into a ResourceObject of the
 * one "account" schema. A record starts at a line beginning with "Username" and ends at a blank
 * line or at end of input. iterateObjects resolves the schema's "file" setting to a stream and
 * wraps it in SysUafIterator. That iterator groups lines into record text, hands the text to
 * SysUafParser, then filters and coerces the parsed values against the schema. getObject and
 * testConfiguration build on the same iterator and close it in a finally block; other callers of
 * iterateObjects own the iterator and must close it to release the reader.
 */
package branobex.connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.SysUafParser;

public class VMSConnector extends AbstractFileBasedConnector {
	/**
	 * This is the type of the connector.
	 */
	public static final String CONNECTOR_TYPE = "VMS Connector";

	public VMSConnector(branobex.object.Application application) {
		super(application);
	}

	private static Log log = LogFactory.getLog(VMSConnector.class);
	
	private static final String NATIVE_USER_TYPE = "user";
	private static final String NATIVE_GROUP_TYPE = "group";
	
	private static final String CONFIG_FILE_ENCODING = "fileEncoding";

	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	@Override
	public List<Schema> getDefaultSchemas() {
		// Builds the only schema this connector offers, so callers that take element 0 get the
		// account schema. Username serves as both identity and display attribute, so buildObject
		// takes id and name from the same parsed value.
		List<Schema> schemaList = new ArrayList<Schema>();
	
		Schema userSchema = new Schema("account", NATIVE_USER_TYPE);
		userSchema.setIdentityAttribute("Username");
		userSchema.setDisplayAttribute("Username");
		// Multi-valued attributes get split on whitespace in buildAttributes when the parser
		// returns a single string, so each privilege becomes its own list entry.
		AttributeDefinition privs = new AttributeDefinition("Privileges", "string", "List of the authorized and default privileges combined");
		privs.setMultiValued(true);
		userSchema.addAttributeDefinition(privs);
		AttributeDefinition authPrivs = new AttributeDefinition("Authorized Privileges", "string", "List of Authorized Privileges");
		authPrivs.setMultiValued(true);
		userSchema.addAttributeDefinition(authPrivs);
		AttributeDefinition defPrivs = new AttributeDefinition("Default Privileges", "string", "List of Default Privileges");
		defPrivs.setMultiValued(true);
		userSchema.addAttributeDefinition(defPrivs);
		userSchema.addAttributeDefinition("Username", "string", "Username");
		userSchema.addAttributeDefinition("Owner", "string", "Owner");
		userSchema.addAttributeDefinition("Account", "string", "Account");
		userSchema.addAttributeDefinition("UIC", "string", "UIC");
		userSchema.addAttributeDefinition("CLI", "string", "CLI");
		userSchema.addAttributeDefinition("Tables", "string", "Tables");
		userSchema.addAttributeDefinition("Default", "string", "Default");
		userSchema.addAttributeDefinition("Network Primary", "string", "Primary Network");
		userSchema.addAttributeDefinition("Batch Primary", "string", "Primary Batch");
		userSchema.addAttributeDefinition("Local Primary", "string", "Primary Local");
		userSchema.addAttributeDefinition("Dialup Primary", "string", "Primary Dialup");
		userSchema.addAttributeDefinition("Remote Primary", "string", "Primary Remote");
		userSchema.addAttributeDefinition("Network Secondary", "string", "Secondary Network");
		userSchema.addAttributeDefinition("Batch Secondary", "string", "Secondary Batch");
		userSchema.addAttributeDefinition("Local Secondary", "string", "Secondary Local");
		userSchema.addAttributeDefinition("Dialup Secondary", "string", "Secondary Dialup");
		userSchema.addAttributeDefinition("Remote Secondary", "string", "Secondary Remote");
		AttributeDefinition flags = new AttributeDefinition("Flags", "string", "List of flags");
		flags.setMultiValued(true);
		userSchema.addAttributeDefinition(flags);
		AttributeDefinition ident = new AttributeDefinition("Identifier", "string", "List of identifiers");
		ident.setMultiValued(true);
		userSchema.addAttributeDefinition(ident);
		
		schemaList.add(userSchema);
		
		return schemaList;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// Combines the file-specific settings with the transport settings from getBaseAttributes.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("file", "string"));
		// The reader in SysUafIterator is built without a charset, so the platform default
		// encoding is what decodes the file.
		config.add(new AttributeDefinition(CONFIG_FILE_ENCODING, "string", "The file encoding that should be used when reading the file, currently only the default file.encoding will be used."));
		List<AttributeDefinition> base = getBaseAttributes();
		config.addAll(base);
		return config;

	}
	
	private List<AttributeDefinition> getBaseAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("filetransport", "string", "Which file transport should be used when retrieving files from this application. (local, scp, ftp)", true, "local"));
		config.add(new AttributeDefinition("host", "string", "If using ftp or scp enter the name of host from which the file can be transfered."));
		config.add(new AttributeDefinition("transportUser", "string", "User to authenticate as when transporting files. NOTE: Only required for ftp and scp transports."));
		config.add(new AttributeDefinition("transportUserPassword", "secret", "User's password."));
		return config;
	}
	
	@Override
	public List<Application.Feature> getSupportedFeatures() {
		// Returns an empty list, so no optional features are advertised.
		return new ArrayList<Application.Feature>();
	}

	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		// Finds the object by a full scan of the file, because the iterator offers no lookup by
		// key. Each call therefore reads the file from the start until the identity matches.
		CloseableIterator<ResourceObject> iterator = iterateObjects(objectType, null, options);
		boolean found = false;
		ResourceObject obj = null;
		try {
		while (iterator.hasNext()) {
			obj = iterator.next();
			String id = obj.getIdentity();
			// The comparison is exact and case-sensitive; for example, "SMITH" does not match a
			// record whose identity is "smith".
			if (identity.compareTo(id) == 0) {
				found = true;
				break;
			}
		}
		} finally {
			// Closing in finally releases the reader even when next() throws a wrapped parse or
			// read error.
			iterator.close();
		}
		
		// The found flag is needed because obj still holds the last record read when the scan ends
		// without a match.
		if (!found) {
			throw new ObjectNotFoundException("ObjectNotFound " + identity);
		}
		return obj;
	}

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {
		// The schema's "file" value names the input, so each object type can point at its own
		// listing.
		Schema schema = getSchema(objectType);

		String fileName = getFileName(schema);

		InputStream stream = null;
		try {
			stream = getFileStream(fileName);
		} catch (GeneralException e) {
			log.error(e.getMessage(), e);
			throw new ConnectorException(e);
		}
		// A null stream is reported here rather than letting SysUafIterator fail later inside the
		// reader.
		if (stream == null)
			throw new ConnectorException("Unable to open filestream  for file: " + fileName);
		return new SysUafIterator(stream, schema, options);
	}
	
	/**
	 * Return the String naming the fully specified file name for the "file"
	 * schema config value.
	 */
	public String getFileName(Schema schema) throws ConnectorException {
		// getRequiredSchemaConfig is expected to reject a missing "file" value, so a null file
		// name never reaches getFileStream.
		return (String) this.getRequiredSchemaConfig(schema, "file");
	}


	@Override
	public ResourceObject authenticate(String userName, String password)
			throws ConnectorException, ObjectNotFoundException,
			AuthenticationFailedException {
		return null;
	}
	
	
	@Override
	public void testConfiguration()
			throws ConnectionFailedException, ConnectorException {
		// Passes null options, which SysUafIterator replaces with an empty map, so every schema
		// attribute is built. The configuration counts as working only if at least one complete
		// record can be read.
		CloseableIterator<ResourceObject> iterator = iterateObjects("account", null, null);
		try {
			if (!iterator.hasNext()) {
				throw new ConnectionFailedException("Can't access any records.");
			}
		} finally {
			iterator.close();
		}
	}
	
	/**
	 * Holds at most one record read ahead in _next; the hasNext flag marks whether that record has
	 * been handed out yet.
	 */
	protected static class SysUafIterator extends AbstractObjectIterator {
		
		/**
		 * Must match the start of the line exactly; a line with leading spaces before "Username"
		 * does not open a record.
		 */
		private static final String RECORD_BEGIN_MARKER  = "Username";
		
		private Map<String, Object> _options;
		private BufferedReader bufReader;

		private boolean hasNext = false;
		protected ResourceObject _next;
		
		private static final String LINE_SEPERATOR = System.getProperty("line.separator", "\n");

		public SysUafIterator(InputStream is, Schema schema, Map<String, Object> options) {
			super(schema);
			if (options != null) {
				_options = new Attributes<String, Object>(options);			
			} else {
				_options = new Attributes<String, Object>();
			}
			// Buffering lets getNextCompleteRecord read line by line; close() is the only place
			// this reader is released.
			bufReader = new BufferedReader(new InputStreamReader(is));
		}

		private ResourceObject buildObject(Schema schema,
				Map<String, Object> object, Map<String, Object> options)
				throws ConnectorException {
			// Both id and name come from the parsed map, so a record without the identity
			// attribute yields an object with a null id.
			String identityAttribute = schema.getIdentityAttribute();
			String id = (String) object.get(identityAttribute);
			String displayAttribute = schema.getDisplayAttribute();
			String name = (String) object.get(displayAttribute);
			String type = schema.getObjectType();
			ResourceObject ro = new ResourceObject(id, name, type);
			Attributes<String, Object> attrs = buildAttributes(schema, object, options);
			ro.setAttributes(attrs);
			return ro;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private Attributes<String, Object> buildAttributes(Schema schema,
				Map mapObject, Map<String, Object> options)
				throws ConnectorException {
			if (options == null) {
				options = new HashMap<String, Object>();
			}
			// An "attributeNames" option limits the output to those names; without it every schema
			// attribute is kept.
			List<String> attrNames = null;
			attrNames = (List<String>) options
					.get("attributeNames");
			if (attrNames == null) {
				attrNames = schema.getAttributeInternalOrNames();
			}
			Attributes<String, Object> attrs = new Attributes<String, Object>();

			List<AttributeDefinition> defs = schema.getAttributes();
			for (AttributeDefinition def : defs) {
				String name = def.getInternalOrName();
				if (!attrNames.contains(name)) {
					if (log.isDebugEnabled()) {
						log.debug("filtering attribute [" + name + "]");
					}
					continue;
				}
				if (log.isDebugEnabled()) {
					log.debug("Building attribute [" + name + "] multi '"
							+ def.isMultiValued() + "'");
				}

				Object value = mapObject.get(name);
				if (value != null) {
					
					// Check to see if this is a Set class
					if (value instanceof Set) {
						List list = new ArrayList();
						for (Object v : (Set<Object>)value) {
							list.add((String)v);
						}
						value = list;
					} else {
						// Make sure the returned value matches the type
						value = CollectorServices.coerceValue(def, value);

						if (def.isMultiValued()) {
							if (value instanceof String) {
								// A multi-valued string is split on runs of whitespace: "NETMBX
								// TMPMBX" becomes ["NETMBX", "TMPMBX"].
								value = Arrays.asList(((String) value).split("\\s+"));
							} else {
								value = CollectorServices.buildList(value);
							}
						}
					}
					// Attributes whose coerced value is null are left out rather than stored as
					// null.
					if (name != null && value != null) {
						attrs.put(name, value);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Value for [" + name + "] not found!");
					}
				}
			}

			return attrs;
		}

		@Override
		public boolean hasNext() {
			// Repeated hasNext calls without next return the cached answer and do not consume
			// further records.
			if (hasNext) {
				return hasNext;
			}

			try {
				Map<String, Object> map = getNextCompleteRecord();
				if (map != null) {
					// The stored options are passed here, so any attribute-name restriction applies.
					_next = buildObject(getSchema(), map, _options);
					if (_next != null) {
						hasNext = true;
						if (log.isDebugEnabled()) {
							log.debug("Next Record" + _next.toXml());
						}
					}
				}
			} catch (ConnectorException e) {
				// Checked failures are wrapped because Iterator methods cannot declare them;
				// callers see a RuntimeException whose cause is the original error.
				throw new RuntimeException(e);
			} catch (GeneralException e) {
				throw new RuntimeException(e);
			}
			return hasNext;
		}
		
		@Override
		public ResourceObject next() {
			// Hands out the record read ahead by hasNext and clears the flag, so the next call
			// reads a new record.
			if (hasNext) {
				hasNext = false;
				return _next;
			}
			// Reached when next is called without a prior hasNext; the record is read directly,
			// and an exhausted input raises NoSuchElementException.
			ResourceObject obj = null;
			
			try {
				Map<String, Object> map = getNextCompleteRecord();
				if (map != null) {
					obj = buildObject(getSchema(), map, _options);
				}
			} catch (ConnectorException e) {
				throw new RuntimeException(e);
			} catch (GeneralException e) {
				throw new RuntimeException(e);
			}
			if (obj == null) {
				throw new NoSuchElementException("No more matching elements");
			}
			return obj;
		}
		
		/**
		 * Returns null once input is exhausted. That null ends iteration. A read failure is thrown.
		 */
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
			boolean recordFound = false;
			boolean recordComplete = false;
			StringBuilder sb = new StringBuilder();
			String currentLine = "";
			// Lines before the first "Username" line and blank lines between records are skipped
			// without being kept. Example: "Username: A", "Owner: X", "" gives a two-line record;
			// the blank line ends it.
			while (!recordComplete) {
				try {
					currentLine = bufReader.readLine();
				} catch (IOException e) {
					// An IOException stops the scan and is reported to the caller.
					log.error(e.getMessage(), e);
					throw new ConnectorException("Error reading file: " + e.getMessage());
				}
				 // End of input also closes an open record, so a last record with no trailing
				 // blank line is still returned.
				 if (currentLine == null || currentLine.trim().length() == 0 ) {
					 if (recordFound) {
						 recordComplete = true;
						 break;
					 } else if (currentLine == null) {
						 break;
					 }
				 } else {
					 // Did we encounter as RECORD BEGIN
					 if (currentLine.startsWith(RECORD_BEGIN_MARKER)) {
						 // A second "Username" line before any blank line makes the whole read
						 // fail rather than merging two records.
						 if (recordFound) {
							 throw new ConnectorException("Multiple begin markers, "  + RECORD_BEGIN_MARKER + " within single record");
						 }
						 recordFound = true;
					 }
					// If we have found one lets do the work 
					if (recordFound) {
						sb.append(currentLine).append(LINE_SEPERATOR);
					}
				 }
			}
			
			Map<String, Object> object = null;
			 // Only complete records are parsed; if input ends before any "Username" line, null is
			 // returned.
			 if (recordComplete) {
				 object = branobex.tools.SysUafParser.parseRecord(sb.toString(), getSchema());
			 }
			
			return object;
			
		}

		@Override
		public void close() {
			try {
				// A failure while closing is logged and swallowed, so close never throws.
				if (bufReader != null) { bufReader.close(); }
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		
	}
	
	
	/**
	 * Reads a fixed local listing with the default account schema and prints each object as XML;
	 * it stops early if the file cannot be opened.
	 */
	public static void main(String[] args) {
		
		String fileName = "/Users/sample.user/Development/workspace/identityiq/SYSUAF.LIS_test";
		VMSConnector vmc = new VMSConnector(new Application());
		SysUafIterator it = null;
		try {
			List<Schema> scheemas = vmc.getDefaultSchemas();
			it = new SysUafIterator(new FileInputStream(new File(fileName)), scheemas.get(0), null);
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
			return;
		}
		// A print failure is logged and the loop moves on to the next record.
		while (it.hasNext()) {
			ResourceObject ro = it.next();
			try {
				System.out.println(ro.toXml());
			} catch (GeneralException e) {
				log.error(e.getMessage(), e);
			}
		}
		
	}

}
