/*
 * Implements the connector operations against a remote XML user service. These are test, create,
 * read, update, delete, enable, disable, unlock, password change, authentication and paged
 * aggregation of accounts and meeting-type groups. Each request builds an XML message with a
 * securityContext header, posts it over a freshly opened HTTP connection, reads the whole reply
 * and parses it with DOM. A serv:result of FAILURE is turned into an exception carrying
 * serv:reason. The fields out, in, urlXMLServer and urlConnectionXMLServer hold the state of the
 * one request in progress, so requests on one instance have to run one after another. Account
 * aggregation is spread over iterate, PagingIterator and IterateNextPage, which share the it,
 * numAccounts and stopIteration fields, and each listed user is then fetched in full with its own
 * GetUser request.
 */
package eldevan.connector;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Groups are meeting types, linked to an account by sending that account's whole meetingTypes
 * list, so update reads the account first and merges the requested changes into the current list.
 * Account attribute names are translated to request element names through actAttrMapping, which
 * create, read, update and aggregation each rebuild from defaults plus configuration before use.
 */
public class Webex extends AbstractConnector {
	/**
	 * Connection settings for the request headers and endpoint. reqString reloads all six from the
	 * configuration on every request, so a changed setting takes effect on the next call. webExID
	 * and password are the administrative credentials placed in the header of every request that
	 * reqString starts.
	 */
	private String siteName;
	private String xmlURL;
	private String siteID;
	private String partnerID;
	private String webExID;
	private String password;
	
	/**
	 * Endpoint that every request is posted to. The per-user GetUser requests in aggregation and
	 * the reconnect in the two update helpers reuse the value last computed by reqString instead
	 * of recomputing it.
	 */
	private String xmlServerURL;
	/**
	 * Iterator over the current page of aggregated accounts. PagingIterator reads this field
	 * directly on every call, and IterateNextPage replaces it when a page is used up, so the two
	 * always see the same page.
	 */
	private Iterator<Map<String, Object>> it = null;
	/**
	 * URL and connection of the request in progress. checkProxy replaces the connection each time
	 * a request starts, so a reply must be read before the next request is begun on this instance.
	 */
	private java.net.URL urlXMLServer;
	private URLConnection urlConnectionXMLServer;

	private Filter _filter; //Used for iterate
	private static Log log = LogFactory.getLog(Webex.class);
	
	
	/**
	 * Writer and reader for the current connection. Callers write the full message through out and
	 * close it, which flushes the body, before opening the input stream that returns the reply.
	 */
	private PrintWriter out;
	private BufferedReader in;
	/**
	 * 1-based position of the first account of the next page. getObjectsMap sends it as startFrom
	 * and adds the number of users returned. It starts at 1 and goes back to 1 only when
	 * IterateNextPage finds stopIteration set.
	 */
	private int numAccounts = 1;
	/**
	 * Set when the server reports the last page or no records. iterate clears it, and while it is
	 * set IterateNextPage fetches nothing and returns the exhausted iterator.
	 */
	private boolean stopIteration = false;
	
	/**
	 * Account attribute name to request element name, built from defaults plus the configured
	 * accountAttributeMapping. It stays null until getActAttrMapping first runs, and each
	 * operation that needs it rebuilds it.
	 */
	private Map<String, String> actAttrMapping = null;
	
	
	
	/**
	* This variables holds account attribute
	*/
	public static final String	ATTR_WEBEXID = "WebexID";
	/**
	 * Keys of the account maps built by read and by aggregation, each filled from one GetUser
	 * reply element of matching meaning, for example FirstName from use:firstName and Phone from
	 * com:phone.
	 */
	public static final String	ATTR_FIRSTNAME	= "FirstName";
	public static final String	ATTR_LASTNAME = "LastName";
	public static final String	ATTR_EMAIL = "Email";
	public static final String	ATTR_REGISTRATIONDATE = "RegistrationDate";
	public static final String	ATTR_ACTIVE = "Active";
	public static final String	ATTR_TIMEZONEID = "TimezoneID";
	public static final String	ATTR_COMPANY = "Company";
	public static final String	ATTR_DESCRIPTION = "Description";
	public static final String	ATTR_CATEGORY_ID = "CategoryID";
	public static final String	ATTR_ADDR_TYPE = "AddressType";
	public static final String	ATTR_COUNTRY = "Country";
	public static final String	ATTR_PHONE = "Phone";
	public static final String	ATTR_MOBILE_PHONE = "MobilePhone";
	public static final String	ATTR_FAX = "Fax";
	public static final String	ATTR_PAGER = "Pager";
	public static final String	ATTR_PERSONAL_URL = "PersonalURL";
	public static final String	ATTR_EXPIRATION_DATE = "ExpirationDate";
	public static final String	ATTR_PS_ANNOUNCEMENT = "Prod/ServiceAnnouncement";
	public static final String	ATTR_TRAINING_INFO = "TrainingInfo";
	public static final String	ATTR_ELECTRONIC_INFO = "ElectronicInfo";
	public static final String	ATTR_PROMOS = "Promos";
	public static final String	ATTR_PRESS_RELEASE = "PressRelease";
	public static final String	ATTR_USER_EMAIL = "UserEmail";
	public static final String	ATTR_USER_PHONE = "UserPhone";
	public static final String	ATTR_MAIL_INFO = "MailInfo";
	public static final String	ATTR_TIME_ZONE = "TimeZone";
	public static final String	ATTR_TIME_ZONE_DST = "TimeZoneWithDST";
	public static final String	ATTR_SERVICE = "Service";
	public static final String	ATTR_HOST = "Host";
	public static final String	ATTR_TELE_CONF_CALL_OUT = "TelephoneConferenceCallOut";
	public static final String	ATTR_TELE_CONF_CALL_OUT_INTL = "TelephoneConferenceCallOutInternational";
	public static final String	ATTR_TELE_CONF_CALL_IN = "TelephoneConferenceCallIn";
	public static final String	ATTR_TELE_CONF_TOLL_FREE_CALL_IN = "TelephoneConferenceTollFreeCallIn";
	public static final String	ATTR_SITE_ADMIN = "SiteAdmin";
	public static final String	ATTR_VOIP = "VOIP";
	public static final String	ATTR_SITE_ADMIN_VIEW_ONLY = "SiteAdminwithViewOnly";
	public static final String	ATTR_LAB_ADMIN = "LabAdmin";
	public static final String	ATTR_OTHER_TELECONF = "OtherTeleConferencing";
	public static final String	ATTR_TELE_CONF_CALLIN_INTL = "TeleConferenceCallInInternational";
	public static final String	ATTR_ATTENDEE_ONLY = "AttendeeOnly";
	public static final String	ATTR_RECORDING_EDITOR = "RecordingEditor";
	public static final String	ATTR_MEETING_ASSIST = "MeetingAssist";
	public static final String	ATTR_MEETING_TYPE = "MeetingType";
	
	
	/**
	 * Locked is filled from use:lockAccount. The lowercase names serve as both attribute key and
	 * element name in the default mapping, so for example title is read from use:title and written
	 * as <title>.
	 */
	public static final String	ATTR_LOCKED	= "Locked";
	public static final String	ATTR_TITLE = "title";
	public static final String	ATTR_LANGUAGE	= "language";
	public static final String	ATTR_LOCALE	 = "locale";
	public static final String	ATTR_LANGUAGE_ID = "languageID";
	public static final String	ATTR_VISIT_COUNT	 = "visitCount";
	public static final String	ATTR_USER_ID	 = "userId";
	public static final String	ATTR_PASSWORD_EXPIRES = "passwordExpires";
	public static final String	ATTR_PASSWORD_DAY_LEFT	 = "passwordDaysLeft";
	
	/**
	* The variables holds group attributes
	*/
	public static final String ATTR_PROD_CODE_PREFIX = "ProductCodePrefix";
	/**
	 * Keys of each group map built from a meeting type. Active here is the same string as the
	 * account key ATTR_ACTIVE, and GroupName holds the name under which the group is stored in the
	 * groups map.
	 */
	public static final String ATTR_GRP_ACTIVE = "Active";
	public static final String ATTR_GRP_DISPLAY = "DisplayName";
	public static final String ATTR_PRI_TOLL_CALL_IN_NO = "PrimaryTollCallInNumber";
	public static final String ATTR_PRI_TOLL_FREE_CALL_IN_NO = "PrimaryTollFreeCallInNumber";
	public static final String ATTR_GROUP_NAME = "GroupName";
	public static final String ATTR_MEETING_TYPE_ID  = "MeetingTypeID";
	public static final String ATTR_SERVICE_TYPE = "ServiceType";
	
	/**
	 * Iterator handed out by iterate. It reads Webex.this.it on every call rather than a copy, so
	 * when IterateNextPage swaps in a new page the walk continues on it at once.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		Map<String, Object> obj;
		
		/** The wrapped iterator. */
		private Iterator<Map<String, Object>> itc;
		
		/**
		 * Creates new instance.
		 * 
		 * @param it The wrapped iterator.
		 */
		public PagingIterator(Iterator<Map<String, Object>> it) {
			this.itc = Webex.this.it;
		}

		/**
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			// current page exhausted: fetch the next page
			if(!Webex.this.it.hasNext()){
				// The next page replaces the shared iterator. If stopIteration is already set, the
				// same exhausted iterator comes back and hasNext reports false, which ends the
				// walk. A page answered with no records is empty and also ends it.
				Webex.this.it= Webex.this.IterateNextPage(null);
				return Webex.this.it.hasNext();
			}
			// Within a page no request is made; hasNext only asks the current iterator.
			return Webex.this.it.hasNext();
		}

		/**
		 * @see java.util.Iterator#next()
		 */
		public Map<String, Object> next() {
			// Each returned map is also removed from the collection behind the shared iterator.
			// For the first page that is the list copy made in iterate. For later pages it is the
			// values view of the accounts map itself, so that map empties as the caller consumes
			// it.
			obj = Webex.this.it.next();
			if(obj != null) {
				remove();
			}
			return obj;
		}
		
		/**
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			Webex.this.it.remove();
		}

	} // private class PagingIterator implements Iterator
	
	/**
	 * Loads the next page of accounts, starting at numAccounts, and makes it the shared iterator.
	 * When stopIteration is set it resets numAccounts to 1 and returns the current iterator
	 * unchanged. For any object type other than account it also returns it unchanged.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		try {
			if(stopIteration) {
				numAccounts = 1;
				return it;
			}
			
			if("account".equals(objectType)) {
				if (log.isDebugEnabled()) {
					log.debug("IterateNextPage - Before getObjectsMap().values()");
				}
				// For pages after the first, the iterator is taken over the live values of the
				// accounts map that getObjectsMap just rebuilt, not over a copy.
				it = getObjectsMap().values().iterator();
				if (log.isDebugEnabled()) {
					log.debug("IterateNextPage - After getObjectsMap().values()");
				}
			}
		} catch(Exception e) {
			if(log.isDebugEnabled())


				log.debug("Exception occured", e);
			// Any failure of the page request is wrapped in a new ConnectorException, so
			// PagingIterator.hasNext surfaces aggregation errors as that one type.
			throw new ConnectorException(e);
		}
	return it;	}
	/**
	* Account attributes set through get user API 
	*/
	private static String
			FIRST_NAME= "firstName",
			LAST_NAME = "lastName",
			CATEGORY_ID = "categoryId",
			EMAIL = "email",
			ACTIVE = "active",
			TIMEZONE_ID = "timeZoneID",
			DESCRIPTION = "description",
			COMPANY  = "company",
			WEBEXID = "webExId",
			PERSONAL_URL = "personalUrl",
			EXPIRATION_DATE = "expirationDate",
			TIME_ZONE = "timeZone",
			TIME_ZONE_WITH_DST  = "timeZoneWithDST",
			SERVICE = "service",
			REGISTRATION_DATE = "registrationDate",
			USE = "use:";
 
   
	/**
	* Initialise global variables
	*/
   
	public void init() {
		// Sets every setting to an empty string so the fields are non-null before reqString or
		// authenticate loads the real values from configuration.
		siteName = new String();
		xmlURL = new String();
		siteID = new String();
		partnerID = new String();
		webExID = new String();
		password = new String();
		
		xmlServerURL = new String();
		
		siteName = new String();
	}
	
	/**
	 * Sets no configuration here. Every request method reads config, so a configuration has to be
	 * in place before any of them runs.
	 */
	public Webex() throws Exception{ 
		init();
		if(log.isDebugEnabled())
			log.debug("inside non parameterised constructor of Webex");
	}
	
	/**
	 * Inside this constructor the log parameter shadows the static commons-logging field, so the
	 * debug message goes to the supplied eldevan.Log.
	 */
	public Webex(ConnectorConfig config, eldevan.Log log) {
		super(config, log);
		init();
		if(log.isDebugEnabled())
			log.debug("inside parameterised constructor of Webex");
	}

	/**
	 * Part of AbstractConnector implementation. Nothing to do here.
	 */
	@Override
	public void close() {
	}
	
	/**
	 * This method will give request string which is common for every request
	 * @return StringBuffer reqXML
	 */
	public StringBuffer reqString() {
		// Besides returning the header, this opens a new connection and points out at its output
		// stream. Each caller must then append its body and the closing </serv:message>, write the
		// buffer to out, close it, and read the reply from urlConnectionXMLServer before any other
		// request replaces these fields.
		StringBuffer reqXML = new StringBuffer();
		
		siteName = config.getString("siteName");
		xmlURL = config.getString("xmlURL");
		siteID = config.getString("siteID");
		partnerID = config.getString("partnerID");
		webExID = config.getString("webexID");
		password = config.getString("password");
		
		xmlServerURL = config.getString("xmlServerURL") != null ? config.getString("xmlServerURL") : "https://" + siteName + ".webex.com/" + xmlURL;
		try {
			urlXMLServer = new URL(xmlServerURL);
			// checkProxy opens the connection for urlXMLServer, so it has to run after the URL is
			// set and before output is enabled on that connection.
			checkProxy();
						
			// Output must be enabled before getOutputStream is called. For an HttpURLConnection,
			// getOutputStream with output enabled also turns the request into a POST.
			urlConnectionXMLServer.setDoOutput(true);
			out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
		} catch (MalformedURLException e) {
			if (log.isErrorEnabled()) {
				log.error("Failed with MalformedURLException", e);
			}
			throw new ConnectorException(
					"Failed with MalformedURLException - "
							+ e.getMessage());
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Failed with IOException",e);
			}
			throw new ConnectorException(
					"Failed with IOException required value can't be null - "
							+ e.getMessage());
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Failed with exception - ",e);
			}
			// This last catch also receives runtime failures from opening the connection, such as
			// the cast in checkProxy, and reports them with their message only.
			throw new ConnectorException(
					"Failed with exception - "
							+ e.getMessage());
		}
		
		// request header string
		reqXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		// The envelope is assembled as text. Callers append body content and the closing
		// </serv:message>, so the message is well-formed only once the caller has finished it.
		reqXML.append("<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "); 
		reqXML.append("xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\"");
		reqXML.append(" xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service\">\r\n");
		reqXML.append("<header>\r\n");
		reqXML.append("<securityContext>\r\n");
		// The administrative credentials from configuration authenticate every request built here,
		// whatever account the body acts on. Escaping keeps characters such as < or & in them from
		// breaking the XML.
		reqXML.append("<webExID>" + escapeXml(webExID) + "</webExID>\r\n");
		reqXML.append("<password>" + escapeXml(password) + "</password>\r\n");
		reqXML.append("<siteID>" + siteID + "</siteID>\r\n");
		reqXML.append("<partnerID>" + partnerID + "</partnerID>\r\n");
		reqXML.append("</securityContext>\r\n");
		return reqXML.append("</header>\r\n");
	}
	
	
	/**
	 * Part of AbstractConnector implementation.
	 * Checks whether connection has been correctly configured.
	 * @throws ConnectorException if connection is not valid
	 */
	public void testConnection() {
		// Checks the settings by asking the service for the configured administrative user with
		// GetUser. A FAILURE reply becomes a ConnectorException carrying serv:reason, and any
		// other result returns normally with nothing to report.
		StringBuffer reqXML = reqString();
		
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.GetUser\">\r\n");
		reqXML.append("<webExId>" + webExID + "</webExId>");
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");
		
		// Closing the writer flushes the whole message before the reply stream is requested below.
		out.println(reqXML);
		out.close();
		
    	try {
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");;
			in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			// Lines are concatenated without separators, so the reply is parsed with its line
			// breaks removed. Text that spans lines inside an element loses the break.
			while ((line = in.readLine()) != null) {
				respXML = respXML + line;
			}
			in.close();
			
			// The reply is parsed as received, without URL-decoding.
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			// With this feature set, a reply containing a DOCTYPE declaration is rejected with a
			// SAXException instead of having its declarations processed.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder db=dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(respXML));
	        Document doc = db.parse(is);

			// Tags are matched by their literal prefixed names, because a default
			// DocumentBuilderFactory is not namespace-aware. The reply has to use the serv: prefix
			// for these lookups to find anything.
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element elements=(Element)nodes.item(0);  
		
			NodeList names=elements.getElementsByTagName("serv:result"); 
			Element liness=(Element)names.item(0);  
			// Only the text FAILURE, in any case, counts as an error. Any other value, including
			// the "?" returned when serv:result is missing, lets the method finish normally.
			String res = getCharacterDataFromElement(liness);	
			if("FAILURE".equalsIgnoreCase(res)) {
			    names=elements.getElementsByTagName("serv:reason"); 
			    liness=(Element)names.item(0);  
			    res = getCharacterDataFromElement(liness);	
			    if (log.isErrorEnabled()) {
			    	log.error("Test Connection failed with error "
					    + "required field can't be null - " + res);
			    }
				// The server's reason text is carried in the exception message, so the caller sees
				// why the connection test failed.
				throw new ConnectorException(
						"Test Connection failed with error "
								+ "required field can't be null - " + res);
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Test Connection failed with IOException",e);
			}
			throw new ConnectorException("Test Connection failed with IOException - " + e.getMessage());
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Test Connection failed with ParserConfigurationException",e);
			}
			throw new ConnectorException("Test Connection failed with ParserConfigurationException  "
					+ "- " + e.getMessage());
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Test Connection failed with SAXException",e);
			}
			throw new ConnectorException("Test Connection failed with SAXException - "
					+ e.getMessage());
		} finally {
			// The reader is closed here too so it is released when parsing or the failure check
			// throws. On the normal path it is already closed, and closing a BufferedReader again
			// has no effect.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					if (log.isDebugEnabled())
						log.debug("Failed to close the reply reader", e);
				}
			}
		}
	}
	
	/**
	* This method is used to check proxy for every URLConnection calls
	*/
	private void checkProxy() throws IOException{
		// Opens urlConnectionXMLServer for urlXMLServer. It goes through the proxy that
		// ConnectorProxy returns for that URL, or connects directly when that is null. Opening
		// does not connect yet, so callers can still enable output. The cast means only HTTP or
		// HTTPS URLs can be used.
		ConnectorProxy connProxy = new ConnectorProxy();
		Proxy proxy = connProxy.getProxy(urlXMLServer);
		if(proxy != null) {
			if (log.isDebugEnabled()) 
			log.debug("Inside proxy != null");
			urlConnectionXMLServer = (HttpURLConnection)urlXMLServer.openConnection(proxy);
		} else {
			if (log.isDebugEnabled())
			log.debug("No proxy configured");
			urlConnectionXMLServer = (HttpURLConnection)urlXMLServer.openConnection();
		}
	}
	
	/**
	 * Clears the account's lock with a SetUser request whose security section sets lockAccount to
	 * false. The result stays Committed on success, and a FAILURE reply ends the call with a
	 * ConnectorException carrying serv:reason.
	 */
	@Override
	public Result unlock(String nativeIdentifier1, Map<String, Object> options) throws ConnectorException,
			ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);
		String nativeIdentifier = null;
		try {
			nativeIdentifier = new String(nativeIdentifier1.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			if(log.isDebugEnabled())
				log.debug("Unsupported Encoding", e1);
			// An encoding failure returns a Failed result at once, without building or sending any
			// request.
			result.fail("Unsupported Encoding");
			result=new Result(Result.Status.Failed);
			return result;
		}
		
		StringBuffer reqXML = reqString();
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		// The identifier is escaped, so an id such as a&b travels as a&amp;b and is read back by
		// the XML parser on the other side as a&b.
		reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
		reqXML.append("<security>\r\n");
		reqXML.append("<lockAccount>false</lockAccount>\r\n");
		reqXML.append("</security>\r\n");		
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");
	
		out.println(reqXML);
		out.close();
	
    	try {
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");
			in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream() , "UTF-8"));
			while ((line = in.readLine()) != null) {
				respXML = respXML + line;
			}
			in.close();
			
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder db=dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(respXML));
	        Document doc = db.parse(is);
	
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element element=(Element)nodes.item(0);     
			
		    NodeList name=element.getElementsByTagName("serv:result"); 
		    Element lines=(Element)name.item(0);  
		    
		    // A FAILURE reply ends the method with a ConnectorException, so the Failed result
		    // assigned inside this block does not reach the caller.
		    if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))){
		    	name=element.getElementsByTagName("serv:reason"); 
			    lines=(Element)name.item(0);  
			    String res = getCharacterDataFromElement(lines);	
			
			    result=new Result(Result.Status.Failed);
			    if (log.isErrorEnabled()) {
			    	log.error("Change Password failed with error - " + res);
			    }
			    throw new ConnectorException("Change Password failed with error - "+ res); 
			} 
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Change Password failed with IOException",e);
			}
			throw new ConnectorException(
					"Change Password failed with IOException - "
							+ e.getMessage());	 
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Change Password failed with ParserConfigurationException",e);
			}
			throw new ConnectorException(
					"Change Password failed with ParserConfigurationException - "
							+ e.getMessage());
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Change Password failed with SAXException",e);
			}
			throw new ConnectorException(
					"Change Password failed with SAXException - "
							+ e.getMessage());
		}
	return result;}
	
	
	/**
	 * Reports every Feature constant as supported, for every object type.
	 */
	@Override
	public List<Connector.Feature> getSupportedFeatures(String objectType) {
		return Arrays.asList(Connector.Feature.values());
	}

	
	@Override
	public List<String> getSupportedObjectTypes() {
		// Appends group and account to the list the superclass returns and returns that same list.
		List<String> types=super.getSupportedObjectTypes();
		types.add("group");
		types.add("account");
		return types;
	}
	
	/**
	 * Rebuilt by getObjectsMap: accounts on each account page, groups on each group listing. Both
	 * are keyed by name, so a later entry with the same webExId or meeting type name replaces an
	 * earlier one.
	 */
	private Map<String, Map<String, Object>> accounts = new HashMap<String, Map<String, Object>>();
	private Map<String, Map<String, Object>> groups = new HashMap<String, Map<String, Object>>();
	/**
	 * Same string as ATTR_MEETING_TYPE. update uses it to take the current meeting types out of
	 * the map returned by read.
	 */
	private static String MEETING_TYPE = "MeetingType";

	// objectType can be 1. account 2. group
	private Map<String, Map<String, Object>> getObjectsMap() {
		// Builds the objects for the inherited objectType. For account it fetches one summary page
		// and then each listed user in full with its own GetUser request. For any other type it
		// lists meeting types as groups. The account branch advances numAccounts and may set
		// stopIteration, so each call moves the paging forward.
		if ("account".equals(objectType)) {
			
			accounts = new HashMap<String, Map<String, Object>>();
			String pageSize = " ";
			// The configured pageSize is sent as text in maximumNum, so it sets how many users one
			// summary request asks for.
			pageSize = config.getString("pageSize");
			
			StringBuffer reqXML = reqString();
			
			reqXML.append("<body>\r\n");
			reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.LstsummaryUser\">\r\n");
			
			String disabled = this.config.getString("disabled");
			Boolean dis = Boolean.valueOf(disabled);
			// Boolean.valueOf gives true only for the text "true" in any case. Any other value, or
			// no setting, limits the listing to ACTIVATED users, so deactivated accounts are
			// aggregated only when disabled is true.
			if(!dis) {
				reqXML.append("<use:active>ACTIVATED</use:active>\r\n");
			}
			reqXML.append("<listControl>\r\n");
			// startFrom is 1-based. Successive pages depend on the fixed order requested below,
			// UID ascending, so each request continues where the last one stopped.
			reqXML.append("<serv:startFrom>" + numAccounts + "</serv:startFrom>\r\n");
			reqXML.append("<serv:maximumNum>" + pageSize + "</serv:maximumNum>\r\n");
			reqXML.append("<serv:listMethod>AND</serv:listMethod>\r\n");
			reqXML.append("</listControl>\r\n");
			reqXML.append("<order>\r\n");
			reqXML.append("<orderBy>UID</orderBy>\r\n");
			reqXML.append("<orderAD>ASC</orderAD>\r\n");
		
			reqXML.append("</order>\r\n");
			reqXML.append("</bodyContent>\r\n");
			reqXML.append("</body>\r\n");
			reqXML.append("</serv:message>\r\n");
			
			// The summary request uses the connection reqString opened. Each GetUser request
			// further down opens a connection of its own.
			out.println(reqXML);
			out.close();
			
			try {
				String line = "";
				String respXML = "";
				in = new BufferedReader(new InputStreamReader(
						urlConnectionXMLServer.getInputStream()));
				while ((line = in.readLine()) != null) {
					respXML = respXML + line;
				}
				in.close();
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(respXML));
				Document doc = db.parse(is);
				
				NodeList nodes = doc.getElementsByTagName("serv:message");
				Element element = (Element) nodes.item(0);
				NodeList name = element.getElementsByTagName("serv:result");
				Element lines = (Element) name.item(0);
				
				String rest = getCharacterDataFromElement(lines);
				if ("FAILURE".equalsIgnoreCase(rest)) {
					name = element.getElementsByTagName("serv:reason");
					lines = (Element) name.item(0);
					String res = getCharacterDataFromElement(lines);
					// The reason "Sorry, no record found", in any case, marks the end of the
					// listing rather than an error. stopIteration is set and the accounts map
					// comes back empty. Every other reason aborts aggregation.
					if(res.equalsIgnoreCase("Sorry, no record found")) {
						stopIteration = true;
					}
					else {
						if (log.isErrorEnabled()) {
							log.error("Account Aggregation failed with error - " + res);
						}
						throw new ConnectorException(
							"Account Aggregation failed with error - " + res);
					}
				}
				else {
	
					// The mapping and the account schema are loaded once per page, before the user
					// loop. Only mapped attributes named in the schema are read as extra
					// attributes from each reply.
					getActAttrMapping();
					schema = config.getSchema("account");
					List<String> accountSchemaAttributes = null;
									
					if (schema != null) {
					accountSchemaAttributes = schema.getAttributeNames();
					}
					
					name = element.getElementsByTagName("serv:total");
					lines = (Element) name.item(0);
					
					// serv:total and serv:returned must hold integers. If either is missing, the
					// lookup gives "?" and Integer.valueOf throws NumberFormatException, which
					// none of the catches here handle.
					Integer numb = Integer
							.valueOf(getCharacterDataFromElement(lines));
					int total = numb;
	
					name = element.getElementsByTagName("serv:returned");
					lines = (Element) name.item(0);
					numb = Integer.valueOf(getCharacterDataFromElement(lines));
					
					// Example with pageSize 50 and a total of 120. Pages start at 1, then 51, then
					// 101. The third returns 20, so numAccounts becomes 121, which is more than
					// 120, and stopIteration is set so no fourth request is made.
					numAccounts = numAccounts + numb;
					if (numAccounts > total)
						stopIteration = true;
	
					// Every user element on the page is handled in document order. Each one costs
					// a further round trip, since the summary holds only the id used below.
					nodes = doc.getElementsByTagName("use:user");
					String webID = "";
					// This local reader shadows the field, so the per-user requests leave the in
					// field as the summary request left it.
					BufferedReader in = null;
					DocumentBuilderFactory dbfg = null;
					DocumentBuilder dbg = null;
					InputSource isg = null;
					Document docg = null;
					NodeList titles = null;
					Map<String, Object> acct = null;
					
					Element liness = null;
					for (int i = 0; i < nodes.getLength(); i++) {
						element = (Element) nodes.item(i);
						name = element.getElementsByTagName("use:webExId");
						lines = (Element) name.item(0);
						webID = getCharacterDataFromElement(lines);
						if(log.isDebugEnabled())log.debug(" WebExID " + webID);
						String requestedWebExID = null;
						// requestedWebExID is set only when escaping changes the id, for example
						// a&b becomes a&amp;b. An id with no special characters is sent as
						// received, which is the same text in either case.
						String escapedWebExID = escapeXml(webID);
						if(!escapedWebExID.equals(webID)) {
							requestedWebExID = escapedWebExID;
							if(log.isDebugEnabled())log.debug(" WebExID after replacing special character " + requestedWebExID);
						}
						// The header is built by hand instead of through reqString. It reuses the
						// credentials and xmlServerURL that reqString loaded for the summary
						// request, without rereading configuration.
						reqXML = new StringBuffer();
						reqXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
						reqXML.append("<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
						reqXML.append("xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\"");
						reqXML.append(" xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service\">\r\n");
						reqXML.append("<header>\r\n");
						reqXML.append("<securityContext>\r\n");
						reqXML.append("<webExID>" + escapeXml(webExID) + "</webExID>\r\n");
						reqXML.append("<password>" + escapeXml(password) + "</password>\r\n");
						reqXML.append("<siteID>" + siteID + "</siteID>\r\n");
						reqXML.append("<partnerID>" + partnerID + "</partnerID>\r\n");
						reqXML.append("</securityContext>\r\n");
						reqXML.append("</header>\r\n");
						reqXML.append("<body>\r\n");
						reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.GetUser\">\r\n");	
						
						if(Util.isNotNullOrEmpty(requestedWebExID)) {
						    reqXML.append("<webExId>" + requestedWebExID + "</webExId>");
						}else {
						reqXML.append("<webExId>" + webID + "</webExId>");
						}
						reqXML.append("</bodyContent>\r\n");
						reqXML.append("</body>\r\n");
						reqXML.append("</serv:message>\r\n");
	
						// Each user needs a fresh connection, because one URLConnection carries
						// one request and its reply.
						urlXMLServer = new URL(xmlServerURL);
						checkProxy();
	
						urlConnectionXMLServer.setDoOutput(true);
						out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
						out.println(reqXML);
						out.close();
						
						in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
						line = new String("".getBytes(), "UTF-8");
						respXML = new String("".getBytes(), "UTF-8");
						
						while ((line = in.readLine()) != null) {
							respXML = respXML + line;
						}
						in.close();
						dbfg = DocumentBuilderFactory.newInstance();
						dbfg.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						dbg = dbfg.newDocumentBuilder();
						isg = new InputSource();
						isg.setCharacterStream(new StringReader(respXML));
						docg = dbg.parse(isg);
			
						NodeList node = docg.getElementsByTagName("serv:message");
						element = (Element) node.item(0);
						name = element.getElementsByTagName("serv:result");
						lines = (Element) name.item(0);
						// A FAILURE for any single user ends the whole page with a
						// ConnectorException, so none of that page's accounts reach the caller.
						if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))) {
							name = element.getElementsByTagName("serv:reason");
							
							lines = (Element) name.item(0);
							
							String res = getCharacterDataFromElement(lines);
							if (log.isErrorEnabled()) {
								log.error("Account Aggregation (Get User) failed with error - "
										+ res);
							}
							throw new ConnectorException(
									"Account Aggregation (Get User) failed with error - "
											+ res);
						} 
						else {
						// A new map is made per user. The inner loop runs over the serv:message
						// elements of the reply, normally one, and a second message would add to
						// the same map.
						acct = new HashMap<String, Object>();
						
						for (int j = 0; j < node.getLength(); j++) {
							Element elements = (Element) node.item(j);
	
							titles = elements.getElementsByTagName("use:webExId"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_WEBEXID,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:firstName"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_FIRSTNAME,getCharacterDataFromElement(liness));
							
							titles = elements.getElementsByTagName("use:lastName"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_LASTNAME,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:email"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_EMAIL,getCharacterDataFromElement(liness));
							
							titles = elements.getElementsByTagName("use:registrationDate"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_REGISTRATIONDATE,getCharacterDataFromElement(liness));
	
							// lockAccount is stored under both *locked* and Locked, with the same
							// text.
							titles = elements.getElementsByTagName("use:lockAccount"); 
							liness = (Element) titles.item(0);
							if (liness != null){
								acct.put("*locked*", getCharacterDataFromElement(liness));
								acct.put(ATTR_LOCKED, getCharacterDataFromElement(liness));
							}
	
							titles = elements.getElementsByTagName("use:active"); 
							liness = (Element) titles.item(0);
							// A DEACTIVATED user gets *disabled* set to true and no Active entry.
							// Any other value is stored under Active. read differs here and stores
							// Active in both cases.
							if (liness != null){
								String act = getCharacterDataFromElement(liness);
								if(act.equalsIgnoreCase("DEACTIVATED")) {
									acct.put("*disabled*",true);
								}
								else
									acct.put(ATTR_ACTIVE,getCharacterDataFromElement(liness));
							}
	
							titles = elements.getElementsByTagName("use:timeZoneID"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_TIMEZONEID,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:company"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_COMPANY,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:description"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_DESCRIPTION,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:categoryId"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_CATEGORY_ID,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("com:addressType"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_ADDR_TYPE,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("com:country"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_COUNTRY,getCharacterDataFromElement(liness));
	
							// Commas are removed from phone-type values, for example "1,555,0100"
							// becomes "15550100". The same applies to mobile, fax and pager.
							titles = elements.getElementsByTagName("com:phone"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_PHONE, getCharacterDataFromElement(liness).replace(",", ""));
	
							titles = elements.getElementsByTagName("com:mobilePhone"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_MOBILE_PHONE,getCharacterDataFromElement(liness).replace(",", ""));
	
							titles = elements.getElementsByTagName("com:fax"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_FAX,getCharacterDataFromElement(liness).replace(",", ""));
	
							titles = elements.getElementsByTagName("use:pager"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_PAGER, getCharacterDataFromElement(liness).replace(",",""));
	
							titles = elements.getElementsByTagName("use:personalUrl"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_PERSONAL_URL,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:expirationDate"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_EXPIRATION_DATE,
										getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:prodAnnounce"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_PS_ANNOUNCEMENT,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:trainingInfo"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_TRAINING_INFO,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:electronicInfo"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_ELECTRONIC_INFO,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:promos"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_PROMOS,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:press"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_PRESS_RELEASE,getCharacterDataFromElement(liness));
	
							// use:email is read a second time into UserEmail, so Email and
							// UserEmail hold the same text.
							titles = elements.getElementsByTagName("use:email"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_USER_EMAIL, getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:phone"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_USER_PHONE,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:mail"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_MAIL_INFO, getCharacterDataFromElement(liness));
	
							// Every use:meetingType element under the message becomes one list
							// entry, in document order, stored as a List under MeetingType. With
							// no such element the key is left out.
							titles = elements.getElementsByTagName("use:meetingType"); 
							int no = titles.getLength();
							if (no > 0) {
							    List<String> meet=new ArrayList<String>();
							    for (int p = 0; p < no; p++) {
							          liness = (Element) titles.item(p);
							          if (liness != null){
							      	meet.add(getCharacterDataFromElement(liness));
							          }
							    }
							    acct.put(ATTR_MEETING_TYPE, meet);
							}
	
							titles = elements.getElementsByTagName("use:timeZone"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_TIME_ZONE, getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:timeZoneWithDST"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_TIME_ZONE_DST,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:service"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_SERVICE, getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:host"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_HOST, getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:teleConfCallOut"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_TELE_CONF_CALL_OUT,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:teleConfCallOutInternational"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_TELE_CONF_CALL_OUT_INTL,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:teleConfCallIn"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_TELE_CONF_CALL_IN,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:teleConfTollFreeCallIn"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_TELE_CONF_TOLL_FREE_CALL_IN,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:siteAdmin"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_SITE_ADMIN, getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:voiceOverIp"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_VOIP, getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:roSiteAdmin"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_SITE_ADMIN_VIEW_ONLY,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:labAdmin"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_LAB_ADMIN, getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:otherTelephony"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_OTHER_TELECONF,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:teleConfCallInInternational"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_TELE_CONF_CALLIN_INTL,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:attendeeOnly"); 
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_ATTENDEE_ONLY, getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:recordingEditor"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_RECORDING_EDITOR,getCharacterDataFromElement(liness));
	
							titles = elements.getElementsByTagName("use:meetingAssist"); 
	
							liness = (Element) titles.item(0);
							if (liness != null)
								acct.put(ATTR_MEETING_ASSIST,getCharacterDataFromElement(liness));
	
							// Each mapping entry whose key is an account schema attribute is read
							// from the element named use: plus the mapped name. For example, a
							// configured key Title mapped to title reads use:title. A default key
							// filled above, such as FirstName, is overwritten with the text of the
							// same element.
							for(Map.Entry<String, String> entrySet : actAttrMapping.entrySet()) { 
								if(accountSchemaAttributes.contains(entrySet.getKey())) {
								titles = elements.getElementsByTagName(USE + entrySet.getValue()); 
	
								liness = (Element) titles.item(0);
								if (liness != null)
									acct.put(entrySet.getKey(),getCharacterDataFromElement(liness));
								}
							}
							// A user whose reply yields no attribute at all is logged and left out
							// rather than stored with an empty map.
							if (acct.isEmpty())  {
								if (log.isWarnEnabled()) log.warn("Skipping the account " + webID);
							} 
							else
								accounts.put(webID, acct); 
							}
							
						}
					}
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("Account Aggregation failed with IOException",e);
				}
				throw new ConnectorException(
						"Account Aggregation failed with IOException - "
								+ e.getMessage());
			} 
				catch (ParserConfigurationException e) {
				if (log.isErrorEnabled()) {
					log.error("Account Aggregation failed with ParserConfigurationException",e);
				}
				throw new ConnectorException(
						"Account Aggregation failed with ParserConfigurationException - "
								+ e.getMessage());
			} catch (SAXException e) {
				if (log.isErrorEnabled()) {
					log.error("Account Aggregation failed with SAXException",e);
				}
				throw new ConnectorException(
						"Account Aggregation failed with SAXException - " + e.getMessage());
			} 
			// Only the users of this page are returned. Earlier pages were handed out through the
			// iterator and are not kept.
			return accounts;
		}

		// group read: list all meeting types using the LstMeetingType API
		StringBuffer reqXML = reqString();
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.meetingtype.LstMeetingType\">");
		reqXML.append("<listControl>");
		reqXML.append("<startFrom>1</startFrom>");
		reqXML.append("<maximumNum>10</maximumNum>");
		reqXML.append("<listMethod>OR</listMethod>");
		reqXML.append("</listControl>");
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");
	
		out.println(reqXML);
		out.close();
	
		try {
			BufferedReader in =new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(),"UTF-8"));
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");;
			while ((line = in.readLine()) != null) {
				respXML = respXML + line;
			}
			in.close();
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder db=dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(respXML));
	        Document doc = db.parse(is);
	
			NodeList node = doc.getElementsByTagName("serv:message");
			Element element=(Element)node.item(0);   
		    NodeList name=element.getElementsByTagName("serv:result"); 
		    Element lines=(Element)name.item(0);  
		    if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))){
			    name=element.getElementsByTagName("serv:reason"); 
			    lines=(Element)name.item(0);  
			    String res = getCharacterDataFromElement(lines);	
			    if (log.isErrorEnabled()) {
			    	log.error("Group Aggregation failed with error - " + res);
			    }
				throw new ConnectorException(
						"Group Aggregation failed with error " + res);
			} 
			else {
			    // Meeting types are searched for in the whole document, each one giving one group
			    // map.
			    NodeList nodes=doc.getElementsByTagName("mtgtype:meetingType");//gets all the meeting types
			    groups = new HashMap<String, Map<String, Object>>();
			    Map<String, Object> grp=null;
			      
			    String gName = "";
			    NodeList title = null;
			    for(int i=0; i<nodes.getLength(); i++) {
			    	grp=new HashMap<String, Object>();
			    	element=(Element)nodes.item(i);
			    	element.getTagName();
			    	// These lookups have no null check, so a missing element is stored as "?"
			    	// instead of being left out, unlike the account attributes.
			    	name=element.getElementsByTagName("mtgtype:productCodePrefix"); 
			    	lines=(Element)name.item(0);  
				    grp.put(ATTR_PROD_CODE_PREFIX, getCharacterDataFromElement(lines));
				    
				    title=element.getElementsByTagName("mtgtype:active");
				    lines=(Element)title.item(0);
			    	grp.put(ATTR_GRP_ACTIVE, getCharacterDataFromElement(lines));
			    	
			    	title=element.getElementsByTagName("mtgtype:name");
			    	lines=(Element)title.item(0);
			    	// The name is kept separately because it is also the key of the groups map.
			    	gName = getCharacterDataFromElement(lines);
			    	grp.put(ATTR_GROUP_NAME, gName);
			    	
			    	title=element.getElementsByTagName("mtgtype:displayName");
			    	lines=(Element)title.item(0);
			    	grp.put(ATTR_GRP_DISPLAY, getCharacterDataFromElement(lines));
			    	
			    	title=element.getElementsByTagName("mtgtype:primaryTollCallInNumber");
			    	lines=(Element)title.item(0);
			    	grp.put(ATTR_PRI_TOLL_CALL_IN_NO, getCharacterDataFromElement(lines));
			    	
			    	title=element.getElementsByTagName("mtgtype:primaryTollFreeCallInNumber");
			    	lines=(Element)title.item(0);
			    	grp.put(ATTR_PRI_TOLL_FREE_CALL_IN_NO, getCharacterDataFromElement(lines));
			    	
			    	title=element.getElementsByTagName("mtgtype:meetingTypeID");
			    	lines=(Element)title.item(0);
			    	grp.put(ATTR_MEETING_TYPE_ID, getCharacterDataFromElement(lines));
			    	
			    	title=element.getElementsByTagName("mtgtype:serviceType");
			    	lines=(Element)title.item(0);
			    	grp.put(ATTR_SERVICE_TYPE, getCharacterDataFromElement(lines));
			    	
			    	// groups is refilled on each call. A repeated name keeps the last one read.
			    	groups.put(gName, grp);
			    } 
			
			}
			

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Account Group Aggregation failed with IOException",e);
			}
			throw new ConnectorException("Account Group Aggregation failed with IOException - " 
					+ e.getMessage());
		} 
		catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Account Group Aggregation failed with ParserConfigurationException",e);
			}
			throw new ConnectorException("Account Group Aggregation failed with ParserConfigurationException - "
					+ e.getMessage());
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Account Group Aggregation failed with SAXException",e);
			}
			throw new ConnectorException("Account Group Aggregation failed with SAXException - " 
					+ e.getMessage());
		}
	    
		return groups;
	}
	
	/**
	 * Creates an account in two requests. CreateUser carries the password, privileges and mapped
	 * attributes gathered from items, then addConCreate sets the account's meeting types. If the
	 * second request fails, the account already exists on the service while the caller receives an
	 * exception.
	 */
	@Override
	public Result create(String nativeIdentifier1, List<Item> items) throws ConnectorException,
			ObjectAlreadyExistsException {
		Result result = new Result(Result.Status.Committed);
		
		// The mapping is rebuilt before the item loop because every item is looked up in it.
		getActAttrMapping();
		
		try{
			String nativeIdentifier=new String((nativeIdentifier1).getBytes("UTF-8"));
			List<String> grp=new ArrayList<String>();
			
			// Unset settings default to a single space, so the teleconference, VOIP,
			// other-telephony and recording elements below are sent even when no item supplied
			// them. otherTele alone defaults to empty.
			String active = " ";
			String pwd = " ";
			String accType = " ";
			String welMsg = " ";
			String headerImage = " ";
			StringBuffer requestedItem = new StringBuffer();
			
			
			
			String tcco = " ";
			String tccoi = " ";
			String tcci = " ";
			String tctfci = " ";
			String voip = " ";
			String labAdmin = " ";
			String otherTele = "";
			String attendOnly = " ";
			String recordingEdit = " ";
			String tccin = " ";
			
			// Fixed names are matched case-insensitively and each test is separate, so one item
			// can fill a fixed setting and also a mapped attribute. When a name repeats, the later
			// item's value is kept.
			for(Item item:items){
				if(item.getName().equalsIgnoreCase("MeetingType")){
					// A String value adds one meeting type. Any other value is taken as a whole
					// List that replaces the meeting types gathered so far.
					if(item.getValue() instanceof String) grp.add((String)item.getValue());
					else grp=(List)item.getValue();
					if(log.isDebugEnabled())log.debug("Groups - " + grp);
				}
				if(item.getName().equalsIgnoreCase("*password*")){
					pwd = (String)item.getValue();
				}
				if(item.getName().equalsIgnoreCase("TelephoneConferenceCallOut")) {
					tcco = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Tele Conf Call Out - " + tcco);
				}
				if(item.getName().equalsIgnoreCase("TelephoneConferenceCallOutInternational")) {
					tccoi = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Tele Conf Call Out Intl - " + tccoi);
				}
				if(item.getName().equalsIgnoreCase("TelephoneConferenceCallIn")) {
					tcci = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Tele Conf Call In - " + tcci);
				}
				if(item.getName().equalsIgnoreCase("TelephoneConferenceTollFreeCallIn")) {
					tctfci = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Tele Conf Call In Toll Free - " + tctfci);
				}
				if(item.getName().equalsIgnoreCase("VOIP")) {
					voip = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("VOIP - " + voip);
				}
				if(item.getName().equalsIgnoreCase("AccountType")) {
					accType = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Account Type - " + accType);
				}
				if(item.getName().equalsIgnoreCase("LabAdmin")) {
					labAdmin = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Lab Admin - " + labAdmin);
				}
				if(item.getName().equalsIgnoreCase("OtherTeleConferencing")) {
					otherTele = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Other TeleConf - " + otherTele);
				}
				if(item.getName().equalsIgnoreCase("TeleConferenceCallInInternational")) {
					tccin = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Other TeleConf Inter - " + tccin);
				}
				if(item.getName().equalsIgnoreCase("RecordingEditor")) {
					recordingEdit = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Recording Editor - " + recordingEdit);
				}
				// A null welcome message keeps the one-space default rather than clearing it.
				if(item.getName().equalsIgnoreCase("WelcomeMessage") && item.getValue() != null ) {
					welMsg = new String(((String)item.getValue()).getBytes("UTF-8"));
					if(log.isDebugEnabled())log.debug("Welcome Message - " + welMsg);
				}
				if(item.getName().equalsIgnoreCase("HeaderImageBranding")) {
					headerImage = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Header Image Branding - " + headerImage);
				}
				// Mapped attributes are looked up by exact, case-sensitive name and written in
				// item order as an element holding the escaped value. For example, Email "x@y"
				// becomes <email>x@y</email>. Null values are skipped, and values must be Strings.
				if(actAttrMapping.get(item.getName()) != null ) {
					
					String attr = actAttrMapping.get(item.getName());
					String value = (String) item.getValue();
					if(log.isDebugEnabled())log.debug("Requested user attribute " + attr + " and its value is " + value);
					if(attr != null && value != null) {
						requestedItem = requestedItem.append("<" + attr + ">" + escapeXml(value) + "</" + attr + ">\r\n");
					}
				}
				 
			}
			
			
			/*Create the user using CreateUser*/
			StringBuffer reqXML = reqString();
			
			reqXML.append("<body>\r\n");
			reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.CreateUser\">\r\n");
			// Mapped attributes are placed ahead of webExId inside CreateUser.
			reqXML.append(requestedItem);
			reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
			reqXML.append("<password>" + escapeXml(pwd) + "</password>\r\n");
			reqXML.append("<privilege>\r\n");
			// AccountType chooses at most one role element: Host, SiteAdmin or
			// SiteAdminWithViewOnly, compared case-insensitively. AttendeeOnly instead adds
			// attendeeOnly and leaves out labAdmin. Any other value sends no role element.
			if(accType.equalsIgnoreCase("Host")){
				reqXML.append("<host>true</host>\r\n");
			}
			else if(accType.equalsIgnoreCase("SiteAdmin")){
				reqXML.append("<siteAdmin>true</siteAdmin>\r\n");
			}
			else if(accType.equalsIgnoreCase("SiteAdminWithViewOnly")){
				reqXML.append("<roSiteAdmin>true</roSiteAdmin>\r\n");
			}
			reqXML.append("<teleConfCallOut>" + escapeXml(tcco) + "</teleConfCallOut>\r\n");
			reqXML.append("<teleConfCallOutInternational>" + escapeXml(tccoi) +"</teleConfCallOutInternational>\r\n");
			reqXML.append("<teleConfCallIn>" + escapeXml(tcci) +"</teleConfCallIn>\r\n");
			reqXML.append("<teleConfTollFreeCallIn>" + escapeXml(tctfci) +"</teleConfTollFreeCallIn>\r\n");
			reqXML.append("<voiceOverIp>" + escapeXml(voip) + "</voiceOverIp>\r\n");
			if(!accType.equalsIgnoreCase("AttendeeOnly")){
			reqXML.append("<labAdmin>" + escapeXml(labAdmin) + "</labAdmin>\r\n");
			}
			reqXML.append("<otherTelephony>" + escapeXml(otherTele) + "</otherTelephony>\r\n");
			reqXML.append("<teleConfCallInInternational>" + escapeXml(tccin) + "</teleConfCallInInternational>\r\n");
			if(accType.equalsIgnoreCase("AttendeeOnly")){
			reqXML.append("<attendeeOnly>true</attendeeOnly>\r\n");
			}
			reqXML.append("<recordingEditor>" + escapeXml(recordingEdit) + "</recordingEditor>\r\n");
			reqXML.append("</privilege>\r\n");
			
			// New accounts are created as ACTIVATED regardless of the items.
			reqXML.append("<active>ACTIVATED</active>\r\n");
			reqXML.append("<personalMeetingRoom>\r\n");
			// welMsg defaults to a single space, not an empty string, so welcomeMessage is sent
			// unless an item supplied exactly an empty string.
			if(!welMsg.equals("")){
			reqXML.append("<welcomeMessage>" + escapeXml(welMsg) + "</welcomeMessage>\r\n");
			}
			// headerImageBranding is sent only for the text true, in any case. Any other value
			// sends nothing.
			if(headerImage.equalsIgnoreCase("true")) {
			reqXML.append("<headerImageBranding>" + headerImage + "</headerImageBranding>\r\n");
			}
			reqXML.append("</personalMeetingRoom>\r\n");
			// The same fixed tab order is sent for every new account.
			reqXML.append("<supportCenter>\r\n");
			reqXML.append("<orderTabs>\r\n");
			reqXML.append("<tab>Tools</tab>\r\n");
			reqXML.append("<tab>Desktop</tab>\r\n");
			reqXML.append("<tab>Application</tab>\r\n");
			reqXML.append("<tab>Session</tab>\r\n");
			reqXML.append("</orderTabs>\r\n");
			reqXML.append("</supportCenter>\r\n");
			
			reqXML.append("</bodyContent>\r\n");
			reqXML.append("</body>\r\n");
			reqXML.append("</serv:message>\r\n");
			
			out.println(reqXML);
			out.close();
			
    		String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");;
			in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			while ((line = in.readLine()) != null) {
				respXML = respXML + line;
			}
			in.close();
			
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder db=dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(respXML));
	        Document doc = db.parse(is);
	
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element element=(Element)nodes.item(0);     
			    
	        NodeList name=element.getElementsByTagName("serv:result"); 
		    Element lines=(Element)name.item(0);  
		    
		    if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))){
		    	name=element.getElementsByTagName("serv:reason"); 
			    lines=(Element)name.item(0);  
			    result=new Result(Result.Status.Failed);
			    if (log.isErrorEnabled()) {
			    	log.error("Create Account failed with error - " + getCharacterDataFromElement(lines));
			    }
			    throw new ConnectorException("Create account failed with error - " + getCharacterDataFromElement(lines));
			}

			// The meeting types are sent only after CreateUser has reported success, using the
			// webExId just created.
			addConCreate(nativeIdentifier, grp);
			return result;
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Create account failed with IOException",e);
			}
			throw new ConnectorException("Create account failed with IOException - " + e.getMessage());
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Create account failed with ParserConfigurationException",e);
			}
			throw new ConnectorException("Create account failed with ParserConfigurationException - " + e.getMessage());
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Create account failed with SAXException",e);
			}
			throw new ConnectorException("Create account failed with SAXException - " + e.getMessage());
		} catch (Exception e) {
			// ConnectorException is unchecked, as testConnection throws it without declaring it.
			// So this catch also receives the FAILURE exception raised above and any from
			// addConCreate, and rethrows them under this prefix.
			if (log.isErrorEnabled()) {
				log.error("Create account failed with Exception",e);
			}
			throw new ConnectorException("Create account failed with exception - " + e.getMessage());
		}
	}
	
	/**
	 * This method is used to add connection for the user
	 * @param nativeIdentifier
	 * @param group
	 */
	public void addConCreate(String nativeIdentifier, List<String> group) {
		// Sends the given list as the account's meetingTypes through SetUser, one escaped element
		// per name. An empty list sends an empty meetingTypes element. The reply is read through
		// its own reader, so the in field is not touched.
		try {
			StringBuffer reqXML = reqString();
		
			reqXML.append("<body>\r\n");
			reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
			reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
			
			reqXML.append("<meetingTypes>\r\n");
		    
		    for(int i = 0; i < group.size(); i++) {
		    	reqXML.append("<meetingType>" + escapeXml(group.get(i)) + "</meetingType>\r\n");	    	
		    }		    		    
		    reqXML.append("</meetingTypes>\r\n");
		    	
			reqXML.append("</bodyContent>\r\n");
		    reqXML.append("</body>\r\n");
			reqXML.append("</serv:message>\r\n");
			
			out.println(reqXML);
			out.close();
		
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");;
			
			BufferedReader inn = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream() , "UTF-8"));
			while ((line = inn.readLine()) != null) {
				respXML = respXML + line;
			}
			inn.close();
			
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder db=dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(respXML));
		    Document doc = db.parse(is);
		
		    NodeList nodes = doc.getElementsByTagName("serv:message");
		    Element element=(Element)nodes.item(0);     
		    NodeList name=element.getElementsByTagName("serv:result"); 
		    Element lines=(Element)name.item(0);  
		    String res = null;
		    // A FAILURE reply throws. This method returns nothing, so success is signalled only by
		    // returning normally.
		    if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))){
		    	name=element.getElementsByTagName("serv:reason"); 
			    lines=(Element)name.item(0);  
			    res = getCharacterDataFromElement(lines);	
			    if (log.isErrorEnabled()) {
			    	log.error("Add Connection for Create Account failed with error - " + res);
			    }
			    throw new ConnectorException("Add Connection for Create Account failed with error - "+ res); 
			}
		}  catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Add Connection for Create Account failed with IOException",e);
			}
			throw new ConnectorException("Add Connection for Create Account failed with IOException - "+ e.getMessage());
		}  catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Add Connection for Create Account failed with ParserConfigurationException",e);
			}
			throw new ConnectorException("Add Connection for Create Account failed with ParserConfigurationException - "+ e.getMessage());
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Add Connection for Create Account failed with SAXException",e);
			}
			throw new ConnectorException("Add Connection for Create Account failed with SAXException - "+ e.getMessage());
		}
	} 
	 
	/**
	 * Fetches one account with GetUser and turns the reply into an attribute map, using the same
	 * element-to-key rules as aggregation except for Active. The reason "Corresponding User not
	 * found" becomes ObjectNotFoundException, and any other failure becomes ConnectorException.
	 */
	@Override
	public Map<String, Object> read(String nativeIdentifier1)
			throws ConnectorException, ObjectNotFoundException {
		if (log.isDebugEnabled()) {
			log.debug("Entering read()...");
		}
		Map<String, Object> acct=new HashMap<String,Object>();
		
		getActAttrMapping();

		// schema is an inherited field, overwritten with the current account schema on every read.
		schema = config.getSchema("account");
		List<String> accountSchemaAttributes = null;
		if (schema != null) {
		accountSchemaAttributes = schema.getAttributeNames();
		}
		
		try {
			String nativeIdentifier=new String((nativeIdentifier1).getBytes("UTF-8"));
			StringBuffer reqXML = reqString();
			
			reqXML.append("<body>\r\n");
			reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.GetUser\">\r\n");
			// Escaping happens before the debug line, so the log shows the escaped form, for
			// example a&amp;b.
			nativeIdentifier = escapeXml(nativeIdentifier);
			if (log.isDebugEnabled()) {
				log.debug("nativeIdentifier is " + nativeIdentifier);
			}
			reqXML.append("<webExId>" + nativeIdentifier + "</webExId>");
			reqXML.append("</bodyContent>\r\n");
			reqXML.append("</body>\r\n");
			reqXML.append("</serv:message>\r\n");

			out.println(reqXML);
			out.close();
		} catch(IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Get Account failed with IOException", e);
			}
			throw new ConnectorException("Get Account failed with IOException - ", e);
		} catch(Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Get Account failed with Exception", e);
			}
			throw new ConnectorException("Get Account failed with exception - ", e);
		}
		
		try {
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");;
			
			in = new BufferedReader(
					new InputStreamReader(
							urlConnectionXMLServer.getInputStream(), "UTF-8"));

			while ((line = in.readLine()) != null) {
				respXML = respXML + line;
			}
			in.close();
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respXML));
			Document doc = db.parse(is);
			
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element elements = (Element) nodes.item(0);
			NodeList names = elements.getElementsByTagName("serv:result");
			Element liness = (Element) names.item(0);

			if ("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(liness))) {
				names = elements.getElementsByTagName("serv:reason");
				liness = (Element) names.item(0);
				String res = getCharacterDataFromElement(liness);
				// Only this exact reason, ignoring case, means the account is absent. The
				// exception is caught below and rethrown with a prefix added to its message.
				final String userNotFound = "Corresponding User not found";
				if (log.isErrorEnabled()) {
					log.error("Get User failed with error - " + res);
				}
				if(userNotFound.equalsIgnoreCase(res)) {
					throw new ObjectNotFoundException(res);
				}
				throw new ConnectorException("Get User failed with error - " + res);
			} else {
				Element lines = null;
				NodeList title = null;
				
				for (int i = 0; i < nodes.getLength(); i++) {
					Element element = (Element) nodes.item(i);
					
					NodeList name = element.getElementsByTagName("use:webExId");
					lines = (Element) name.item(0);
					if (lines != null)
						acct.put(ATTR_WEBEXID,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:firstName");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_FIRSTNAME,getCharacterDataFromElement(lines));
					
					title = element.getElementsByTagName("use:lastName");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_LASTNAME,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:email");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_EMAIL,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:registrationDate");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_REGISTRATIONDATE,getCharacterDataFromElement(lines));
					
					title = element.getElementsByTagName("use:lockAccount");
					lines = (Element) title.item(0);
					if (lines != null){
						acct.put("*locked*", getCharacterDataFromElement(lines));
						acct.put(ATTR_LOCKED, getCharacterDataFromElement(lines));
					}

					title = element.getElementsByTagName("use:active");
					lines = (Element) title.item(0);
					// use:active is read without a null check. If it is absent, Active is stored
					// as "?" and *disabled* is not set.
					String act = getCharacterDataFromElement(lines);
					acct.put(ATTR_ACTIVE,act);
					if(act.equalsIgnoreCase("DEACTIVATED")) {
						acct.put("*disabled*",true);
					}

					title = element.getElementsByTagName("use:timeZoneID");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_TIMEZONEID,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:company");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_COMPANY,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:description");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_DESCRIPTION,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:categoryId");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_CATEGORY_ID,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("com:addressType");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_ADDR_TYPE,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("com:country");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_COUNTRY,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("com:phone");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_PHONE, getCharacterDataFromElement(lines).replace(",", ""));

					title = element.getElementsByTagName("com:mobilePhone");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_MOBILE_PHONE,getCharacterDataFromElement(lines).replace(",", ""));

					title = element.getElementsByTagName("com:fax");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_FAX,getCharacterDataFromElement(lines).replace(",", ""));

					title = element.getElementsByTagName("use:pager");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_PAGER, getCharacterDataFromElement(lines).replace(",",""));

					title = element.getElementsByTagName("use:personalUrl");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_PERSONAL_URL,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:expirationDate");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_EXPIRATION_DATE,
								getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:prodAnnounce");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_PS_ANNOUNCEMENT,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:trainingInfo");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_TRAINING_INFO,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:electronicInfo");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_ELECTRONIC_INFO,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:promos");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_PROMOS,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:press");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_PRESS_RELEASE,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:email");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_USER_EMAIL, getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:phone");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_USER_PHONE,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:mail");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_MAIL_INFO, getCharacterDataFromElement(lines));

					// Meeting types are gathered into an ArrayList. update later casts this same
					// list and changes it in place.
					title=elements.getElementsByTagName("use:meetingType"); 
					int no=title.getLength();
					
					if(no>0){
					    List<String> meet=new ArrayList<String>();
					    for(int p=0;p<no;p++) {
					          lines=(Element)title.item(p);  
					          if(lines!=null){
					              meet.add(getCharacterDataFromElement(lines));
					          }
					    }
					    acct.put(ATTR_MEETING_TYPE,meet);
					}
					
					title = element.getElementsByTagName("use:timeZone");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_TIME_ZONE, getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:timeZoneWithDST");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_TIME_ZONE_DST,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:service");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_SERVICE, getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:host");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_HOST, getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:teleConfCallOut");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_TELE_CONF_CALL_OUT,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:teleConfCallOutInternational");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_TELE_CONF_CALL_OUT_INTL,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:teleConfCallIn");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_TELE_CONF_CALL_IN,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:teleConfTollFreeCallIn");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_TELE_CONF_TOLL_FREE_CALL_IN,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:siteAdmin");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_SITE_ADMIN, getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:voiceOverIp");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_VOIP, getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:roSiteAdmin");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_SITE_ADMIN_VIEW_ONLY,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:labAdmin");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_LAB_ADMIN, getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:otherTelephony");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_OTHER_TELECONF,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:teleConfCallInInternational");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_TELE_CONF_CALLIN_INTL,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:attendeeOnly");
					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_ATTENDEE_ONLY, getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:recordingEditor");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_RECORDING_EDITOR,getCharacterDataFromElement(lines));

					title = element.getElementsByTagName("use:meetingAssist");

					lines = (Element) title.item(0);
					if (lines != null)
						acct.put(ATTR_MEETING_ASSIST,getCharacterDataFromElement(lines));
					// The extra mapped attributes are read as in aggregation: only schema
					// attributes, from use: plus the mapped element name.
					for(Map.Entry<String, String> entrySet : actAttrMapping.entrySet()) {
						if(accountSchemaAttributes.contains(entrySet.getKey())) {
							title = elements.getElementsByTagName(USE + entrySet.getValue());
						
							liness = (Element)title.item(0);
						
							if (liness != null)
								acct.put(entrySet.getKey(),getCharacterDataFromElement(liness));
						}
					}
					}
			 	} 
			} catch (ObjectNotFoundException e) {
				if (log.isErrorEnabled()) {
					log.error("Get Account failed with ObjectNotFoundException ", e);
				}
				throw new ObjectNotFoundException("Get Account failed with ObjectNotFoundException -"
						+ e.getMessage());
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("Get Account failed with IOException",e);
				}
				throw new ConnectorException("Get Account failed with IOException - "
						+ e.getMessage());
			} catch (ParserConfigurationException e) {
				if (log.isErrorEnabled()) {
					log.error("Get Account failed with ParserConfigurationException",e);
				}
				throw new ConnectorException("Get Account failed with ParserConfigurationException - "
						+ e.getMessage());
			} catch (SAXException e) {
				if (log.isErrorEnabled()) {
					log.error("Get Account failed with SAXException",e);
				}
				throw new ConnectorException("Get Account failed with SAXException - "
						+ e.getMessage());
			}
		if (log.isDebugEnabled()) {
			log.debug("Exiting read()...");
		}
		return acct;
	}
	
	/**
	* This method give data from XML element
	*/
	public static String getCharacterDataFromElement(Element e){
		// Returns the data of the element's first child when that child is character data, that is
		// text, CDATA or a comment. For example, <r>SUCCESS</r> gives SUCCESS.
		if(e!=null){
			Node child=e.getFirstChild();
			
			if (child instanceof CharacterData) {
				CharacterData cd=(CharacterData)child;
				return cd.getData();
			}
		}
		// A null element, an empty element, or one whose first child is another element gives "?".
		// Callers store or compare it as ordinary text.
		return "?";
	}
	
	/**
	* This method escapes a value for use as XML character data
	*/
	private static String escapeXml(String value) {
		// Null passes through unchanged. A caller concatenating the result into a request
		// therefore writes the text null.
		if (value == null) {
			return null;
		}
		// "&" has to be replaced first. Otherwise the "&" in "&lt;" would be escaped again, giving
		// "&amp;lt;". Example: "a<b & c" becomes "a&lt;b &amp; c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Starts a walk. stopIteration is cleared and the first page is fetched at the current
	 * numAccounts, copied into a list and wrapped in a PagingIterator that pulls later pages on
	 * demand. numAccounts is not reset here. It is 1 on a new instance and after a walk that
	 * reached its end.
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) { 
		this._filter = filter;
		stopIteration = false;
		if(log.isDebugEnabled())log.debug("Before getObjectsMap().values()");
		it = new ArrayList<Map<String, Object>>(getObjectsMap()
				.values()).iterator();
		if(log.isDebugEnabled())log.debug("After getObjectsMap().values()");
		return new PagingIterator(it);
	}

	/**
	 * Reads the account and applies MeetingType changes to its current list. It then sends the
	 * full list with updateConnectionDetails and any other attributes with updateAccountDetails,
	 * and finally reads the account again to attach it to the result. The meeting-type request is
	 * sent on every call, resending the current list when no MeetingType item is present.
	 */
	@Override
	public Result update(String nativeIdentifier1, List<Item> items) throws ConnectorException,
	ObjectNotFoundException {
		
		Result result = new Result(Result.Status.Failed);
		String nativeIdentifier = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		
		if (log.isDebugEnabled()) {
			log.debug("Entering update()...");
		}
		
		try {
			nativeIdentifier = new String(nativeIdentifier1.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error("Unsupported Encoding ", e);
			}
			result = new Result(Result.Status.Failed);
			
			return result;
		}
		
		// read throws ObjectNotFoundException for an unknown account, so update stops before
		// sending any change.
		Map<String, Object> identifierMap = read(nativeIdentifier);
		List<String> existingGroups = (List<String>)identifierMap.get(MEETING_TYPE);
		if (existingGroups == null) {
			existingGroups = new ArrayList<String>();
		}	
		
		if (items != null) {
			String name = "";
			Object value = null;
			Item.Operation op = null;
			
			for (Item item : items) {
				name = item.getName();
				value = item.getValue();
				op = item.getOperation();
				// Password values are kept out of the debug log.
				if(!name.equals("*password*")) {
					if (log.isDebugEnabled()) {
						log.debug("item Name " + name);
						log.debug("item Value " + value);
					}
				}				
				
				// Items with a null value are skipped for every operation, so a null value cannot
				// clear an attribute or the group list.
				if (value != null) {
					if (name.equalsIgnoreCase(MEETING_TYPE)) {
						
						// Example with existing meeting types [A, B]. Add "C" gives [A, B, C].
						// Then Remove ["A"] gives [B, C]. Then Set "D" gives [D]. Add "B" to [A,
						// B] gives [A, B, B], since duplicates are not checked.
						switch(op) {

						case Add:
							
							if (value instanceof String && !Util.isEmpty(value.toString())) {
								existingGroups.add((String)value);
							}else if(value instanceof List) {
								List<String> groupList = new ArrayList<String>((List<String>)value);
								for(String group : groupList){
									if(!Util.isEmpty(group)){
										existingGroups.add(group);
									}
								}
								
							}
							break;
						case Remove:
							
							// Remove with a String drops only the first equal entry. Remove with a
							// List drops every entry equal to any listed name.
							if (value instanceof String && !Util.isEmpty(value.toString())) {
								existingGroups.remove((String)value);
							} else if(value instanceof List) {
								List<String> groupList = new ArrayList<String>((List<String>)value);
								existingGroups.removeAll(groupList);
							}
							break;
						// Set clears the list before adding. A Set whose value is an empty String
						// therefore leaves no meeting types.
						case Set:
							existingGroups.clear();
							if (value instanceof String && !Util.isEmpty(value.toString())) {
								existingGroups.add((String)value);
							} else if(value instanceof List) {
								List<String> groupList = new ArrayList<String>((List<String>)value);
								existingGroups.addAll(groupList);
							}							
							break;
						default:
							break;
						}

					} else {
						// Other attributes keep only their value. Add, Remove and Set all write
						// the value, and a repeated name keeps the last one.
						attrMap.put(name, value);
					}
				}
				
			}			
		}
	
		// Handle update connection details
		result = updateConnectionDetails(nativeIdentifier, existingGroups);
		
		// Handle update account details
		if(!Util.isEmpty(attrMap)) {
			// When both requests run, the returned status is that of the attribute update. A
			// failure in either throws instead of returning.
			result = updateAccountDetails(nativeIdentifier, attrMap);	
		}
		
		// The second read replaces the returned object with the service's values after the
		// changes.
		if(!Util.isEmpty(nativeIdentifier)) {
			Map<String,Object> resultMap = read(nativeIdentifier);
			if (!Util.isEmpty(resultMap)) {
				result.setObject(resultMap);
			}
			
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Exiting update()...");
		}
		return result;
	}
	
	/**
	* This method reads the account attribute mapping from the connector configuration
	*/
	private void getActAttrMapping(){
		// Rebuilds actAttrMapping from the defaults, then lays the configured
		// accountAttributeMapping over them, so a configured entry replaces the default for the
		// same key. For example, Email mapped to primaryEmail makes requests use <primaryEmail>
		// and reads use use:primaryEmail. Nothing is cached between calls.
		if (log.isDebugEnabled()) {
			log.debug("Entering getActAttrMapping()...");
		}
		actAttrMapping = createDefaultUpdateAttributeMap();
		Map<String, String> attributeMap = (Map<String, String>) config.getAttribute("accountAttributeMapping");
		
		if (!Util.isEmpty(attributeMap)) {
			if (log.isDebugEnabled()) {
				log.debug("Configuring endpoint map");
			}
			actAttrMapping.putAll(attributeMap);
		}
		if (log.isDebugEnabled()) {
			log.debug("Final Endpoint Map " + actAttrMapping.toString());
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting from getActAttrMapping()...");
		}
	}
	
	/**
	* This method creates default AccountAttribute Map
	*/
	private Map<String,String> createDefaultUpdateAttributeMap() {
		// Default names: each account key maps to the element of the same meaning in SetUser and
		// CreateUser bodies, and with use: in front in GetUser replies. The lowercase keys map to
		// themselves.
		if (log.isDebugEnabled()) {
			log.debug("Entering createDefaultEndPointmap()...");
		}
		Map<String, String> defaultActAttribute = new HashMap<String, String>();
		defaultActAttribute.put(ATTR_FIRSTNAME, FIRST_NAME);
		defaultActAttribute.put(ATTR_LASTNAME,LAST_NAME);
		defaultActAttribute.put(ATTR_TITLE,ATTR_TITLE);
		defaultActAttribute.put(ATTR_CATEGORY_ID,CATEGORY_ID);
		defaultActAttribute.put(ATTR_EMAIL,EMAIL);
		defaultActAttribute.put(ATTR_ACTIVE,ACTIVE);
		defaultActAttribute.put(ATTR_COMPANY, COMPANY);
		defaultActAttribute.put(ATTR_DESCRIPTION,DESCRIPTION);
		defaultActAttribute.put(ATTR_WEBEXID,WEBEXID);
		defaultActAttribute.put(ATTR_PERSONAL_URL,PERSONAL_URL);
		defaultActAttribute.put(ATTR_EXPIRATION_DATE,EXPIRATION_DATE);
		defaultActAttribute.put(ATTR_TIMEZONEID,TIMEZONE_ID);
		defaultActAttribute.put(ATTR_TIME_ZONE,TIME_ZONE);
		defaultActAttribute.put(ATTR_TIME_ZONE_DST,TIME_ZONE_WITH_DST);
		defaultActAttribute.put(ATTR_SERVICE,SERVICE);
		defaultActAttribute.put(ATTR_LANGUAGE, ATTR_LANGUAGE);
		defaultActAttribute.put(ATTR_LOCALE, ATTR_LOCALE);
		defaultActAttribute.put(ATTR_LANGUAGE_ID, ATTR_LANGUAGE_ID);
		defaultActAttribute.put(ATTR_VISIT_COUNT, ATTR_VISIT_COUNT);
		defaultActAttribute.put(ATTR_USER_ID, ATTR_USER_ID);
		defaultActAttribute.put(ATTR_PASSWORD_EXPIRES, ATTR_PASSWORD_EXPIRES);
		defaultActAttribute.put(ATTR_PASSWORD_DAY_LEFT, ATTR_PASSWORD_DAY_LEFT);
		defaultActAttribute.put(ATTR_REGISTRATIONDATE,REGISTRATION_DATE);
		
		if (log.isDebugEnabled()) {
			log.debug("Exiting from createDefaultEndPointmap()...");
		}
		return defaultActAttribute;
	}
	
	/**
	* This method updates account details
	*/
	private Result updateAccountDetails(String nativeIdentifier,Map<String, Object> attrMap) {
		// Sends one SetUser whose body lists each attribute of attrMap under its mapped element
		// name, with the value escaped. Attributes with no mapping or a null value are left out,
		// so a map holding only unmapped names sends a SetUser with just webExId. Values must be
		// Strings.
		if (log.isDebugEnabled()) {
			log.debug("Entering updateAccountDetails()...");
		}
		Result result = new Result(Result.Status.Committed);	
		getActAttrMapping();
		StringBuffer reqXML = reqString();
		
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
		
		// The order of the elements follows the HashMap's iteration order, not the order of the
		// items.
		for(Map.Entry<String, Object> entry : attrMap.entrySet()) {
			String mappedAttribute = actAttrMapping.get(entry.getKey());
			String value = (String) entry.getValue();
			
			if (log.isDebugEnabled()) {
				log.debug("Requested user attribute " + entry.getKey() + " mapped with " + mappedAttribute + " , value is " + value);
			}
			if(mappedAttribute != null && value != null) {
				reqXML.append("<" + mappedAttribute + ">" + escapeXml(value) + "</" + mappedAttribute + ">\r\n");
			}
		}
		
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");
	
	   try {
		   // reqString above already opened a connection. It is closed here and another one is
		   // opened, and the request goes over it.
		   out.close();
		   ((HttpURLConnection) urlConnectionXMLServer).disconnect();
		   urlXMLServer = new URL(xmlServerURL);
			checkProxy();
			urlConnectionXMLServer.setDoOutput(true);
			out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
	
		   out.println(reqXML);
		   out.close();		           
		   String line = new String("".getBytes(), "UTF-8");
		   String respXML = new String("".getBytes(), "UTF-8");;
		   
		   BufferedReader inn = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream() , "UTF-8"));
	
		   while((line = inn.readLine())!= null) {
			   respXML = respXML + line;
		   }
		   inn.close();	
		   
		   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		   dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		   DocumentBuilder db = dbf.newDocumentBuilder();
		   InputSource is = new InputSource();
		   is.setCharacterStream(new StringReader(respXML));
		   Document doc = db.parse(is);
	
		   NodeList nodes = doc.getElementsByTagName("serv:message");
		   Element element=(Element)nodes.item(0); 
	
		   NodeList name = element.getElementsByTagName("serv:result");
		   Element lines = (Element)name.item(0);		
		   	
		   if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))) {
			   name=element.getElementsByTagName("serv:reason"); 
			   lines=(Element)name.item(0);  
			   String res = getCharacterDataFromElement(lines);	
				
			   result = new Result(Result.Status.Failed);
			   if (log.isErrorEnabled()) {
				   log.error("Failed to update the " + objectType + ": " +  nativeIdentifier + ". " + res);
			   }
			   throw new ConnectorException("Failed to update the " + objectType + ": " +  nativeIdentifier+ ". " + res , null , null);
		   }
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Request execution fail ", e);
			}
			throw new ConnectorException("Request execution fail " + e.getMessage(), null , e);
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Update account failed with error message ", e);
			}
			throw new ConnectorException("Update account failed with error message " + e.getMessage(),
					"Please check application configuration. ", e);
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Update account failed while parsing the response ", e);
			}
			throw new ConnectorException("Update account failed while parsing the response " + e.getMessage(), null , null);
			}
		if (log.isDebugEnabled()) {
			log.debug("Exiting updateAccountDetails()...");
		}
		return result;
	}
	
	/**
	* This method updates connection details of an account
	*/
	public Result updateConnectionDetails(String nativeIdentifier, List<String> existingGroups) {
		// Sends existingGroups as the account's whole meetingTypes list. For example, [A, B]
		// yields two meetingType elements. An empty list yields one empty element,
		// <meetingType></meetingType>.
		if (log.isDebugEnabled()) {
			log.debug("Entering updateConnectionDetails()...");
		}
		Result result = new Result(Result.Status.Committed);
		
		StringBuffer reqXML = reqString();
		
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");

		reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
		
		reqXML.append("<meetingTypes>\r\n");
	    
	    for(String group : existingGroups) {
			if(log.isDebugEnabled())log.debug("Update group ID " + group);
	    	reqXML.append("<meetingType>" + escapeXml(group) + "</meetingType>\r\n");	    	
	    }
	    if(existingGroups.isEmpty()) {
	    	if(log.isDebugEnabled())log.debug("Set empty group. ");
	    	reqXML.append("<meetingType></meetingType>\r\n");
	    }
	    reqXML.append("</meetingTypes>\r\n");
	    	
		reqXML.append("</bodyContent>\r\n");
	    reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");
	
	   try {
		   // As in updateAccountDetails, the connection opened by reqString is closed and another
		   // is opened for this request.
		   out.close();
		   ((HttpURLConnection) urlConnectionXMLServer).disconnect();
		   urlXMLServer = new URL(xmlServerURL);
			checkProxy();
			urlConnectionXMLServer.setDoOutput(true);
			out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
	
		   out.println(reqXML);
		   out.close();		           
		   String line = new String("".getBytes(), "UTF-8");
		   String respXML = new String("".getBytes(), "UTF-8");;
		   
		   BufferedReader inn = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream() , "UTF-8"));
	
		   while((line = inn.readLine())!= null) {
			   respXML = respXML + line;
		   }
		   inn.close();	
		   
		   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		   dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		   DocumentBuilder db = dbf.newDocumentBuilder();
		   InputSource is = new InputSource();
		   is.setCharacterStream(new StringReader(respXML));
		   Document doc = db.parse(is);
	
		   NodeList nodes = doc.getElementsByTagName("serv:message");
		   Element element=(Element)nodes.item(0); 
	
		   NodeList name = element.getElementsByTagName("serv:result");
		   Element lines = (Element)name.item(0);		
		   	
		   if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))) {
			   name=element.getElementsByTagName("serv:reason"); 
			   lines=(Element)name.item(0);  
			   String res = getCharacterDataFromElement(lines);	
				
			   result = new Result(Result.Status.Failed);
			   if (log.isErrorEnabled()) {
				   log.error("Failed to update the connection of " + objectType + ": " +  nativeIdentifier + ". " + res);
			   }
			   throw new ConnectorException("Failed to update the connection of " + objectType + ": " +  nativeIdentifier
					   + ". " + res , null , null);
		   }
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Request execution fail in connection details ", e);
			}
			throw new ConnectorException("Request execution fail " + e.getMessage(), null , e);
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Update connection details failed with error message ", e);
			}
			throw new ConnectorException("Update connection details failed with error message " + e.getMessage(),
					"Please check application configuration. ", e);
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Update connection details failed while parsing the response ", e);
			}
			throw new ConnectorException("Update connection details failed while parsing the response " + e.getMessage(), null , e);
		}
			
		if (log.isDebugEnabled()) {
			log.debug("Exiting updateConnectionDetails()...");
		}
		return result;
	}
	
	
	/**
	 * Removes the account with DelUser and syncWebOffice set to true. Returns Committed unless the
	 * reply is FAILURE, which throws a ConnectorException.
	 */
	@Override
	public Result delete(String nativeIdentitifer1,Map<String, Object> options) throws ConnectorException,
			ObjectNotFoundException {
		String nativeIdentitifer = null;
		Result result = new Result(Result.Status.Committed);
		try {
			nativeIdentitifer = new String(nativeIdentitifer1.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			if(log.isDebugEnabled())
				log.debug("Unsupported Encoding", e1);
			result=new Result(Result.Status.Failed);
			return result;
		}		
		StringBuffer reqXML = reqString();
		
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.DelUser\">\r\n");
		reqXML.append("<webExId>" + escapeXml(nativeIdentitifer) + "</webExId>");
		reqXML.append("<syncWebOffice>true</syncWebOffice>");
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");
	
		out.println(reqXML);
		out.close();
	
		try {
			in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");;
			
			while ((line = in.readLine()) != null) {
				respXML = respXML + line;
			}
			in.close();
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder db=dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(respXML));
	        Document doc = db.parse(is);
	
		    NodeList nodes = doc.getElementsByTagName("serv:message");
		    Element element=(Element)nodes.item(0);     
		    NodeList name=element.getElementsByTagName("serv:result"); 
		    Element lines=(Element)name.item(0);  
		    if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))){
			    name=element.getElementsByTagName("serv:reason"); 
			    lines=(Element)name.item(0);  
			    String res = getCharacterDataFromElement(lines);	
					
				result=new Result(Result.Status.Failed);
				if (log.isErrorEnabled()) {
					log.error("Delete Account failed with error - " + res);
				}
				throw new ConnectorException("Delete Account failed with error - "+ res); 
			}
			
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Delete Account failed with IOException",e);
			}
			throw new ConnectorException(
					"Delete Account failed with IOException - "
							+ e.getMessage());
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Delete Account failed with ParserConfigurationException",e);
			}
			throw new ConnectorException(
					"Delete Account failed with ParserConfigurationException - "
							+ e.getMessage());
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Delete Account failed with SAXException - "
						+ e.getMessage());
			}
			throw new ConnectorException(
					"Delete Account failed with SAXException - "
							+ e.getMessage());
		}
	return result;}

	
	/**
	 * Sets active to ACTIVATED through SetUser. Returns Committed unless the reply is FAILURE,
	 * which throws a ConnectorException with serv:reason.
	 */
	@Override
	public Result enable(String nativeIdentifier1,Map<String, Object> options) throws ConnectorException,
			ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);
		String nativeIdentifier = null;
		try {
			nativeIdentifier = new String(nativeIdentifier1.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			if(log.isDebugEnabled())
				log.debug("Unsupported Encoding", e1);
			result=new Result(Result.Status.Failed);
			return result;
		}
		
		StringBuffer reqXML = reqString();
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
		reqXML.append("<active>ACTIVATED</active>");
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");
	
		out.println(reqXML);
		out.close();
	
		try {
			in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");;
			while ((line = in.readLine()) != null) {
				respXML = respXML + line;
			}
			in.close();
			
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder db=dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(respXML));
	        Document doc = db.parse(is);
	
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element element=(Element)nodes.item(0);     
			NodeList name=element.getElementsByTagName("serv:result"); 
			Element lines=(Element)name.item(0);  
			if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))){
			    name=element.getElementsByTagName("serv:reason"); 
			    lines=(Element)name.item(0);  
			    String res = getCharacterDataFromElement(lines);	
			
			    result=new Result(Result.Status.Failed);
			    if (log.isErrorEnabled()) {
			    	log.error("Enable account failed with error - " + res);
			    }
			    throw new ConnectorException("Enable account failed with error - "+ res); 
			}
	
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Enable Account failed with IOException",e);
			}
			throw new ConnectorException("Enable Account failed with IOException - "
							+ e.getMessage());		 
		} 
		catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Enable Account failed with ParserConfigurationException",e);
			}
			throw new ConnectorException(
					"Enable Account failed with ParserConfigurationException - "
							+ e.getMessage());
		} 
		catch (SAXException e) 	{
			if (log.isErrorEnabled()) {
				log.error("Enable Account failed with SAXException",e);
			}
			throw new ConnectorException("Enable Account failed with SAXException - "
							+ e.getMessage()); 
		}
	return result;}

	
	/**
	 * Sets active to DEACTIVATED through SetUser. After that, read reports *disabled* as true for
	 * this account.
	 */
	@Override
	public Result disable(String nativeIdentifier1,Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);
		String nativeIdentifier = null;
		try {
			nativeIdentifier = new String(nativeIdentifier1.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			if(log.isDebugEnabled())
				log.debug("Unsupported Encoding", e1);
			result=new Result(Result.Status.Failed);
			return result;
		}		
		StringBuffer reqXML = reqString();
		
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
		reqXML.append("<active>DEACTIVATED</active>");
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");
		
		out.println(reqXML);
		out.close();
		
		try {
			in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream(), "UTF-8"));
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");;
			while ((line = in.readLine()) != null) {
				respXML = respXML + line;
			}
			in.close();
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder db=dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(respXML));
	        Document doc = db.parse(is);
	
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element element=(Element)nodes.item(0);     
			NodeList name=element.getElementsByTagName("serv:result"); 
			Element lines=(Element)name.item(0);  
			if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))){
			    name=element.getElementsByTagName("serv:reason"); 
			    lines=(Element)name.item(0);  
			    String res = getCharacterDataFromElement(lines);	
					
			    result=new Result(Result.Status.Failed);
			    if (log.isErrorEnabled()) {
			    	log.error("Disable Account failed with error - " + res);
			    }
			    throw new ConnectorException("Disable account failed with error - "+ res); 
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Disable Account failed with IOException",e);
			}
			throw new ConnectorException("Disable Account failed with IOException - "
				+ e.getMessage());
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Disable Account failed with ParserConfigurationException",e);
			}
			throw new ConnectorException("Disable Account failed with ParserConfigurationException - "
					+ e.getMessage());
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Disable Account failed with SAXException",e);
			}
			throw new ConnectorException("Disable Account failed with SAXException - "
					+ e.getMessage());
		}
	return result;
	}
	
	/**
	 * Sets the new password with SetUser. The identifier is escaped but, unlike the other account
	 * operations, is not re-decoded through UTF-8 first.
	 */
	@Override
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		
		if (log.isDebugEnabled()) {
			log.debug("Entering setPassword()...");
		}
	
		Result result = new Result(Result.Status.Committed);

		StringBuffer reqXML = reqString();
		
		reqXML.append("<body>\r\n");
		reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.SetUser\">\r\n");
		reqXML.append("<webExId>" + escapeXml(nativeIdentifier) + "</webExId>\r\n");
		reqXML.append("<password>" + escapeXml(newPassword) + "</password>");
		
		// forceChangePassword is sent only when options holds preExpire as Boolean true. A
		// preExpire of another type fails the cast.
		if (options != null && options.get("preExpire") != null && (Boolean) options.get("preExpire")) {
			if (log.isDebugEnabled()) {
				log.debug("Performing admin change password with pre-expire true");
			}
			reqXML.append("<security>");
			reqXML.append("<forceChangePassword>true</forceChangePassword>");
			reqXML.append("</security>");
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Performing admin change password with pre-expire false");
			}
		}
		reqXML.append("</bodyContent>\r\n");
		reqXML.append("</body>\r\n");
		reqXML.append("</serv:message>\r\n");
		
	out.println(reqXML);
	out.close();

	try {
		String line = new String("".getBytes(), "UTF-8");
		String respXML = new String("".getBytes(), "UTF-8");;
		in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream() , "UTF-8"));
		
		while ((line = in.readLine()) != null) {
			respXML = respXML + line;
		}
		in.close();
		
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db=dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(respXML));
        Document doc = db.parse(is);

		NodeList nodes = doc.getElementsByTagName("serv:message");
		Element element=(Element)nodes.item(0);     
        NodeList name=element.getElementsByTagName("serv:result"); 
	    Element lines=(Element)name.item(0);  
	    
	    if("FAILURE".equalsIgnoreCase(getCharacterDataFromElement(lines))) {
	    	name=element.getElementsByTagName("serv:reason"); 
		    lines=(Element)name.item(0);  
		    String res = getCharacterDataFromElement(lines);	
		
		    result=new Result(Result.Status.Failed);
		    if (log.isErrorEnabled()) {
		    	log.error("Change Password failed with error - " + res);
		    }
		    throw new ConnectorException("Change Password failed with error - "+ res); 
		}
	} catch (IOException e) {
		if (log.isErrorEnabled()) {
			log.error("Change Password failed with SAXException",e);
		}
		throw new ConnectorException("Change Password failed with IOException - "
				+ e.getMessage());
	} catch (ParserConfigurationException e) {
		if (log.isErrorEnabled()) {
			log.error("Change Password failed with ParserConfigurationException",e);
		}
		throw new ConnectorException(
				"Change Password failed with ParserConfigurationException - "
						+ e.getMessage());
	} catch (SAXException e) {
		if (log.isErrorEnabled()) {
			log.error("Change Password failed with SAXException",e);
		}
		throw new ConnectorException("Change Password failed with SAXException - "
				+ e.getMessage());
	}
	if (log.isDebugEnabled()) {
		log.debug("Exiting setPassword()...");
	}
	return result;
	}
	
	
	/**
	 * Checks a user's own credentials by sending GetUser for that user, with the user's id and
	 * password in the header instead of the administrative ones. It loads only the site settings
	 * itself rather than calling reqString. Success returns a map holding just WebexID, and a
	 * FAILURE reply becomes a ConnectorException.
	 */
	@Override
	public Map<String, Object> authenticate(String identity1, String password)
			throws ConnectorException, ObjectNotFoundException,
			AuthenticationFailedException, ExpiredPasswordException {
		Map<String, Object> obj=new HashMap<String, Object>();

		String identity;
		try {
			identity = new String(identity1.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			throw new ConnectorException(e1);
		}
		
		StringBuffer reqXML = new StringBuffer();
		
		siteName = config.getString("siteName");
		xmlURL = config.getString("xmlURL");
		siteID = config.getString("siteID");
		partnerID = config.getString("partnerID");
	
		// Computed as in reqString, so authentication reaches the same endpoint as the other
		// operations.
		xmlServerURL = config.getString("xmlServerURL") != null ? config.getString("xmlServerURL") : "https://" + siteName + ".webex.com/" + xmlURL;
		
		try {	
			urlXMLServer = new URL(xmlServerURL);
			checkProxy();
		    urlConnectionXMLServer.setDoOutput(true);
		    out = new PrintWriter(urlConnectionXMLServer.getOutputStream());
		    
			reqXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			reqXML.append("<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
			reqXML.append("xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\"");
			reqXML.append(" xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service\">\r\n");
			
			reqXML.append("<header>\r\n");
			reqXML.append("<securityContext>\r\n");
			// Here the password parameter shadows the field, so the stored administrative password
			// is neither used nor changed.
			reqXML.append("<webExID>" + escapeXml(identity) + "</webExID>\r\n");
			reqXML.append("<password>" + escapeXml(password) + "</password>\r\n");
			reqXML.append("<siteID>" + siteID + "</siteID>\r\n");
			reqXML.append("<partnerID>" + partnerID + "</partnerID>\r\n");
			reqXML.append("</securityContext>\r\n");
			reqXML.append("</header>\r\n");
			
			reqXML.append("<body>\r\n");
			reqXML.append("<bodyContent xsi:type=\"java:com.webex.service.binding.user.GetUser\">\r\n");
			reqXML.append("<webExId>" + escapeXml(identity) + "</webExId>");
			reqXML.append("</bodyContent>\r\n");
			reqXML.append("</body>\r\n");
			reqXML.append("</serv:message>\r\n");
			
			out.println(reqXML);
			out.close();
		
		} catch (MalformedURLException e) {
			if (log.isErrorEnabled()) {
				log.error("Authenticate Account failed with MalformedURLException", e);
			}
			throw new ConnectorException("Authenticate Account failed with MalformedURLException - "
				+ e.getMessage());
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Authenticate Account failed with IOException",e);
			}
			throw new ConnectorException("Authenticate Account failed with IOException - "
					+ e.getMessage());
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Authenticate Account failed with Exception",e);
			}
			throw new ConnectorException("Authenticate Account failed with exception - "
					+ e.getMessage());
		}
		
		try {
			String line = new String("".getBytes(), "UTF-8");
			String respXML = new String("".getBytes(), "UTF-8");;
			in = new BufferedReader(new InputStreamReader(urlConnectionXMLServer.getInputStream() , "UTF-8"));
			
			while ((line = in.readLine()) != null) {
				respXML = respXML + line;
			}
			in.close();
			
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder db=dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(respXML));
	        Document doc = db.parse(is);
	
			NodeList nodes = doc.getElementsByTagName("serv:message");
			Element elements=(Element)nodes.item(0);  
		
			NodeList names=elements.getElementsByTagName("serv:result"); 
			Element liness=(Element)names.item(0);  
			String res = getCharacterDataFromElement(liness);	
			if("FAILURE".equalsIgnoreCase(res)) {
			    names=elements.getElementsByTagName("serv:reason"); 
			    liness=(Element)names.item(0);  
			    String ress = getCharacterDataFromElement(liness);	
			    if (log.isErrorEnabled()) {
			    	log.error("Authenticate User failed with error - " + res);
			    }
				throw new ConnectorException("Authenticate User failed with error - " + ress);
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Authenticate Account failed with IOException",e);
			}
			throw new ConnectorException("Authenticate Account failed with IOException - "
					+ e.getMessage());
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Authenticate Account failed with ParserConfigurationException",e);
			}
			throw new ConnectorException(
					"Authenticate Account failed with ParserConfigurationException - "
							+ e.getMessage());
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Authenticate Account failed with SAXException",e);
			}
			throw new ConnectorException("Authenticate Account failed with SAXException - "
					+ e.getMessage());
		}
		// The returned id is the identifier after the UTF-8 round trip, not the escaped form sent
		// in the request.
		obj.put(ATTR_WEBEXID, identity);
	return obj;
	}
}
