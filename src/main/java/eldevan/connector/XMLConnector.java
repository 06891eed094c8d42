/*
 * Serves accounts and groups kept as elements in one or more XML data files, listed with
 * semicolons in the "file" setting and read in place or through temporary copies fetched over ftp
 * or scp. Aggregation runs from iterate through getObjectsMap to the per-type XMLParser, which
 * streams one record per call into the shared accounts or groups map. PagingIterator then refills
 * from IterateNextPage until the m_bMoreUsers or m_bMoreGroups flag turns false. Reads and
 * authenticate scan the files with a fresh parser, while create, update and delete edit DOM copies
 * through XMLDocuments and write them back. Schemas are discovered from a DTD, by splitting
 * declaration lines, or from an XSD walked with XSOM.
 */
package eldevan.connector;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.XSTerm;
import com.sun.xml.xsom.parser.XSOMParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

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
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.transport.FTPFileTransport;
import eldevan.connector.transport.FileTransport;
import eldevan.connector.transport.SCPFileTransport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each page that getObjectsMap produces holds at most one object, so PagingIterator fetches a new
 * page for every record; the inherited objectType decides whether accounts or groups are read or
 * written.
 */
public class XMLConnector extends AbstractConnector {

	/**
	 * Transfer helper shared by downloadFiles, downloadFile and XMLDocuments.writeBack; it reads
	 * its connection settings from config on every transfer.
	 */
	XMLFileDownload filedwnld		=	null;
	
	/**
	 * Iterator over the current page, shared by iterate, IterateNextPage and PagingIterator; each
	 * new page replaces it.
	 */
	private Iterator<Map<String, Object>> it=null; 
	private int				m_nUserPage;
	private int             m_nGroupPage;
	// Objects used in case of aggregation
	XMLParser				xmlAccAggr				=	null;
	/**
	 * One parser per object type, created in the constructors and kept across getObjectsMap calls,
	 * so each call resumes the stream where the previous record ended.
	 */
	XMLParser				xmlGrpAggr				=	null;
	
	/**
	 * Element name that authenticate reads the stored password from, and that XMLDocuments.set
	 * writes when an item is named "*password*".
	 */
	public final String ATTR_PASSWORD = "Password";
	
	/**
	 * First token of a line that DTDParser accepts as the declaration of the object element, once
	 * the line's two leading characters are cut off.
	 */
	private final String ELEMENT = "ELEMENT";
	private static Log log = LogFactory.getLog(XMLConnector.class);
	
	// Keep list of accounts
	private Map<String, Map<String, Object>> accounts =
	      new HashMap<String, Map<String, Object>>();
	/**
	 * Like accounts, it is cleared on every group page and refilled with at most one group, keyed
	 * by its identity value; getObjectsMap returns this same instance each time.
	 */
	private Map<String, Map<String, Object>> groups =
	      new HashMap<String, Map<String, Object>>();
		
	// Flag to indicate is there are more users to read in target system
	private		boolean		m_bMoreUsers		=	true;
	
	// Flag to indicate is there are more groups to read in target system
	private		boolean		m_bMoreGroups		=	true;

	/**
	 * Hands out the objects of the current page and asks IterateNextPage for the next page once
	 * this one is used up. hasNext, next and remove work on the outer field it, which iterate sets
	 * just before constructing this iterator.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> 
	{
		private Iterator<Map<String, Object>> itc;
		Map<String, Object> obj;
		
	 public PagingIterator(Iterator<Map<String, Object>> iter) {
		 this.itc = it; //iterator for id store in map 
		 }
	 	 
	 /**
	  * Returns false only when a freshly fetched page is empty too. After the last record,
	  * getObjectsMap clears the map and turns the more-flag off, so the new page is empty; later
	  * calls get the same exhausted iterator back and stay false.
	  */
	 public boolean hasNext() {
	     if(!it.hasNext()){
	    	 if(log.isDebugEnabled())
				 log.debug("Inside hasNext() call");
	    	 // Each refill reads at most one more record from the files, through getObjectsMap.
	    	 it = IterateNextPage(null);
	    	 return it.hasNext();
	     }
	    else {
		       return it.hasNext();
		     }
	 }
	 
	 /**
	  * Does not fetch a new page itself, so callers must call hasNext first; on an exhausted page
	  * it.next() throws NoSuchElementException. The returned object is removed from its page: on
	  * the first page that is the ArrayList copy made by iterate, on later pages the accounts or
	  * groups map itself.
	  */
	 public Map<String, Object> next() {
		 if(log.isDebugEnabled())
			log.debug("Inside next() call");
	      obj = it.next();
	      if ( obj != null) {
	      remove();
	      }
	      return obj;
	     }   
	 
     public void remove() 
     {it.remove();
     }
	}
	
	/**
	 * While the more-flag is on, points it at a new iterator over the next page from
	 * getObjectsMap. With the flag off, it only resets the page counter and hands back it
	 * unchanged. Any other objectType leaves it as it was.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		if (Connector.OBJECT_TYPE_ACCOUNT.equals(objectType)) {
				if (m_bMoreUsers == false)
				{
					m_nUserPage = 1;
				} else
				{
					if(log.isDebugEnabled())
						log.debug("Call IterateNextPage() for User");					
					// getObjectsMap returns the live accounts map, so values().iterator() is a
					// view of it, and PagingIterator.remove deletes the entry from that map.
					it = getObjectsMap().values().iterator();
				}
		} else if (OBJECT_TYPE_GROUP.equals(objectType)) {
			if (m_bMoreGroups == false) {
				m_nGroupPage	=	1;
			} else {
				if(log.isDebugEnabled())
					log.debug("Call IterateNextPage() for Group");		
				it = getObjectsMap().values().iterator();
			}
		}
		return it;
  }
	

	
	/**
	 * Both constructors set up the two parsers and the transfer helper without touching any file;
	 * files are first opened by getObjectsMap or find.
	 */
	public XMLConnector() {
		super();
		m_nUserPage				=	1;
		m_nGroupPage			=	1;
		xmlAccAggr				= 	new XMLParser(Connector.OBJECT_TYPE_ACCOUNT);
		xmlGrpAggr				=	new XMLParser(Connector.OBJECT_TYPE_GROUP);
		filedwnld				=	new XMLFileDownload();
	}
	
	public XMLConnector(ConnectorConfig config, eldevan.Log log) {
		super(config, log);
		m_nUserPage				=	1;
		m_nGroupPage			=	1;
		xmlAccAggr				= 	new XMLParser(Connector.OBJECT_TYPE_ACCOUNT);
		xmlGrpAggr				=	new XMLParser(Connector.OBJECT_TYPE_GROUP);
		filedwnld				=	new XMLFileDownload();
	}
	    
    /**
     * Writes the exception and then each stack frame, one per line, at debug level between start
     * and end markers; most callers check isDebugEnabled before calling.
     */
    public void exceptionDescribe( Throwable IN_exception )
	{
		log.debug( "Exception: " + IN_exception.toString() );
	    
		StackTraceElement[] stackTrace;    
		stackTrace = IN_exception.getStackTrace();    		
		if (  stackTrace != null )
		{
			log.debug( "Exception Stacktrace: " );
			for ( int i = 0; i < stackTrace.length; i++ )
			{	
				StackTraceElement element = stackTrace[i];
				log.debug( "      " + element.toString() );
			}
		}    	
		log.debug( "Exception: end" );
	}

	/**
	 * Dispatches on objectType to createAccount or createGroup; for any other type nothing is
	 * written and Committed is still returned. The catch rethrows ConnectorException unchanged, so
	 * a failed create yields no Result.
	 */
	public Result create( String nativeIdentifier, List<Item> items ) throws ConnectorException, ObjectAlreadyExistsException
	{
		if ( log.isDebugEnabled() )
		    log.debug("Entering create()...............");
		
		// The result is built before any work but is returned only when neither branch threw.
		Result result = new Result(Result.Status.Committed);
		try
		{
			//For Account Object Creation
			if (Connector.OBJECT_TYPE_ACCOUNT.equals(objectType))
			{
				if ( log.isDebugEnabled() )
					log.debug("Calling createAccount() for :" + nativeIdentifier);
				createAccount(nativeIdentifier, items);
			} 
			else if (OBJECT_TYPE_GROUP.equals(objectType)) // for group creation
			{
				createGroup(nativeIdentifier, items);
			}
		}
		catch (ConnectorException createConnEx)
		{
					throw createConnEx;
		}
		if ( log.isDebugEnabled() )
		    log.debug("Exiting create()...............");

		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * Tests the connection with the XML files generated by the target application. 
	 * This is intended to check the integrity of the connector configuration parameters.
	 */
	public void testConnection() throws ConnectorException {
		//Initiate
		String filetransport	=	config.getString("filetransport");
		// Forced to "false" below when no definition file is set, since there is nothing to
		// validate against.
		String xmlValidation	=	config.getString("xmlValidation");
		String dataXML			=	config.getString("file");
		String dataXMLArray[]	=	null;
		String attrDefFile		= 	"";
		// Each flag turns on only after its download has returned, and these flags are exactly
		// what the finally block tests.
		boolean dataDownloaded	=	false;
		boolean defDownloaded	=	false;
		
		int    index			=	0;
		
		//Validations
		if ( dataXML == null)
		{
			if (log.isDebugEnabled())
				log.debug("Specify XML Data file.");
			throw new ConnectorException("Specify XML Data file.");
		}
		
		if ( filetransport == null )
		{
			if (log.isDebugEnabled())
				log.debug("Specify File Transport.");
			throw new ConnectorException("Specify File Transport.");
		}
		
		// Remote transports need host and transportUser to be set and not blank; "local" skips
		// both checks.
		if ( (filetransport.equals("ftp")) || (filetransport.equals("scp")) )
		{
			if ( config.getString("host")==null || config.getString("host").trim().length() == 0 )
			{
				if (log.isDebugEnabled())
					log.debug("Hostname is blank.");
				throw new ConnectorException("Host is blank. Please check.");
			}
			if ( config.getString("transportUser")==null || config.getString("transportUser").trim().length() == 0 )
			{
				if (log.isDebugEnabled())
					log.debug("Username is blank.");
				throw new ConnectorException("Username is blank. Please check.");
			}
		}
		
		attrDefFile		= 	config.getString("attrDefinition");
		if ( attrDefFile != null )
		{
			// The definition file's existence is checked only for local transport; with ftp or scp
			// a missing file shows up as a download error further down.
			if ( ( filetransport.equals("local") ) && 
				 ( (new File(attrDefFile).exists() == false) ) )
			{
				if (log.isDebugEnabled())
					log.debug("File does not exist: "+ attrDefFile );
				throw new ConnectorException("Test Connection failed. File does not exist: " + attrDefFile);
			}
			
			attrDefFile		=		attrDefFile.trim();
		}
		else // No need to do validation if DTD/XSD is not supplied
		{ xmlValidation	=	"false";	}
		
		// Example: "a.xml; b.xml" splits into "a.xml" and " b.xml", and the loop below trims the
		// second to "b.xml". Java fixes the array slot on the left before index++ on the right
		// runs, so each slot gets its own trimmed value.
		dataXMLArray	=	dataXML.split(";");
		
		//Trim data file names
		while ( index < dataXMLArray.length )
		   dataXMLArray[index]	=	dataXMLArray[index++].trim();
		   
		//Validate all data file exists
		index	=	0;
		// Stops at the first missing file; index has already moved past it, hence index - 1 in the
		// messages.
		if (filetransport.equals("local")){
			while ( index < dataXMLArray.length )
			{
						if ( (new File(dataXMLArray[index++]).exists() == false) )
						{
							if (log.isDebugEnabled())
								log.debug("File does not exist: "+ dataXMLArray[index - 1] );
							throw new ConnectorException("Test Connection failed. File does not exist: " + dataXMLArray[index - 1]);
						}
			}
		}
		try {
					
				if ( ! filetransport.equals("local") )
				{
					try
					{
						// The temporary paths replace the configured names, so validation below
						// reads the copies; if the download throws, dataDownloaded stays false.
						dataXMLArray		=	downloadFiles(dataXMLArray);
						dataDownloaded		=	true;
						if ( attrDefFile != null)
						{
							attrDefFile			=		downloadFile(attrDefFile);
							defDownloaded		=	true;
						}						
					}
					catch (Exception downloadException)
					{
						if (log.isDebugEnabled())
						{
							log.debug("Test Connection failed. Error: "+ downloadException.getMessage() );
							exceptionDescribe(downloadException);
						}
						
						throw new ConnectorException("Test Connection failed. Error: " + downloadException.getMessage());
					}
				}
				
				
				boolean	isFileDTD	=	false;
				
				// A definition counts as a DTD only when its last three characters are "dtd",
				// compared case-sensitively. So "users.dtd" goes to validateDTD, while "users.xsd"
				// or "USERS.DTD" go to validateXMLSchema. A name shorter than three characters
				// makes substring throw StringIndexOutOfBoundsException.
				if ( (attrDefFile != null) &&
					 (attrDefFile.substring(attrDefFile.length() - 3).equals("dtd")) )
				{	isFileDTD	=	true;	}					 
				else
				{	isFileDTD	=	false;	}
				
					// Validation runs only when xmlValidation is exactly "true"; each of the three
					// checked exceptions of validateDTD is logged and rethrown as a
					// ConnectorException carrying the parser's message.
					if ( isFileDTD ) // validate against DTD
					{			
						try
						{	
							if ("true".equals(xmlValidation))
							validateDTD(dataXMLArray, attrDefFile);						
						}
						catch(SAXException dtdSaxEx)
						{
							if (log.isDebugEnabled())
							{
								log.debug("Test Connection failed during DTD validation. Exception- SAXException: "+ dtdSaxEx.getMessage() );
								exceptionDescribe(dtdSaxEx);
							}
							
							throw new ConnectorException("Test Connection failed during DTD validation. Exception- SAXException: " +  dtdSaxEx.getMessage());
					}
						catch (ParserConfigurationException dtdParseConEx)
						{
							if (log.isDebugEnabled())
							{
								log.debug("Test Connection failed during DTD validation. Exception- ParserConfigurationException: "+ dtdParseConEx.getMessage() );
								exceptionDescribe(dtdParseConEx);
							}
						
							throw new ConnectorException("Test Connection failed during DTD validation. Exception- ParserConfigurationException: " +  dtdParseConEx.getMessage());
						}
						catch (IOException dtdIOEx)
							{
							if (log.isDebugEnabled())
							{
								log.debug("Test Connection failed during DTD validation. Exception- IOException: "+ dtdIOEx.getMessage() );
								exceptionDescribe(dtdIOEx);
							}
							
							throw new ConnectorException("Test Connection failed during DTD validation. Exception- IOException: " +  dtdIOEx.getMessage());
						}					 
				}
				else
				{// validate against XML Schema
						
					// With no definition file, xmlValidation was set to "false" above, so
					// validateXMLSchema is not reached with a null path.
					if ("true".equals(xmlValidation))
					validateXMLSchema(attrDefFile,dataXMLArray);
				}
		}
		finally
		{
				// Deletes only downloaded temporary copies; the configured files, which the names
				// still hold after a failed download, are left in place.
				if ( dataDownloaded )
				{
					//Delete the downloaded files
					index	=	0;
					// Each downloaded data file is removed by its temporary path.
					while (index < dataXMLArray.length)
					   new File(dataXMLArray[index++]).delete();
					
					if ( defDownloaded )
					{	new File(attrDefFile).delete();	}
				}
		}
	  }
	     
    // Required by AbstractConnector
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
	// Reports every Feature constant, whatever objectType is passed.
	return Arrays.asList(Connector.Feature.values());
    }
    
    public List<String> getSupportedObjectTypes()
	{
    	// The group type is appended to the superclass list, so that list must accept add.
    	List<String> types = super.getSupportedObjectTypes(); 
    	types.add(OBJECT_TYPE_GROUP);
		return types;
	}
	
	/**
	 * Return a map, with nativeIdentifier as key, holding the next object read
	 * from the XML data files. Initializes the parser on first use and releases
	 * it once no more objects are left.
	 * @throws ConnectorException - If initialization or reading of the XML files fails
	 */
	private Map<String, Map<String, Object>> getObjectsMap() throws ConnectorException
	{
		// Each call made while the more-flag is on clears the map and reads at most one record
		// into it. Example with accounts a and b: the first call returns {a}, the second {b}, and
		// the third an empty map, turning m_bMoreUsers off and releasing the parser. After that
		// the map is returned as it stands.
		if (Connector.OBJECT_TYPE_ACCOUNT.equals(objectType))
		{

			//If not initialized, initialize Aggregation Class
			if(xmlAccAggr.isInitDone() == false)
			{
				try
				{
					// Any failure of init, ConnectorException included, is rewrapped as an
					// aggregation error with the original message.
					xmlAccAggr.init();
				} catch( Exception e1) {
					if (log.isDebugEnabled())
					{
						log.debug("Aggregation failed. Error: "+ e1.getMessage() );
						exceptionDescribe(e1);
					}
					
					throw new ConnectorException("Aggregation failed. Error: " + e1.getMessage());
				}
			}
			if(m_bMoreUsers == true)
			{				
				accounts.clear();
				
				AggrObject aggObj	=	xmlAccAggr.getObject();
							
				if (aggObj == null) {// No more records to process
					if (log.isDebugEnabled())
						log.debug("No more Users in target syatem");
					// Nothing in this class sets the flag back to true, so a later iterate on the
					// same instance starts from an empty page.
					m_bMoreUsers	= false;
					
					//Release resources
					try
					{
						// release closes the stream and deletes any downloaded copies; its errors
						// are only logged, since every record has been read by now.
						xmlAccAggr.release();
					}
					catch(IOException e)
					{
						if (log.isDebugEnabled())
							log.debug("Failed to release resources after Aggregation.Error- "+ e.getMessage() );
					}
					catch(XMLStreamException e)
					{
						if (log.isDebugEnabled())
							log.debug("Failed to release resources after Aggregation.Error- "+ e.getMessage() );
					}
				} else { // put object into accounts map
					// Keyed by the identity value, so the page map holds this one record under it.
					accounts.put(aggObj.identityAttr, aggObj.attMap);
					if (log.isDebugEnabled())
						log.debug("Account retrieved: "+ aggObj.identityAttr);
				}
				m_nUserPage++;
			}
			if(log.isDebugEnabled())
				log.debug("Exiting getObjectsMap()");
			return accounts;
		}
		else if (OBJECT_TYPE_GROUP.equals(objectType))
		{
			
			//If not initialized, initialize group Aggregation Class
			if(xmlGrpAggr.isInitDone() == false)
			{
				try
				{
					xmlGrpAggr.init();
				} catch( Exception e) {
					if (log.isDebugEnabled())
					{
						log.debug("Aggregation failed. Error: "+ e.getMessage() );
						exceptionDescribe(e);
					}
					
					throw new ConnectorException("Aggregation failed. Error: " + e.getMessage());
				}
			}
			
			if(m_bMoreGroups == true)
			{
				groups.clear();
				
				AggrObject aggObj	=	xmlGrpAggr.getObject();
			
				if (aggObj == null) {// No more records to process
					if (log.isDebugEnabled())
					log.debug("No more groups in target syatem");
					m_bMoreGroups	= false;
					
					//Release resources
					try
					{
						xmlGrpAggr.release();
					}
					catch(IOException e)
					{
						if (log.isDebugEnabled())
							log.debug("Failed to release resources after Aggregation.Error- "+ e.getMessage() );
					}
					catch(XMLStreamException e)
					{
						if (log.isDebugEnabled())
							log.debug("Failed to release resources after Aggregation.Error- "+ e.getMessage() );
					}

				} else { // put object into groups map
					groups.put(aggObj.identityAttr, aggObj.attMap);
					if (log.isDebugEnabled())
						log.debug("Group retrieved: "+ aggObj.identityAttr);
				}
				m_nGroupPage++;
				if(log.isDebugEnabled())
					log.debug("Exiting getObjectsMap()");
				return groups;
			}
			// Reached once m_bMoreGroups is off; the groups map is returned as the last call left
			// it.
			return groups;
		}
		// Reached for an object type other than account or group.
		return null;
	}
    
    /**
     * Reads the data files with a parser of its own, so an aggregation in progress keeps its
     * place, and returns the account whose identity is nativeIdentifier, or null.
     */
    Map<String, Object> getAccount(String nativeIdentifier)
	{
    	Map<String, Object> attMap = null;
    	// find runs init on this new parser, so remote files are downloaded again and, with
    	// validation on, checked again. The scan starts at the first file and stops at the first
    	// record with a matching identity.
    	attMap	=	new XMLParser(Connector.OBJECT_TYPE_ACCOUNT).find(nativeIdentifier);
		return attMap;
	}
	
	/**
	 * As getAccount, for the group whose identity is nativeIdentifier.
	 */
	Map<String, Object> getGroup( String nativeIdentifier )
	{
		Map<String, Object> attMap = null;
		attMap	=	new XMLParser(Connector.OBJECT_TYPE_GROUP).find(nativeIdentifier);
	return attMap;
	}
	public Map<String, Object> read( String nativeIdentifier ) throws ConnectorException, IllegalArgumentException
	{
	    Map<String, Object> obj = null;
	    // With forUpdate false, the caller receives a copy of the attribute map.
	    obj	=	read(nativeIdentifier, false);
	    return obj;
	}
	
	/**
	 * nativeIdentifier is required. With forUpdate the live map is returned, otherwise a copy.
	 * getAccount or getGroup, by the object type, looks the identity up in the whole data files.
	 */
	private Map<String, Object> read(String nativeIdentifier, boolean forUpdate)
	throws ConnectorException, IllegalArgumentException
	{
		// A null identifier is rejected before any file is read.
		if (null == nativeIdentifier) throw new IllegalArgumentException("nativeIdentitifier is required");
	    Map<String, Object> obj = Connector.OBJECT_TYPE_ACCOUNT.equals(objectType) ? getAccount(nativeIdentifier)
	    		: OBJECT_TYPE_GROUP.equals(objectType) ? getGroup(nativeIdentifier) : null;
	    	    
	    // return a copy unless for update
	    return forUpdate ? obj : copy(obj); 
	
	}

	private Map<String, Object> copy( Map<String, Object> obj )
	{
		// A shallow copy: the top-level entries are new, but the list values of multi-valued
		// attributes are still the same ArrayList objects.
		return null != obj ? new HashMap<String, Object>(obj) : null;
	}
	
	/**
	 * Starts an aggregation by resetting both page counters and reading the first page. Its values
	 * are copied into an ArrayList, so removals that PagingIterator makes on this page do not
	 * touch accounts or groups.
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException 
	{
		m_nUserPage					= 1;	
		m_nGroupPage				= 1;	
			// Return objects from first page
		it = new ArrayList<Map<String,Object>>(getObjectsMap().values()).iterator();
		
		
		//Use the Paging Iterator class for iterating the map object
		return new PagingIterator(it);		
	}
		
	/**
	 * Sets, adds or removes the attribute elements of the object as its items say and writes the
	 * data file back.
	 */
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException
	{
		// Items are applied in list order to the found element, and then only its document is
		// written back. release runs in the finally block, also when the object is missing and
		// ObjectNotFoundException leaves.
		Result result		=	null;
		XMLDocuments xmlDocs	=	new XMLDocuments();
		try
		{
			xmlDocs.load();
			// Files are searched in configured order, and the first element whose identity child
			// matches is used.
			Element obj		=	xmlDocs.find(nativeIdentifier);
			if (obj == null)
				throw new ObjectNotFoundException(nativeIdentifier);
			for (Item item : items)
				xmlDocs.set(obj, item);
			xmlDocs.writeBack(obj.getOwnerDocument());
			result			=	new Result(Result.Status.Committed);
		}
		finally
		{
			xmlDocs.release();
		}
		return result;
	}

	/**
	 * Removes the object's element and writes the data file back.
	 */
	public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException
	{
		Result result		=	null;
		XMLDocuments xmlDocs	=	new XMLDocuments();
		try
		{
			xmlDocs.load();
			Element obj		=	xmlDocs.find(nativeIdentifier);
			if (obj == null)
				throw new ObjectNotFoundException(nativeIdentifier);
			Document doc	=	obj.getOwnerDocument();
			// Removes the element with all its children. load already stripped the indentation
			// text and writeBack indents again, so no blank line is left behind.
			obj.getParentNode().removeChild(obj);
			xmlDocs.writeBack(doc);
			result			=	new Result(Result.Status.Committed);
		}
		finally
		{
			xmlDocs.release();
		}
		return result;		
	}

	/**
	 * Adds the account element, after the last account or, in a file without one, before the
	 * first group, and writes the data file back.
	 */
	void createAccount(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException
	{
		XMLDocuments xmlDocs	=	new XMLDocuments();
		try
		{
			xmlDocs.load();
			// The configured groupElement is passed as beforeElement, so in a file without
			// accounts the new one lands before the first group. A duplicate identity makes add
			// throw before the document changes, and writeBack is not reached.
			xmlDocs.writeBack(xmlDocs.add(nativeIdentifier, items, config.getString("groupElement")).getOwnerDocument());
		}
		finally
		{
			xmlDocs.release();
		}
	}

	/**
	 * Adds the group element, after the last group or, in a file without one, at the end of the
	 * root element, and writes the data file back.
	 */
	void createGroup(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException
	{
		XMLDocuments xmlDocs	=	new XMLDocuments();
		try
		{
			xmlDocs.load();
			// No beforeElement is passed, so when no group exists yet the new one is appended to
			// the first file's root element.
			xmlDocs.writeBack(xmlDocs.add(nativeIdentifier, items, null).getOwnerDocument());
		}
		finally
		{
			xmlDocs.release();
		}
	}


	public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException
	{
		// Changes nothing in the data files and reports Committed.
		return new Result(Result.Status.Committed);
	}

	
	public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException
	{
		// As with enable, no file is touched.
		return new Result(Result.Status.Committed);
	}

	
	public Result unlock(String nativeIdentifier, Map<String, Object> options)throws ConnectorException, ObjectNotFoundException
	{
		
		// Success because XML files does not have any such locks
		return new Result(Result.Status.Committed);
		
	}

	
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String, Object> options)
	throws ConnectorException, ObjectNotFoundException
	{
		// Writes nothing here; a password element changes only through update with an item named
		// "*password*" or "Password".
		return new Result(Result.Status.Committed);
		
	}
		
	public Schema discoverSchema() throws ConnectorException
	{
		String	nativeObjectType	=	"";
		Schema	schema			=	new Schema();

		String attrDefFile	=	config.getString("attrDefinition");
	
		if ( attrDefFile != null )
			attrDefFile	=	attrDefFile.trim();
			
		String	filetronsport;
		// A blank or missing attrDefinition is an error, because without a definition there is
		// nothing to discover.
		if ( attrDefFile == null || attrDefFile.trim().length() == 0 )
		{
			if (log.isDebugEnabled())
				log.debug("Discover Schema failed. Error:Specify XML schema/DTD file path.");
			throw new ConnectorException("Discover Schema failed. Specify XML schema/DTD file path.");
		}
		else
		{
			filetronsport	=	config.getString("filetransport");
			
			if ( filetronsport == null || filetronsport.trim().length() == 0 )
			{
				if (log.isDebugEnabled())
					log.debug("Discover Schema failed. Error:Specify File Transport.");
				throw new ConnectorException("Discover Schema failed. Specify File Transport.");
			}
			else if ( !filetronsport.equals("local") )
			{
				// downloadFile puts the copy in the temporary directory under its own base name;
				// that copy is deleted after a successful parse.
				try
				{						
					attrDefFile	=	downloadFile(attrDefFile);
				}
				catch (Exception downloadException)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Discover Schema failed. Error: "+ downloadException.getMessage() );
						exceptionDescribe(downloadException);
					}
					
					throw new ConnectorException("Discover Schema failed. Error: " + downloadException.getMessage());
				}
			}
		}
		
		boolean	isFileDTD	=	false;
		
		// Uses the same suffix test as testConnection: the last three characters choose between
		// DTDParser and XMLSchema.
		if (attrDefFile.substring(attrDefFile.length() - 3).equals("dtd"))
		{	isFileDTD	=	true;	}					 
		else
		{	isFileDTD	=	false;	}
		
		if (objectType.equals(Connector.OBJECT_TYPE_ACCOUNT))
		{
			nativeObjectType	=	config.getString("accountElement");			

			if ( nativeObjectType != null )
				nativeObjectType	=	nativeObjectType.trim();

			// Only a missing setting is rejected here; an empty or blank one trims to "" and is
			// passed on as the element name.
			if ( nativeObjectType == null )
			{
				throw new ConnectorException("Error: Specify XML ELEMENT for Account in application configuration.");				
			}
		}
		else if (objectType.equals(Connector.OBJECT_TYPE_GROUP))
		{
			nativeObjectType	=	config.getString("groupElement");

			if ( nativeObjectType != null )
				nativeObjectType	=	nativeObjectType.trim();

			if ( nativeObjectType == null )
			{
				throw new ConnectorException("Error: Specify XML ELEMENT for Account Group in application configuration.");				
			}
		}
		
		if ( isFileDTD )
		{
			DTDParser mydtd = new DTDParser(nativeObjectType,attrDefFile);
			
			try {
				schema	=	mydtd.getSchema();			
			}
			 catch (IOException myDTDIOEx) {
				if (log.isDebugEnabled())
				{
					log.debug("Discover Schema failed. Error: "+ myDTDIOEx.getMessage() );
					exceptionDescribe(myDTDIOEx);
				}
								
				throw new ConnectorException("Discover Schema failed. Error: " + myDTDIOEx.getMessage());
			}
		}
		else
		{//Parsing XML Schema
			
			XMLSchema xmlschema = new XMLSchema(nativeObjectType,attrDefFile);
			
			try
			{
				// Every exception from the XSD walk, its own coded errors included, becomes a
				// ConnectorException with the same message.
				schema	=	xmlschema.getSchema();				
			}
			catch(Exception xmlSchemaEx)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Discover Schema failed. Error: "+ xmlSchemaEx.getMessage() );
					exceptionDescribe(xmlSchemaEx);
				}
								
				throw new ConnectorException("Discover Schema failed. Error: " + xmlSchemaEx.getMessage());
			}
		}
		
		//Delete Downloaded Schema		
		if ( filetronsport.equals("local") == false )
				new File(attrDefFile).delete();		
		
		return schema;
	}
	
	// Download all XML files one by one
	String[] downloadFiles(String[] sourceFiles) throws Exception {

		// Example: when currentTimeMillis returns 5000, the second file /data/users.xml becomes
		// <tmpdir>/1_5000users.xml. The index prefix keeps two files with the same base name apart
		// even within one millisecond. A transport other than ftp or scp transfers nothing, but
		// the path is still returned.
		String filetransport	= 	config.getString("filetransport");

		int fileCount = sourceFiles.length;
		String[] destPath = new String[fileCount];

		for (int index = 0; index < fileCount; index++) {

			String filename = new File(sourceFiles[index]).getName();

			// Generate a unique name for downloaded file 
			destPath[index] = System.getProperty("java.io.tmpdir") + "/" + index + "_"
					+ System.currentTimeMillis() + filename;

			if (filetransport.equals("ftp")) {
				filedwnld.ftpFileDownload(log, sourceFiles[index],
						destPath[index]);
			} else if (filetransport.equals("scp")) {
				filedwnld.scpFileDownload(log, sourceFiles[index],
						destPath[index]);
			}
		}
		return destPath;
	}
	
	String downloadFile( String sourceFile ) throws Exception
	{
		// Unlike downloadFiles, no prefix is added: the copy is the temporary directory plus the
		// base name, so a later download of a file with the same name reuses that path.
		String	destPath		=	new String();
		String	filename		=	new File(sourceFile).getName();
		destPath				=	System.getProperty("java.io.tmpdir")+ "/" + filename;
		String	filetransport	= 	config.getString("filetransport");
		
		if ( filetransport.equals("ftp") )
		{
			filedwnld.ftpFileDownload(log, sourceFile,destPath);
		}
		else if  ( filetransport.equals("scp") )
		{
			filedwnld.scpFileDownload(log, sourceFile,destPath);
		}
		
				
		return destPath;
	}
	
	/**
	 * Authenticate with the remote resource, using the native identity & password passed.
	 * 
	 * @return The full map of attributes corresponding to this identity.
	 * @throws AuthenticationFailedException
	 *         If the passed userName & password cannot be authenticated.
	 * @throws ExpiredPasswordException
	 *         If the password is valid but needs to be changed immediately.
	 */
	public Map<String, Object> authenticate(String identity, String password)
		throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
		
		// read returns a copy of the stored attributes, so the returned map is detached from the
		// parser's.
		Map<String, Object> obj = read(identity);
		if (null == obj) throw new ObjectNotFoundException(identity);
		
		// The stored Password value is compared with equals, which is exact and case-sensitive; a
		// record without one fails. This body does not throw ExpiredPasswordException.
		String actualPassword = (String)obj.get(ATTR_PASSWORD);
		if (null == actualPassword || !actualPassword.equals(password)) 
			throw new AuthenticationFailedException();
		return obj;
	}

	public static void dump() {
		
	}

	/**
	 * Close the open aggregation connection.
	 */
	public void close() {
		
		// Only the parser of the current objectType is released; the more-flags and the parser's
		// init state are left unchanged.
		try
		{
			if(Connector.OBJECT_TYPE_ACCOUNT.equals(objectType))
		  		xmlAccAggr.release();
			else if(Connector.OBJECT_TYPE_GROUP.equals(objectType))
				xmlGrpAggr.release();
		}
		catch(IOException e)
		{
			if (log.isDebugEnabled())
				log.debug("Failed to release resources.Error- "+ e.getMessage() );
		}
		catch(XMLStreamException e)
		{
			if (log.isDebugEnabled())
				log.debug("Failed to release resources.Error- "+ e.getMessage() ); 
		}
	}
	
	/**
	 * This Class can be used for Parsing account/group schema
	 */
	class DTDParser {
		
		String nativeObjectType = "";
		Schema schema;
		String dtdFilepath;
				
		/**
		 * Constructor
		 */
	    DTDParser(String nativeObjectType,String dtdFilepath) {
	    	this.nativeObjectType = nativeObjectType;
	    	this.dtdFilepath = dtdFilepath;
	    	this.schema = new Schema();
	    }
	    
	    /**
		 * Reads the dtd & identifies the attributes
		 */
		public Schema getSchema() throws IOException {		
			// Takes the first line whose declaration names nativeObjectType and turns each child
			// of its content model into a string attribute. Example: "<!ELEMENT user
			// (id,name?,role*)>" loses "<!", splits into ELEMENT, user, id, name? and role*, and
			// yields id and name as single-valued and role as multi-valued.
			String line = null;
			File fDTDFile = new File(dtdFilepath);
			
			FileReader fileReader = new FileReader(fDTDFile);
			BufferedReader br = new BufferedReader(fileReader);
			
			try {
					
					while(((line = br.readLine()) != null)){
						// Shorter lines cannot hold "<!" and are skipped.
						if (line.length() < 2)
							continue;
						// Cutting two characters assumes the line starts with "<!". In an indented
						// declaration the split sees a leading separator, so the first token is
						// empty and the line never matches.
						String nativeObjTag = line.substring(2);

						// Search for the tree structure of the Schema, and identify attributes of the requested nativeObjectType 
						String[] tokens = nativeObjTag.split("[<!(,)> ]+",0);

						// The && stops before tokens[1] is read unless the first token is ELEMENT.
						if (ELEMENT.equals(tokens[0]) && nativeObjectType.equals(tokens[1])) {
							for(int i = 2; i < tokens.length; i++){
								// See if the attribute is multi-valued or single valued?
								if(tokens[i].endsWith("*") || tokens[i].endsWith("+")) {
									// A trailing * or + marks a repeatable child; splitting on it
									// keeps the bare name, so "role+" gives "role".
									String[] value = tokens[i].split("[*+]");
									schema.addAttribute(value[0], Schema.Type.STRING,true);
								}
								else {
									// Other children, with or without a trailing ?, are
									// single-valued; "name?" gives "name".
									String[] value = tokens[i].split("[?]");
									schema.addAttribute(value[0], Schema.Type.STRING,false);
								}
							}
						
							// Stops after the first matching declaration, so a second declaration
							// for the same element is ignored.
							break;	
							}
						
					}
			}
	
			finally {
							if(br != null)
								br.close();
							if(fileReader != null)
								fileReader.close();
						}
			
			return schema;
		}		
	}

	
	/**
	 * Streams one data file after another with StAX and cuts out one object element per getObject
	 * call. init must run before getObject; release closes the open file and deletes downloaded
	 * copies.
	 */
	class XMLParser
	{
		/**
		 * One factory per parser; loadNextXML sets its properties before each reader is created.
		 */
		XMLInputFactory		inputFactory = XMLInputFactory.newInstance();
		XMLEventReader		eventReader;
		private	boolean		bInitStatus;
		private	String		m_entityType;
		boolean				bRecordExist;
		String				identityAttr;
		String				nativeObjectType;	
		Schema				objSchema;
		List<Schema.Attribute>		schemaAttrs;
		Iterator<Schema.Attribute>	schemaAttrsIter;
		InputStream			inStream;
		/**
		 * Maps each attribute name to its multi-valued flag, filled by init from the configured
		 * schema; getNextRecord keeps only elements named here.
		 */
		Map<String, Boolean> schemaAttr = new HashMap<String, Boolean>();
		/**
		 * Holds the configured names, or after a remote init the temporary copies.
		 */
		String[]			dataXMLArray;
		String				attrDefFile;
		/**
		 * Number of data files to read.
		 */
		int					noFileToAgg;
		/**
		 * Index of the next file for loadNextXML to open; it equals noFileToAgg once the last file
		 * is open.
		 */
		int					fileAggrCount;
		String				filetransport;
		/**
		 * Set once init has downloaded the data files, and the definition file, to temporary
		 * copies; release deletes only those.
		 */
		boolean				bDataDownloaded;
		boolean				bDefDownloaded;
		
		XMLParser(String entityType)
		{
			this.m_entityType	=	entityType;
			bRecordExist	= false;
			identityAttr	= null;
			nativeObjectType	= "";
			inStream			= null;			
			eventReader		= null;
			dataXMLArray	= null;
			attrDefFile		= null;
			noFileToAgg					= 0;
			fileAggrCount				= 0;
			filetransport				= "";
		}
		
		boolean isInitDone()
		{return bInitStatus;}
		
		/**
		 * Reads the settings, downloads remote files, and picks the element and schema for the
		 * entity type. It then checks the identity attribute, validates against an XSD when asked,
		 * builds schemaAttr and opens the first file.
		 */
		void init() throws Exception
		{
			String	strValidation;
			int			index				=	0;
			boolean		xmlValidation		=	true;
			boolean		found				=	false;
			
			//Read configuration parameters of XML connector
			strValidation				= config.getString("xmlValidation");
			// A missing xmlValidation setting makes equals throw NullPointerException; any value
			// other than "true" turns validation off.
			if (!strValidation.equals("true"))
				xmlValidation		=	false;
			String  	dataXML				= config.getString("file");	
			attrDefFile					= config.getString("attrDefinition");		
			
			if (attrDefFile == null)
			{	xmlValidation	=	false;	}
			else
			{	attrDefFile		=	attrDefFile.trim();	}
			
			dataXMLArray				=	dataXML.split(";");
			
			
			// The array "dataXMLArray" stores a list of data xml file to be aggregated
			noFileToAgg			=	dataXMLArray.length;
			
			//Trim data file names
			while ( index < noFileToAgg )
			   dataXMLArray[index]	=	dataXMLArray[index++].trim();
			   
			//Handle file downloading here
			filetransport	= config.getString("filetransport");
			
			if ( filetransport.equals("local") == false )
			{
				try
				{
					dataXMLArray		=	downloadFiles(dataXMLArray);
					bDataDownloaded		=	true;
					
					// The definition is fetched only when validation is on; otherwise attrDefFile
					// keeps its configured path.
					if ( xmlValidation )	//Download DTD/XSD if validation option is "true"
					{	attrDefFile			=		downloadFile(attrDefFile);
						bDefDownloaded		=	true;	}
				}
				catch (Exception downloadException)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Test Connection failed. Error: "+ downloadException.getMessage() );
						exceptionDescribe(downloadException);
					}
					
					throw new ConnectorException("Test Connection failed. Error: " + downloadException.getMessage());
				}
			}						
			
			//Read the Account or Account-Group related XML elements and attributes
			if (m_entityType.equals(Connector.OBJECT_TYPE_ACCOUNT))
			{
				objSchema				= config.getSchema(OBJECT_TYPE_ACCOUNT);				
				nativeObjectType		=	config.getString("accountElement");
				
				if (nativeObjectType != null)
					nativeObjectType	=	nativeObjectType.trim();
				
				if ( nativeObjectType ==null || nativeObjectType.length() == 0 )
				{
					if (log.isDebugEnabled())
						log.debug("Aggregation failed. Error: XML ELEMENT for Account is not set in application");
					throw new ConnectorException("Aggregation failed. Error: XML ELEMENT for Account is not set in application");
				}
			}
			else if (m_entityType.equals(Connector.OBJECT_TYPE_GROUP))
			{
				objSchema				= config.getSchema(OBJECT_TYPE_GROUP);				
				nativeObjectType		=	config.getString("groupElement");
				
				if (nativeObjectType != null)
				{	nativeObjectType		=	nativeObjectType.trim();	}
				
				if ( nativeObjectType ==null || nativeObjectType.length() == 0 )
				{
					if (log.isDebugEnabled())
						log.debug("Aggregation failed. Error: XML ELEMENT for Account Group is not set in application");
					throw new ConnectorException("Aggregation failed. Error: XML ELEMENT for Account Group is not set in application");
				}
			}
			// An entity type other than account or group leaves objSchema null and ends here.
			if ( objSchema != null )
			{
				identityAttr	= objSchema.getIdentityAttribute();
				if ( identityAttr == null || identityAttr.trim().length() == 0 )
				{
					if (log.isDebugEnabled())
						log.debug("Aggregation failed. Error: Identity Attribute is not set in Schema");
					throw new ConnectorException("Aggregation failed. Error: Identity Attribute is not set in Schema");
				}				
			}
			else
			{	if (log.isDebugEnabled())
				log.debug("Aggregation failed. Reason: " + "Missing account schema.");	
				throw new ConnectorException("Reason: " + "Missing account schema");
			}
				
			boolean	isFileDTD	=	false;
			
			// Only an XSD definition is checked here, through validateXMLSchema; a DTD definition
			// leads to no validation call in init.
			if ( (attrDefFile != null) &&
					 (attrDefFile.substring(attrDefFile.length() - 3).equals("dtd")) )
			{	isFileDTD	=	true;	}					 
			else
			{	isFileDTD	=	false;	}
			
			if (isFileDTD == false) // perform XML Schema Validation
			{
				// Validate data files against schema
				if(xmlValidation)
				validateXMLSchema(attrDefFile,dataXMLArray);
			}
			
			// isInitDone reports true from here on, even if the identity check or the opening of
			// the first file below throws.
			bInitStatus = true;
		
			Schema.Attribute attrbute = null;
			schemaAttrs	=	objSchema.getAttributes();
			
			// Prepare a list of all attributes along with their data type (multi & single) for processing later
			schemaAttrsIter		=	schemaAttrs.iterator();
			while (schemaAttrsIter.hasNext()) {

				attrbute	=	schemaAttrsIter.next();	
			
			// The identity attribute must be one of the schema's attributes; compareTo returning 0
			// means the two names are equal.
			if (attrbute.getName().compareTo(identityAttr) == 0)				
					found	=	true;
				
			schemaAttr.put(attrbute.getName(), attrbute.isMulti());
			}
			
			if(found == false)
			{
				if (log.isDebugEnabled())
					log.debug("Aggregation failed - Invalid Identity attribute");
				throw new ConnectorException("Aggregation failed - Invalid identiy attribute" );
			}
		
			// Opens the first data file, moving fileAggrCount from 0 to 1.
			loadNextXML();
		}
		
		/**
		 * Closes the previous reader and stream, then opens the file at fileAggrCount and advances
		 * the count. Example with two files: init opens file 0 and the count becomes 1. When file
		 * 0 runs dry, getObject calls this to open file 1 and the count becomes 2, after which no
		 * file remains.
		 */
		void loadNextXML()
		{
			//Initialize input stream for Event reader
			try {
				
				if (eventReader != null)
				{eventReader.close();}
				// XMLEventReader.close does not close its underlying source, so the stream is
				// closed separately.
				if (inStream != null)
				{inStream.close();}
			} catch (IOException e1) {								
				if (log.isDebugEnabled())
				{
					// fileAggrCount - 1 is the file that was open.
					log.debug("Aggregation failed. Failed to close Input Stream for file- " + dataXMLArray[fileAggrCount - 1] +  "Error: "+ e1.getMessage() );
					exceptionDescribe(e1);
				}
				
				throw new ConnectorException("Aggregation failed. Failed to close Input Stream for file- " + dataXMLArray[fileAggrCount - 1] +  "Error: " + e1.getMessage());								
			} catch (XMLStreamException e) {
				if (log.isDebugEnabled())
				{
					log.debug("Aggregation failed. Failed to close XML Stream for file- " + dataXMLArray[fileAggrCount - 1] +  "Error: "+ e.getMessage() );
					exceptionDescribe(e);
				}
				
				throw new ConnectorException("Aggregation failed. Failed to close XML Stream for file- " + dataXMLArray[fileAggrCount - 1] +  "Error: " + e.getMessage());								
			}
			//Try to open the Event reader
			try
			{
				inStream	= new FileInputStream(dataXMLArray[fileAggrCount++]);
				inputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.TRUE);
				// Do not resolve external entities referenced by the data files
				inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				// The definition path becomes the system id, the base against which relative
				// references in the data file are resolved; external entities stay off.
				eventReader = inputFactory.createXMLEventReader("file:///" + attrDefFile, inStream);
			}
			catch (FileNotFoundException e)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Aggregation failed. Error: "+ e.getMessage() );
					exceptionDescribe(e);
				}
				
				throw new ConnectorException("Aggregation failed. Error: " + e.getMessage());				
			}
			catch (XMLStreamException e)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Aggregation failed. Error: "+ e.getMessage() );
					exceptionDescribe(e);
				}
				
				throw new ConnectorException("Aggregation failed. Error: " + e.getMessage());
			}
		}
		
		/**
		 * Returns the next record of the current file or, when that file has none left, of the
		 * following files; it returns null only after the last file yields nothing.
		 */
		AggrObject getObject()
		{
			AggrObject	aggrObject	= null;
			
			aggrObject	= getNextRecord();
			
			while ( (aggrObject == null) && (fileAggrCount < noFileToAgg) )
			{
				loadNextXML();
				aggrObject	=	getNextRecord();
			}
			
			return aggrObject;
		}
		
		/**
		 * Pulls events until an object element closes and returns that object, or returns null at
		 * the end of the file. A start tag named nativeObjectType begins a new object; any later
		 * start tag is taken as an attribute whose value is the very next event.
		 */
		AggrObject getNextRecord()
		{			
			
			AggrObject	aggObj			= null;
			Map<String, Object> attMap	= null;
			boolean		objAttribute	= false;
			boolean		identityAttrFound	= false;
			XMLEvent event		= null;
		    
			try
			{
			    while (eventReader.hasNext()) {
				    event = eventReader.nextEvent();			    
				    if (event.isStartElement()) {
				    	StartElement startElement = event.asStartElement();
				    	
				    	if (startElement.getName().getLocalPart().equals(nativeObjectType))
				    	{
				    		aggObj	=	new	AggrObject();
				    		attMap	=	new HashMap<String,Object>();			    		
				    		objAttribute	= true;    		
				    	}
				    	else if ( (event.isStartElement()) && (objAttribute == true) )
				    	{
				    		String curAttr	=	event.asStartElement().getName().getLocalPart();
				    		
				    		// Consumes the event after the start tag. Text right after the tag is
				    		// the value. An empty element such as <role/> yields an end event
				    		// instead, which is skipped here but still reaches the end-element
				    		// test below.
				    		event		= eventReader.nextEvent();
				    		if (schemaAttr.containsKey(curAttr) && event.isCharacters())
				    		{
				    			// Single-valued attributes keep the last value seen, while
				    			// multi-valued ones collect into an ArrayList, so
				    			// <role>a</role><role>b</role> gives [a, b].
				    			String attrValue	= event.asCharacters().getData();
				    			
				    			if (curAttr.equals(identityAttr))
				    			{
				    			   // The identity is the element's text as read, untrimmed, and it
				    			   // becomes the key in the accounts or groups map.
				    			   aggObj.identityAttr	= attrValue;
				    			   identityAttrFound	= true;
				    			}
				    			
				    			// Check if its a multi value attribute, then put it as array
				    			if (schemaAttr.get(curAttr) == false)
				    				attMap.put(curAttr, attrValue);
				    			else
				    				if ( attMap.containsKey(curAttr) )
				    				{				    				
				    					Object value = attMap.get(curAttr);				    					
				    					if (value instanceof ArrayList)
					                    	{
				                            ((ArrayList)value).add(attrValue);
				                            attMap.put(curAttr, value);
					                    	}			                    
				    				}
				    				else
				    				{
					    		    	// The first value of a multi-valued attribute starts its
					    		    	// list.
					    		    	ArrayList<String>	 value = new ArrayList<String>();
					    		    	value.add(attrValue);
					    		    	attMap.put(curAttr, value);					    				
				    				}
					    							    		
				    		}
				    		}			    	
				    }
				    	    				    
			    // This test sees every event, including the one consumed after an attribute's
			    // start tag.
			    if (event.isEndElement()) {
			    	EndElement endElement = event.asEndElement();
			    	// An object without its identity element stops the whole aggregation with a
			    	// ConnectorException instead of being skipped.
			    	if (endElement.getName().getLocalPart().equals(nativeObjectType))
			    	{
			    		//If the Identity Attribute exists, populate attMap
			    		if ( identityAttrFound )
			    		{aggObj.attMap=attMap;
			    		 return aggObj;}
			    		else
			    		{
			    			if (log.isDebugEnabled())
			    				log.debug("Aggregation failed. Error:" + "Identity Attribute [" + identityAttr + "] not found" );
			    			
			    				throw new ConnectorException("Aggregation failed. Error: " + "Identity Attribute [" + identityAttr + "] not found");
			    			}
			    	}
			    }
			    } // End while
			}
			catch ( XMLStreamException e)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Aggregation failed. Error: "+ e.getMessage() );
					exceptionDescribe(e);
				}
				try
				{
					// On a stream error the parser is released, closing the file and deleting
					// downloaded copies, before the error is rethrown.
					release();
				}
				catch(IOException ex)
				{
					if (log.isDebugEnabled())
						log.debug("Failed to release resources after Aggregation.Error- "+ ex.getMessage() );
				}
				catch(XMLStreamException ex1)
				{
					if (log.isDebugEnabled())
						log.debug("Failed to release resources after Aggregation.Error- "+ ex1.getMessage() );
				}
				
				throw new ConnectorException("Aggregation failed. Error: " + e.getMessage());
			}
			
			
			// Reached when the file ends without another object element closing.
			return	aggObj;
		}
	
		
		/**
		 * Closes the open file and deletes the data and definition copies that init downloaded;
		 * configured files, also those named after a failed download or with validation off, are
		 * never deleted. Calling it again deletes nothing new. Before init nothing is deleted.
		 */
		void release() throws IOException, XMLStreamException
		{
			int	index	=	0;
			if (eventReader != null)
			{eventReader.close();}
			if (inStream != null)
			{inStream.close();}
		
			if (bDataDownloaded)
			{
				//Delete the downloaded files
				while (index < noFileToAgg)
				   new File(dataXMLArray[index++]).delete();
				
				if ( bDefDownloaded )
				{	new File(attrDefFile).delete();	}
			}
		}
		
		/**
		 * Reads the data files from the first record on up to the one whose identity is
		 * nativeIdentifier and returns its attributes, or null when no record has it. The parser
		 * is released at the end.
		 */
		Map<String, Object> find(String nativeIdentifier)
		{
			AggrObject	aggObj	=	null;
			try
			{
				init();
				// Identities are compared exactly, and getObject moves on to later files.
				// Returning from inside try still runs release in finally.
				for (aggObj = getObject(); aggObj != null; aggObj = getObject())
					if (nativeIdentifier.equals(aggObj.identityAttr))
						return aggObj.attMap;
			}
			catch (ConnectorException e)
			{	throw e;	}
			catch (Exception e)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Read failed. Error: "+ e.getMessage() );
					exceptionDescribe(e);
				}
				// Other exceptions, such as those from init, are wrapped with a read message.
				throw new ConnectorException("Read failed. Error: " + e.getMessage());
			}
			finally
			{
				try
				{
					release();
				}
				catch(Exception e)
				{
					if (log.isDebugEnabled())
						log.debug("Failed to release resources after Read.Error- "+ e.getMessage() );
				}
			}
			return null;
		}
	}

	/**
	 * This Class can be used for parsing a xsd file.
	 */
	class XMLSchema {
		String 			nativeObjectType;				//Native Object type/name
		String 			parsingStage;
		String			childNode;						//Child node of the native object
		Schema 			schema;
		XSSchemaSet 	schemaSet;
		XSSchema    	xsSchema;	
		boolean			nativeObjElement;				// indicate the presence of nativeObjectType
		boolean			nativeObjFound;					// indicate nativeObjectType was found
		boolean			attrEventDone;					// indicate if an attribute is found
		int				parseDepth;						// Parsing Depth of the Schema
		/**
		 * Set to 1 when an attribute element of the object is itself complex, 2 when no element
		 * carries the object's name, and 3 when that element is not complex; exploreElements turns
		 * each code into an exception.
		 */
		int				errorCode; 						/*An Error code indicating further schema processing is not required.
														Value: 0 = No Error*/
		String			xsdFilepath;
		
		/**
		 * Constructor
		 */
	    public XMLSchema(String nativeObjectType, String xsdFilepath) {
	    	this.nativeObjectType = nativeObjectType;
	    	this.parsingStage = "";
	    	nativeObjElement = false;
	    	attrEventDone = false;
	    	parseDepth = 0;
	    	errorCode = 0;
	    	this.xsdFilepath = xsdFilepath;
	    	this.schema = new Schema();
	    }

	    /**
		 * Parses the given xsd file into the schema set.
		 *
		 * @param file File instance which has non-null filename
		 */
		public void parse(File file) {
		    
			try {				
				XSOMParser	parser	=	 new XSOMParser();
				// ParseErrorHandler rethrows warnings as well, so any report stops the parse, and
				// the catch turns it into a ConnectorException.
				parser.setErrorHandler(new ParseErrorHandler());
			    parser.parse(file);

			    schemaSet = parser.getResult();
			    xsSchema	=	schemaSet.getSchema(1);
				}
			catch (Exception e) {
				if (log.isDebugEnabled())
				{
					log.debug("XML Schema parsing error- "+ e.getMessage() );
					exceptionDescribe(e);
				}
				
				throw new ConnectorException("XML Schema parsing error- "+ e.getMessage());
			}						
		}

		
		public Schema getSchema() throws Exception
		{
			File file;
			
			file = new File(xsdFilepath);
			parse(file);		    
				
				exploreElements();
				
				if (errorCode != 0)
					schema	=	new Schema();
				
				return schema;			
		}
		
		
		/**
		 * Walks every global element declaration of the parsed set, marking the object element
		 * when a global declaration carries its name, and afterwards raises any error code as an
		 * exception.
		 */
		private void exploreElements() throws Exception {
	        Iterator<XSElementDecl> itrElements = schemaSet.iterateElementDecls();
	        while( itrElements.hasNext()) {
	        	 XSElementDecl xsElementDecl=  itrElements.next();
	        	 if (xsElementDecl.getName().equals(nativeObjectType))
	        	 { nativeObjElement = true;	 }
	              exploreElement(xsElementDecl,1);
	        }
	        
	        // No declaration anywhere was named nativeObjectType.
	        if ( (nativeObjFound == false) && (errorCode == 0) )
	        { errorCode    = 2;   }
	        
	        if (errorCode == 2)
	        {
	        	throw new Exception("Error: nativeObjectType not found or not defined as Element- " + nativeObjectType);	        	
	        }	        
	        if (errorCode == 1)
	        {
	        	throw new Exception("Error: Elements of nativeObjectType are defined as ComplexType.");
	        }
	        if (errorCode == 3)
	        {
	        	throw new Exception("Error: nativeObjectType element is not a ComplexType");
	        }
	    }
		
		/**
		 * Adds attributes only at depth 1 under the object element. Example for user with children
		 * id and role, role unbounded: entering user sets nativeObjElement and parseDepth 1. Since
		 * id and role are simple, id is added as single-valued and role as multi-valued. Leaving
		 * user resets the flag and the depth to 0.
		 */
		private void exploreElement(XSElementDecl element, int maxOccur)
		{
			if (element.getName().equals(nativeObjectType))
				{nativeObjElement	=	true;	nativeObjFound	=	true;}
			
		   if ( (element.getName().equals(nativeObjectType)) && 
						((element.getType().isComplexType()) == false)  )
		   {   errorCode   =   3;  }
		   
		   	// Complex types are entered only until the first attribute has been added; after that,
		   	// a complex child is neither entered nor added.
		   	if (element.getType().isComplexType() && (attrEventDone == false))
		   	{
		   		// Depth counts only the levels inside the object element.
		   		if (nativeObjElement)
		   		{	parseDepth++;	}
		   		
		   		exploreComplexType(element.getType().asComplexType());
		   	}
		   	
		   if ( (parseDepth	==	1) &&
		   		(element.getType().isComplexType() == false) &&
		   		(nativeObjElement == true) )
		   	{
		   	    attrEventDone	=	true;
		   	    String	propertyName	=	element.getName();
		   	    boolean	multi	=	false;
		   	    		   	    
		   	    // A maxOccurs above 1, or the -1 that XSOM reports for unbounded, makes the
		   	    // attribute multi-valued.
		   	    if ( (maxOccur > 1) || (maxOccur == -1))
		   	       { multi	=	true;	}
		   	    
		   	    if (log.isDebugEnabled())
		   	    	log.debug("Attribute- " + propertyName + " Multi- " + multi);
		   	 
		   	    schema.addAttribute(propertyName,Schema.Type.STRING,multi);
		   	   			   	    
		   	}
		   	
		   	if (element.getName().equals(nativeObjectType))
		   	   { nativeObjElement  =   false;}
		   	
		   	if(nativeObjElement == false)
		   	   { parseDepth  =   0;}
		   	
		   	// Inside the object, a depth above 1 means an attribute element has element content.
		   	// The code stops the walk, because exploreGroup breaks on a non-zero code.
		   	if ( (parseDepth   > 1) && (nativeObjElement	==	true) )
		   	   { errorCode= 1;
		   	    /*Not parsing any more on elements of nativeObjectType
		   	   Error: Elements of nativeObjectType are defined as ComplexType.*/
		   	     return; }
		}
		
	    private void exploreComplexType(XSComplexType complexType) {
	    	XSParticle xsParticle;
	        // asParticle gives null for simple or empty content, which has no child elements to
	        // walk.
	        xsParticle = complexType.getContentType().asParticle();
	        if (xsParticle != null) {
	            exploreParticle(xsParticle );
	        }
	    }	    
	    
	    private void exploreParticle(XSParticle particle) {
	        XSTerm pterm;
	        pterm = particle.getTerm();
	        if (pterm.isModelGroup()) {
	            exploreGroup(pterm.asModelGroup());
	        } else if (pterm.isModelGroupDecl()) {
	            exploreGroupDecl(pterm.asModelGroupDecl());
	        } else if (pterm.isElementDecl()) {
	            // The particle's maxOccurs goes along with the element so exploreElement can mark
	            // it multi-valued.
	            exploreElement(pterm.asElementDecl(),particle.getMaxOccurs().intValue());
	        } else {
	            // wild card
	        }
	    }

	    private void exploreGroup(XSModelGroup group) {
	        for (XSParticle particle : group.getChildren()) {
	        	// Stops at the first coded error.
	        	if ( errorCode   != 0)
	        		   {break;}
	            exploreParticle(particle);
	        }
	    }

	    private void exploreGroupDecl(XSModelGroupDecl groupDecl) {
	    	 exploreGroup(groupDecl.getModelGroup());
	    }
	}
	
	
	/**
	 * One record from getNextRecord: its identity value and its attribute map.
	 */
	class AggrObject
	{
		String					identityAttr;
		Map<String, Object>		attMap;
	}

	/**
	 * XSOM error handler that logs position details at debug level and rethrows every warning,
	 * error and fatal error.
	 */
	class ParseErrorHandler implements ErrorHandler
	{
		   public void warning(SAXParseException exception) 
		   throws SAXException
		   {
			   if(log.isDebugEnabled())
				   log.debug("ParseErrorHandler:warning");
		       handleException(exception);		       
		   }

		   public void error(SAXParseException exception) 
		   throws SAXException
		   {
			   if(log.isDebugEnabled())
				   log.debug("ParseErrorHandler:error");
		       handleException(exception);		       
		   }

		   public void fatalError(SAXParseException exception) 
		   throws SAXException
		   {
			   if(log.isDebugEnabled())
				   log.debug("ParseErrorHandler:fatalError");
			   handleException(exception);			   
		   }
		   private void handleException (SAXParseException exception)
		   throws SAXParseException
		   {
		   if (log.isDebugEnabled())
		   {
			   log.debug("   Public ID: "+exception.getPublicId());
			   log.debug("   System ID: "+exception.getSystemId());
			   log.debug("   Line number: "+exception.getLineNumber());
			   log.debug("   Column number: "+exception.getColumnNumber());
			   log.debug("   Message: "+exception.getMessage());
		   }
		   throw exception;
		   }	
   }	  	
	
	/**
	 * Compiles the XSD once and validates the data files in order; the first invalid file ends the
	 * loop with a ConnectorException. Otherwise it returns true; it never returns false.
	 */
	public boolean validateXMLSchema(String xsdPath,String[] dataXMLArray){
	
	 int index	=	0;
	 
	try {
	        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
	        javax.xml.validation.Schema schema = factory.newSchema(new File(xsdPath));
	        Validator validator = schema.newValidator();

	        while ( index < dataXMLArray.length )
	        	{		       
	        		validator.validate(new StreamSource(new File(dataXMLArray[index++])));
	        	} }
	catch(IOException xsdIOEx) {
		
		if (log.isDebugEnabled())
		{
			log.debug("XML Schema validation failed. Error: "+ xsdIOEx.getMessage() );
			exceptionDescribe(xsdIOEx);
		}
		
		throw new ConnectorException("XML Schema validation failed. Error: " + xsdIOEx.getMessage());
	}
	catch(SAXException xsdSAXEx) {
		if (log.isDebugEnabled())
		{
			log.debug("XML Schema validation failed. Error: "+ xsdSAXEx.getMessage() );
			exceptionDescribe(xsdSAXEx);
		}
		
		throw new ConnectorException("XML Schema validation failed. Error: " + xsdSAXEx.getMessage());
	}
	
	return true;
	}
	
	/**
	 * Parses each data file with a validating, namespace-aware SAX parser whose handler rethrows
	 * every report, so the first problem in any file ends the call with that exception.
	 */
	public boolean validateDTD (String[] dataXMLArray,String dtdLocalFilepath)
		throws ParserConfigurationException,SAXException,IOException {
	
	int index								=	0;
	
	InputStream iStreamXML			=	null;
	SAXParserFactory spf 			= 	SAXParserFactory.newInstance();
	spf.setNamespaceAware (true);
	spf.setValidating(true);
	// External general and parameter entities are not loaded.
	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	SAXParser saxParser 			= 	spf.newSAXParser();
	DefaultHandler errHandler		=	new ParseErrorHandler2(dtdLocalFilepath);

	try
	{		    
	    while ( index < dataXMLArray.length )
	    {
	        iStreamXML = new FileInputStream(dataXMLArray[index++]);

	    	saxParser.parse(iStreamXML,errHandler);
	    	// Closed after each file; the finally block closes the last stream again when a parse
	    	// threw before this line.
	    	if (iStreamXML != null)
	    	{iStreamXML.close();}
	    }			
	}
	finally
	{	if (iStreamXML != null)
		{iStreamXML.close();}
	}
	
	return true;
	}
	
	 /**
	  * SAX handler for validateDTD that rethrows every warning, error and fatal error and
	  * redirects entity lookups to the local definition file.
	  */
	 private class ParseErrorHandler2 extends DefaultHandler {
		 
		 private String dtdLocalFile;
		 
		 ParseErrorHandler2(String dtdLocalFile)
		 {this.dtdLocalFile	=	dtdLocalFile;}
		 
		    public void warning(SAXParseException e) throws SAXException {
		    	if(log.isDebugEnabled())
		    		log.debug("ParseErrorHandler2:warning");
		    	handleException(e);	    
		    }

		    public void error(SAXParseException e) throws SAXException {
		    	if(log.isDebugEnabled())
		    		log.debug("ParseErrorHandler2:error");
		    	handleException(e);
		    }

		    public void fatalError(SAXParseException e) throws SAXException {
		    	if(log.isDebugEnabled())
		    		log.debug("ParseErrorHandler2:fatalError");
		    	handleException(e);
		    }

		    private void handleException (SAXParseException e) throws SAXParseException {
		    	if (log.isDebugEnabled())
		    	{
		    		log.debug("   Public ID: "+e.getPublicId());
		    		log.debug("   System ID: "+e.getSystemId());
		    		log.debug("   Line number: "+e.getLineNumber());
		    		log.debug("   Column number: "+e.getColumnNumber());
		    		log.debug("   Message: "+e.getMessage());
		    	}
		    	throw e;
		    }
		    
		    /**
			 * SAX Parser has to resolve the DTD file referred in the XML data file.
			 * Provide it a valid path.
			 */
			public InputSource resolveEntity(String publicId, String systemId){			
				// Whatever public or system id is requested, the local definition file is
				// returned.
				return new InputSource ("file:///" + dtdLocalFile);
				}
	 }
	 
	/**
	 * The data files as documents, for create, update and delete. With ftp or scp transport they
	 * are read from downloaded temporary copies; writeBack writes a changed document to its file
	 * and sends a copy back to its configured path, and release deletes the copies.
	 */
	class XMLDocuments
	{
		String[]			dataXMLArray;		// configured data files
		String[]			localFiles;			// the files read and written here
		/**
		 * Parsed documents, one per file, at the same index as localFiles and dataXMLArray;
		 * writeBack finds a document's files by this index.
		 */
		Document[]			docs;
		/**
		 * True only after downloadFiles has returned; release and writeBack test it.
		 */
		boolean				bDownloaded;
		String				nativeObjectType;
		String				identityAttr;
		/**
		 * Attributes in schema order; set uses this order to place new elements.
		 */
		List<Schema.Attribute>	schemaAttrs;
		
		/**
		 * Reads the object element name, identity and attributes for objectType from config and
		 * parses every data file; any objectType other than group uses accountElement.
		 */
		void load() throws ConnectorException
		{
			Schema	objSchema	=	config.getSchema(objectType);
			nativeObjectType	=	config.getString(OBJECT_TYPE_GROUP.equals(objectType) ? "groupElement" : "accountElement");
			if ( nativeObjectType == null || objSchema == null || objSchema.getIdentityAttribute() == null )
				throw new ConnectorException("Provisioning failed. Error: XML ELEMENT, schema or identity attribute of " + objectType + " is not set in application");
			nativeObjectType	=	nativeObjectType.trim();
			identityAttr		=	objSchema.getIdentityAttribute();
			schemaAttrs			=	objSchema.getAttributes();
			dataXMLArray		=	config.getString("file").split(";");
			for (int index = 0; index < dataXMLArray.length; index++)
				dataXMLArray[index]	=	dataXMLArray[index].trim();
			// For local transport, localFiles is the configured array itself, so writeBack writes
			// the configured files directly.
			localFiles			=	dataXMLArray;
			try
			{
				if ( config.getString("filetransport").equals("local") == false )
				{
					localFiles	=	downloadFiles(dataXMLArray);
					bDownloaded	=	true;
				}
				DocumentBuilderFactory factory	=	DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				// The external DTD is not loaded and external general entities are off, so parsing
				// needs only the file itself.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// The indentation between elements; writeBack indents the file anew.
				XPathExpression blanks	=	XPathFactory.newInstance().newXPath().compile("//*[*]/text()[normalize-space()='']");
				docs	=	new Document[localFiles.length];
				for (int index = 0; index < localFiles.length; index++)
				{
					docs[index]		=	factory.newDocumentBuilder().parse(new File(localFiles[index]));
					// Example: in "<user>\n  <id>7</id>\n</user>" the two whitespace-only texts of
					// user are removed while id's "7" stays. A blank text inside a leaf such as
					// <id> </id> is kept, since id has no child elements.
					NodeList nodes	=	(NodeList) blanks.evaluate(docs[index], XPathConstants.NODESET);
					for (int i = 0; i < nodes.getLength(); i++)
						nodes.item(i).getParentNode().removeChild(nodes.item(i));
				}
			}
			catch (Exception e)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Provisioning failed. Error: "+ e.getMessage() );
					exceptionDescribe(e);
				}
				throw new ConnectorException("Provisioning failed. Error: " + e.getMessage());
			}
		}
		
		/**
		 * The element of the object whose identity element holds nativeIdentifier, or null.
		 */
		Element find(String nativeIdentifier)
		{
			for (Document doc : docs)
			{
				// Matches the local name in any namespace, which relies on the namespace-aware
				// parse in load. Only direct children are tested and their text must match
				// exactly, so <id> 7 </id> does not match "7".
				NodeList objs	=	doc.getElementsByTagNameNS("*", nativeObjectType);
				for (int i = 0; i < objs.getLength(); i++)
					for (Node n = objs.item(i).getFirstChild(); n != null; n = n.getNextSibling())
						if ( identityAttr.equals(n.getLocalName()) && n.getTextContent().equals(nativeIdentifier) )
							return (Element) objs.item(i);
			}
			return null;
		}
		
		/**
		 * Adds a new object element with the identity and the items: after the last element of
		 * its kind in the first file that has one, else before the first beforeElement, else at
		 * the end of the first file's root element.
		 */
		Element add(String nativeIdentifier, List<Item> items, String beforeElement) throws ObjectAlreadyExistsException
		{
			// A null identifier skips the duplicate check and creates the element without an
			// identity child.
			if ( nativeIdentifier != null && find(nativeIdentifier) != null )
				throw new ObjectAlreadyExistsException(nativeIdentifier);
			Node	last	=	null;
			// Stops at the first file holding an element of this kind; that file's last such
			// element becomes the anchor.
			for (int i = 0; i < docs.length && last == null; i++)
			{
				NodeList objs	=	docs[i].getElementsByTagNameNS("*", nativeObjectType);
				if ( objs.getLength() > 0 )
					last	=	objs.item(objs.getLength() - 1);
			}
			Node	parent	=	last != null ? last.getParentNode() : docs[0].getDocumentElement();
			// insertBefore with a null reference appends, so without a following sibling the
			// element goes last.
			Node	next	=	last != null ? last.getNextSibling() : null;
			// beforeElement is searched in the first file only, and only when no element of this
			// kind exists in any file.
			if ( last == null && beforeElement != null && docs[0].getElementsByTagNameNS("*", beforeElement.trim()).getLength() > 0 )
			{
				next	=	docs[0].getElementsByTagNameNS("*", beforeElement.trim()).item(0);
				parent	=	next.getParentNode();
			}
			Element obj		=	element(parent, nativeObjectType);
			parent.insertBefore(obj, next);
			// The identity goes through set like any other item, so it lands in schema order.
			if ( nativeIdentifier != null )
				set(obj, new Item(identityAttr, nativeIdentifier));
			if ( items != null )
				for (Item item : items)
					set(obj, item);
			return obj;
		}
		
		/**
		 * Sets, adds or removes the values of one attribute element of obj ("*password*" is the
		 * Password element). Add on a single-valued attribute sets it. New elements go before the
		 * first element that comes later in the schema's attribute order, so that an XSD sequence
		 * in that order still holds.
		 */
		void set(Element obj, Item item)
		{
			// Example with schema order [id, name, role], role multi-valued, and obj holding
			// <id>7</id><role>a</role>. Set name "Ann" finds role as the first later element and
			// inserts <name>Ann</name> before it. Add role [b, a] keeps a, drops it from values
			// and appends <role>b</role>.
			String			name	=	"*password*".equals(item.getName()) ? ATTR_PASSWORD : item.getName();
			List<String>	values	=	getAsStringList(item.getValue());
			List<Element>	present	=	new ArrayList<Element>();
			Node			next	=	null;
			boolean			multi	=	false;
			int				order	=	-1;
			// A name absent from the schema keeps order -1 and multi false, so its new elements
			// are appended and Add replaces the value.
			for (int i = 0; i < schemaAttrs.size(); i++)
				if ( schemaAttrs.get(i).getName().equals(name) )
				{	order	=	i;	multi	=	schemaAttrs.get(i).isMulti();	}
			for (Node n = obj.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if ( name.equals(n.getLocalName()) )
					present.add((Element) n);
				for (int i = order + 1; order >= 0 && next == null && i < schemaAttrs.size(); i++)
					if ( schemaAttrs.get(i).getName().equals(n.getLocalName()) )
						next	=	n;
			}
			// Add merges only for multi-valued attributes; on single-valued ones it acts like a
			// set and replaces.
			boolean	add		=	item.getOperation() == Item.Operation.Add && multi;
			boolean	remove	=	item.getOperation() == Item.Operation.Remove;
			for (Element e : present)
			{
				// Remove drops the elements whose text is among the values, Set drops every
				// present element, and Add keeps them.
				if ( remove ? values.contains(e.getTextContent()) : !add )
					obj.removeChild(e);
				else
					values.remove(e.getTextContent());		// Add: a value already there stays once
			}
			for (String value : values)
			{
				// Remove never inserts, and null values are skipped for Set and Add.
				if ( remove || value == null )
					continue;
				Element e	=	element(obj, name);
				e.setTextContent(value);
				obj.insertBefore(e, next);
			}
		}
		
		/**
		 * A new element in the namespace, and with the prefix, of its parent.
		 */
		Element element(Node parent, String name)
		{
			// Example: under x:users in namespace U the new element is x:user in U; under an
			// unprefixed parent it keeps the plain name in the parent's namespace.
			String	prefix	=	parent.getPrefix();
			return parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), prefix == null ? name : prefix + ":" + name);
		}
		
		/**
		 * Writes the changed document to its file and, with ftp or scp transport, uploads that
		 * copy to the configured path.
		 */
		void writeBack(Document doc) throws ConnectorException
		{
			// The document's position in docs gives both the local file to write and the
			// configured path to upload to.
			int	index	=	Arrays.asList(docs).indexOf(doc);
			try
			{
				Transformer transformer	=	TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// Sets two-space indentation; load removed the old indentation, so the file is
				// indented afresh.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				// Keeps the DOCTYPE of a file that names its DTD.
				if ( doc.getDoctype() != null && doc.getDoctype().getPublicId() != null )
					transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doc.getDoctype().getPublicId());
				if ( doc.getDoctype() != null && doc.getDoctype().getSystemId() != null )
					transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype().getSystemId());
				// try-with-resources closes the file before the upload, so the whole document is
				// sent.
				try (OutputStream out = new FileOutputStream(localFiles[index]))
				{	transformer.transform(new DOMSource(doc), new StreamResult(out));	}
				// Only downloaded copies are uploaded; local files were already written in place
				// above.
				if ( bDownloaded )
					filedwnld.fileUpload(log, localFiles[index], dataXMLArray[index]);
			}
			catch (Exception e)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Failed to write " + dataXMLArray[index] + ". Error: "+ e.getMessage() );
					exceptionDescribe(e);
				}
				throw new ConnectorException("Failed to write " + dataXMLArray[index] + ". Error: " + e.getMessage());
			}
		}
		
		/**
		 * Deletes the temporary copies that load downloaded; configured files are never deleted.
		 */
		void release()
		{
			// bDownloaded is tested first in the loop condition, so nothing happens for local
			// transport or after a load that threw before localFiles was set.
			for (int index = 0; bDownloaded && index < localFiles.length; index++)
				new File(localFiles[index]).delete();
		}
	}
	 
	/**
	 * Moves single files between the configured host and local paths over ftp or scp, building the
	 * connection settings from config for every transfer.
	 */
	class XMLFileDownload
	{
	    
	    void ftpFileDownload(Log log,String source,String dest) throws Exception
	    {
	    	FileTransport 	ftp				=	null;	    	
	    	String			port			=	"21";
	       
	        // host and transportUser are trimmed and the password is passed as is; a missing port
	        // falls back to 21.
	        ftp = new FTPFileTransport(log);
	        Map<String, Object> connectMap = new HashMap<String, Object>();
	        connectMap.put("host", config.getString("host").trim());
	        connectMap.put("user", config.getString("transportUser").trim());
	        connectMap.put("password", config.getString("transportUserPassword"));
	        port	=	config.getString("port");
	        
	        if (port == null)
	        	port = "21";	        
	        connectMap.put("port", port); 
	        
	        try {
	            // A false return from connect becomes an exception, and disconnect runs in finally
	            // either way.
	            boolean success = ftp.connect(connectMap);
	            if (!success) {
	                throw new Exception("unable to connect to the ftp server.");
	            }
	            ftp.downloadFile(source, dest);
	            ftp.completeDownload();
	        } finally {
	            if (ftp != null) {
	                ftp.disconnect();
	            }
	        }
	    }
	    
	    void scpFileDownload(Log log,String source,String dest) throws Exception
	    {
	    	InputStream 	stream	=	null;
	    	FileTransport 	scp		=	null;	    	
	    	String			port	=	"22";
	           
	        try {
	        
	        	scp = new SCPFileTransport(log);
		        Map<String, Object> connectMap = new HashMap<String, Object>();
		        connectMap.put("host", config.getString("host").trim());
		        connectMap.put("user", config.getString("transportUser").trim());
		        connectMap.put("password", config.getString("transportUserPassword"));
		        port	=	config.getString("port");
		        
		        if (port == null)
		        	port = "22";		        
		        connectMap.put("port", port);	        
		        // scp also passes the knownHosts setting, which may be null, to the transport.
		        connectMap.put("knownHosts", config.getString("knownHosts"));
	            boolean success = scp.connect(connectMap);
	            if (!success) {
	                throw new Exception("Unable to connect via scp.");
	            }

	            scp.downloadFile(source, dest);
	            scp.completeDownload(); 
	        } finally {
	        	if (stream != null)
	        		stream.close();
	            if (scp != null) {
	                scp.disconnect();
	            }
	        }
	    }
	    
	    /**
	     * Sends a local file to dest over the configured ftp or scp transport, with the settings
	     * of the downloads.
	     */
	    void fileUpload(Log log,String source,String dest) throws Exception
	    {
	    	String			filetransport	=	config.getString("filetransport");
	    	FileTransport 	transport		=	null;
	    	
	    	// Any transport other than ftp or scp uploads nothing and returns.
	    	if (filetransport.equals("ftp"))
	    		transport	=	new FTPFileTransport(log);
	    	else if (filetransport.equals("scp"))
	    		transport	=	new SCPFileTransport(log);
	    	else
	    		return;
	        Map<String, Object> connectMap = new HashMap<String, Object>();
	        connectMap.put("host", config.getString("host").trim());
	        connectMap.put("user", config.getString("transportUser").trim());
	        connectMap.put("password", config.getString("transportUserPassword"));
	        String port	=	config.getString("port");
	        // When no port is set, 21 is used for ftp and 22 for scp.
	        connectMap.put("port", port != null ? port : (filetransport.equals("ftp") ? "21" : "22"));
	        connectMap.put("knownHosts", config.getString("knownHosts"));
	        
	        try {
	            if (!transport.connect(connectMap)) {
	                throw new Exception("Unable to connect via " + filetransport + ".");
	            }
	            transport.uploadFile(source, dest);
	        } finally {
	            // Disconnects also when connect returned false or the upload threw.
	            transport.disconnect();
	        }
	    }
	}
  
}
