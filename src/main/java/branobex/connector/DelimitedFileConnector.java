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
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.search.MapMatcher;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.RFC4180LineIterator;
import branobex.tools.RFC4180LineParser;
import branobex.tools.RegExStreamParser;
import branobex.tools.Util;

/**
 * This connector will parse a delimited file and aggregate the data into either Group objects or generic objects represented 
 * by the schema.
 * 
 * If this is going to work with groups, the application's schema must have a group attribute and that attribute value must 
 * equal the type of schema.
 * 
 * The schema's identityAttribute must equal the name of the column in which the account or group names are stored in the document.
 */
public class DelimitedFileConnector extends AbstractFileBasedConnector
{

	private static Log log = LogFactory.getLog(DelimitedFileConnector.class);

	private static final String DEFAULT_APPLICATION_OBJECT_TYPE = "group";

	/**
	 * Constant for the connectors type
	 */
	public static final String CONNECTOR_TYPE = "DelimitedFile";

	/**
	 * Internal constants:
	 */

	public static final String CONFIG_FILENAME = "file";
	public static final String CONFIG_USE_CACHE = "useMemoryCache";
	public static final String CONFIG_DELIMITER = "delimiter";
	public static final String CONFIG_REGEX = "regularExpression";
	public static final String CONFIG_REGEX_MULTILINED_MODE = "regExMultiLineMode";
	public static final String CONFIG_HAS_HEADER = "hasHeader";
	public static final String CONFIG_COLUMN_NAMES = "columnNames";
	public static final String CONFIG_FILTER = "filterString";
	public static final String CONFIG_FILTER_EMPTY_RECORDS = "filterEmptyRecords";
	public static final String CONFIG_SIMPLE_SEARCH_STRING = "simpleSearchString";
	public static final String CONFIG_MERGE_ROWS = "mergeRows";
	public static final String CONFIG_MERGE_COLUMNS = "mergeColumns";
	public static final String CONFIG_IS_CASE_INSENSITIVE_MERGE = "isCaseInsensitiveMerge";
	public static final String CONFIG_INDEX_COLUMN = "indexColumn";
	public static final String CONFIG_IS_SORTED = "isSortedByIndexColumn";
	public static final String CONFIG_LINES_TO_SKIP = "numberOfLinesToSkip";
	public static final String CONFIG_COLUMN_LENGTH_STRICT = "stopIfLineHasWrongColumnLength";
	public static final String CONFIG_IGNORE_QUOTES = "ignoreQuotes";
	public static final String OPTION_CLEAR_CACHE = "clearCache";
	public static final String CONFIG_COMMENT_CHARACTER = "commentCharacter";
	public static final String CONFIG_FILE_DESTINATION = "fileDestination";
    public static final String CONFIG_PARSE_TYPE = "parseType"; 
    public static final String CONFIG_DELIMITED_PARSE_TYPE = "delimited"; 
    public static final String CONFIG_REGEXP_PARSE_TYPE = "regexp"; 
	
	public static final String CONFIG_PRE_ITERATE_RULE = "preIterateRule";
	public static final String CONFIG_POST_ITERATE_RULE = "postIterateRule";
	public static final String CONFIG_FILE_ENCODING = "fileEncoding";

	public static final String CONFIG_SPACE = " ";

	/** Flag that defines whether or not aggregation occurred 
	 *  although that isn't a 100% guarantee that aggregation
	 *  actually did occur, if this flag is set to true
	 *  aggregation certainly did occur.
	 * */
	public boolean isAggregation = false;

	/** In memory cache of data to help with getObjects or any operation that
	 * 	requires iterating over the whole data set (ie. for each account lookup
	 * 	in a text file.)  The top level layer is keyed by the application name,
	 * 	the second layer by the object type.
	 * */
	public static Map<String, Map<String, DataCache>> _dataCaches;

	/** Number of partitions calculated for a particular application
	 * so that we can process partition requests appropriately
	 * */
	private static Map<String, Integer> _patitions = new HashMap<String, Integer>();

	/** Simple counter used to keep track of how many partitions for a particular
	 * application have been executed so that we can process partition requests
	 * appropriately
	 */
	private static Map<String, Integer> _patitionsIndex = new HashMap<String, Integer>();

	/** Simple way to keep track of which applications have already run the preIterateRule **/
	private static Map<String, Boolean> _runPreIteraterule = new HashMap<String, Boolean>();

	// partition related attributes
	/**
	 * Static variables used in the map of partition attributes.
	 */
	private static final String ATT_START_OBJECT = "startObject";
	private static final String ATT_END_OBJECT = "endObject";

	/**
	 * Manual only configuration values
	 */
	public static final String CONFIG_PARTITION_OBJECT_COUNT = "partitionObjectCount";

	/**
	 * Public constructor.
	 * 
	 * @param application
	 */
	public DelimitedFileConnector(Application application)
	{
		super(application);
	}

	public String getConnectorType()
	{
		return CONNECTOR_TYPE;
	}

	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options) throws ConnectorException
	{

		Schema schema = getSchema(objectType);
		CloseableIterator<ResourceObject> iterator = null;

		String applicationName = getApplication().getName();
		// The flag is seeded as false so that getStream runs the pre-iterate rule. getStream also
		// treats a missing entry as not yet run.
		if (!_runPreIteraterule.containsKey(applicationName))
		{
			_runPreIteraterule.put(applicationName, false);
		}

		InputStream stream = null;
		try
		{
			stream = getStream(schema);
			iterator = getIterator(stream, schema, options);
		}
		catch (GeneralException ge)
		{
			throw new ConnectorException(ge);
		}
		finally
		{
			if (iterator == null)
			{
				closeStream(stream);
			}
		}
		return iterator;
	}

	/**
	 * The getObject implementation will either get a ResourceObject from
	 * a cached data set or it will attempt to open the input stream and
	 * iterate on the data in order to get the desired object.
	 */
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException
	{

		ResourceObject object = null;
		if (options == null)
		{
			options = new HashMap();
		}
		Schema schema = getSchema(objectType);
		if (schema == null)
		{
			throw new SchemaNotDefinedException(new Message(
					"err_msg_delimited_schema_not_found", objectType)
					.toString());
		}
		CloseableIterator<ResourceObject> iterator = null;
		InputStream stream = null;
		try
		{
			stream = getStream(schema);
			iterator = getIterator(stream, schema, options);
			boolean useCache = getBooleanAttribute(CONFIG_USE_CACHE);
			if (!useCache)
			{
				// Linear search for the object:
				while (iterator.hasNext())
				{
					ResourceObject obj = iterator.next();
					String id = obj.getIdentity();
					// The first record with a matching identity wins. The scan stops there, and
					// the iterator is closed in the finally block.
					if (Util.nullSafeCompareTo(identity, id) == 0)
					{
						object = obj;
						break;
					}
				}
			}
			else
			{
				String clearCache = (String) options.get(OPTION_CLEAR_CACHE);
				boolean shouldClear = Util.atob(clearCache);
				// clearCache drops the cached objects of every object type for this application.
				// They are then rebuilt from the iterator opened above.
				if (shouldClear)
				{
					log
							.debug("Clearing cache, options has clearCache flag enabled.");
					String cacheKey = getCacheKey();
					synchronized (DelimitedFileConnector.class)
					{
						if (_dataCaches != null)
						{
							_dataCaches.remove(cacheKey);
						}
					}
				}
				// Build up a memory cache and lookup by identity:
				DataCache cache = getDataCache(schema, iterator);

				// The cache is built once per application and object type, from the first iterator
				// passed in. Later calls reuse it without rereading the data, although a new
				// iterator is still opened and closed each time. The object is cloned so a caller
				// cannot change the cached copy.
				ResourceObject obj = cache.getObject(identity);
				if (obj != null)
				{
					object = (ResourceObject) obj.clone();
				}
			}
			if (object == null)
			{
				throw new ObjectNotFoundException("Object : " + identity
						+ " of type: " + objectType + " does not exist.");
			}
		}
		catch (GeneralException ge)
		{
			throw new ConnectorException(ge);
		}
		catch (CloneNotSupportedException cloneError)
		{
			object = null;
			throw new ConnectorException(cloneError);
		}
		finally
		{
			if (iterator != null)
			{
				iterator.close();
			}
			else
			{
				closeStream(stream);
			}
		}
		return object;
	}

	/**
	 * Construct an iterator from the InputStream.
	 * 
	 * @param stream
	 * @return
	 * @throws GeneralException
	 * @throws ConnectorException 
	 */
	@SuppressWarnings("unchecked")
	protected CloseableIterator<ResourceObject> getIterator(InputStream stream,
			Schema schema, Map<String, Object> options) throws GeneralException,
			ConnectorException
	{

		Character delimiter = getDelimiter(schema);
		FileContentsIterator fci = null;

		String regEx = (String) getSchemaConfig(schema, CONFIG_REGEX);
		String parseType = (String) getSchemaConfig(schema, CONFIG_PARSE_TYPE);
		
		/**
		 * If there is a known parseType the constructor is used according to that type 
		 */		
        if (Util.isNotNullOrEmpty(parseType) && parseType.equals(CONFIG_DELIMITED_PARSE_TYPE)) {
	        // An explicit parse type does not fall back to the other setting. "delimited" requires
	        // a delimiter and "regexp" requires a regular expression.
	        if (delimiter != null) {
	            fci = new DelimitedContentsIterator(delimiter, stream, schema, options);
	        } 
	        else {
	        	throw new ConnectorException(new Message("err_msg_delimited_found_empty_parsing_text", parseType));
	        }
        }
        else if (Util.isNotNullOrEmpty(parseType) && parseType.equals(CONFIG_REGEXP_PARSE_TYPE)) {
            boolean mergeNecessary = mergeRows(schema);

            if (Util.isNotNullOrEmpty(regEx) && fci == null) {
                if (mergeNecessary) {
                    // isDataSorted defaults to true, so merging without isSortedByIndexColumn uses
                    // the sorted iterator, which merges only adjacent rows with equal index
                    // values.
                    if (isDataSorted(schema)) {
                    	fci = new RegExSortedMultiLinedIterator(regEx, stream, schema, options);
                    }
                    else {
                    	fci = new RegExUnSortedMultiLinedIterator(regEx, stream, schema, options);
                    }
                }
                else {
                    fci = new RegExSingleLinedIterator(regEx, stream, schema, options);
                }
            }
            else {
            	throw new ConnectorException(new Message("err_msg_delimited_found_empty_parsing_text", parseType));
            }
        }
        else {
        	/**
        	 *  Parsing delimited or regular expression according to which parsing text the schema defines
        	 */
        	
        	if (log.isWarnEnabled()) {
        		log.warn("If parsetype is not specified, iterate based on the parsing text");
        	}
            
            // With no parse type set, a delimiter takes precedence over a regular expression when
            // both are configured.
            if (delimiter != null) {
                fci = new DelimitedContentsIterator(delimiter, stream, schema, options);
            }
            else if (Util.isNotNullOrEmpty(regEx)) {
                boolean mergeNecessary = mergeRows(schema);

                if (mergeNecessary) {
                    if (isDataSorted(schema)) {
                    	fci = new RegExSortedMultiLinedIterator(regEx, stream, schema, options);
                    }
                    else {
                    	fci = new RegExUnSortedMultiLinedIterator(regEx, stream, schema, options);
                    }
                }
                else {
                    fci = new RegExSingleLinedIterator(regEx, stream, schema, options);
                }
            }
            else {
            	throw new ConnectorException(new Message("err_msg_parse_text_type_empty"));
            } 
        }                

        return fci;
	}

	/**
	 * This method will attempt to connect to the datasource and sequentially
	 * iterate over a data set. If an exception occurs, the error message is
	 * wrapped with some notes about the likely cause and thrown back to the
	 * consumer.
	 */
	public void testConfiguration()
			throws ConnectionFailedException, ConnectorException
	{
		String objectType = "account";
		boolean iteratedOne = false;

		// This test always uses the account type. Without a schema a bare one is used, so the data
		// can still be parsed.
		Schema schema = getSchema(objectType, false);
		// Even if the schema is null, add a dummy schema so we
		// attempting parsing the data set:
		if (schema == null)
		{
			schema = new Schema(objectType, objectType);
		}
		CloseableIterator<ResourceObject> iterator = null;
		InputStream stream = null;
		try
		{
			// Attempt to obtain the data set:
			stream = getStream(schema);
			// getIterator() throws exceptions for problems with the setup, etc.
			iterator = getIterator(stream, schema, null);
			if (iterator == null)
			{
				throw new Exception(new Message(
						"err_msg_delimited_iterator_is_null").toString());
			}
			else if (iterator.hasNext())
			{
				ResourceObject obj = iterator.next();
				if (obj == null)
				{
					throw new ConnectorException(new Message(
							"err_msg_delimited_object_is_null"));
				}
				else
				{
					iteratedOne = true;
				}
			}
			// Only the first record is read, and an empty data set counts as a failure.
			if (iteratedOne == false)
			{
				// An empty data set fails the test.
				throw new ConnectorException(new Message(
						"err_msg_delimited_object_is_empty"));
			}

		}
		catch (Throwable t)
		{
			// A non-null stream means the data was reached, so the failure came from setup or
			// parsing. The message then adds hints about missing schema settings.
			if (null != stream)
			{
				Schema appSchema = getSchema(objectType, false);
				StringBuilder builder = new StringBuilder(new Message(
						"err_msg_delimited_iterate_failure").toString()
						+ CONFIG_SPACE);

				if (appSchema == null)
				{
					builder.append(new Message("err_msg_delimited_schema_not_defined") +
							CONFIG_SPACE);
				}
				else 
				{
					if (appSchema.getIdentityAttribute() == null) 
					{
						builder.append(new Message("err_msg_delimited_identity_attribute_not_defined")
								+ CONFIG_SPACE);
					}
					if (Util.size(appSchema.getAttributes()) == 0)
					{
						builder.append(new Message("err_msg_delimited_attributes_not_defined") + CONFIG_SPACE);
					}
				}
				builder.append(new Message("err_msg_delimited_connector_exception", t));
				throw new ConnectorException(builder.toString());
			}
			else
			{
				// Attempt to figure out the error and include debug message:
				throw new ConnectorException(new Message(
						"err_msg_delimited_retrieve_stream_error").toString() + CONFIG_SPACE +
						new Message("err_msg_delimited_connector_exception", t).toString());
			}
		}
		finally
		{
			// When an iterator exists its close handles cleanup; the stream is closed directly
			// only when no iterator was built.
			if (iterator != null)
			{
				iterator.close();
			}
			else if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
					if (log.isErrorEnabled())
					{
						log.error("Exception closing stream after test: "
								+ e.getMessage(), e);
					}
				}
			}
		}

	}

	/**
	 * This method will return true if the schema contains the group attribute
	 * 
	 * @param schema
	 * @return boolean
	 */
	public boolean isGroupSchema(Schema schema)
	{
		Application app = getApplication();
		if (app == null || schema == null)
		{
			return false;
		}
		return app.getGroupAttribute(schema.getObjectType()) != null;
	}

	public List<AttributeDefinition> getDefaultAttributes()
	{

		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		AttributeDefinition delimiter = new AttributeDefinition(CONFIG_DELIMITER,
				"string",
				"Specify a delimiter which will be used to split the file content into tokens "
						+ "using the parsing rules defined in RFC4180. You must specify either this option "
						+ "or the "
						+ CONFIG_REGEX
						+ " option."
		);
		config.add(delimiter);
		config.add(duplicateInNamespace(delimiter));

		AttributeDefinition regex = new AttributeDefinition(
				CONFIG_REGEX,
				"string",
				"Regular expression that will be used to "
						+ "split the file contents into into tokens. You must specify either this "
						+ "option or the " + CONFIG_DELIMITER + " option.");
		config.add(regex);
		config.add(duplicateInNamespace(regex));

		AttributeDefinition regexMulti = new AttributeDefinition(CONFIG_REGEX_MULTILINED_MODE,
				"boolean",
				"When using "
						+ CONFIG_REGEX
						+ " select this option to enable regexp's "
						+ "multi-line mode when the data "
						+ "in the file spans more then one line.",
				false);
		config.add(regexMulti);
		config.add(duplicateInNamespace(regexMulti));

		AttributeDefinition hasHeader = new AttributeDefinition(CONFIG_HAS_HEADER,
				"boolean",
				"Select this option if the "
						+ "delimited file has a header. It has two purposes. First, if "
						+ "enabled this option will skip the first line in the file and "
						+ "will not include it in the dataset. Additionally, if there isn't "
						+ "a list of columNames configiured on the application, it will read and "
						+ "use the column names from the first line of the file.");
		config.add(hasHeader);
		config.add(duplicateInNamespace(hasHeader));

		AttributeDefinition linesToSkip = new AttributeDefinition(
				CONFIG_LINES_TO_SKIP,
				"int",
				"If "
						+ CONFIG_HAS_HEADER
						+ " mode is enabled the first line will be skipped, AND then the specified "
						+ "number of lines will be skipped.  If " + CONFIG_HAS_HEADER
						+ " is NOT enabled then just the number of lines will be skipped.");
		config.add(linesToSkip);
		config.add(duplicateInNamespace(linesToSkip));

		AttributeDefinition commentCharacter = new AttributeDefinition(
				CONFIG_COMMENT_CHARACTER,
				"string",
				"Allows a string to be specified and if any line in the data file starts with that value, "
						+ "it will be skipped. The name implies a single character can only be entered, "
						+ "but the connector supports any sequence of characters.");
		config.add(commentCharacter);
		config.add(duplicateInNamespace(commentCharacter));

		config.add(new AttributeDefinition("buildMapRule",
				"string",
				"A rule that will be called for each row in the datafile, the "
						+ "rule will convert the string tokens from the data file and "
						+ "to a Map representation. The default behavior builds a map with "
						+ "the contents keyed by the column name."));

		AttributeDefinition strictColumnLen = new AttributeDefinition(CONFIG_COLUMN_LENGTH_STRICT,
				"boolean",
				"If true, parsing will stop if there a line is encountered that"
						+ " does not match the number of columns listed on the application "
						+ "either by the first line or by the explicit column list.",
				false);
		config.add(strictColumnLen);
		config.add(duplicateInNamespace(strictColumnLen));

		List<AttributeDefinition> base = getBaseAttributes();
		config.addAll(base);
		List<AttributeDefinition> groupBase = addInNamespace(base);
		config.addAll(groupBase);

		List<AttributeDefinition> merge = getMergeAttributess();
		config.addAll(merge);
		List<AttributeDefinition> groupMerge = addInNamespace(merge);
		config.addAll(groupMerge);

		return config;
	}

	protected List<AttributeDefinition> getMergeAttributess()
	{

		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition(CONFIG_MERGE_ROWS,
				"boolean",
				"If the data for an identity " + "spans multiple lines and has to be merged, select this option."));

		config.add(new AttributeDefinition(CONFIG_IS_CASE_INSENSITIVE_MERGE,
				"boolean",
				"If we are merging and we want that to merge without regard to case."));
		config.add(new AttributeDefinition(CONFIG_INDEX_COLUMN,
				"string",
				"If merging rows, specify which column name stores the unique identifier."));

		config.add(new AttributeDefinition(CONFIG_IS_SORTED,
				"boolean",
				"If merging rows AND the data is sorted by the index column, select this option. "
						+ "Sorting the data by the specified index column will help increase performance."));

		AttributeDefinition colNames = new AttributeDefinition(
				CONFIG_COLUMN_NAMES,
				"string",
				"Column names and order as they are listed in the input file");
		colNames.setMultiValued(true);
		config.add(colNames);

		AttributeDefinition mergeColNames = new AttributeDefinition(
				CONFIG_MERGE_COLUMNS,
				"string",
				"If merging rows, configure which rows "
						+ "should be merged.  You can further customize which rows are merged "
						+ "by specifying a merge map rule, to do the merging.");
		mergeColNames.setMultiValued(true);
		config.add(mergeColNames);

		config.add(new AttributeDefinition("mergeMapsRule",
				"string",
				"A rule that will be called for each row that have "
						+ "matching index columns. The rule will recieve the exising map along with the newly"
						+ " parsed map.  The default behavior builds a combined Map using the original object "
						+ "and mergings attributes specified in the mergeAttributes config item."));
		return config;
	}

	/**
	 * This method returns a list of attributes defined for this connector that
	 * should be part of application or schema.
	 * 
	 * @return List<AttributeDefinition> list of base attributes.
	 */
	public List<AttributeDefinition> getBaseAttributes()
	{

		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		config.add(new AttributeDefinition("filetransport",
				"string",
				"Which file transport should "
						+ "be used when retrieving files from this application. "
						+ "(local, scp, ftp)", true,
				"local"));

		config.add(new AttributeDefinition("host",
				"string",
				"If using ftp or scp enter the name of "
						+ "host from which the file can be transfered."));

		config.add(new AttributeDefinition("transportUser",
				"string",
				"User to authenticate "
						+ "as when transporting files. NOTE: Only required for ftp and scp transports."));

		config.add(new AttributeDefinition("transportUserPassword",
				"secret", "User's password."));

		config.add(new AttributeDefinition(CONFIG_FILENAME,
				"string", "FileName"));

		config
				.add(new AttributeDefinition(
						CONFIG_FILE_ENCODING,
						"string",
						"The file encoding that should be used when readig the file, "
								+ "if left blank the default file.encoding will be used."));

		config.add(new AttributeDefinition(
				"mapToResourceObjectRule",
				"string",
				"A rule that will be called for each unique map created from the "
						+ "datafile, the rule should convert (potentially merged) "
						+ "Map object built from the data file to a ResourceObject. "
						+ "The default behavior builds a ResourceObject using the "
						+ "schema to build a resource object."));

		config.add(new AttributeDefinition(
				CONFIG_FILTER,
				"string",
				"String representation of the " 
				+"sailpint.object.Filter object which "
				+"can be used to filter certain lines from the data set."));


		config.add(new AttributeDefinition(
				CONFIG_FILTER_EMPTY_RECORDS,
				"boolean",
				"Option to allow filtering records empty records parsed from the data source. "
						+ "This is useful when the data will contain lines that contain only the delimeter.",
						false, true));

		config.add(new AttributeDefinition(CONFIG_PRE_ITERATE_RULE,
				"string",
				"Rule called before the iteration process begins.",
				false));

		config.add(new AttributeDefinition(CONFIG_POST_ITERATE_RULE,
				"string",
				"Rule called after the iteration process has completed.",
				false));

		config.add(new AttributeDefinition(
				"partitionMode",
				"string",
				"Partition Mode ( auto or manual )", false, "auto"));

		config.add(new AttributeDefinition(
				CONFIG_PARTITION_OBJECT_COUNT,
				"string",
				"Numner of objects per partition (Manual Mode Only)", false, null));

		return config;
	}

	protected List<AttributeDefinition> getPartitionConfigs()
	{

		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		config.add(new AttributeDefinition(
				"partitionMode",
				"string",
				"Partition Mode ( auto or manual )", false, "auto"));

		config.add(new AttributeDefinition(
				CONFIG_PARTITION_OBJECT_COUNT,
				"string",
				"Numner of objects per partition (Manual Mode Only)", false,
				null));
		return config;
	}

	/**
	 * We have no default schemas in this connector
	 */
	public List<Schema> getDefaultSchemas()
	{
		return null;
	}

	/**
	 * The DelimitedFileConnector supports retrieving the column names from the
	 * first line (header line) of the delimited file when no column names are
	 * configured.
	 * 
	 * @param objectType
	 * @param options
	 * @return the Schema that was discovered
	 * @throws ConnectorException
	 * 
	 */
	public Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException
	{

		Schema mockedUpSchema = new Schema(objectType, objectType);
		List<String> columnNames = getColumnNames(mockedUpSchema);
		// if the columnNames list is null or the hasHeader code is entered then get column names from
		// the body of the file
		if (Util.size(columnNames) == 0)
		{
			// Configured columnNames take precedence. The header is read only when none are
			// configured and hasHeader is set.
			boolean hasHeader = getBooleanAttribute("hasHeader");
			if (hasHeader)
			{
				InputStream stream = null;
				BufferedReader reader = null;

				try
				{
					String fileDestination = getFileDestination(mockedUpSchema);
					String fileName = getFileName(mockedUpSchema);

					// For a group schema without its own file setting, discovery returns null
					// instead of a schema.
					if (isGroupSchema(mockedUpSchema))
					{
						String groupFile = (String)getSchemaConfig(mockedUpSchema, CONFIG_FILENAME, false);
						if (groupFile == null)
						{
							// missing the group account schema
							return null;
						}
					}

					stream = getFileStream(fileName, fileDestination);
					if (stream == null)
					{
						throw new ConnectorException(new Message(
								"err_msg_delimited_filestream_error", fileName));
					}

					BufferedInputStream bis = new BufferedInputStream(stream);
					reader = createBufferedReader(bis);

					Character delimiter = getDelimiter(mockedUpSchema);
					if (delimiter == null)
					{
						throw new ConnectorException(
								new Message(
										"err_msg_delimited_delimiter_not_defined"));
					}

					columnNames = readColumnsFromHeader(
							new RFC4180LineParser(delimiter), reader);
				}
				catch (GeneralException ge)
				{
					throw new ConnectorException(ge);
				}
				finally
				{
					try
					{
						if (stream != null)
						{
							stream.close();
							stream = null;
						}
						if (reader != null)
						{
							reader.close();
							reader = null;
						}
					}
					catch (Exception e)
					{
						if (log.isErrorEnabled())
						{
							log.error("Error cleaning up file streams." + e.getMessage(), e);
						}
					}
				}
			}
			else
			{
				// header line not configured, unable to support
				// discovering columns
				throw new ConnectorException(
						new Message(
								"err_msg_delimited_header_column_error", objectType));
			}
		}
		return this.stringListToSchema(objectType, columnNames);
	}

	/**
	 * Return the features supported by this connector.
	 */
	public List<Application.Feature> getSupportedFeatures()
	{
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.DIRECT_PERMISSIONS);
		// NO_RANDOM_ACCESS: getObject reads the data from the start, or uses the memory cache,
		// instead of looking up a single record.
		features.add(Application.Feature.NO_RANDOM_ACCESS);
		features.add(Application.Feature.DISCOVER_SCHEMA);
		return features;
	}

	protected InputStream runPreIterateRule(Schema schema) throws GeneralException
	{

		InputStream is = null;
		String preRule = getStringAttribute(CONFIG_PRE_ITERATE_RULE);
		if (preRule != null)
		{
			Map<String, Object> ruleContext = new HashMap<String, Object>();
			ruleContext.put("application", getApplication());
			// The map is created if absent so the rule always gets a stats map to fill. The same
			// map is later copied into partition attributes and into the post-iterate stats.
			if (_fileStats == null)
			{
				_fileStats = new HashMap<String, Object>();
			}
			ruleContext.put("log", log);
			ruleContext.put("schema", schema);
			ruleContext.put("stats", _fileStats);
			Object ruleResult = runRule(preRule, ruleContext);
			// The rule may return null to keep the file stream; any result that is not an
			// InputStream is an error.
			if (ruleResult != null)
			{
				if (ruleResult instanceof InputStream)
				{
					is = (InputStream) ruleResult;
				}
				else
				{
					throw new GeneralException(
							"Cannot pass back a value that is not an InputStream!");
				}
			}

		}
		return is;
	}

	/**
	 * Converts a map to a resource object.
	 * 
	 * @param schema
	 * @param mergedObject
	 * @return ResourceObject
	 *
	 */
	public ResourceObject buildResourceObjectFromMap(Schema schema,Map<String, Object> mergedObject)
	{

		/**
		 * Get the attributes if not create a new one.
		 */
		Attributes<String, Object> config = getAttributes();
		if (config == null)
		{
			config = new Attributes<String, Object>();
		}
		// This runs only while the key has no value. It stores the names of the configured merge
		// columns, skipping blank ones, under dontTranformCsvsToListAttrs before the base class
		// builds the object.
		Object currentVal = config.get("dontTranformCsvsToListAttrs");
		if (currentVal == null)
		{
			List<String> dontTransform = null;
			try
			{
				List<String> mergeColumns = getMergeColumns(schema);
				if (Util.size(mergeColumns) > 0)
				{
					dontTransform = new ArrayList<String>();
					for (String attr : mergeColumns)
					{
						if (Util.getString(attr) != null)
						{
							dontTransform.add(attr);
						}
					}
				}
			}
			catch (ConnectorException ce)
			{
				// Rethrown unchecked because this method declares no checked exceptions.
				throw new RuntimeException(ce);
			}
			config.put("dontTranformCsvsToListAttrs", dontTransform);
		}
		return super.buildResourceObjectFromMap(schema, mergedObject);
	}

	/**
	 * Builds a map from the record and column names by
	 * trimming the values and putting the pieces into a map of the cols.
	 * 
	 * @param cols
	 * @param record
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> defaultBuildMap(List<String> cols,
			List<String> record)
	{
		return defaultBuildMap(cols, record, true);
	}

	/**
	 * Builds a map from the record and column names by
	 * optionally trimming the values and putting the pieces into a map of the cols.
	 * 
	 * @param cols
	 * @param record
	 * @param trimValues
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> defaultBuildMap(List<String> cols,
			List<String> record, boolean trimValues)
	{

		int i = 0;
		Map<String, Object> map = new HashMap<String, Object>();

		// Values are matched to columns by position. Values beyond the column list are ignored,
		// and columns without a value are left out. Emptiness is checked before trimming, so with
		// cols [a,b,c] and record ["x"," ",""] the map is {a="x", b=""}.
		for (String column : cols)
		{
			if (record.size() > i)
			{
				String value = record.get(i);
				if (value != null && value.length() > 0)
				{
					if (trimValues)
					{
						value = value.trim();
					}
					map.put(column, value);
				}
				else if (log.isDebugEnabled())
				{
					log.debug("Attribute [" + column + "] was null in file.");
				}
			}
			i++;
		}
		return map;
	}

	/**
	 * Gets a stream, optionally replaced by the one returned from the pre iterate rule
	 * 
	 * @param schema
	 * @return InputStream
	 * @throws ConnectorException
	 */
	private InputStream getStream(Schema schema) throws ConnectorException
	{

		String preRule = getStringAttribute(CONFIG_PRE_ITERATE_RULE);
		String file = (String) getSchemaConfig(schema, CONFIG_FILENAME);
		String applicationName = getApplication().getName();
		// Account doesn't have a file or it should be generated by the preRule.
		boolean preIterateGeneratedFile = preRule != null && file == null;

		// When a pre-iterate rule is configured and the schema names no file, the rule alone must
		// supply the stream. Otherwise the file is opened first, and a stream returned by the rule
		// replaces it.
		InputStream stream = null;
		try
		{
			if (!preIterateGeneratedFile)
			{
				String fileDestination = getFileDestination(schema);
				String fileName = getFileName(schema);

				stream = getFileStream(fileName, fileDestination);
				// The pre-iterate flag is cleared before throwing, so the next attempt runs the
				// rule again.
				if (stream == null)
				{
					//clean up models for traversing the iterator
					if (_runPreIteraterule.containsKey(applicationName))
					{
						_runPreIteraterule.remove(applicationName);
					}

					throw new ConnectorException(new Message(
							"err_msg_delimited_filestream_error", fileName));
				}
			}

			//If preIterate was not already executed
			InputStream alternateStream = null;
			Object preIterate = _runPreIteraterule.get(applicationName);
			// The rule runs at most once per application until the entry is removed. That happens
			// when the last iterator or partition closes, or when getting a stream fails. If the
			// rule throws, the catch below removes the entry and the next call runs it again.
			if (null == preIterate || !(Boolean)preIterate)
			{
				_runPreIteraterule.put(applicationName, true);
				alternateStream = runPreIterateRule(schema);
			}

			if (alternateStream != null)
			{
				try
				{
					// The file stream opened above is closed once the rule supplies its own
					// stream; a failure to close is only logged.
					if (stream != null)
					{
						stream.close();
					}
				}
				catch (IOException io)
				{
					if (log.isErrorEnabled())
					{
						log.error(
								"Error closing stream from data when attaching to alternate stream."
										+ io.getMessage(),
								io);
					}
				}
				stream = alternateStream;

			}

			if (stream == null)
			{
				//clean up models for traversing the iterator
				if (_runPreIteraterule.containsKey(applicationName))
				{
					_runPreIteraterule.remove(applicationName);
				}
				throw new ConnectorException(
						new Message("err_msg_delimited_no_stream_returned"));
			}
		}
		catch (GeneralException ge)
		{
			closeStream(stream);
			//clean up models for traversing the iterator
			if (_runPreIteraterule.containsKey(applicationName))
			{
				_runPreIteraterule.remove(applicationName);
			}
			throw new ConnectorException(ge);
		}
		return stream;
	}

	private void closeStream(InputStream stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException io)
			{
				if (log.isErrorEnabled())
				{
					log.error("Error closing stream." + io.getMessage(), io);
				}
			}
		}
	}

	/**
	 * Returns whether the applications configuration is a merge of the rows.
	 * 
	 * @param schema
	 * @return boolean
	 * @throws ConnectorException
	 */
	private boolean mergeRows(Schema schema) throws ConnectorException
	{

		boolean mergeRows = false;
		Object obj = getSchemaConfig(schema, CONFIG_MERGE_ROWS);
		if (obj != null)
		{
			mergeRows = Util.otob(obj);
		}
		return mergeRows;
	}

	/**
	 * Returns the configuration for the file destination
	 * from the schema.
	 * 
	 * @param schema
	 * @return String
	 * @throws ConnectorException
	 */
	public String getFileDestination(Schema schema) throws ConnectorException
	{

		return (String) getSchemaConfig(schema, CONFIG_FILE_DESTINATION);
	}

	/**
	 * Returns the configured Index column from the schema attributes
	 * 
	 * @param schema
	 * @return String index column value
	 * @throws ConnectorException
	 */
	private String getIndexColumn(Schema schema) throws ConnectorException
	{

		String indexColumn = (String) getSchemaConfig(schema, CONFIG_INDEX_COLUMN);
		if (indexColumn == null)
		{
			throw new ConnectorException(
					new Message("err_msg_delimited_index_column_is_null"));
		}
		return indexColumn;
	}

	/**
	 * Returns the configured filterString from the schema
	 * @param schema
	 * @return
	 * @throws ConnectorException
	 */
	private String getFilterString(Schema schema) throws ConnectorException
	{
		return (String) getSchemaConfig(schema, CONFIG_FILTER);
	}

	/**
	 * Returns the merge column configuration list from the schema.
	 * 
	 * @param schema
	 * @return List<String>
	 * @throws ConnectorException
	 */
	private List<String> getMergeColumns(Schema schema)
			throws ConnectorException
	{

		List<String> mergeColumns = (List<String>) getSchemaConfig(schema,
				CONFIG_MERGE_COLUMNS);
		return mergeColumns;
	}

	/**
	 * Returns the numberOfLinestoSkip configuration from the schema.
	 * 
	 * @param schema
	 * @return int
	 * @throws ConnectorException
	 */
	private int getNumberOfLinestoSkip(Schema schema)
			throws ConnectorException
	{
		int num = 0;
		Object obj = getSchemaConfig(schema, CONFIG_LINES_TO_SKIP);
		if (obj != null)
		{
			num = Util.atoi(obj.toString());
		}
		return num;
	}

	/**
	 * Returns whether we are merging inensitively
	 * 
	 * @param schema
	 * @return boolean
	 * @throws ConnectorException
	 */
	private boolean isCaseInsensitiveMerge(Schema schema)
			throws ConnectorException
	{
		boolean caseInsensitive = false;
		Object obj = getSchemaConfig(schema,
				CONFIG_IS_CASE_INSENSITIVE_MERGE);
		if (obj != null)
		{
			caseInsensitive = Util.otob(obj);
		}
		return caseInsensitive;
	}

	/**
	 * Returns whether we are merging sorted data.
	 * 
	 * @param schema
	 * @return boolean
	 * @throws ConnectorException
	 */
	private boolean isDataSorted(Schema schema) throws ConnectorException
	{

		// This defaults to true when unset, so the unsorted handling, which loads every row into
		// memory, has to be asked for explicitly.
		boolean dataIsSorted = true;
		Object obj = getSchemaConfig(schema, CONFIG_IS_SORTED);
		if (obj != null)
		{
			dataIsSorted = Util.otob(obj);
		}
		return dataIsSorted;
	}

	/**
	 * Returns the configured column names for the data set.
	 * 
	 * @param schema
	 * @return List<String> column names
	 * 
	 * @throws ConnectorException
	 */
	public List<String> getColumnNames(Schema schema)
			throws ConnectorException
	{
		List<String> columnNames = (List<String>) getSchemaConfig(schema,
				CONFIG_COLUMN_NAMES);
		return columnNames;
	}

	/**
	 * Returns the configured file name.
	 * 
	 * @param schema
	 * @return String filename
	 * @throws ConnectorException
	 */
	public String getFileName(Schema schema) throws ConnectorException
	{
		return (String) getRequiredSchemaConfig(schema, CONFIG_FILENAME);
	}

	/**
	 * Returns a string representing the comment character.
	 * Comments are lines that start with the specified characters that
	 * will not be part of the dataset
	 * 
	 * @param schema
	 * @return
	 * @throws ConnectorException
	 */
	public String getCommentCharacter(Schema schema) throws ConnectorException
	{
		return (String) getSchemaConfig(schema, CONFIG_COMMENT_CHARACTER);
	}

	/**
	 * Returns whether to filter empty records
	 * 
	 * @param schema
	 * @return
	 * @throws ConnectorException
	 */
	public boolean filterEmptyRecords(Schema schema) throws ConnectorException
	{

		// Empty records are filtered unless the option is explicitly false.
		boolean filter = true;
		Object obj = getSchemaConfig(schema, CONFIG_FILTER_EMPTY_RECORDS);
		if (obj != null)
		{
			filter = Util.otob(obj);
		}
		return filter;
	}

	/**
	 * Creates a buffered reader using the configured file encoding
	 * 
	 * @param bis
	 * @return BufferedReader
	 * @throws ConnectorException
	 * 
	 */
	public BufferedReader createBufferedReader(BufferedInputStream bis)
			throws ConnectorException
	{
		BufferedReader reader = null;
		String encoding = getStringAttribute(CONFIG_FILE_ENCODING);
		// Without fileEncoding, InputStreamReader uses the platform default charset.
		if (encoding != null)
		{
			try
			{
				reader = new BufferedReader(new InputStreamReader(bis,
						encoding));
			}
			catch (UnsupportedEncodingException ue)
			{
				throw new ConnectorException(ue);
			}

		}
		else
		{
			reader = new BufferedReader(new InputStreamReader(bis));
		}
		return reader;
	}

	/** readColumnsFromHeader will read the header line of the delimited file,
	 *  which contains the column names separated by the delimiter
	 *  configured at the application level.
	 *  @param parser
	 *  @param buffer
	 *  @return List<String> cols
	 *  @throws ConnectorException
	 **/
	protected List<String> readColumnsFromHeader(
			RFC4180LineParser parser, BufferedReader buffer)
			throws ConnectorException
	{

		List<String> columns = new ArrayList<String>();

		// read the first line of the stream, and parse out the
		// column names.
		try
		{
			String header = buffer.readLine();
			ArrayList<String> parsedCols = parser.parseLine(header);
			if (Util.size(parsedCols) > 0)
			{
				// Trim each of the column names:
				for (String col : parsedCols)
				{
					if (col != null)
					{
						columns.add(col.trim());
					}
					else
					{
						columns.add(col);
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new ConnectorException(new Message("err_msg_delimited_header_error").toString() + 
					CONFIG_SPACE
					+ new Message("err_msg_delimited_connector_exception", e.toString()).toString());
		}

		// Returns null rather than an empty list when the header yields no columns; callers check
		// the size.
		return columns.size() > 0 ? columns : null;
	}

	/**
	 * Returns the delimiter configured for the schema
	 * 
	 * @param schema
	 * @return delimiter (in the form of a Character value)
	 * @throws ConnectorException
	 */
	protected Character getDelimiter(Schema schema) throws ConnectorException
	{

		// Get the delimiter from the schema:
		Character delimiter = null;
		String delimiterStr = (String) getSchemaConfig(schema, CONFIG_DELIMITER);
		if (Util.getString(delimiterStr) != null)
		{
			if (delimiterStr.length() > 1)
			{

				if (delimiterStr.startsWith("\\u"))
				{

					delimiter = (char) Integer.parseInt(delimiterStr.substring(2), 16);
					log.debug("delimiter was more then one character and "
							+ "started with \\u treating it as a unicode character.");
				}
				else
				{
					throw new ConnectorException(
							new Message(
									"err_msg_delimited_delimiter_is_not_correct"));
				}
			}
			else if (delimiterStr.length() == 1)
			{
				delimiter = delimiterStr.charAt(0);
			}
		}
		return delimiter;
	}

	/**
	 * The private utility method used to mark all group schema attributes as
	 * part the group namespace
	 * 
	 * @param defs
	 * @return List<AttributeDefinition> configuration attributes listed
	 */
	private List<AttributeDefinition> addInNamespace(List<AttributeDefinition> defs)
	{

		List<AttributeDefinition> allDefs = new ArrayList<AttributeDefinition>();
		if (Util.size(defs) > 0)
		{
			for (AttributeDefinition def : defs)
			{
				allDefs.add(this.duplicateInNamespace(def));
			}
		}
		return allDefs;
	}

	/** 
	 * This is the default implementation of a dupilcating an attribute definition 
	 * in the group namespace 
	 * @param def
	 * @return AttributeDefinition
	 **/
	private AttributeDefinition duplicateInNamespace(AttributeDefinition def)
	{
		return this.duplicateInNamespace(def, "group");
	}

	/** 
	 * This is the method that actually does the duplication
	 * 
	 * @param def
	 * @param namespace
	 * @return AttributeDefinition
	 **/
	private AttributeDefinition duplicateInNamespace(AttributeDefinition def,
			String namespace)
	{
		AttributeDefinition groupAttrDef = new AttributeDefinition();
		groupAttrDef.assimilate(def);
		// For example, "delimiter" becomes "group.delimiter", so group schemas get their own copy
		// of each setting.
		groupAttrDef.setName(namespace + "." + def.getInternalOrName());
		return groupAttrDef;
	}

	/**
	 * FileContentIterator is an abstract class used to isolate basic differences
	 * between various processing methods.
	 */
	public abstract class FileContentsIterator extends
			AbstractObjectIterator<ResourceObject>
	{

		// Attributes and options we optionally pick-up:
		protected Attributes<String, Object> _options;

		// Column names parsed from the file or provided in configuration:
		protected List<String> _columns;
		protected String _simpleSearchString;
		
		// Generic filter object which can be used to compile 
		// out certain lines from the data set:
		protected Filter _objectFilter;

		// The next matching element:
		protected ResourceObject _next;
		BufferedInputStream _bis;

		private MapMatcher _matcher;

		protected boolean _filterEmptyRecords;

		protected boolean _iteratedToEnd;

		// State that can be used across rows to handle state:
		protected Map<String, Object> _state = new HashMap<String, Object>();

		// Variables used for instrumenting logging:
		protected long _returned; // Number of rows returned.
		protected long _processed; // Number of rows processed.
		protected long _merged; // Number of rows merged.
		protected Date _blockStart = new Date(); // track how long it takes for every 1000 rows.

		public FileContentsIterator(InputStream is, Schema schema,
				Map<String, Object> options) throws ConnectorException
		{
			super(schema);

			_objectFilter = null;
			_simpleSearchString = null;
			_next = null;
			_returned = 0;
			_merged = 0;
			_processed = 0;

			if (options != null)
			{
				_options = new Attributes<String, Object>(options);
			}
			else
			{
				_options = new Attributes<String, Object>();
			}

			// An already buffered stream is reused as is instead of being wrapped again.
			if (is instanceof BufferedInputStream)
			{
				_bis = (BufferedInputStream) is;
			}
			else
			{
				_bis = new BufferedInputStream(is);
			}

			_columns = getColumnNames(schema);
			_simpleSearchString = getStringAttribute(CONFIG_SIMPLE_SEARCH_STRING);
			
			String filterString = getFilterString(schema);
			if (filterString != null && filterString.length() > 0)
			{
				_objectFilter = Filter.compile(filterString);
			}
			_filterEmptyRecords = filterEmptyRecords(schema);
		}

		/**
		 * This method will attempt to pre fetch a
		 * valid record from the data set
		 */
		@Override
		synchronized public boolean hasNext()
		{
			boolean hasNext = false;
			try
			{
				// Each call reads and converts one more record into _next, so hasNext must be
				// called exactly once before each next. Calling it twice in a row skips a record.
				// Checked exceptions are rethrown unchecked because Iterator.hasNext cannot
				// declare them.
				Map<String, Object> map = getNextCompleteRecord();
				if (map != null)
				{
					_processed++;
					printProgress();

					_next = buildResourceObjectFromMap(getSchema(), map);
					if (_next != null)
					{
						hasNext = true;
						if (log.isDebugEnabled())
						{
							log.debug("Next Record" + _next.toXml());
						}
					}
				}
			}
			catch (ConnectorException ce)
			{
				throw new RuntimeException(ce);
			}
			catch (GeneralException ge)
			{
				throw new RuntimeException(ge);
			}
			if (!hasNext)
			{
				// Reaching the end marks the connector as having aggregated, which lets close run
				// the post-iterate rule.
				isAggregation = true;
				if (log.isDebugEnabled())
				{
					log.debug("Returned [" + _returned + "]");
					log.debug("Merged [" + _merged + "]");
					log.debug("Processed [" + _processed + "]");
				}
			}
			return hasNext;
		}

		/**
		 * This method filters empty maps (when configured) and maps
		 * matching the configured filter.
		 * 
		 * @param map
		 * @return boolean True if there was a match
		 * @throws GeneralException
		 */
		public boolean shouldFilter(Map<String, Object> map)
				throws GeneralException
		{

			if (map != null)
			{
				// An empty map means no column had a non-empty value, since defaultBuildMap leaves
				// those out.
				if (map.size() == 0 && _filterEmptyRecords)
				{
					if (log.isDebugEnabled())
					{
						log
								.debug("Filtering empty record. Encountered a map with no keys");
					}
					return true;
				}
			}
			
			if (_objectFilter == null)
			{
				return false;
			}
			
			if (_matcher == null)
			{
				_matcher = new MapMatcher(_objectFilter);
			}
			if (map != null)
			{
				// The filter removes matching records; records that do not match are kept.
				if (_matcher.matches(map))
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Look at the CONFIG_SIMPLE_SEARCH_STRING value and see
		 * if we should filter this line, should the actual filters
		 * be applied.
		 * 
		 * @param line
		 * @return boolean Should this line be filtered.
		 */
		protected boolean shouldFilterSimpleString(List<String> line)
		{

			if (_simpleSearchString != null)
			{
				// List.contains compares whole tokens, so a line is kept only when one token
				// equals the search string exactly. A match inside a token does not count.
				if (!line.contains(_simpleSearchString))
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public ResourceObject next()
		{

			if (_next == null)
			{
				throw new NoSuchElementException("No more matching elements");
			}
			_returned++;
			return _next;

		}

		/**
		 * Returns the next complete record, handling the merging
		 * of rows where configured.
		 * 
		 * @return the complete record
		 * @throws ConnectorException 
		 * @throws GeneralException 
		 */
		public abstract Map<String, Object> getNextCompleteRecord()
				throws ConnectorException, GeneralException;

		public Map<String, Object> buildMap(List<String> record,
				List<String> cols) throws GeneralException, ConnectorException
		{

			Map<String, Object> map = null;

			String buildRule = getStringAttribute("buildMapRule");
			// Do the build map as in the rule version
			if (buildRule != null)
			{
				// The rule always receives non-null lists. It must return a Map, or the record
				// fails with a ConnectorException.
				if (record == null)
				{
					record = new ArrayList<String>();
				}
				if (cols == null)
				{
					cols = new ArrayList<String>();
				}

				Map<String, Object> ruleContext = new HashMap<String, Object>();
				ruleContext.put("application", getApplication());
				ruleContext.put("schema", getSchema());
				ruleContext.put("state", _state);
				ruleContext.put("record", record);
				ruleContext.put("cols", cols);

				Object ruleResult = null;
				ruleResult = DelimitedFileConnector.this
						.runRule(buildRule, ruleContext);

				if (!(ruleResult instanceof Map))
				{
					throw new ConnectorException(
							new Message(
									"err_msg_delimited_build_rule_error"));
				}
				map = (Map<String, Object>) ruleResult;
			}
			else
			{
				map = DelimitedFileConnector.defaultBuildMap(cols, record);
			}
			return map;
		}

		@Override
		public void close()
		{
			/**
			 * If there are partitions, the shared state is only cleaned up
			 * and the post iterate rule only run once the last partition closes.
			 */

			DelimitedFileConnector.this.closeResources();

			// _state is shared by buildMapRule calls across rows and is discarded here.
			if (_state != null)
			{
				_state.clear();
				_state = null;
			}
			int totalPartition = 0;
			int index = 0;
			String applicationName = getApplication().getName();
			synchronized (_patitionsIndex)
			{
				if (null != _patitions.get(applicationName))
				{
					totalPartition = _patitions.get(applicationName);
				}
				if (null != _patitionsIndex.get(applicationName))
				{
					index = _patitionsIndex.get(applicationName) + 1;
					_patitionsIndex.put(applicationName, index);
				}
				else
				{
					_patitionsIndex.put(applicationName, 0);
				}

				// Partition bookkeeping. getIteratorPartitions stores the partition count before it
				// closes its own counting iterator, so that close seeds the index at 0. Each partition
				// close then adds one. With 3 partitions the closes give indexes 0, 1, 2 and 3, and
				// only the last one clears the shared per-application maps and may run the
				// post-iterate rule. When no partition count is recorded, every close cleans up.
				if (totalPartition == 0 || totalPartition == index)
				{
					//clean up models for traversing the iterator
					_patitions.remove(applicationName);
					_patitionsIndex.remove(applicationName);
					_runPreIteraterule.remove(applicationName);
					if (isAggregation)
					{
						runPostIterateRule();
					}
				}
				else
				{
					log.debug("did not iterate to end post iterate rule not executed.");
				}
			}
		}

		protected void runPostIterateRule()
		{
			try
			{
				String postRule = getStringAttribute(CONFIG_POST_ITERATE_RULE);
				if (postRule != null)
				{
					Map<String, Object> ruleContext = new HashMap<String, Object>();
					ruleContext.put("application", getApplication());

					ruleContext.put("log", log);
					ruleContext.put("schema", getSchema());
					// The rule receives a copy of the file stats plus objectsIterated and
					// columnNames, so it cannot alter _fileStats. Rule failures are only logged,
					// so close always finishes.
					Map<String, Object> stats = new HashMap<String, Object>();
					if (_fileStats != null)
					{
						stats.putAll(_fileStats);
					}
					stats.put("objectsIterated", _processed);
					stats.put("columnNames", _columns);
					ruleContext.put("stats", stats);

					runRule(postRule, ruleContext);
				}
			}
			catch (GeneralException ge)
			{
				if (log.isErrorEnabled())
				{
					log.error(
							"Unable to execute post iterate rule!"
									+ ge.getMessage(), ge);
				}
			}
		}

		/**
		 * As logging goes, it will only output text once for every 1000
		 * records.
		 */
		protected void printProgress()
		{

			if (log.isInfoEnabled())
			{
				try
				{
					// _processed is incremented before this check, so the first message appears at
					// record 1000 and then every 1000 after.
					if (_processed % 1000 == 0)
					{
						log.info("Processing/Merging " + _processed + " "
								+ Util.computeDifference(_blockStart, new Date()));
						_blockStart = new Date();
					}
				}
				catch (GeneralException ge)
				{
					log.error(ge.getMessage(),ge);
				}
			}
		}
		/**
		 * Skips the lines in the stream for the desired amount 
		 * indicated in the config
		 * @param schema
		 * @param reader
		 * @throws ConnectorException
		 */
		protected void skipLines(Schema schema,BufferedReader reader) throws ConnectorException
		{
			int i = getNumberOfLinestoSkip(schema);
			if (i > 0)
			{
				AbstractFileBasedConnector.skipLines(reader, i);
			}
		}
		
		/**
		 * Each call wraps _bis in a new BufferedReader, which reads ahead. Call it only once per
		 * iterator, or the second reader misses data already buffered by the first.
		 */
		public BufferedReader getBufferedReader() throws ConnectorException {
			return createBufferedReader(_bis);
		}
	}

	/**
	 * The DelimitedContentsIterator uses the RFC4180LineParser to parse a
	 * delimited file and support the merging of rows.
	 * 
	 */
	public class DelimitedContentsIterator extends FileContentsIterator
	{

		private List<String> _mergeColumns;
		private String _indexColumn;

		private RFC4180LineIterator _lineIterator;
		private RFC4180LineParser _parser;
		private int _columnLen;

		private char _delimiter;

		private String _lastLine = null;
		private Map<String, Object> _lastMap = null;
		private boolean _sorted;
		private Iterator<Map<String, Object>> _cacheIterator;
		private String _commentCharacter;

		/**
		 * Public constructor.
		 * 
		 * @param delimiter
		 * @param is
		 * @param schema
		 * @param options
		 * @throws ConnectorException
		 */
		public DelimitedContentsIterator(char delimiter, InputStream is,
				Schema schema, Map<String, Object> options) throws ConnectorException
		{
			super(is, schema, options);
			_delimiter = delimiter;
			_sorted = isDataSorted(schema);

			boolean ignoreQuotes = Util.otob(getSchemaConfig(schema, CONFIG_IGNORE_QUOTES));
			_parser = new RFC4180LineParser(_delimiter);
			if (ignoreQuotes)
			{
				_parser.setIgnoreQuotes(ignoreQuotes);
			}
			BufferedReader buffer = getBufferedReader();
			boolean hasHeader = Util.otob(getSchemaConfig(schema,
					CONFIG_HAS_HEADER));
			if (hasHeader)
			{
				// The header line is consumed here even when columnNames is configured, so it
				// never becomes data. The configured names then replace the ones read from it.
				_columns = readColumnsFromHeader(_parser, buffer);
			}

			// The columnNames config option will override anything
			// found from the header.
			List<String> definedColumns = getColumnNames(schema);
			if (Util.size(definedColumns) > 0)
			{
				_columns = definedColumns;
			}
			if (Util.size(_columns) == 0)
			{
				throw new ConnectorException(
						new Message(
								"err_msg_delimited_missing_attribute_columnnames"));
			}
			// _columns is non-empty at this point. The column count lets the parser tolerate short
			// lines or, in strict mode, stop on a line of the wrong length.
			_columnLen = (_columns != null) ? _columns.size() : -1;
			_parser.setNumberOfColumns(_columnLen);

			boolean beStrict = getBooleanAttribute(CONFIG_COLUMN_LENGTH_STRICT);
			if (!beStrict)
			{
				_parser.tolerateMissingColumns(true);
			}
			else
			{
				_parser.tolerateMissingColumns(false);
			}
			// The order matters because header, skipped lines and line iterator all share one
			// reader. numberOfLinesToSkip counts from the line after the header.
			skipLines(schema, buffer);
			_lineIterator = new RFC4180LineIterator(buffer);

			if (ignoreQuotes)
			{
				_lineIterator.setIgnoreQuotes(ignoreQuotes);
			}
			if (mergeRows(schema))
			{
				_mergeColumns = getMergeColumns(schema);
				// The index column is required only when merge columns are configured. Without
				// them _indexColumn stays null and getNextCompleteRecord streams the rows.
				if (_mergeColumns != null)
				{
					_indexColumn = getIndexColumn(schema);
				}
			}
			_commentCharacter = getCommentCharacter(schema);

		}

		private String getNextLine() throws IOException
		{
			String next = null;
			// This gives one line of pushback: a line saved in _lastLine is returned once before
			// reading resumes from the file.
			if (_lastLine != null)
			{
				next = _lastLine;
				_lastLine = null;
			}
			else
			{
				next = _lineIterator.readLine();
			}
			return next;
		}

		private boolean startsWithComment(String line)
		{

			if (_commentCharacter != null && line != null)
			{
				if (line.startsWith(_commentCharacter))
				{
					return true;
				}
			}
			return false;
		}

		private boolean shouldFilterRawLine(String line)
		{

			if (line != null)
			{
				// The comment prefix may be any string, and whitespace-only lines count as empty
				// records.
				if (startsWithComment(line) ||
						(_filterEmptyRecords && line.trim().length() == 0))
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * The main method. This is responsible for getting the next element from
		 * the iterator, handling the merging of maps, etc.
		 * 
		 * @param schema
		 * @return Map<String, Object> a map
		 * @throws ConnectorException
		 */
		public Map<String, Object> assembleObject(Schema schema)
				throws ConnectorException
		{

			Map<String, Object> map = null;

			boolean mergeRows = mergeRows(schema);
			boolean keepStats = getBooleanAttribute("keepStats");
			try
			{
				if (!mergeRows)
				{

					String rawLine = null;
					while ((rawLine = _lineIterator.readLine()) != null)
					{
						if (shouldFilterRawLine(rawLine))
						{
							continue;
						}
						List<String> line = _parser.parseLine(rawLine);
						map = buildMap(line, _columns);
						if (!shouldFilter(map))
						{
							return map;
						}
						else
						{
							map = null;
						}
					}
				}
				else
				{

					List<String> mergeColumns = getMergeColumns(schema);
					String rawLine = null;
					while ((rawLine = getNextLine()) != null)
					{
						if (shouldFilterRawLine(rawLine))
						{
							continue;
						}
						Date started = new Date();
						if (keepStats)
						{
							if (log.isInfoEnabled())
							{
								log.info("Gotback Next Result:"
										+ Util.computeDifference(new Date(),
												new Date()));
							}
						}
						List<String> line = _parser.parseLine(rawLine);

						if (this.shouldFilterSimpleString(line))
						{
							continue;
						}
						// This branch handles the first row of a record and is reached only when
						// nothing is carried over from the previous call.
						if (map == null && _lastMap == null)
						{
							map = buildMap(line, _columns);
							if (shouldFilter(map))
							{
								map = null;
								continue;
							}
							if (keepStats)
							{
								if (log.isInfoEnabled())
								{
									log.info("InitialBuildMapTook : "
											+ Util.computeDifference(started,
													new Date()));
								}
							}
						}
						else if (_lastMap != null)
						{
							// Resume with the map that ended the previous record
							map = _lastMap;
							// The raw line just read is the one saved in _lastLine by the previous
							// call. It is consumed here without building a new map, because its
							// map was already built and filtered when it ended the previous
							// record.
							_lastMap = null;
							continue;
						}
						else
						{
							Map<String, Object> map2 = buildMap(line, _columns);
							if (shouldFilter(map2))
							{
								map2 = null;
								// Filtering this record, but dont quit yet.
								continue;
							}

							if (keepStats)
							{
								if (log.isInfoEnabled())
								{
									log.info("NestedbuildMap: "
											+ Util.computeDifference(started,
													new Date()));
									started = new Date();
								}
							}
							// The maps would be in the row (using merging
							// indexes)
							if (rowInScope(map, map2))
							{
								// The new row joins the current record only when every index
								// column matches. Otherwise the current record is returned above
								// and the new row starts the next one.
								map = mergeMaps(schema, map, map2, mergeColumns);
								if (keepStats)
								{
									if (log.isInfoEnabled())
									{
										log.info("MergeProcessTook"
												+ Util.computeDifference(started,
														new Date()));
									}
								}
							}
							else
							{
								// remember where we were so we can continue from
								// there next round
								_lastLine = rawLine;
								// The row that broke the run is kept twice: as raw text, which
								// getNextLine replays on the next call, and as its built map,
								// which becomes the first row of the next record.
								_lastMap = map2;
								if (keepStats)
								{
									if (log.isInfoEnabled())
									{
										log.info("Goback To Previous Took:"
												+ Util.computeDifference(started,
														new Date()));
									}
								}
								return map;
							}
						}
						if (keepStats)
						{
							if (log.isInfoEnabled())
							{
								log
										.info("About to fetch next, if there are any..."
												+ Util.computeDifference(
														new Date(), new Date()));
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				throw new ConnectorException(e);
			}
			catch (GeneralException ge)
			{
				throw new ConnectorException(ge);
			}
			return map;
		}

		/**
		 * Utility helper method that will loop over the index columns
		 * used for merging rows, as long as all of them have matching
		 * values the rows will be merged.
		 * 
		 * @param existing
		 * @param map
		 * @return boolean
		 * @throws ConnectorException
		 */
		private boolean rowInScope(Map<String, Object> existing,
				Map<String, Object> map) throws ConnectorException
		{

			int matches = 0;
			int numIndexes = 0;
			// Split the comma separated string into a list of column names:
			String indexColumnStr = getIndexColumn(getSchema());
			// The index column setting may list several names separated by commas, e.g. "id,type".
			// Each one must have a value in both maps, or a ConnectorException is thrown, and all
			// must match. With case-insensitive merge on, "A1" and "a1" match; with it off they
			// start separate records.
			List<String> indexColumns = Util.csvToList(indexColumnStr);
			if (indexColumns != null)
			{
				numIndexes = indexColumns.size();
				for (String index : indexColumns)
				{
					Object obj = map.get(index);
					if (obj == null)
					{
						throw new ConnectorException(
								new Message(
										"err_msg_delimited_new_obj_index_value_is_null",
										index));
					}
					Object existingObj = existing.get(index);
					if (existingObj == null)
					{
						throw new ConnectorException(
								new Message(
										"err_msg_delimited_existing_obj_index_value_is_null",
										index));
					}

					String existingStrValue = Util.otos(existingObj);
					String strValue = Util.otos(obj);
					if (strValue.compareTo(existingStrValue) == 0)
					{
						matches++;
					}
					else if ((isCaseInsensitiveMerge(getSchema()))
							&& (strValue.compareToIgnoreCase(existingStrValue) == 0))
					{
						matches++;
					}
					else
					{
						if (log.isDebugEnabled())
						{
							log.debug("Index value for [" + index
									+ "] didn't match." + existingStrValue + " "
									+ strValue);
						}
						break;
					}
				}
			}
			boolean inScope = false;
			// If no index columns are listed, numIndexes stays 0 and rows never merge.
			if (numIndexes > 0 && (numIndexes == matches))
			{
				inScope = true;
			}
			return inScope;
		}

		/**
		 * The main method. This is responsible for getting the next element from
		 * the iterator, handling the merging of maps, etc.
		 * 
		 * @return Map<String, Object> the next object
		 * @throws ConnectorException
		 */
		public Map<String, Object> getNextCompleteRecord()
				throws ConnectorException, GeneralException
		{

			Map<String, Object> next = null;
			// Rows are streamed when the data is sorted or no index column is set. The constructor
			// reads the index column only when mergeRows is on and merge columns are configured.
			// Unsorted merging reads the whole file into memory on the first call.
			if (_sorted || _indexColumn == null)
			{
				// Simplest approach where the data is sorted
				// or there is nothing to merge.
				next = assembleObject(getSchema());
			}
			else if (_indexColumn != null)
			{
				if (_cacheIterator == null)
				{
					Collection<Map<String, Object>> unsortedObjects = null;

					// Unsorted data is merged in memory before iterating.
					Map<String, Map<String, Object>> cache = buildCache();
					// buildCache consumes the entire stream before the first record is returned.
					// Records then come out in HashMap order, not file order.
					if (cache != null)
					{
						unsortedObjects = cache.values();
					}
					if (unsortedObjects != null)
					{
						_cacheIterator = unsortedObjects.iterator();
					}
				}
				if (_cacheIterator != null && _cacheIterator.hasNext())
				{
					next = _cacheIterator.next();
				}
			}
			return next;
		}

		/**
		 * Builds a in memory cache of unique maps based on "index" column values
		 * 
		 * @return Map<String,Map<String,Object>>
		 * @throws ConnectorException 
		 * @throws GeneralException 
		 */
		private Map<String, Map<String, Object>> buildCache()
				throws ConnectorException, GeneralException
		{

			Map<String, Map<String, Object>> cache = new HashMap<String, Map<String, Object>>();
			try
			{
				String rawLine = null;
				while ((rawLine = _lineIterator.readLine()) != null)
				{
					if (shouldFilterRawLine(rawLine))
					{
						continue;
					}
					List<String> line = _parser.parseLine(rawLine);
					_processed++;
					printProgress();
					Map<String, Object> map = buildMap(line, _columns);

					if (shouldFilter(map))
					{
						map = null;
						continue;
					}

					// Rows are keyed by the exact value of the configured index column, and rows
					// lacking it are dropped rather than returned. When a value repeats, the row
					// is merged into the map already stored for it.
					String indexValue = (String) map.get(_indexColumn);
					if (indexValue == null)
					{
						if (log.isDebugEnabled())
						{
							log.debug("Value for " + _indexColumn
									+ "was not found, skipping...");
						}
						continue;
					}
					// Try to get the object from the cache, if there is a hit
					// merge
					// with the existing object
					Map<String, Object> obj = cache.get(indexValue);
					if (obj != null)
					{
						Map<String, Object> merged = mergeMaps(getSchema(),
								obj, map, _mergeColumns);
						cache.put(indexValue, merged);
					}
					else
					{
						// Otherwise, add a new one.
						// this is the first time it was put in...
						cache.put(indexValue, map);
					}
				}
			}
			catch (IOException io)
			{
				throw new ConnectorException(io);
			}
			return cache;
		}

		public void close()
		{
			if (_lineIterator != null)
			{
				_lineIterator.close();
				_lineIterator = null;
			}
			super.close();
		}
	}

	/**
	 * Utilizes the regular expression parser to read independent lines without
	 * merges
	 */
	public class RegExSingleLinedIterator extends FileContentsIterator
	{

		private RegExStreamParser _parser;
		protected Map<String, Object> _nextMap;
		protected CloseableIterator<List<String>> _lines = null;

		/**
		 * The constructor
		 * 
		 * @param regEx
		 * @param is
		 * @param schema
		 * @param options
		 * @throws ConnectorException
		 */
		public RegExSingleLinedIterator(String regEx, InputStream is,
				Schema schema, Map<String, Object> options) throws ConnectorException
		{
			super(is, schema, options);
			_nextMap = null;
			_parser = null;
			try
			{

				_parser = new RegExStreamParser(getBufferedReader(), regEx);
				boolean multiLineMode = getBooleanAttribute(CONFIG_REGEX_MULTILINED_MODE);
				_parser.setMultiLinedMode(multiLineMode);
				// The skip count and multi-line mode come from the application attributes, not
				// from the schema config.
				int linesToSkip = getIntAttribute(CONFIG_LINES_TO_SKIP);
				if (linesToSkip > 0)
				{
					_parser.setNumLinesToSkip(linesToSkip);
				}
				_lines = _parser.getTokenIterator();
			}
			catch (GeneralException e)
			{
				throw new ConnectorException(e);
			}
		}

		/**
		 * The main method. This is responsible for getting the next element from
		 * the iterator.
		 * 
		 * @return Map<String, Object> the record
		 * @throws ConnectorException
		 */
		public Map<String, Object> getNextCompleteRecord()
				throws ConnectorException, GeneralException
		{

			Map<String, Object> nextObject = null;
			// Loop over the results...
			while (_lines.hasNext())
			{
				List<String> line = _lines.next();
				if (shouldFilterSimpleString(line))
				{
					continue;
				}
				Map<String, Object> map = buildMap(line, _columns);

				if (shouldFilter(map))
				{
					map = null;
					continue;
				}
				if (map != null)
				{
					nextObject = map;
					break;
				}
			}
			return nextObject;
		}

		public void close()
		{
			if (_lines != null)
			{
				_lines.close();
				_lines = null;
			}
			super.close();
		}
	}

	/**
	 * Regular expression mult iline parser for sorted data.
	 */
	public class RegExSortedMultiLinedIterator extends RegExSingleLinedIterator
	{

		protected List<String> _mergeColumns;
		protected String _indexColumn;

		/**
		 * Public constructor.
		 * 
		 * @param regEx
		 * @param is
		 * @param schema
		 * @param options
		 * @throws GeneralException
		 * @throws ConnectorException
		 */
		public RegExSortedMultiLinedIterator(String regEx, InputStream is,
				Schema schema, Map<String, Object> options) throws GeneralException,
				ConnectorException
		{
			super(regEx, is, schema, options);

			_nextMap = null;
			_indexColumn = null;
			_indexColumn = getIndexColumn(schema);
			_mergeColumns = getMergeColumns(schema);
			_columns = getColumnNames(schema);

			// The regex iterators read no header, so merging requires explicit columnNames.
			if (_columns == null || _columns.size() == 0)
			{
				throw new ConnectorException(new Message("err_msg_delimited_missing_attribute_columnnames"));
			}
		}

		/**
		 * The main method. This is responsible for getting the next element from
		 * the iterator, handling the merging of maps, etc.
		 * 
		 * @return Map<String, Object> the record
		 * @throws ConnectorException
		 */
		public Map<String, Object> getNextCompleteRecord()
				throws ConnectorException, GeneralException
		{

			// With index values a, a, b, the first call merges both a rows, holds b in _nextMap
			// and returns the a record. The second call finds no more lines and returns b through
			// the block at the end.
			Map<String, Object> nextObject = null;
			String lastIndexValue = null;

			// _nextMap carries the first row of the following record between calls, so its index
			// value starts the comparison.
			if (_nextMap != null)
			{
				lastIndexValue = (String) _nextMap.get(_indexColumn);
			}
			
			// Loop over the results...
			while (_lines.hasNext())
			{
				List<String> line = _lines.next();
				if (shouldFilterSimpleString(line))
				{
					continue;
				}
				Map<String, Object> map = buildMap(line, _columns);

				if (shouldFilter(map))
				{
					map = null;
					continue;
				}
				String indexValue = (String) map.get(_indexColumn);
				if (indexValue == null)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Value for " + _indexColumn
								+ " was not found, skipping...");
					}
					continue;
				}

				// Index values are compared exactly; the case-insensitive merge setting is not
				// used here. Rows without an index value were skipped above.
				if (lastIndexValue == null)
				{
					_nextMap = map;
					lastIndexValue = indexValue;
				}
				else
				{
					// Need to see if this line goes with the previous line,
					// it will if they both have the same index column.
					if (lastIndexValue.compareTo(indexValue) != 0)
					{

						// This is the next unique one, so the
						// previous record is complete.
						nextObject = _nextMap;
						_nextMap = map;
						break;
					}
					else
					{
						_nextMap = mergeMaps(getSchema(), _nextMap, map,
								_mergeColumns);
						_merged++;
					}
				}
			}
			// The last one was sitting around so give it back.
			if (nextObject == null && _nextMap != null)
			{
				nextObject = _nextMap;
				_nextMap = null;
			}
			return nextObject;
		}
	}

	/**
	 * Regular expression parser for unsorted data.
	 */
	public class RegExUnSortedMultiLinedIterator extends
			RegExSortedMultiLinedIterator
	{

		Iterator<Map<String, Object>> _cacheIterator = null;

		public RegExUnSortedMultiLinedIterator(String regEx, InputStream is,
				Schema schema, Map<String, Object> opts) throws GeneralException,
				ConnectorException
		{
			super(regEx, is, schema, opts);
		}

		/**
		 * The main method. This is responsible for getting the next element from
		 * the iterator, handling the merging of maps, etc.
		 * 
		 * @return Map<String, Object> the record
		 * @throws ConnectorException 
		 */
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException
		{

			if (_cacheIterator == null)
			{
				Collection<Map<String, Object>> unsortedObjects = null;
				Map<String, Map<String, Object>> cache = buildCache();
				if (cache != null)
				{
					unsortedObjects = cache.values();
				}
				if (unsortedObjects != null)
				{
					_cacheIterator = unsortedObjects.iterator();
				}

			}
			Map<String, Object> next = null;
			if (_cacheIterator != null && _cacheIterator.hasNext())
			{
				next = _cacheIterator.next();
			}
			return next;
		}

		/**
		 * Builds the in memory cache based on a mapping of unique "index" values
		 * @return Map<String,Map<String,Object>>
		 * @throws ConnectorException 
		 * @throws GeneralException 
		 */
		private Map<String, Map<String, Object>> buildCache()
				throws ConnectorException, GeneralException
		{

			// Every line is read before the first record is returned. Rows without an index value
			// are dropped, and repeated values are merged into the stored map.
			Map<String, Map<String, Object>> cache = new HashMap<String, Map<String, Object>>();
			while (_lines.hasNext())
			{
				List<String> line = _lines.next();
				_processed++;
				printProgress();

				if (shouldFilterSimpleString(line))
				{
					continue;
				}
				Map<String, Object> map = buildMap(line, _columns);
				if (shouldFilter(map))
				{
					map = null;
					continue;
				}
				String indexValue = (String) map.get(_indexColumn);
				if (indexValue == null)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Value for " + _indexColumn
								+ "was not found, skipping...");
					}
					continue;
				}
				Map<String, Object> obj = cache.get(indexValue);
				if (obj != null)
				{
					Map<String, Object> merged = mergeMaps(getSchema(), obj, map,
							_mergeColumns);
					cache.put(indexValue, merged);
				}
				else
				{
					// this is the first time it was put in...
					cache.put(indexValue, map);
				}
			}
			return cache;
		}
	}

	/**
	 * This helper method will clear all the cached items.
	 */
	public static synchronized void clearDataCache()
	{
		if (_dataCaches != null)
		{
			_dataCaches.clear();
		}
	}

	private String getCacheKey() throws ConnectorException
	{
		String cacheKey = null;

		Application app = getApplication();
		if (app == null)
		{
			throw new ConnectorException(new Message("err_msg_delimited_application_is_null"));
		}
		cacheKey = app.getName();
		return cacheKey;
	}

	/**
	 * Returns a cache of resource objects
	 * 
	 * @param schema
	 * @param iterator
	 * @return
	 * @throws ConnectorException
	 */
	private DataCache getDataCache(Schema schema,
			CloseableIterator<ResourceObject> iterator) throws ConnectorException
	{
		synchronized (DelimitedFileConnector.class)
		{
			if (_dataCaches == null)
			{
				_dataCaches = new HashMap<String, Map<String, DataCache>>();
			}
			String cacheKey = getCacheKey();
			Map<String, DataCache> typeCache = _dataCaches.get(cacheKey);

			if (typeCache == null)
			{
				typeCache = new HashMap<String, DataCache>();
			}
			DataCache cache = typeCache.get(schema.getObjectType());
			if (cache == null)
			{
				// DataCache consumes the iterator completely in its constructor. The type map is put
				// into _dataCaches only when a new cache is created here.
				cache = new DataCache(iterator, getAttributes());
				typeCache.put(schema.getObjectType(), cache);
				_dataCaches.put(cacheKey, typeCache);
			}
			return cache;
		}
	}

	/**
	 * Private class used as a container of resource objects keyed by identity.
	 */
	private static class DataCache
	{

		private Map<String, ResourceObject> _cache;
		private CloseableIterator<ResourceObject> _iterator;

		/**
		 * Required iterator to be passed
		 */
		public DataCache(CloseableIterator<ResourceObject> iterator,
				Attributes<String, Object> attrs) throws ConnectorException
		{
			_iterator = iterator;
			_cache = new HashMap<String, ResourceObject>();
			buildCache();

		}

		/**
		 * Return the resource object based on a fast lookup
		 * @param id
		 * @return ResourceObject
		 */
		public ResourceObject getObject(String id) throws ConnectorException
		{

			ResourceObject ro = null;
			if (_cache != null)
			{
				ro = _cache.get(id);
			}
			return ro;
		}

		/**
		 * This will build a cache of the objects returned by the iterator,
		 * keyed by identity.
		 * 
		 * @throws ConnectorException
		 */
		private void buildCache() throws ConnectorException
		{

			log.debug("building memory cache");
			_cache = new HashMap<String, ResourceObject>();
			if (_iterator != null)
			{
				while (_iterator.hasNext())
				{
					ResourceObject ro = _iterator.next();
					// A later record with the same identity replaces an earlier one.
					_cache.put(ro.getIdentity(), ro);
				}
			}
			log.debug("building memory cache COMPLETE!");
		}
	}

	/**
	 * iterateObjects - interface method for paritioning the iterations. 
	 * The partition carries the desired starting and ending object.
	 *  
	 *  @param partition
	 *  @return CloseableIterator<ResourceObject> iterator
	 *  
	 */
	@SuppressWarnings("unchecked")
	public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
			throws ConnectorException
	{
		CloseableIterator<ResourceObject> it = null;

		if (partition == null)
		{
			throw new ConnectorException(new Message(
					"err_msg_delimited_partition_is_null"));
		}

		String objectType = partition.getObjectType();
		if (objectType == null)
		{
			objectType = "account";
		}
		Schema schema = getSchema(objectType);

		CloseableIterator<ResourceObject> source = null;
		InputStream stream = null;
		try
		{
			// Each partition opens its own stream and iterator over the whole data set.
			stream = getStream(schema);
			source = getIterator(stream, schema, null);
		}
		catch (GeneralException ge)
		{
			throw new ConnectorException(
					new Message(
							"err_msg_delimited_error_retrieving_iterator"));
		}
		finally
		{
			if (source == null)
			{
				closeStream(stream);
			}
		}

		try
		{
			it = new PartitionIterator(source, partition);
		}
		catch (RuntimeException re)
		{
			if (source != null)
			{
				source.close();
			}
			throw re;
		}
		return it;
	}

	/**
	 * This is used during the aggregation task to partition the data set.
	 * All objects are iterated once to count them, then the partitions are
	 * calculated either automatically from the suggested partition count or
	 * manually from the configured number of objects per partition.
	 */
	@SuppressWarnings("unchecked")
	public List<Partition> getIteratorPartitions(String objectType,
			int suggestedPartitionCount, Filter filter,
			Map<String, Object> ops) throws ConnectorException
	{

		List<Partition> partitions = null;
		Schema schema = getSchema(objectType);
		boolean isGroupSchema = isGroupSchema(schema);

		// partition mode, default is auto
		String mode = null;
		if (isGroupSchema)
		{
			mode = (String) getSchemaConfig(getSchema(objectType),
					"partitionMode", false);
		}
		else
		{
			mode = (String) getSchemaConfig(getSchema(objectType),
					"partitionMode", true);
		}

		// for now default to auto
		boolean auto = true;
		int forcedSize = -1;

		// Only "manual" switches the mode; any other value, including null, means auto.
		if (Util.nullSafeCompareTo(mode, "manual") == 0)
		{
			// manual requires the number of objects per partition
			auto = false;
			String forcedSizeStr = null;
			if (isGroupSchema)
			{
				forcedSizeStr = (String) getSchemaConfig(getSchema(objectType),
						CONFIG_PARTITION_OBJECT_COUNT, false);
			}
			else
			{
				forcedSizeStr = (String) getSchemaConfig(getSchema(objectType),
						CONFIG_PARTITION_OBJECT_COUNT, true);
			}
			// Without a count in manual mode, forcedSize stays -1 and the partitions end up with
			// one object each.
			if (forcedSizeStr != null)
			{
				forcedSize = Util.atoi(forcedSizeStr);
				if (forcedSize < 1)
				{
					log.warn("Partition object size was set to 0, defaulting to 1");
					forcedSize = 1;
				}
			}
		}

		Map<String, Object> options = new HashMap<String, Object>();
		// Counting reads and converts the whole data set once before any partition runs.
		CloseableIterator<ResourceObject> it = iterateObjects(objectType, filter,
				options);
		PartitionCalculator calc = new PartitionCalculator(objectType,
				suggestedPartitionCount, forcedSize, ops, it);

		try
		{
			calc.analyze();
			// work out how many to iterate per partition base on 
			// how many objects were picked up and the mode requested
			partitions = calc.getPartitions(auto);

			// hold on to count so we know how to process the individual 
			// partitions
			String applicationName = getApplication().getName();
			// This must be stored before the counting iterator is closed in the finally block
			// below, because FileContentsIterator.close counts that close as the zeroth one. A
			// null partition list stores 0, so later closes behave as if nothing was partitioned.
			_patitions.put(applicationName, Util.size(partitions));
		}
		finally
		{
			if (it != null)
			{
				it.close();
				it = null;
			}
		}
		return partitions;
	}

	/**
	 * Calculates the partitions from the total object count.
	 */
	private class PartitionCalculator
	{
		int suggestedPartitionCount;
		int forcedPartitionObjectSize;
		Map<String, Object> ops;
		CloseableIterator<ResourceObject> it;
		int totalCount;
		String objectType;

		public PartitionCalculator(String type, int suggestPartitionCount,
				int forcedSize, Map<String, Object> options,
				CloseableIterator<ResourceObject> iterator)
		{

			// A non-positive suggestion falls back to 10 partitions.
			if (suggestPartitionCount <= 0)
			{
				suggestedPartitionCount = 10;
			}
			else
			{
				suggestedPartitionCount = suggestPartitionCount;
			}
			ops = options;
			it = iterator;
			objectType = type;

			// if the forced partition size is set then it
			// should be at least one
			if (forcedSize != -1)
			{
				// This is reached only when a size was given. With -1, forcedPartitionObjectSize
				// stays 0 and getPartitions substitutes 1.
				if (forcedSize < 1)
				{
					log.warn("Forced partition size was less then one. "
							+ forcedSize);
					forcedPartitionObjectSize = 1;
				}
				else
				{
					forcedPartitionObjectSize = forcedSize;
				}
			}
		}

		/**
		 * calculate how many objects there are for the schema / application
		 * @throws ConnectorException
		 */
		public void analyze() throws ConnectorException
		{

			// Count the objects by iterating over all of them
			if (it != null)
			{
				while (it.hasNext())
				{
					it.next();
					totalCount++;
				}
			}
		}

		/**
		 * This will return the list of partitions that the connector 
		 * will return and the aggregation task will obey. 
		 * 
		 * @return List<Partition>
		 */
		public List<Partition> getPartitions(boolean auto)
		{

			List<Partition> partitions = new ArrayList<Partition>();

			int leftOvers = 0;
			if (totalCount > 0)
			{
				int numberOfPartitions = suggestedPartitionCount;
				int numberOfObjectsPerPartition = -1;

				if (auto)
				{
					// auto mode 
					// get the partition count based on the suggestion
					if (totalCount < numberOfPartitions)
					{
						numberOfPartitions = calculatePartitionCount(numberOfPartitions);
					}

					// Auto example: 23 objects and 5 partitions give 4 per partition with 3 left
					// over, so the sizes are 5, 5, 5, 4, 4. With fewer objects than suggested
					// partitions, e.g. 3 objects and 10 suggested, the count drops to 3 with one
					// object each.
					numberOfObjectsPerPartition = totalCount
							/ numberOfPartitions;
					leftOvers = totalCount % numberOfPartitions;
				}
				else
				{

					// manual mode uses the forced number of objects per partition
					if (forcedPartitionObjectSize < 1)
					{
						log
								.warn("Forced partition size was less then one, defaulting to 1. ["
										+ forcedPartitionObjectSize + "]");
						forcedPartitionObjectSize = 1;
					}
					numberOfObjectsPerPartition = forcedPartitionObjectSize;

					// if the forced size is bigger than the total count
					// just make it the total count
					if (totalCount < numberOfObjectsPerPartition)
					{
						numberOfObjectsPerPartition = totalCount;
					}

					// Manual example: 23 objects at 10 per partition give 2 full partitions
					// covering 20. A third partition takes the 3 left over.
					numberOfPartitions = totalCount
							/ numberOfObjectsPerPartition;
					if (numberOfPartitions < 1)
					{
						numberOfPartitions = 1;
					}

					// watch for anything left over
					int handled = numberOfObjectsPerPartition
							* numberOfPartitions;
					if (handled < totalCount)
					{
						leftOvers = totalCount - handled;
						if (leftOvers > 0)
						{
							numberOfPartitions++;
						}
					}
				}

				// This will create a list of partitions.
				int start = 0;
				int end = 0;
				int lastPartionSize = numberOfObjectsPerPartition;

				// start is 0-based and inclusive, end is exclusive, giving ranges such as [0,5)
				// and [5,10). The partition name shows them 1-based and inclusive, e.g. "Accounts
				// 1 to 5".
				for (int i = 0; i < numberOfPartitions; i++)
				{

					if (i > 0)
					{
						start += lastPartionSize;
					}
					end += numberOfObjectsPerPartition;

					// In auto mode spread the left overs one per partition,
					// starting with the first one
					if (auto && leftOvers > 0)
					{
						end++;
						leftOvers--;
					}
					else if (!auto && (leftOvers > 0 && i == (numberOfPartitions - 1)))
					{
						// Otherwise just make the last partition the size of 
						// whatever was left over.
						end = start + leftOvers;
					}

					lastPartionSize = (end - start);

					// Set up the attributes so we can find
					// out where the csv file should start from 
					// and where it should finish
					Attributes<String, Object> attrs = new Attributes<String, Object>();
					attrs.put(ATT_START_OBJECT, start);
					attrs.put(ATT_END_OBJECT, end);

					// Store the file stats so the partitions can be
					// validated against the original file.
					if (_fileStats != null)
					{
						// The file stats are copied into each partition so
						// PartitionIterator.validate can compare lastModDate later.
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
			// No objects yields null rather than an empty list.
			return Util.size(partitions) > 0 ? partitions : null;
		}

		private String getPartitionName(int start, int end)
		{
			String type = objectType;
			if (objectType == null)
			{
				type = "account";
			}
			return Util.capitalize(type) + "s " + (start + 1) + " to " + end;
		}

		/**
		 * Used when the total count is smaller than the suggested
		 * partition count, reduces the count until it fits.
		 * 
		 * @param initial
		 * @return int
		 */
		private int calculatePartitionCount(int initial)
		{
			// This steps down by one until the count no longer exceeds totalCount. It is only
			// called with totalCount below initial and at least 1, so it returns totalCount.
			int partitionSize = 0;
			while (partitionSize == 0)
			{
				if (totalCount < initial)
				{
					initial--;
				}
				else
				{
					partitionSize = initial;
				}
			}
			return partitionSize;
		}
	}

	/**
	 * The PartitionIterator will take in a raw data iterator and 
	 * run that through a partition to gather and retrieve a subset
	 * of resource objects from the stream.
	 */
	@SuppressWarnings("rawtypes")
	protected class PartitionIterator implements CloseableIterator<ResourceObject>
	{

		CloseableIterator<ResourceObject> sourceIterator;
		Partition partition;
		int start = 0;
		int end = 0;
		int current = 0;

		@SuppressWarnings("unchecked")
		public PartitionIterator(CloseableIterator<ResourceObject> source,
				Partition partitionConfig)
		{

			sourceIterator = source;
			partition = partitionConfig;

			// use this for the partition and start fast forwarding.
			start = partition.getInteger(ATT_START_OBJECT);
			end = partition.getInteger(ATT_END_OBJECT);

			if (sourceIterator == null)
			{
				throw new RuntimeException("Null iterator unable to partition.");
			}
			// Make sure the file did not change since partitioning
			validate();
			// Fast forwarding comes after validate, so a changed file is rejected before any
			// records are consumed.
			fastForward();
		}

		private void validate()
		{

			// validation can be disabled through the application configuration
			if (!getBooleanAttribute("disablePartitionValidation"))
			{
				if (_fileStats != null)
				{
					// The file's current lastModDate is compared with the one captured when the
					// partitions were calculated. The check is skipped when
					// disablePartitionValidation is set or no date is known.
					Date lastModDate = (Date) _fileStats.get("lastModDate");
					if (lastModDate != null && lastModDate.compareTo((Date) partition
							.getAttribute("lastModDate")) != 0)
					{
						throw new RuntimeException(
								"Last modified date has changed during partitioning.");
					}
				}
			}
		}

		/**
		 * Iterate through the source data set and find the beginning of where this 
		 * particular partition starts.
		 */
		private void fastForward()
		{

			// consume until we get to where this partition starts
			if (start <= 0)
			{
				return;
			}
			else
			{
				// Skipped records are still fully parsed and built, so every partition rereads the
				// data from the start.
				while (current < start && sourceIterator.hasNext())
				{
					sourceIterator.next();
					current++;
				}
			}
		}

		/**
		 * Indicates that there is at least one more next object available
		 * in the stream.
		 */
		@Override
		public boolean hasNext()
		{
			// Will return false if we run out before we get to the end. 
			if (sourceIterator.hasNext())
			{
				// current starts at start after fast forwarding, so the partition yields end -
				// start records, or fewer if the data runs out. Each call advances current, so
				// hasNext must be called once per next.
				if (current++ < end)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the next object in the stream.
		 */
		@Override
		public ResourceObject next()
		{
			return sourceIterator.next();
		}

		/**
		 * Closes the stream.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void close()
		{
			if (sourceIterator != null)
			{
				sourceIterator.close();
				sourceIterator = null;
			}
		}
	}
}
