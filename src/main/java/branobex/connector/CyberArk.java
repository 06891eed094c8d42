package branobex.connector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.search.MapMatcher;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.RFC4180LineIterator;
import branobex.tools.RFC4180LineParser;
import branobex.tools.RegExStreamParser;
import branobex.tools.Util;

@Deprecated
public class CyberArk extends AbstractFileBasedConnector 
{
	private static Log log = LogFactory.getLog(CyberArk.class);
	
	public static final String CONNECTOR_TYPE = "DelimitedFile" ;

	///////////////////////////////////////////////////////////////
	// Configuration Keys
	///////////////////////////////////////////////////////////////
	// Basic Config Keys
	public static final String CONFIG_FILENAME = "file";
	public static final String CONFIG_USE_CACHE = "useMemoryCache";
	public static final String CONFIG_DELIMITER = "delimiter";
	public static final String CONFIG_REGEX = "regularExpression";
	public static final String CONFIG_REGEX_MULTILINED_MODE = "regExMultiLineMode";
	public static final String CONFIG_HAS_HEADER = "hasHeader";
	public static final String CONFIG_COLUMN_NAMES = "columnNames";
	public static final String CONFIG_FILTER ="filterString";
	public static final String CONFIG_FILTER_EMPTY_RECORDS="filterEmptyRecords";
	public static final String CONFIG_SIMPLE_SEARCH_STRING = "simpleSearchString";	
	public static final String CONFIG_MERGE_ROWS = "mergeRows";
	public static final String CONFIG_MERGE_COLUMNS = "mergeColumns";
	public static final String CONFIG_INDEX_COLUMN = "indexColumn";
	public static final String CONFIG_IS_SORTED = "isSortedByIndexColumn";
	public static final String CONFIG_LINES_TO_SKIP="numberOfLinesToSkip";
	public static final String CONFIG_COLUMN_LENGTH_STRICT="stopIfLineHasWrongColumnLength";
	public static final String CONFIG_IGNORE_QUOTES="ignoreQuotes";
	public static final String OPTION_CLEAR_CACHE = "clearCache";
	public static final String CONFIG_COMMENT_CHARACTER="commentCharacter";
	public static final String CONFIG_FILE_DESTINATION = "fileDestination";			
	public static final String CONFIG_PRE_ITERATE_RULE = "preIterateRule";
	public static final String CONFIG_POST_ITERATE_RULE ="postIterateRule";
	public static final String CONFIG_FILE_ENCODING = "fileEncoding";	
	
	// Column names of the data file
	public static final String ATTR_USER = "User";
	public static final String ATTR_FULL_NAME = "Full name";
       public static final String ATTR_GROUP_MEMBER = "Group membership";
       public static final String ATTR_LOCATION = "Location";
     
       public static final String ATTR_USER_TYPE = "User type";
	public static final String ATTR_TPOLICY_ID = "Target policy ID";
	public static final String ATTR_TARGET_SYSTEM = "Target system";
	public static final String ATTR_TARGET_ACCOUNT = "Target account";
	public static final String ATTR_DELETED = "Deleted";
	public static final String ATTR_RETRIEVE = "Retrieve";
	public static final String ATTR_USE = "Use";
	public static final String ATTR_CHANGE = "Change";

	public static final Character FILE_DELIMITER = ',' ; 
	public static final String CONFIG_USE_FILTER_ON_RESOURCE_OBJECT = "useObjectFilter";
	
	static public Map<String, Map<String, DataCache>> _dataCaches;	
	
	private static final String ATT_START_OBJECT = "startObject";
	private static final String ATT_END_OBJECT = "endObject";
	public static final String CONFIG_PARTITION_OBJECT_COUNT = "partitionObjectCount";

	public CyberArk(Application app)
	{
		super(app);
	}


	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	@SuppressWarnings("unchecked")
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String,Object> options) throws ConnectorException {
		Schema schema = getSchema(objectType);
		CloseableIterator<ResourceObject> iterator = null;
		try {
			iterator = getIterator(getStream(schema), schema, options);
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
		return iterator;
	}

	public ResourceObject getObject(String objectType, String identity, Map<String,Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		ResourceObject object = null;
		
		if (options == null) options = new HashMap<String, Object>();
		
		Schema schema = getSchema(objectType);
		if (schema == null) {
		    if (log.isErrorEnabled())
			log.error("Schema not found for type [" + objectType + "]." +
			          " Unable to process fetch object.");
		    throw new ConnectorException("Schema not found for type [" + objectType + "]." +
		                                  " Unable to process fetch object.");	
		} 
		CloseableIterator<ResourceObject> iterator = null;
		try {
			iterator = getIterator(getStream(schema), schema, options);
			boolean useCache = getBooleanAttribute(CONFIG_USE_CACHE);

			if (useCache != true) {
				while (iterator.hasNext()) {
					ResourceObject obj = iterator.next();
					String id = obj.getIdentity();
					if (Util.nullSafeCompareTo(identity, id) == 0) {
						object = obj;
						break;
					}
				}
			} else {
				// Does the user want us to clear the cache?
				String clearCache = (String)options.get(OPTION_CLEAR_CACHE);
				boolean shouldClear = Util.atob(clearCache);
				if (shouldClear) {
					log.debug("Clearing cache, options has clearCache flag enabled.");
					String cacheKey = getCacheKey();
					synchronized (CyberArk.class) {
					if (_dataCaches != null)
						_dataCaches.remove(cacheKey);
					}
				}
				
				DataCache cache = this.getDataCache(schema, iterator);
				ResourceObject obj = cache.getObject(identity);
				if (obj != null) object = (ResourceObject)obj.clone();				
			}

			if (object == null) {
		    if (log.isErrorEnabled())
			log.error("Object : "+identity+" of type: "+objectType+
			          " does not exist.");
				throw new ObjectNotFoundException("Object : "+identity+" of type: "+objectType+
						" does not exist.");
			}
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		} catch (CloneNotSupportedException e) {
			object = null;
			throw new ConnectorException(e);
		} finally {
			if (iterator != null) iterator.close();
		}
		return object;
	}
	
	protected CloseableIterator<ResourceObject> getIterator(InputStream stream, Schema schema, Map<String,Object> options) throws GeneralException, ConnectorException {
		Character delimiter = FILE_DELIMITER;
		FileContentsIterator fci = null;
		
		if (delimiter == null) {
		    if (log.isErrorEnabled())
			log.error("delimiter cannot be NULL");
			throw new ConnectorException("delimiter cannot be NULL");
		}

		if (delimiter != null) {
			try {
				fci = new DelimitedContentsIterator(delimiter, stream, schema, options);
			} finally {
				if (fci == null && stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						if (log.isErrorEnabled())
							log.error("Exception closing stream: " + e.getMessage(), e);
					}
				}
			}
		}
		
		return fci;
	}

	
	/**
	 * This test is primed to iterate at least one record. We don't just want to read and parse the header.
	 * This might happen when you save a blank file or just a header. While this is technically correct,
	 * the iterate won't have anything to parse.
	 */
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		
		String objectType = "account";
		boolean iteratedOne = false;
		Schema schema = getSchema(objectType, false);
		if (schema == null) {
			schema = new Schema(objectType, objectType);
		}
		
		CloseableIterator<ResourceObject> iterator = null;
		InputStream stream = null;
		try {
			stream = getStream(schema);
			iterator = getIterator(stream, schema, null);
			if (iterator == null) {
			    if (log.isErrorEnabled())
				log.error("Unable to get a instantiate the iterator.");
				throw new Exception("Unable to get a instantiate the iterator.");	
			}
			// Move to the first object, make sure we can bring
			// back a ResourceObject.
			if (iterator.hasNext()) {
				ResourceObject obj = iterator.next();
				if (obj == null) {
				    if (log.isErrorEnabled())
					log.error("Exception during test, object returned was null.");
					throw new ConnectorException("Exception during test, object returned was null.");	
				}
				iteratedOne = true;
			}
			if (iteratedOne != true) {
			    if (log.isErrorEnabled())
				log.error("Test of configuration failed, iterate did not return any objects.");
				throw new ConnectorException("Test of configuration failed, iterate did not return any objects.");	
			}
		} catch (Throwable th) {
		    if (stream != null) {
		    	Schema appSchema = getSchema(objectType, false);
		    	StringBuilder builder = new StringBuilder( "Retrieving file stream was successful, but there was a failure iterating the objects. ");
		    	
		    	if (appSchema == null) {
		    		builder.append("This application does not have an account schema defined. ");
		    	} else {
		    		if (appSchema.getIdentityAttribute() == null) {
		    			builder.append("The account schema does not have an identity attribute defined. ");
		    		}
		    		if (Util.size(appSchema.getAttributes()) == 0) {
		    			builder.append("The account schema does not have any attributes defined. ");
		    		}
		    	}
		    	builder.append("Connector threw : '" + th + "'");
		    	
		    	if (log.isErrorEnabled())
					log.error(builder.toString());
		    	
				throw new ConnectorException(builder.toString());
			}
		    if (log.isErrorEnabled())
			log.error(" Could not retrieve stream for file connector threw:" + th);

				throw new ConnectorException(" Could not retrieve stream for file connector threw:" + th);
			} finally {
				if (iterator != null) {
					iterator.close();
				} else if (stream != null) {
						try {
							stream.close();
						} catch(Exception e) {
							if (log.isErrorEnabled())
								log.error("Exception closing stream after test: " + e.getMessage(), e);
						}
				}			
		}
	}
	
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		
		AttributeDefinition delimiter = new AttributeDefinition(
				CONFIG_DELIMITER,
				AttributeDefinition.TYPE_STRING,
				"Specify a delimiter which will be used to split the file content into tokens using the parsing " + 
				"rules defined in RFC4180. You must specify either this option or the regularExpression option.");
		config.add(delimiter);
		config.add(duplicateInGroupNamespace(delimiter));
		
		AttributeDefinition regex = new AttributeDefinition(
				CONFIG_REGEX,
				AttributeDefinition.TYPE_STRING,
				"Regular expression that will be used to split the file contents into into tokens. You must specify" + 
				" either this option or the delimiter option.");
		config.add(regex);
		config.add(duplicateInGroupNamespace(regex));

		AttributeDefinition regexMulti = new AttributeDefinition(
				CONFIG_REGEX_MULTILINED_MODE,
				AttributeDefinition.TYPE_BOOLEAN,
				"When using regularExpression select this option to enable regexp's multi-line mode when the data" + 
				" in the file spans more then one line.", false);		
		config.add(regexMulti);
		config.add(duplicateInGroupNamespace(regexMulti));

		AttributeDefinition hasHeader = new AttributeDefinition(
				CONFIG_HAS_HEADER, 
				AttributeDefinition.TYPE_BOOLEAN, 
				"Select this option if the delimited file has a header. It has two purposes. First, if enabled this "
				+ "option will skip the first line in the file and will not include it in the dataset. Additionally, if "
				+ "there isn't a list of columNames configiured on the application, it will read and use the column names "
				+ "from the first line of the file.");
		config.add(hasHeader);
		config.add(duplicateInGroupNamespace(hasHeader));

		AttributeDefinition linesToSkip = new AttributeDefinition(
				CONFIG_LINES_TO_SKIP, 
				AttributeDefinition.TYPE_INT, 
				"If hasHeader mode is enabled the first line will be skipped, AND then the specified number of lines "
				+ "will be skipped.  If hasHeader is NOT enabled then just the number of lines will be skipped.");
				config.add(linesToSkip);
		config.add(duplicateInGroupNamespace(linesToSkip));
	
		AttributeDefinition commentCharacter = new AttributeDefinition(
				CONFIG_COMMENT_CHARACTER, 
				AttributeDefinition.TYPE_STRING, 
				"Allows a string to be specified and if any line in the data file starts with that value, it will be "
				+ "skipped. The name implies a single character can only be entered, but the connector supports any "
				+ "sequence of characters.");
		config.add(commentCharacter);
		config.add(duplicateInGroupNamespace(commentCharacter));
		
		config.add(new AttributeDefinition("buildMapRule", AttributeDefinition.TYPE_STRING, "A rule that will be called for each row in the datafile, the"
				+ " rule will convert the string tokens from the data file and to a Map representation. The default behavior builds a map with the contents"
				+ " keyed by the column name."));
		
		AttributeDefinition strictColumnLen = new AttributeDefinition(
				CONFIG_COLUMN_LENGTH_STRICT, 
				AttributeDefinition.TYPE_BOOLEAN, 
				"If true, parsing will stop if there a line is encountered that does not match the number of columns listed "
				+ "on the application either by the first line or by the explicit column list.", false);
		config.add(strictColumnLen);		
		config.add(duplicateInGroupNamespace(strictColumnLen));
		
		List<AttributeDefinition> base = this.getBaseAttributes();
		config.addAll(base);
		
		List<AttributeDefinition> groupBase = addInGroupNamespace(base);		
		config.addAll(groupBase);
		
		List<AttributeDefinition> merge = this.getMergeAttributess();
		config.addAll(merge);
		List<AttributeDefinition> groupMerge = addInGroupNamespace(merge);
		config.addAll(groupMerge);
		return config;
	}
	
	protected List<AttributeDefinition> getMergeAttributess() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		
		config.add(new AttributeDefinition(CONFIG_MERGE_ROWS, AttributeDefinition.TYPE_BOOLEAN, 
				"If the data for an identity spans multiple lines and has to be merged, select this option."));
		
		config.add(new AttributeDefinition(CONFIG_INDEX_COLUMN, AttributeDefinition.TYPE_STRING, 
				"If merging rows, specify which column name stores the unique identifier."));
		
		config.add(new AttributeDefinition(CONFIG_IS_SORTED, AttributeDefinition.TYPE_BOOLEAN, 
				"If merging rows AND the data is sorted by the index column, select this option. "
				+ "Sorting the data by the specified index column will help increase performance."));
				
		AttributeDefinition colNames = new AttributeDefinition(CONFIG_COLUMN_NAMES, AttributeDefinition.TYPE_STRING, "Column names and order as they are listed in the input file");
		colNames.setMultiValued(true);
		config.add(colNames);
		
		AttributeDefinition mergeColNames = new AttributeDefinition(CONFIG_MERGE_COLUMNS, AttributeDefinition.TYPE_STRING, "If merging rows, configure which rows should be merged.  You can further customize"
				+ " which rows are merged by specifying a merge map rule, to do the merging.");
		mergeColNames.setMultiValued(true);
		config.add(mergeColNames);
		
		config.add(new AttributeDefinition("mergeMapsRule", AttributeDefinition.TYPE_STRING, "A rule that will be called for each row that have matching index columns. "
				+ "The rule will recieve the exising map along with the newly parsed map.  The default behavior "
				+ "builds a combined Map using the original object and mergings attributes specified in the mergeAttributes config item."));
		
		return config;
	}

	public List<AttributeDefinition> getBaseAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		config.add(new AttributeDefinition("filetransport", AttributeDefinition.TYPE_STRING, "Which file transport should be used when retrieving files from this "
				                            +"application. (local, scp, ftp)", true , "local"));
		config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "If using ftp or scp enter the name of host from which the file can be transfered." ));
		config.add(new AttributeDefinition("transportUser", AttributeDefinition.TYPE_STRING, "User to authenticate as when transporting files. NOTE: Only required for ftp and scp transports."));
		config.add(new AttributeDefinition("transportUserPassword", AttributeDefinition.TYPE_SECRET, "User's password."));
		config.add(new AttributeDefinition(CONFIG_FILENAME, AttributeDefinition.TYPE_STRING, "FileName"));
		config.add(new AttributeDefinition(CONFIG_FILE_ENCODING, AttributeDefinition.TYPE_STRING, "The file encoding that should be used when readig the file, "
				+ "if left blank the default file.encoding will be used."));
		config.add(new AttributeDefinition("mapToResourceObjectRule", AttributeDefinition.TYPE_STRING, "A rule that will be called for each unique map created from the datafile" 
				+", the rule should convert (potentially merged) Map object built from the data file to a " 
				+"ResourceObject. The default behavior builds a ResourceObject using the" 
				+" schema to build a resource object."));
		config.add(new AttributeDefinition(CONFIG_FILTER, AttributeDefinition.TYPE_STRING, "String representation of the sailpint.object.Filter object which can be used to "
				+ "filter certain lines from the data set."));
		config.add(new AttributeDefinition(CONFIG_FILTER_EMPTY_RECORDS, AttributeDefinition.TYPE_BOOLEAN, "Option to allow filtering records empty records parsed "
				+ "from the data source. This is useful when the data will contain lines that contain only the delimeter.", false, true));
		config.add(new AttributeDefinition(CONFIG_PRE_ITERATE_RULE, AttributeDefinition.TYPE_STRING, "Rule called before the iteration process begins.", false));
		config.add(new AttributeDefinition(CONFIG_POST_ITERATE_RULE, AttributeDefinition.TYPE_STRING, "Rule called after the iteration process has completed.", false));
		config.add(new AttributeDefinition("partitionMode", AttributeDefinition.TYPE_STRING, "Partition Mode ( disabled, auto or manual )",
                      false , "disabled"));
		config.add(new AttributeDefinition(CONFIG_PARTITION_OBJECT_COUNT, AttributeDefinition.TYPE_STRING, "Numner of objects per partition (Manual Mode Only)",
				false, null));
		return config;
	}

	protected List<AttributeDefinition> getPartitionConfigs() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("partitionMode", AttributeDefinition.TYPE_STRING, "Partition Mode ( disabled, auto or manual )",
                      false , "disabled"));
		config.add(new AttributeDefinition(CONFIG_PARTITION_OBJECT_COUNT, AttributeDefinition.TYPE_STRING, "Numner of objects per partition (Manual Mode Only)",
				false, null));
		return config;
	}
	
	public List<Schema> getDefaultSchemas() {
		return null;
	}


	public Schema discoverSchema(String objectType, Map<String,Object> options) throws ConnectorException {

		Schema mockedUpSchema = new Schema(objectType, objectType);
		List<String> columnNames = this.getColumnNames(mockedUpSchema);
 		if (Util.size(columnNames) == 0) {
           		boolean hasHeader = this.getBooleanAttribute(CONFIG_HAS_HEADER);
			if (hasHeader) {
			InputStream stream = null;
				BufferedReader reader = null;
				try {
					String fileDestination = this.getFileDestination(mockedUpSchema);
					String fileName = this.getFileName(mockedUpSchema);
					if (isGroup(mockedUpSchema)) {
					    String groupFile = (String)this.getSchemaConfig(mockedUpSchema, CONFIG_FILENAME, false);
					    if (groupFile == null) return null;
					}
					stream = getFileStream(fileName, fileDestination);
					if (stream == null) {
					    if (log.isErrorEnabled())
						log.error("Unable to open filestream  for file: " + fileName);
						throw new ConnectorException("Unable to open filestream  for file: " + fileName);
					}
					reader = this.createBufferedReader(new BufferedInputStream(stream));
					Character delimiter = this.getDelimiter(mockedUpSchema);
					if (delimiter == null) {
					    if (log.isErrorEnabled())
						log.error("A delimiter is not defined, you must specify a delimiter before attempting to discover the schemas.");
						throw new ConnectorException("A delimiter is not defined, you must specify a delimiter before attempting to discover the schemas.");
					}
					columnNames = this.readColumnsFromHeader(new RFC4180LineParser(delimiter), reader);
				} catch (GeneralException e) {
					throw new ConnectorException(e);
				} finally {
						try {
							if (stream != null) {
								stream.close();
								stream = null;
							} if (reader != null) {
								reader.close();
								reader = null;
							}
						} catch (Exception e) {
							if (log.isErrorEnabled())
								log.error("Error cleaning up file streams." + e.getMessage(), e);
						}
				}
			  } else {
			   
			    if (log.isErrorEnabled())
			         log.error("This application does not have a header or column names defined for the [" + objectType + "] schema so discovering the schema is not possible.");
				throw new ConnectorException("This application does not have a header or column names defined for the [" +objectType + "] schema so discovering the schema is not possible.");
			}
		}
		return stringListToSchema(objectType, columnNames);
	}
	
	public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.DIRECT_PERMISSIONS);
		features.add(Application.Feature.NO_RANDOM_ACCESS);
		features.add(Application.Feature.DISCOVER_SCHEMA);
		return features;
	}
	
	
	/**
	 * Invoke an arbitrary rule before the iteration process begins
	 * @param schema
	 * @return InputStream Optional InputStream that will be used by the iterator
	 * @throws GeneralException 
	 */
	@SuppressWarnings("unchecked")
	protected InputStream runPreIterateRule(Schema schema) throws GeneralException {
		InputStream is = null;
		
		String preRule = getStringAttribute(CONFIG_PRE_ITERATE_RULE);
		if (preRule != null) {		
			Map<String,Object> ruleContext = new HashMap<String, Object>();
			ruleContext.put("application", getApplication());
			if (_fileStats == null) _fileStats = new HashMap<String,Object>();
			ruleContext.put("log", log);			
			ruleContext.put("schema", schema);
			ruleContext.put("stats", _fileStats);
			
			Object ruleResult = this.runRule(preRule, ruleContext);
			if (ruleResult != null) {
				if (!(ruleResult instanceof InputStream)) {
				    if (log.isErrorEnabled())
					log.error("Cannot pass back a value that is not an InputStream!");
					throw new GeneralException("Cannot pass back a value that is not an InputStream!");	
				} 
				is = (InputStream)ruleResult;
			}
		}
		
		return is;
	}

	/**
	 * Keeps the merge columns from being transformed from csv to lists
	 * before building the ResourceObject.
	 */
	public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> mergedObject) {

		Attributes<String, Object> config = getAttributes();

		if (config == null) config = new Attributes<String, Object>();

		
		Object currentVal = config.get("dontTranformCsvsToListAttrs");
		if(currentVal == null) {
			List<String> dontTransform = null;
			try {
				List<String> mergeColumns = getMergeColumns(schema);
				if (Util.size(mergeColumns) > 0) {
					dontTransform = new ArrayList<String>();
					for (String attr : mergeColumns){
						if(Util.getString(attr) != null) {
							dontTransform.add(attr);
						}
					}
      		  	  }
			} catch (ConnectorException e) {
				throw new RuntimeException(e);
			}
			config.put("dontTranformCsvsToListAttrs", dontTransform);
		}

		return super.buildResourceObjectFromMap(schema, mergedObject);
	}
	
	/**
	 * Default strategy, will build a map using the columnNames
	 * configiured on the schema or columnNames retrieved from the 
	 * header line
	 *
	 * Used when there was no rule specified to handle the building
	 * 
	 * @param cols Column Names from the schema, or from the header information
	 * @param record List<String> parsed from the raw line.
	 * 
	 * @return Map<String, Object> default map built using the cols as keys and the 
	 * 		   values from record.
	 * 
	 */
	public static Map<String, Object> defaultBuildMap(List<String> cols, List<String> record) {
		return defaultBuildMap(cols,record,true);
	}

	/**
	 * Default strategy, will build a map using the columnNames configiured on
	 * the schema or columnNames retrieved from the header line
	 *
	 * Used when there was no rule specified to handle the building
	 * 
	 * @param cols Column Names from the schema, or from the header information
	 * @param record List<String> parsed from the raw line.
	 * @param trimValues boolean value representing a decision to trim() the 
	 *                   values of the map or not.
	 * @return Map<String, Object> default map built using the cols as keys and the
	 *         values from record.
	 * 
	 */
	public static Map<String, Object> defaultBuildMap(List<String> cols, List<String> record, boolean trimValues) {
		int i = 0 ;
		Map<String, Object> map = new HashMap<String, Object>();
		String value;
		for (String column : cols) {
			if (record.size() > i) {
				value = record.get(i);
				if (!(value == null || value.length() == 0)) {
                     if (trimValues)
                          value = value.trim();
                     map.put(column, value);
                } else {
                	if (log.isDebugEnabled())
                	        log.debug("Attribute [" + column + "] was null in file.");	
				}
            }
			i++;
		}
		return map;
	}
	
	private InputStream getStream(Schema schema) throws ConnectorException {
		InputStream stream = null;
		//Retrieve the file from the stream
		String preRule = getStringAttribute(CONFIG_PRE_ITERATE_RULE);
		String file = (String)getSchemaConfig(schema, CONFIG_FILENAME);
		boolean preIterateGeneratedFile = ((preRule != null) && (file == null));
		try {
			if (!preIterateGeneratedFile) {
				String fileDestination = getFileDestination(schema);
				String fileName = getFileName(schema);
				stream = getFileStream(fileName, fileDestination);

				if (stream == null) {
				    if (log.isErrorEnabled())
					log.error("Unable to open filestream  for specified file: " + fileName);
					throw new ConnectorException("Unable to open filestream  for specified file: " + fileName);
				} 			
			} 
			InputStream alternateStream = this.runPreIterateRule(schema);
			if (alternateStream != null) {
				try {
				// close the original stream, attach the alternate stream.
				if (stream != null) stream.close();
				} catch(IOException io) {
				    if (log.isErrorEnabled())
					log.error("Error closing stream from data when attaching to alternate stream." +
				                  io.getMessage(), io);
				}
				stream = alternateStream;			
			}
			if (stream == null) {
			    if (log.isErrorEnabled())
				log.error("Pre iterate rule did not return an alternate stream, even though there was not a file specified.");
				throw new ConnectorException("Pre iterate rule did not return an alternate stream, even though there was not a file specified.");
			}		} catch (GeneralException e) {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException io) {
						if (log.isErrorEnabled())
							log.error("Error closing stream: " + io.getMessage(), io);
					}
				}
				throw new ConnectorException(e);			
			}
		
		return stream;
	}
	
	public String getFileDestination(Schema schema) throws ConnectorException {
			return (String)this.getSchemaConfig(schema, CONFIG_FILE_DESTINATION);
	}
	
	private String getIndexColumn(Schema schema) throws ConnectorException {
			String indexColumn = (String)this.getSchemaConfig(schema, CONFIG_INDEX_COLUMN);
			if (indexColumn == null) {
				indexColumn = new String(ATTR_USER);
			}
			return indexColumn;
			
	}
	
	private String getFilterString(Schema schema) throws ConnectorException {
			return (String)this.getSchemaConfig(schema, CONFIG_FILTER);
	}
	
	@SuppressWarnings("unchecked")
	private List<String> getMergeColumns(Schema schema) throws ConnectorException {
			List<String> mergeColumns = (List<String>)this.getSchemaConfig(schema, CONFIG_MERGE_COLUMNS);
			if (mergeColumns == null) {
				mergeColumns = new ArrayList<String>();
				mergeColumns.add(ATTR_TARGET_ACCOUNT);
				mergeColumns.add(ATTR_TARGET_SYSTEM);
				mergeColumns.add(ATTR_RETRIEVE);
				mergeColumns.add(ATTR_USE);
				mergeColumns.add(ATTR_CHANGE);
			}
			return mergeColumns;	
	}
	
	private int getNumberOfLinestoSkip(Schema schema) throws ConnectorException {
			int num = 0;
			Object obj = this.getSchemaConfig(schema, CONFIG_LINES_TO_SKIP);
		if (obj != null) {
			num = Util.atoi(obj.toString());
		}
		return num;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getColumnNames(Schema schema) throws ConnectorException {
			return (List<String>)this.getSchemaConfig(schema, CONFIG_COLUMN_NAMES);
	}
			
	public String getFileName(Schema schema) throws ConnectorException {
			return (String)this.getRequiredSchemaConfig(schema, CONFIG_FILENAME);
	}
	
	public String getCommentCharacter(Schema schema) throws ConnectorException {
			return (String)this.getSchemaConfig(schema, CONFIG_COMMENT_CHARACTER);
	}
	
	public boolean filterEmptyRecords(Schema schema) throws ConnectorException {
		boolean filter = true;
		Object obj = this.getSchemaConfig(schema, CONFIG_FILTER_EMPTY_RECORDS);
		if (obj != null) {
			filter = Util.otob(obj);
		}
		return filter;
	}	

	public BufferedReader createBufferedReader(BufferedInputStream bis) throws ConnectorException {
		BufferedReader reader = null;
		String encoding = this.getStringAttribute(CONFIG_FILE_ENCODING);
	
		if (encoding != null) {
			try {
				reader = new BufferedReader(new InputStreamReader(bis, encoding));
			} catch (UnsupportedEncodingException e) {
				throw new ConnectorException(e);
			}
		} else {
			reader = new BufferedReader(new InputStreamReader(bis));
		}					

		return reader;
	}
	
	protected List<String> readColumnsFromHeader(RFC4180LineParser parser, BufferedReader buffer) throws ConnectorException {
		List<String> columns = new ArrayList<String>();
		
		try {
			String header = buffer.readLine();
			ArrayList<String> parsedCols = parser.parseLine(header);
			if (Util.size(parsedCols) > 0) {
				for (String col : parsedCols) {
					if (col != null) {
						columns.add(col.trim());
					} else {
						columns.add(col);
					}
				}
			}
		}catch (Exception e) {
		    if (log.isErrorEnabled())
			log.error("Unable to move past the header." + e.toString());
			throw new ConnectorException("Unable to move past the header." + e.toString());
		}
		
		return columns.size() > 0 ? columns : null;
	}
		
	protected Character getDelimiter(Schema schema) throws ConnectorException {
		Character delimiter = null;

		// This var needs to be a String because the Character 
		// data type only supports single characters.
		String delimiterStr = (String)this.getSchemaConfig(schema, CONFIG_DELIMITER);

		if (Util.getString(delimiterStr) == null) return delimiter;		

		if (delimiterStr.length() > 1) {
			if (delimiterStr.startsWith("\\u") == false) {			
			    if (log.isErrorEnabled())
					log.error("Must specify the delimiter either as a single character, " +
		                  		  "or a unicode value like \\u0009 for tab");
				throw new ConnectorException("Must specify the delimiter either as a single character, " +
		                							"or a unicode value like \\u0009 for tab");
			} else {
				delimiter = (char)Integer.parseInt(delimiterStr.substring(2), 16);
				log.debug("delimiter was more then one character " +
	  		  				"and started with \\u treating it as a unicode character.");
	  		}	
		} else if (delimiterStr.length() == 1) {
			delimiter = delimiterStr.charAt(0);
		}		

		return delimiter;
	}
	
	private List<AttributeDefinition> addInGroupNamespace(List<AttributeDefinition> defs) {
		List<AttributeDefinition> allDefs = new ArrayList<AttributeDefinition>();
		if (Util.size(defs) > 0) {
			for(AttributeDefinition def : defs){
				allDefs.add(this.duplicateInGroupNamespace(def));
			}
		}
		return allDefs;
	}
	
	private AttributeDefinition duplicateInGroupNamespace(AttributeDefinition def) {
		AttributeDefinition groupAttrDef = new AttributeDefinition();
		groupAttrDef.assimilate(def);
		groupAttrDef.setName("group." + def.getInternalOrName());
		return groupAttrDef;
	}

	public abstract class FileContentsIterator extends AbstractObjectIterator<ResourceObject> {
		protected Attributes<String, Object> _options;
		protected List<String> _columns;
		protected String _simpleSearchString;
		protected Filter _objectFilter;
		protected ResourceObject _next ; 
		BufferedInputStream _bis;
		private MapMatcher _matcher;
		protected boolean _filterEmptyRecords;
		protected boolean _iteratedToEnd = false;
		//Allows subclasses to store arbitrary items that may need to
		//survive the iteration process.
		protected Map<String,Object> _state = new HashMap<String, Object>();
		
		
		protected long _returned;
		protected long _processed;
		protected long _merged;
		
		protected Date _blockStart = new Date();
		
			
		public FileContentsIterator(InputStream is, Schema schema, Map<String,Object> options) throws ConnectorException {
			super(schema);
			_objectFilter = null;
			_simpleSearchString = null;
			_next = null;
			_returned = 0;
			_merged = 0;
			_processed = 0;
			
			if (options != null) {
				_options = new Attributes<String, Object>(options);
			} else {
				_options = new Attributes<String, Object>();	
			}
			
			if (is instanceof BufferedInputStream)
				_bis = (BufferedInputStream)is;
			else
			_bis = new BufferedInputStream(is);
			
			_columns = getColumnNames(schema);
		    _simpleSearchString = getStringAttribute(CONFIG_SIMPLE_SEARCH_STRING);

			String filterString = getFilterString(schema);
			if (filterString != null && filterString.length() > 0) {
				_objectFilter = Filter.compile(filterString);
			}
			
			_filterEmptyRecords = filterEmptyRecords(schema);
		}

		public synchronized boolean hasNext() {
			boolean hasNext = false;
			try {
				Map<String, Object> map = this.getNextCompleteRecord();
				if (map != null) {
					_processed++;
					//Print progress if set
					this.printProgress();
					
					_next = buildResourceObjectFromMap(getSchema(), map);
					if (_next != null) {
						hasNext = true;
						if (log.isDebugEnabled())
							log.debug("Next Record" + _next.toXml());
					}
				}
			} catch (ConnectorException e) {
				throw new RuntimeException(e);
			} catch (GeneralException e) {
				throw new RuntimeException(e);
			}
			
			if (hasNext == false) {
				_iteratedToEnd = true;
			    if (log.isDebugEnabled()) {
				log.debug("Returned [" + _returned + "]");
				log.debug("Merged [" + _merged + "]");
				log.debug("Processed [" + _processed + "]");	
			    }
			}
		    
			return hasNext;
		}
	

		public boolean shouldFilter(Map<String, Object> map) throws GeneralException {
			//Filter records with keys but all empty
			if (map != null && map.size() == 0 && _filterEmptyRecords) {
				if (log.isDebugEnabled()) log.debug("Filtering empty record. Encountered a map with no keys");
				return true;
			}
			
			if (_objectFilter == null) return false;
			if (_matcher == null)
				_matcher = new MapMatcher(_objectFilter);
			
			if (map != null && _matcher.matches(map)) {
				return true;
			}
			
			return false;
		}
		
		protected boolean shouldFilterSimpleString(List<String> line) {
			//Cool place to hook in logger or whatnot that we are skipping 
			//objects that don't match the simpleSearchString
			if (_simpleSearchString != null) {
				if (!line.contains(_simpleSearchString)) {
					return true;
				}
				return false;
			}
			return false;
		}
		
		public ResourceObject next() {
			if (_next == null) {
			    if (log.isErrorEnabled())
				log.error("No more matching elements");
				throw new NoSuchElementException("No more matching elements");
			}
			_returned++;
			return _next;
		}
		
		public abstract Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException;
		
		
		@SuppressWarnings("unchecked")
		public Map<String, Object> buildMap(List<String> record, List<String> cols) throws GeneralException, ConnectorException {
			Map<String, Object> map = null;
			// Builds the default map, turns the target account columns into
			// direct permissions and, if a build rule is configured, lets the
			// rule build the map instead.
			Map<String, Object> ruleContext;
			
			map = defaultBuildMap(cols, record);

			String acntName= (String)map.get(ATTR_TARGET_ACCOUNT);
			String tsystem= (String)map.get(ATTR_TARGET_SYSTEM);
			if(null == acntName)
				log.debug("Target account not found for User "+(String)map.get(ATTR_USER));
			if(null == tsystem)
				log.debug("Target system not found for User "+(String)map.get(ATTR_USER));

			
			if(acntName != null) {
				List<Permission> directPermList = new ArrayList<Permission>();
                            	StringBuffer pk= new StringBuffer((String)map.get(ATTR_TARGET_ACCOUNT));
                            	pk.append("/");
                            	pk.append((String)map.get(ATTR_TARGET_SYSTEM));
                            	String use= (String)map.get(ATTR_USE);
                            	String retrieve= (String)map.get(ATTR_RETRIEVE);
                            	String change= (String)map.get(ATTR_CHANGE);
				
                            	if (null != use && use.equals("Yes")) {
                            		directPermList.add(new Permission(ATTR_USE,pk.toString()));
                            	}
                            	if (null != retrieve && retrieve.equals("Yes")) {
                            	 	directPermList.add(new Permission(ATTR_RETRIEVE,pk.toString()));
                            	}
                            	if (null != change && change.equals("Yes")) {
                            	  	directPermList.add(new Permission(ATTR_CHANGE,pk.toString()));
                            	}	
			
				if (directPermList.size() > 0) {
				    map.put("directPermissions", directPermList);
				}
			}
			
			map.remove(ATTR_TARGET_ACCOUNT);
			map.remove(ATTR_TARGET_SYSTEM);
			map.remove(ATTR_USE);
			map.remove(ATTR_RETRIEVE);
			map.remove(ATTR_CHANGE);
			map.remove(ATTR_TPOLICY_ID);			
			map.remove("Safe");

			String buildRule = getStringAttribute("buildMapRule");
			if (buildRule != null) {
				if (record == null) record = new ArrayList<String>();
				if (cols == null) cols = new ArrayList<String>();
				ruleContext = new HashMap<String,Object>();
				ruleContext.put("application", getApplication());
				ruleContext.put("schema", getSchema());
				ruleContext.put("state", _state);	
				ruleContext.put("record", record);
				ruleContext.put("cols", cols);
				
				Object ruleResult = null;
				ruleResult = CyberArk.this.runRule(buildRule, ruleContext);
				if (!(ruleResult instanceof Map)) {
				    if (log.isErrorEnabled())
					log.error("Build Rule must return a Map.");
					throw new ConnectorException("Build Rule must return a Map.");	
				}
				map = (Map<String,Object>)ruleResult;
			} 
			
			return map;
		}
		
		
		@SuppressWarnings("unchecked")
		public Map<String, Object> mergeMap(Schema schema, Map<String, Object> current, Map<String, Object> newObject, List<String> mergeAttrs) throws GeneralException, ConnectorException {
			Permission perm= null;
			List<Permission> directPermList= null;
			List<Permission> newdirectPermList= null;
			
			if (current == null) current = new HashMap<String, Object>();
			if (newObject == null) newObject = new HashMap<String, Object>();
			if (mergeAttrs == null) mergeAttrs = new ArrayList<String>();
	
			try { 
			Object existing= current.get("directPermissions");
			if (existing instanceof List)
				directPermList= (List)existing;
			
			Object newValue= newObject.get("directPermissions");
			if (newValue instanceof List && directPermList != null) {
				newdirectPermList= (List)newValue;
				Iterator<Permission> perms= newdirectPermList.iterator();
				while (perms.hasNext()) {
				  perm= perms.next();
				  directPermList.add(perm);
				} 
				current.put("directPermissions",directPermList);
			}
			current = CyberArk.this.mergeMaps(_schema, current, newObject, mergeAttrs);	
			} catch(Exception e) {
			throw new ConnectorException(e);
			}
			return current;
		}
		
		public void close() {
			CyberArk.this.closeResources();
			if (_state != null) {
				_state.clear();
				_state = null;
			}
			
			if (_iteratedToEnd) runPostIterateRule();
			else log.debug("did not iterate to end post iterate rule not executed.");
		}
		
		@SuppressWarnings("unchecked")
		protected void runPostIterateRule() {
			try {
				// Invoke Post Iterate Rule
				String postRule = getStringAttribute(CONFIG_POST_ITERATE_RULE);
				if (postRule != null) {
					Map<String,Object> ruleContext = new HashMap<String, Object>();
					ruleContext.put("application", getApplication());
					ruleContext.put("log", log);						
					ruleContext.put("schema", getSchema());
					Map<String,Object> stats = new HashMap<String,Object>();
					if (_fileStats != null) stats.putAll(_fileStats);
					stats.put("objectsIterated", _processed);
					stats.put("columnNames", _columns);
					ruleContext.put("stats", stats);
					CyberArk.this.runRule(postRule, ruleContext);		
				}	
			} catch (GeneralException e) {
			    if (log.isErrorEnabled())
				log.error("Unable to execute post iterate rule!" + e.getMessage(), e);
			}
		}
		
		protected void printProgress() {
			if (log.isInfoEnabled()) {
				try {
					if (_processed % 1000 == 0) {
						log.info("Processing/Merging "+ _processed + " " + Util.computeDifference(_blockStart, new Date()));
						_blockStart = new Date();
					}
				} catch (GeneralException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		protected void skipLines(Schema schema, BufferedReader reader) throws ConnectorException {
			int i = getNumberOfLinestoSkip(schema);
			if (i > 0) {
				AbstractFileBasedConnector.skipLines(reader, i);
			}
		}

		public BufferedReader getBufferedReader() throws ConnectorException {
			return createBufferedReader(_bis);
		}
	}
	
	public class DelimitedContentsIterator extends FileContentsIterator {
		private List<String> _mergeColumns;
		private String _indexColumn;
		private RFC4180LineIterator _lineIterator;
		private RFC4180LineParser _parser;
		private int _columnLen;
		private char _delimiter;
		private String _lastLine = null;
		private String _commentCharacter;
		
		public DelimitedContentsIterator(char delimiter, InputStream is, Schema schema, Map<String,Object> options) throws ConnectorException {
			super(is, schema, options);
			_delimiter = delimiter;
			boolean ignoreQuotes = Util.otob(getSchemaConfig(schema, CONFIG_IGNORE_QUOTES));
			_parser = new RFC4180LineParser(_delimiter);
			if (ignoreQuotes) _parser.setIgnoreQuotes(ignoreQuotes);
            
			BufferedReader buffer = getBufferedReader();
			List<String> definedColumns = getColumnNames(schema);
			if (Util.otob(getSchemaConfig(schema, CONFIG_HAS_HEADER)) || Util.size(definedColumns) == 0) {
				_columns = readColumnsFromHeader(_parser, buffer);
			}
			
			if (Util.size(definedColumns) > 0){
				_columns = definedColumns;
			}
			
			if (Util.size(_columns) == 0) {
			    if (log.isErrorEnabled())
				log.error("Missing attribute columnNames");
				throw new ConnectorException("Missing attribute columnNames");
			}
			
			_columnLen = _columns != null ? _columns.size() : -1;
    			
			_parser.setNumberOfColumns(_columnLen);
			_parser.tolerateMissingColumns(true);
			
			skipLines(schema, buffer);
			_lineIterator = new RFC4180LineIterator(buffer);
			if (ignoreQuotes) _lineIterator.setIgnoreQuotes(ignoreQuotes);
			_mergeColumns = getMergeColumns(schema);
			if (_mergeColumns != null) {
				_indexColumn =  getIndexColumn(schema);
			}

			_commentCharacter = getCommentCharacter(schema);
		}
		
		private String getNextLine() throws IOException {
			String next = null;
			if (_lastLine != null) {
				next = _lastLine;
				_lastLine = null;
			} else {
				next = _lineIterator.readLine();
			}
			
			return next;
		}
		
		private boolean startsWithComment(String line) {
			if (_commentCharacter != null) {
				if (line != null && line.startsWith(_commentCharacter)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * This method can be smart / lenient depending on settings. 
		 * If the line starts with a user defined comment character
		 * or if filterEmptyRecords is enabled and the trimmed line
		 * length is 0 return true.
		 * 
		 * @param line
		 * @return true if the row should be skipped.
		 */
		private boolean shouldFilterRawLine(String line) {
			if (line != null) {
				if (startsWithComment(line) || (_filterEmptyRecords && line.trim().length() == 0)) {
					return true;
				}
			}
			return false;
		}

		public Map<String, Object> assembleObject(Schema schema) throws ConnectorException {
			Map<String, Object> map = null;
			
			boolean keepStats = CyberArk.this.getBooleanAttribute("keepStats");
			
			try {
				List<String> mergeColumns = getMergeColumns(schema);
				String rawLine = null; 
				while ( (rawLine = getNextLine()) != null ) {
					if (shouldFilterRawLine(rawLine)) continue;
					Date started = new Date();
					if (keepStats && log.isInfoEnabled())
						log.info("Gotback Next Result:" + Util.computeDifference(new Date(), new Date()));

					List<String> line = _parser.parseLine(rawLine);
					// If first line, then just set the default map    			
					if (map == null) {
						map = buildMap(line, _columns);
						if (shouldFilter(map) || null == map) {
							map = null;
							continue;
						}
						if (keepStats && log.isInfoEnabled())
							log.info("InitialBuildMapTook : " + Util.computeDifference(started, new Date()));					
						
					} else {
						// Merge the row into the current map while the index
						// values match, otherwise return the current map
						Map<String, Object> map2 = buildMap(line, _columns);
						if (shouldFilter(map2) || null == map2) {
							map2 = null;
							continue;
						}
						if (keepStats && log.isInfoEnabled()) {
							log.info("NestedbuildMap: " + Util.computeDifference(started, new Date()));
							started = new Date();
						}
						if (!rowInScope(map, map2)) {
							_lastLine = rawLine; // add line back in the stream
							if (keepStats && log.isInfoEnabled())
								log.info("Goback To Previous Took:" + Util.computeDifference(started, new Date()));
							return map;
						}
						
						map = mergeMap(schema, map, map2, mergeColumns);
						if (keepStats && log.isInfoEnabled())
							log.info("MergeProcessTook" + Util.computeDifference(started, new Date()));
					}	
					if (keepStats && log.isInfoEnabled())
						log.info("About to fetch next, if there are any..." + Util.computeDifference(new Date(), new Date()));
				}
			} catch (IOException e) {
				throw new ConnectorException(e);
			} catch (GeneralException e) {
				throw new ConnectorException(e);
			}
			return map;
		}

		List<String> lstExisting = new ArrayList<String>();
		
		@SuppressWarnings("unused")
		private boolean rowInScope(Map<String, Object> existing, Map<String, Object> map) throws ConnectorException {
			int matches = 0;
			int numIndexes = 0;
			String indexColumnStr = getIndexColumn(getSchema());
			List<String> indexColumns = Util.csvToList(indexColumnStr);
			if (indexColumns != null) {
				numIndexes = indexColumns.size();
				for (String index : indexColumns) {
					Object obj = map.get(index);
					if (obj == null) {
					    if (log.isErrorEnabled())
						log.error("Index value for [" + index + "] on new object was null.");
						throw new ConnectorException("Index value for [" + index + "] on new object was null.");
					}
					
					Object existingObj = existing.get(index);
					if (existingObj == null) {
					    if (log.isErrorEnabled())
						log.error("Index value for [" + index + "] on the existing was null.");
						throw new ConnectorException("Index value for [" + index + "] on the existing was null.");	
					}

					String existingStrValue = Util.otos(existingObj);	
					String strValue = Util.otos(obj);

					if (lstExisting.isEmpty())
						lstExisting.add(existingStrValue);

					if (strValue.compareTo(existingStrValue) == 0) {
							matches++;
						} else {
							if (lstExisting.contains(strValue)) {
								if (strValue.compareTo(existingStrValue) == 0) {
									matches++;
								} else {
								    if (log.isDebugEnabled())
										log.debug("Index value for ["+index+"] didn't match." +
										          existingStrValue + " " + strValue);
									throw new ConnectorException("CSV file is not sorted. Please first sort " +
										                             "csv file based on user column.");
								}
							} else {
								if (!lstExisting.contains(strValue))
									lstExisting.add(strValue);
							}
					}
				}
			} 
			
			boolean inScope = false;
			if (numIndexes > 0 && (numIndexes == matches)) {
				inScope = true;
			} 

			return inScope;
		}

		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
			return assembleObject(getSchema());
		}
		
		public void close() {
			if (_lineIterator != null) {
			_lineIterator.close();
			_lineIterator = null;
			}
			super.close();
		}
		
	}
	
	
	public class RegExSingleLinedIterator extends FileContentsIterator {
		private RegExStreamParser _parser;
		protected Map<String, Object> _nextMap; 
		protected CloseableIterator<List<String>> _lines = null;
		
		@SuppressWarnings("unused")
		public RegExSingleLinedIterator(String regEx, InputStream is, Schema schema, Map<String, Object> options) throws ConnectorException {
			super(is, schema, options);
			_nextMap = null;
			_parser = null;
			try {
				_parser = new RegExStreamParser(getBufferedReader(), regEx);
				boolean multiLineMode = getBooleanAttribute(CONFIG_REGEX_MULTILINED_MODE);
				
				//Required for RegEx with Parse Multi lined 
				_parser.setMultiLinedMode(multiLineMode);
				int linesToSkip = getIntAttribute(CONFIG_LINES_TO_SKIP);
				if (linesToSkip > 0) {
					_parser.setNumLinesToSkip(linesToSkip);
				}
				_lines = _parser.getTokenIterator();
			} catch (GeneralException e) {
				throw new ConnectorException(e);
			}
		}

		@SuppressWarnings("unused")
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
			Map<String, Object> nextObject = null;
			
			while (_lines.hasNext()) {
				List<String> line = _lines.next();
				if (shouldFilterSimpleString(line)) continue;
			    Map<String, Object> map = buildMap(line, _columns);
			    if (shouldFilter(map)) {
				    map = null;
				    continue;
			    }	
				
			    if (map != null) {
			    	nextObject = map;
			    	break;
			    }
			}
			
			return nextObject;
		}
		
		public void close() {
			if (_lines != null) {
				_lines.close();
				_lines = null;
			}
			super.close();
		}
	}
	
	public class RegExSortedMultiLinedIterator extends RegExSingleLinedIterator {
		protected List<String> _mergeColumns;
		protected String _indexColumn;
		
		public RegExSortedMultiLinedIterator(String regEx, InputStream is, Schema schema, Map<String,Object> options) throws GeneralException, ConnectorException {
			super(regEx, is, schema, options);
			_nextMap = null;
			_indexColumn = null;
			
			_indexColumn =  getIndexColumn(schema);
			_mergeColumns = getMergeColumns(schema);			
			_columns = getColumnNames(schema);
			
			if (_columns == null || _columns.size() == 0) {
			    if (log.isErrorEnabled())
				log.error("Missing attribute columnNames");
				throw new ConnectorException("Missing attribute columnNames");
			}
		}
		
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
			Map<String, Object> nextObject = null;
			
			//Initialize the value that we are going to look for when to 
			// merge or fire again
			String lastIndexValue = null;
			if (_nextMap != null)
				lastIndexValue = (String)_nextMap.get(_indexColumn);
			
			while (_lines.hasNext()) {
				List<String> line = _lines.next();
			    if (shouldFilterSimpleString(line)) continue;
			    Map<String, Object> map = buildMap(line, _columns);
			    if (shouldFilter(map)) {
				    map = null;
				    continue;
			    }	

			    String indexValue = (String)map.get(_indexColumn);
			    if (indexValue == null) {
				if (log.isDebugEnabled())
				    log.debug("Value for " + _indexColumn + " was not found, skipping...");
				continue;
			    }
			    
				// Initialize with values for this object
				if (lastIndexValue == null) {
					_nextMap = map;
					lastIndexValue = indexValue;
					continue;
				}

			    
				// we now have two different records
				if (lastIndexValue.compareTo(indexValue) != 0) {
					nextObject = _nextMap;
					_nextMap = map;
					break;
				}
				else {
					_nextMap = mergeMaps(getSchema(), _nextMap, map, _mergeColumns);
					_merged++;
				}
			}
			
			if (nextObject == null && _nextMap != null) {
				nextObject = _nextMap;
				_nextMap = null;				
			}
			
			return nextObject;
		}
	}
	
	public class RegExUnSortedMultiLinedIterator extends RegExSortedMultiLinedIterator {
		Iterator<Map<String, Object>> _cacheIterator = null;
		
		public RegExUnSortedMultiLinedIterator(String regEx, InputStream is, Schema schema, Map<String,Object> opts) throws GeneralException, ConnectorException {
			super(regEx, is, schema, opts);
		}
		
		
		@SuppressWarnings("unchecked")
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
			if (_cacheIterator == null) {
				Collection<Map<String, Object>> unsortedObjects = null;
				
				Map<String, Map<String, Object>> cache = buildCache();
				if (cache != null) {
					unsortedObjects = cache.values();
				}
				
				if (unsortedObjects != null) {
					_cacheIterator = unsortedObjects.iterator();
				}
			}
			
			Map<String, Object> next = null;
			
			if (_cacheIterator != null && _cacheIterator.hasNext()) {
				next = _cacheIterator.next();
			}

			return next;
		}

		
		private Map<String, Map<String, Object>> buildCache() throws ConnectorException, GeneralException {
			Map<String, Map<String, Object>> cache = new HashMap<String, Map<String, Object>>();
			
			while (_lines.hasNext()) {
				List<String> line = _lines.next();
				_processed++;
				this.printProgress();
			    if (shouldFilterSimpleString(line)) continue;
			    Map<String, Object> map = buildMap(line, _columns);
			    if (shouldFilter(map)) {
				    map = null;
				    continue;
			    }	
			    
			    String indexValue = (String)map.get(_indexColumn);
			    if (indexValue == null) {
				if (log.isDebugEnabled())
				    log.debug("Value for " + _indexColumn + "was not found, skipping...");
				continue;
			    }
				
				Map<String, Object> obj = cache.get(indexValue);
				if (obj != null) {
					Map<String, Object> merged = mergeMaps(getSchema(), obj, map, _mergeColumns);
					cache.put(indexValue, merged);
				} else {
					cache.put(indexValue, map);					
				}
			}
			
			return cache;
		}
	}
	
	public static synchronized void clearDataCache() {
		if (_dataCaches != null)
			_dataCaches.clear();
	}
	
	private String getCacheKey() throws ConnectorException {
		String cacheKey = null;
		Application app = getApplication();
		if (app == null) {
		    if (log.isErrorEnabled())
			log.error("Application is required and was null.");
			throw new ConnectorException("Application is required and was null.");
		}
		
		cacheKey = app.getName();
		return cacheKey;
	}
	
	private DataCache getDataCache(Schema schema, CloseableIterator<ResourceObject> iterator) throws ConnectorException {
		synchronized (CyberArk.class) {
		if (_dataCaches == null)
			_dataCaches = new HashMap<String, Map<String,DataCache>>();
		
		String cacheKey = getCacheKey();
		Map<String, DataCache> typeCache = _dataCaches.get(cacheKey);
		
		if (typeCache == null) typeCache = new HashMap<String, DataCache>();
		
		DataCache cache = typeCache.get(schema.getObjectType());
		if (cache == null) {
			cache = new DataCache(iterator, getAttributes());
			typeCache.put(schema.getObjectType(), cache);
			_dataCaches.put(cacheKey, typeCache);
		}
		
		return cache;
		}
	}
	
	private static class DataCache {
		private Map<String, ResourceObject> _cache;
		private CloseableIterator<ResourceObject> _iterator;
		
		public DataCache(CloseableIterator<ResourceObject> iterator, Attributes<String, Object> attrs) throws ConnectorException {
			_iterator = iterator;
			_cache = new HashMap<String, ResourceObject>();
			buildCache();
		}
		
		public ResourceObject getObject(String id) throws ConnectorException {
			ResourceObject ro = null;
			if (_cache != null) {
				ro = _cache.get(id);
			}
			return ro;
		}
		
		private void buildCache() throws ConnectorException {
			// One time pull / build the cache
			log.debug("building memory cache");
			_cache = new HashMap<String, ResourceObject>();
			if (_iterator != null) {
				while (_iterator.hasNext()) {
					ResourceObject ro = (ResourceObject)_iterator.next();
					_cache.put(ro.getIdentity(), ro);
				}
			}	
			log.debug("building memory cache COMPLETE!");
		}
	}

	/**
	 * Iterates the objects of a single partition.
	 */
	public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {

		if (partition == null) {
			if (log.isErrorEnabled())
				log.error("Partition is null!");
			throw new ConnectorException("Partition is null!");
		}

		String objectType= partition.getObjectType();
		if (objectType == null) 
			objectType= "account";

		Schema schema = getSchema(objectType);
		CloseableIterator<ResourceObject> source;
		try {
			source = getIterator(getStream(schema), schema, null);
		} catch (GeneralException e) {
			if (log.isErrorEnabled())
				log.error("Error getting source iterator during iteration of partition.");
			throw new ConnectorException("Error getting source iterator during iteration of partition.");
		}
		return new PartitionIterator(source, partition);
	}
	
	/**
	 * Called from the partition system
	 * expects a List<Partition>
	 * 
	 * Will read all objects and divide the objects up into
	 * the resulting amount of partitions.
	 */
	public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount,
			Filter filter, Map<String, Object> ops) throws ConnectorException {

		List<Partition> partitions = null;
		Schema schema = getSchema(objectType);

		//Determine the Partition Mode
		String mode = null;
		if (isGroup(schema)) {
			mode = (String)getSchemaConfig(getSchema(objectType), "partitionMode", false);
		} else {
			mode = (String)getSchemaConfig(getSchema(objectType), "partitionMode", true);		
		}
			
		boolean auto = true;
		int forcedSize = -1;
		if (Util.nullSafeCompareTo(mode, "manual") == 0) {
			auto = false;
			String forcedSizeStr = null;

			if (isGroup(schema)) {
				forcedSizeStr = (String)getSchemaConfig(getSchema(objectType), CONFIG_PARTITION_OBJECT_COUNT, false);
			} else {
				forcedSizeStr = (String)getSchemaConfig(getSchema(objectType), CONFIG_PARTITION_OBJECT_COUNT, true);
			}
				
			if (forcedSizeStr != null) {
				forcedSize = Util.atoi(forcedSizeStr);
				if (forcedSize < 1) {
					log.warn("Partition object size was set to 0, defaulting to 1");
					forcedSize = 1;
				}
			}
		}
		
		Map<String, Object> options = new HashMap<String, Object>();
		CloseableIterator<ResourceObject> it = iterateObjects(objectType, filter, options);
		PartitionCalculator calc = new PartitionCalculator(objectType, suggestedPartitionCount, forcedSize, ops, it);
		calc.analyze();
		partitions = calc.getPartitions(auto);
		return partitions;
	}

	/**
	 * Simple utility that counts the objects of an iterator and
	 * divides them into the desired number of partitions.
	 */
	private class PartitionCalculator {
		int suggestedPartitionCount;
		// When not in auto mode, what is the partition size that we are going
		// to use of partitioning.
		int forcedPartitionObjectSize; 
		@SuppressWarnings("unused")
		Map<String, Object> ops;
		CloseableIterator<ResourceObject> it;
		int totalCount;
		String objectType;
		
		public PartitionCalculator(String type, int suggestPartitionCount, int forcedSize, Map<String, Object> options, CloseableIterator<ResourceObject> iterator) {
			if (suggestPartitionCount <= 0) {
				this.suggestedPartitionCount = 10;
			} else {
				this.suggestedPartitionCount = suggestPartitionCount;
			}
			ops = options;
			it = iterator;
			objectType = type;
			if (forcedSize != -1) {
				if (forcedSize < 1) {
				    log.warn("Forced partition size was less then one. " + forcedSize);
					this.forcedPartitionObjectSize = 1;
				} else {
					this.forcedPartitionObjectSize = forcedSize;
				}
			}
		}
		
		public void analyze() throws ConnectorException {
			try {
				if (it != null) {
					while (it.hasNext()) {
						it.next();
						totalCount++;
					}
				} 
			}finally {
				if (it != null) {
					it.close();
					it = null;
				}
			}
		}
		
		public List<Partition> getPartitions(boolean auto) {
			List<Partition> partitions = new ArrayList<Partition>();
			int leftOvers = 0;
			
			if (totalCount > 0) {
				int numberOfPartitions = suggestedPartitionCount;
				int numberOfObjectsPerPartition =-1;
				
				if (auto) {
					if (totalCount < numberOfPartitions) {
						numberOfPartitions = calculatePartitionCount(numberOfPartitions);				
					}
					
					numberOfObjectsPerPartition = totalCount / numberOfPartitions;
					leftOvers = totalCount % numberOfPartitions;
				} else {
					// We are using the configured forced size.
					// Want to calculate the number of partitions, based
					// on the desired number of objects per partition. 
					if (forcedPartitionObjectSize < 1) {
					    log.warn("Forced partition size was less then one, defaulting to 1. [" + forcedPartitionObjectSize + "]");
						forcedPartitionObjectSize = 1;
					}
					numberOfObjectsPerPartition = forcedPartitionObjectSize; 
					
					// All objects could fit into a forced defined object count
					if (totalCount < numberOfObjectsPerPartition) {
						numberOfObjectsPerPartition = totalCount;
					}
					
					numberOfPartitions = totalCount / numberOfObjectsPerPartition;
					if (numberOfPartitions < 1) {
						numberOfPartitions = 1;
					}

					// can all objects be scooped up in the partitions
					// identified by the desired size ? if not we will
					// add another partition calculate the leftovers
					int handled = numberOfObjectsPerPartition * numberOfPartitions;					
					if (handled < totalCount) {
						leftOvers = totalCount - handled;
						if (leftOvers > 0) numberOfPartitions++;
					}
				}

				int start = 0;
				int end = 0;
				int lastPartionSize = numberOfObjectsPerPartition;
				for(int i = 0; i < numberOfPartitions; i++) {
					if(i > 0) 
						start += lastPartionSize;
					end = end + numberOfObjectsPerPartition;
					
					if (auto && leftOvers > 0) {
						end++;
						leftOvers--;
					} else if (!auto && leftOvers > 0 && i == (numberOfPartitions-1)) {
						//Last partition in a forced partition Strategy
						end = start + leftOvers;
					}
					
					lastPartionSize = end - start;
					Attributes<String, Object> attrs = new Attributes<String, Object>();
					attrs.put(ATT_START_OBJECT,start);
					attrs.put(ATT_END_OBJECT, end);
					if (_fileStats != null) {
						attrs.putAll(_fileStats);
					}
					
					Partition partition = new Partition();
					partition.setName(getPartitionName(start, end));
					partition.setSize(lastPartionSize);
					partition.setAttributes(attrs);
					partitions.add(partition);
					partition.setObjectType(objectType);
				}
			}
			
			return Util.size(partitions) > 0 ? partitions : null;
		}
		
		private String getPartitionName(int start, int end) {
			String type = objectType;
			if (objectType == null) 
				type = "account";
			return Util.capitalize(type) + "s " + (start + 1) + " to " + end;
		}
		
		private int calculatePartitionCount(int initial) {
			int partitionSize = 0;
			
			while (partitionSize == 0) {
				if (totalCount < initial) {
					initial--;
				} else {
					partitionSize = initial;
				}
			}
			return partitionSize;
		}
	}
		
	// Used to build partitions
	protected class PartitionIterator implements CloseableIterator<ResourceObject> {
		CloseableIterator<ResourceObject> sourceIterator;
		Partition partition;
		int start;
		int end;
		int current;
		
		@SuppressWarnings("unused")
		private PartitionIterator() {
			current = 0;
			start = 0;
			end = 0;
		}
		
		public PartitionIterator(CloseableIterator<ResourceObject> source, Partition partitionConfig) {
			this();
			
			sourceIterator = source;
			partition = partitionConfig;
			start = partition.getInteger(ATT_START_OBJECT);
			end = partition.getInteger(ATT_END_OBJECT);
			
			if (sourceIterator == null) {
			    if (log.isErrorEnabled())
				log.error("Null iterator unable to partition.");
				throw new RuntimeException("Null iterator unable to partition.");
			}
			
			validate();
			fastForward();
		}
		
		
		private void validate() {
			// Is this the same file that we created the partitions from?
			// Unless overridden lets make sure the Last Modified date hasn't changed.
			if (!getBooleanAttribute("disablePartitionValidation") && _fileStats != null) {
				Date lastModDate = (Date)_fileStats.get("lastModDate");
				if (lastModDate != null && (lastModDate.compareTo((Date)partition.getAttribute("lastModDate")) != 0)) {
				    if (log.isErrorEnabled())
					log.error("Last modified date has changed during partitioning.");
					throw new RuntimeException("Last modified date has changed during partitioning.");
				}
			}
		}

		private void fastForward() {
			if (start <= 0) return;			
			
			while (current < start && sourceIterator.hasNext()) {
				sourceIterator.next();
				current++;
			}
		}
		
		public boolean hasNext() {
			if (sourceIterator.hasNext() && ((current++) < end)) {
				return true;
			}
			return false;
		}

		public ResourceObject next() {
			return sourceIterator.next();
		}

		public void close() {
			if (sourceIterator != null) {
				sourceIterator.close();
				sourceIterator = null;
			}
		}		
	}
}
