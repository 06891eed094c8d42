package branobex.connector.cib.request;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.cib.CIBFilterVisitor;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.tools.GeneralException;

/**
 * Parses one REST call into its path parts (resource, target, sub-resource, ID) and a map of query
 * options. Subclasses supply the object type.
 */
public abstract class AbstractRequestObject implements RequestObject {
	private static Log log = LogFactory.getLog(AbstractRequestObject.class);

	/**
	 * URI information corresponding to the REST call being serviced
	 */
	public static final String RESOURCE_TARGETS = "Targets";
	public static final String RESOURCE_PING = "Ping";
	public static final String RESOURCE_AUTHENTICATE = "Authenticate";
	public static final String RESOURCE_USERS = "Users";
	public static final String RESOURCE_GROUPS = "Groups";
	public static final String RESOURCE_SERVICEPROVIDER_CONFIG = "ServiceProviderConfigs";
	public static final String RESOURCE_SCHEMA = "Schemas";
	public static final String RESOURCE_DISCOVER_SCHEMA = "DiscoverSchema";
	public static final String RESOURCE_BULK = "Bulk";
	public static final String RESOURCE_TargetDef = "TargetDefinition";
	public static final String RESOURCE_RULE= "RuleDefinition";
	public static final String RESOURCE_System_Cfg = "SystemConfig";


	// parameter information, as decoded, filtered and expanded from the REST request
	// e.g. filters of the form (code eq \"aadams\")
	// or SCIM params like "?startIndex=3" or "&count=999" of SCIM 2
	// query information (e.g. startIndex of 3 or record count of 999)
	public static final String QUERY_PARAM_FILTER  	 		= "filter";
	public static final String QUERY_PARAM_PAGENO 	 		= "startIndex";
	public static final String QUERY_PARAM_BLOCKSIZE 		= "count";
	public static final String QUERY_PARAM_STOP_AGGREGATION = "stopAggregation";

	// individual fields
	protected  String _resource;          // e.g. "Users"
	protected  String _targetSystem;      // e.g. "Biloxi"
	protected  String _subResource;       // e.g. "Roles"
	protected  String _resourceID;        // e.g. "aadams"
	protected  String _queryParam;        // filtered query string
	protected  boolean _isTargetedRequest; // if "Targets" (RESOURCE_TARGETS) is the top-level resource
	
	protected String  _objectType; // user, group etc.

	/**
	 * options as taken from this query
	 */
	protected Map<String, Object> _options;

	/**
	 * Iterator Paging information
	 */
	// fetch disassembled filter built from query string, from method call
	// convert to _filter from how it is passed from the REST client
	// so this corresponds to QUERY_PARAM_FILTER and is in a Filter object
	// special accessor builds and returns a structured Filter
	protected Filter _filter;
	protected int _blockSize;
	protected int _pageNo;
	protected int	  _suggestedPartitionCount;  //assumed suggested count
	protected List<Partition> _partitions;

	public void setFilter(Filter _filter) {
		this._filter = _filter;
	}

	@Override
	public int getSuggestedPartitionCount() {
		return _suggestedPartitionCount;
	}

	@Override
	public void setSuggestedPartitionCount(int suggestedPartitionCount) {
		this._suggestedPartitionCount = suggestedPartitionCount;
	}

	/**
	 * Pass in the incoming URI request and slice and dice
	 * to obtain our needed HTTP context
	 */
	@Override
	public void buildRequestInfo(HttpServletRequest req, HttpServletResponse res, @SuppressWarnings("rawtypes") List path )
	{
		// Path Slice in order
		int count = 0;
		//Format => /Targets/<target>/Users/<id>?filter=uid eq \"<id>\" => Targets, <target>, Users, <id>, uid eq..

		// (1)
		String resource = getElementFromPath(path,count++);
		// Path slots are read in order and each is read only if it exists. For example,
		// /Targets/Biloxi/Users/aadams gives resource "Targets", target "Biloxi", sub-resource
		// "Users" and ID "aadams". For a path like /Users/aadams only the first slot is read and
		// the rest is ignored.
		_resource = getDecodedValue(resource);
		// This is the only place the flag is set. It is set only to true and never reset.
		if(RESOURCE_TARGETS.equals(_resource))
			setTargetedRequest(true);

		// (2)
		if (isTargetedRequest()) //We have target information 
		{
			if (path.size() > count) 
			{
				_targetSystem = getDecodedValue(getElementFromPath(path, count));
				count++;
			}

			// A sub-resource is read only when the first slot is Targets.
			if (subResourceSupported(_resource)) 
			{
				// (3)
				if (path.size() > count) 
				{
					_subResource = getDecodedValue(getElementFromPath(path, count));
					count++;

					//for now resourceID is supported for this resources only
					if(resourceIDSupported(_subResource))
					{

						// (4)
						if (path.size() > count) 
						{
							_resourceID = getDecodedValue(getElementFromPath(path, count));
							count++;
						}
					}
					
				}
			}
		}
		// (5)
		// always need to go back to the request to get query param
		// for this part of the request 
		// note that it is already urlencoded
		_queryParam = getDecodedValue(req.getQueryString());
		// The options are built here, so getOptions returns this map instead of rebuilding it from
		// the query string.
		_options = buildOptionMapFromString(req.getQueryString());
		if (log.isDebugEnabled())
			log.debug(toString());
	}

	private boolean subResourceSupported(String Resource) 
	{
		if ("Targets".equals(Resource)) 
			return true;
		return false;
	}

	private boolean resourceIDSupported(String Resource) 
	{
		if ("Users".equals(Resource) || "Groups".equals(Resource) || "Authenticate".equals(Resource)) 
			return true;
		return false;
	}

	/**
	 * Returns null for a null path, an index past the end, or a null element. Callers rely on
	 * getDecodedValue passing that null through.
	 */
	private String getElementFromPath(@SuppressWarnings("rawtypes") List path, int index) 
	{
		String value = null;

		if (path != null && path.size() > index) 
		{
			Object element = path.get(index);
			if (element != null) 
			{
				value = element.toString();
			}
		}

		if (log.isTraceEnabled())
			log.trace("Path value at index [" + index + "]=" + value);

		return value;
	}

	/**
	 * Null stays null. If UTF-8 is not supported, the input is returned undecoded. URLDecoder also
	 * turns '+' into a space.
	 */
	private String getDecodedValue(String input) 
	{
		String value = input;
		try 
		{
			if(input ==null) return null;
			value = URLDecoder.decode(input, "UTF-8");
		} 
		catch (UnsupportedEncodingException ueException) 
		{
			if(log.isErrorEnabled()) log.error("Error occured while decoding the string "+input);
		}
		return value;
	}
	
	@Override
	public void setResource(String Resource) 
	{
		_resource = Resource;
	}

	@Override
	public String getResource() 
	{
		return _resource;
	}

	@Override
	public void setTargetSystem(String targetSystem) 
	{
		_targetSystem = targetSystem;
	}

	@Override
	public String getTargetSystem() 
	{
		return _targetSystem;
	}

	@Override
	public void setSubResource(String subResource) 
	{
		_subResource = subResource;
	}

	@Override
	public String getSubResource() 
	{
		return _subResource;
	}

	@Override
	public void setResourceID(String resourceID) 
	{
		_resourceID = resourceID;
	}

	@Override
	public String getResourceID() 
	{
		return _resourceID;
	}

	@Override
	public void setQueryParam(String queryParam) 
	{
		_queryParam = queryParam;
	}

	@Override
	public String getQueryParam() 
	{
		return _queryParam;
	}

	@Override
	public boolean isTargetedRequest() {
		return _isTargetedRequest;
	}

	private void setTargetedRequest(boolean targetRequest) {
		this._isTargetedRequest = targetRequest;
	}

	/**
	 * Object Type (Group, User, etc) - not set in base class
	 */
	// keep generic so that subclasses set object type
	@Override
	public void setObjectType(String objectType) 
	{
		_objectType = objectType;
	}

	/**
	 * Object Type (Group, User, etc) - not set in base class
	 */
	// keep generic so that subclasses set object type
	@Override
	public String getObjectType() 
	{
		return _objectType;
	}
	

	@Override
	public Map<String,Object> getOptions() 
	{
		// Built lazily for instances filled through setters. Once built, the map is not rebuilt if
		// setQueryParam is called later.
		if (_options == null)
		{
			_options = buildOptionMapFromString(getQueryParam());
		}
		return _options;
	}
	
	/**
	 * Turns a decoded value into a list, a map or a trimmed string. "[a, b]" becomes the List [a,
	 * b]. "{k=v, x=y}" becomes the Map {k=v, x=y}. "abc " becomes "abc", and null stays null.
	 */
	protected Object buildMapEntry(String value) {

		if (value != null) {

			value = value.trim();
			if (value.isEmpty()) return value;

			if (value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') { //These are array elements
				String collectionString = value.substring(1, value.length() - 1);
				String collectionEntries[] = collectionString.split(",");
				List<String> list = new ArrayList<String>();

				for(String entry : collectionEntries) {
					list.add(entry.trim());
				}
				return list;
			} else if (value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}') { //These are map entries
				String mapString = value.substring(1, value.length() - 1);
				String mapEntries[] = mapString.split(",");
				Map<String, String> map = new HashMap<String, String>();

				for(String entry : mapEntries) {
					String[] keypair = entry.trim().split("=", -1);

					if (keypair.length >= 2) map.put(keypair[0],  keypair[1]);
				}
				return map;
			} else {
				return value.trim();
			}
		}  
		return null;
	}
	
	@Override
	public Filter getFilter(Map<String, Object> options) {
		String filterString = null;
		// Passing true removes the filter from the options map. Later consumers of the same map
		// then no longer see it. The block size and page number getters do the same.
		filterString = (String)getParamFromQuery(options, QUERY_PARAM_FILTER, true);

		return buildFilterFromString(filterString);
	}

	@Override
	public int getBlockSize(Map<String, Object> options) {
		String retCount = null;
		// Defaults to 10 when count is absent. A non-numeric count throws NumberFormatException.
		int blockSize = 10;
		retCount = (String)getParamFromQuery(options, QUERY_PARAM_BLOCKSIZE, true);
		if( retCount != null)
			blockSize = Integer.parseInt(retCount);

		return blockSize;
	}

	
	@Override
	public int getPageNo(Map<String, Object> options) 
	{
		String page = null;
		// Defaults to 0 when startIndex is absent.
		int pageNo = 0;
		page = (String)getParamFromQuery(options, QUERY_PARAM_PAGENO, true);
		if( page != null)
			pageNo = Integer.parseInt(page);

		return pageNo;
	}

	@Override
	public Object getParamFromQuery(Map<String, Object> map, String paramName, boolean removeFromMap)
	{
		Object val = null;
		
		// The map must not be null. The removal runs whether or not the key is present.
		val = map.get(paramName);
			
		if(removeFromMap) 
			map.remove(paramName);
		
		return val;
	}

	@Override
	public String buildStringFromOptionMap(Map<String, Object> map) 
	{
		StringBuilder stringBuilder = new StringBuilder();
		// Key order follows the map's iteration order. A null key or value is written as empty.
		// Values go through toString, so a List prints as "[a, b]" and a HashMap as "{k=v}", which
		// buildMapEntry parses back.
		for (String key : map.keySet()) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append("&");
			}
			Object value = map.get(key);
			try {
				stringBuilder.append((key != null ? URLEncoder.encode(key, "UTF-8") : ""));
				stringBuilder.append("=");
				stringBuilder.append(value != null ? URLEncoder.encode(value.toString(), "UTF-8") : "");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("This method requires UTF-8 encoding support", e);
			}
		}
		return stringBuilder.toString();
	}


	@Override
	public Map<String, Object> buildOptionMapFromString(String input) 
	{
		// From QueryParam
		//filter=uid eq "jdoe" and pr loginId=h
		//loginID="" and displayname="" or firstname="" ...
		Map<String, Object> map = new HashMap<String, Object>();
		if(input == null)
			return map;
		
		// Only pairs with exactly one '=' are kept, so "flag" and "a=b=c" are dropped. If a key
		// repeats, the later value wins.
		String[] nameValuePairs = input.split("&");
		for (String nameValuePair : nameValuePairs) {
			String[] nameValue = nameValuePair.split("=");
			try {
				if (nameValue != null && nameValue.length == 2) {
					String key = URLDecoder.decode(nameValue[0], "UTF-8");
					String value = URLDecoder.decode(nameValue[1], "UTF-8");
					map.put(key, buildMapEntry(value));
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("This method requires UTF-8 encoding support", e);
			}
		}
		return map;
	}
	
	/**
	 * Utility that services a RequestObject whose filter was constructed inside this
	 * instance at some point in time, or passed in to this object (set through setter)
	 * from elsewhere, perhaps by a previous this object
	 * and builds a string for it
	 */
	@Override
	public String buildStringFromFilter(Filter filter) 
	{
		String filterString = null;
		if (filter != null) 
		{	
			CIBFilterVisitor visitor = new CIBFilterVisitor();
			try {
				filter.accept(visitor);
			} catch (GeneralException e) {
				// If the visit fails, the visitor's string is still returned, possibly partial.
				if(log.isInfoEnabled()) {
					log.info("Error occured while creating filter string");
					e.printStackTrace();
				}
			}
			filterString = visitor.getStringValue();
		}
		return filterString;
	}


	@Override
	public Filter buildFilterFromString(String filterString)
	{
		Filter filter = null;
		if (filterString != null) {
			// Operators are rewritten only when surrounded by single spaces. For example, uid eq
			// "aadams" and age gt 3 becomes uid == "aadams" && age > 3 before compiling.
			filterString = filterString.replaceAll(" and ", " && ");
			filterString = filterString.replaceAll(" or ", " || ");
			filterString = filterString.replaceAll(" not ", " ! ");
			filterString = filterString.replaceAll(" eq ", " == ");
			filterString = filterString.replaceAll(" nq ", " != ");
			filterString = filterString.replaceAll(" ne ", " != ");
			filterString = filterString.replaceAll(" lt ", " < ");
			filterString = filterString.replaceAll(" gt ", " > ");
			filterString = filterString.replaceAll(" le ", " <= ");
			filterString = filterString.replaceAll(" ge ", " >= ");
			filterString = filterString.replaceAll(" sw ", " startsWith ");
			filterString = filterString.replaceAll(" pr ", " notNull ");
			filterString = filterString.replaceAll(" em ", " isNull ");
			filter = Filter.compile(filterString);
		}

		return filter;
	}

	/**
	 * Utility that will return a textual representation of this instance,
	 * suitable for use in logging for example
	 */
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();

		if (_resource != null)
			sb.append(" Resource:" + _resource);
		if (_targetSystem != null)
			sb.append(" TargetSystem:" + _targetSystem);
		if (_subResource != null)
			sb.append(" SubResource:" + _subResource);
		if (_resourceID != null)
			sb.append(" ResourceID:" + _resourceID);
		if (_queryParam != null) {
			// The whole query string is masked when it mentions password, because this text goes
			// to the debug log in buildRequestInfo.
			if (_queryParam.contains("password"))
				sb.append(" QueryParam:***");
			else
				sb.append(" QueryParam:" + _queryParam);
		}
		if (_objectType != null)
			sb.append(" ObjectType:" + _objectType);

		return sb.toString();
	}
}
