package eldevan.connector;

import connector.common.Util;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.FilteredIterator;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.connector.peoplesoft.CustomClassLoader;
import eldevan.connector.peoplesoft.PeopleSoft;

/**
 * <p>
 * Implementation of a connector for applications that speak the PeopleSoft API.
 * </p>
 */
public class PeopleSoftConnector extends AbstractConnector {

	private String								KEY_RTE_CNTL_USER_VIEW	= "RolesAndRouteControls";
    private String								KEY_RTE_CNTL_PROFILE	= "RTE_CNTL_PROFILE";
	/**
	 * The loaded native API class
	 */
	private Class<?>							_oAPI					= null;

	private ClassLoader							_systemClassLoader;

	private CustomClassLoader					_customClassloader;

	// Holds the partition being iterated
	private HashMap<String, Object>				_partitionMap;

	/**
	 * The current CI working with the connector
	 */
	private PeopleSoft.ComponentInterface		_ci;

	private PeopleSoft.ComponentInterface		_routeControlCI;

	/**
	 * The sign of a properly connected server
	 */
	private boolean								_serverConnected		= false;

	/**
	 * Filled during group iteration with the role ids read from the view.
	 */
	public Set<String>							_rolesNativeIds;

	/**
	 * The name of the current CI working with the connector
	 */
	private String								_ciName;

	private Map<String, String>					_routeControlWithDescp;

	private String								_ciNameRouteControl;

	/**
	 * Keys are a CI name, or a CI name followed by a collection property name. Values map property
	 * names to their infos.
	 */
	private Map<String, HashMap<String, PeopleSoft.PropertyInfo>>	_methodsCacheMap;

	/**
	 * True for enabling partition, false for disabling it
	 */
	private boolean								_partitionEnabled;

	private enum PsftOperations {
		GET, ITERATE;
	}

	PsftOperations								_psftOpr;

	/**
	 * Reads a parent item from peoplesoft
	 * @param item The item to read in the CI
	 * @param properties The properties of the CI
	 * @param keyName The key under which the property infos are cached
	 * @return A Map containing the key/value pairs of the item
	 * @throws ConnectorException
	 */
	private Map<String, Object> readItem ( PeopleSoft.Item item, PeopleSoft.PropertyInfoCollection properties, String keyName )
			throws ConnectorException {
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: readItem(): START" );
		}

		if ( null == item ) {
			throw new IllegalArgumentException( "No item specified" );
		}

		if ( null == keyName ) {
			keyName = _ciName;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		// Property infos are cached per key on the first read. Later reads walk the cached infos
		// and never consult the properties argument. A key must therefore always stand for the
		// same property layout.
		HashMap<String, PeopleSoft.PropertyInfo> tempMap = _methodsCacheMap.get( keyName );
		if ( null == tempMap ) {
			tempMap = new HashMap<String, PeopleSoft.PropertyInfo>();
			long numProps = properties.getCount();

			/* Items of the route control CI read their collections under the route control CI name */
			if ( ( _ciNameRouteControl != null ) && ( keyName.equalsIgnoreCase( _ciNameRouteControl ) ) ) {
				for ( long attrCount = 0; attrCount < numProps; attrCount = attrCount + 1 ) {
					PeopleSoft.PropertyInfo propInfo = properties.item( attrCount );
					String name = propInfo.getName();
					tempMap.put( name, propInfo );
					Object value = readValue( keyName, item, propInfo, name );
					// Empty or null strings are left out, so a missing map entry means the value
					// was blank, not that the property is unknown.
					if ( ( value instanceof String ) && isNullOrEmpty( value.toString() ) ) {
						continue;
					} else {
						map.put( name, value );
					}
				}
			} else {
				for ( long attrCount = 0; attrCount < numProps; attrCount = attrCount + 1 ) {
					PeopleSoft.PropertyInfo propInfo = properties.item( attrCount );
					String name = propInfo.getName();
					tempMap.put( name, propInfo );
					Object value = readValue( item, propInfo, name );
					if ( ( value instanceof String ) && isNullOrEmpty( value.toString() ) ) {
						continue;
					} else {
						map.put( name, value );
					}
				}
			}
			_methodsCacheMap.put( keyName, tempMap );
			if ( log.isInfoEnabled() ) {
				log.info( "Caching method for key " + keyName );
			}
		} else {
			Iterator<String> iter = tempMap.keySet().iterator();

			while ( iter.hasNext() ) {
				String key = iter.next();
				PeopleSoft.PropertyInfo val = tempMap.get( key );
				Object value = readValue( item, val, key );
				if ( ( value instanceof String ) && isNullOrEmpty( value.toString() ) ) {
					continue;
				} else {
					map.put( key, value );
				}
			}
		}

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: readItem(): END" );
		}
		return map;
	}

	/**
	 * Copy the names of a list inside of an entry into the root object of the record
	 * @param obj original Object containing the list
	 * @param attrName attribute name
	 * @param subAttrName name of the sub attribute for mapping
	 * @param roAttrName root attribute name for mapping
	 */
	@SuppressWarnings("unchecked")
	private void copyNamesList (Map<String, Object> obj, String attrName, String subAttrName, String roAttrName ) {
		Object attrValObj = obj.get( attrName );
		if ( null != attrValObj ) {

			List<?> primaryList = ( List<?> ) asList( attrValObj );
			if ( !primaryList.isEmpty() ) {
				List<String> names = new ArrayList<String>();
				// Nothing is written to roAttrName when the attribute is absent or its list is
				// empty. Entries without subAttrName are skipped.
				obj.put( roAttrName, names );

				for ( Object current : primaryList ) {
					Map<? extends String, Object> tmpMap = ( Map<? extends String, Object> ) current;
					String nameResult = ( String ) tmpMap.get( subAttrName );
					if ( nameResult != null ) {
						names.add( nameResult );
					}
				}
			}
		}
	}

	/**
	 * Copy the names of a list inside of an entry into the root object of the record for names attribute of PeopleSoft
	 * @param obj original Object containing the list
	 * @param attrName attribute name
	 * @param subAttrName name of the sub attribute for mapping
	 * @param roAttrName root attribute name for mapping
	 */
	private void copyRoleNamesList (Map<String, Object> obj, String attrName, String subAttrName, String roAttrName ) {
		Object attrValObj = obj.get( attrName );
		if ( null != attrValObj ) {

			addRoleNameAndRoleAndRoutecontrol( obj, attrValObj, subAttrName, roAttrName );
		}
	}

	/**
	 * Adds the role names, and the role and route control combinations, to the root object of the record
	 * @param obj original Object containing the list
	 * @param attrValObj value of the list attribute
	 * @param subAttrName name of the sub attribute for mapping
	 * @param roAttrName root attribute name for mapping
	 */
	@SuppressWarnings("unchecked")
	private void addRoleNameAndRoleAndRoutecontrol ( Map<String, Object> obj, Object attrValObj, String subAttrName, String roAttrName ) {
		List<?> primaryList = ( List<?> ) asList( attrValObj );
		if ( !primaryList.isEmpty() ) {
			List<String> names = new ArrayList<String>();
			Set<String> rolesAndRouteControl = new HashSet<String>();
			// The list is stored before it is filled, so the root attribute holds this same list
			// instance.
			obj.put( roAttrName, names );
			String routeControlCIName = config.getString( "Roles_RouteControls.componentInterface" );
        	boolean isRCCIFound = Util.isNotNullOrEmpty( routeControlCIName );
			for ( Object current : primaryList ) {
				Map<? extends String, Object> tmpMap =  ( Map<? extends String, Object> ) current;
				String nameResult = ( String ) tmpMap.get( subAttrName );
				Object rtControlObject = tmpMap.get( KEY_RTE_CNTL_USER_VIEW );
				if ( log.isDebugEnabled() ) {
					log.debug( "Route control object is " + rtControlObject );
				}
				List<Map<? extends String, Object>> rtControlList = ( ( null != rtControlObject ) ? ( List<Map<? extends String, Object>> ) rtControlObject : null );
				// A role with route controls yields "role::profile" entries, e.g. role "A" with
				// profiles "P1" and "P2" gives "A::P1" and "A::P2". A role without route controls
				// goes into names as is.
				if ( Util.isNotNullOrEmpty( nameResult ) && !Util.isEmpty( rtControlList ) ) {
					for ( Map<? extends String, Object> rtControlMap : rtControlList ) {
						String rtControlProfile = ( String ) rtControlMap.get( KEY_RTE_CNTL_PROFILE );
						// The combined form is used only when the route control CI is configured
						// and the profile is non-empty. Otherwise the bare role name goes into the
						// set.
						if(Util.isNotNullOrEmpty( rtControlProfile) && isRCCIFound) {
							rolesAndRouteControl.add( nameResult + "::" + rtControlProfile );
						}else {
							rolesAndRouteControl.add( nameResult);
						}
					}
				} else {
					if ( nameResult != null ) {
						names.add( nameResult );
					}
				}
			}
			// The combined entries are appended after the plain role names. The set removes
			// duplicates among them, but its order is not fixed.
			if ( !Util.isEmpty( rolesAndRouteControl ) ) {
				names.addAll( rolesAndRouteControl );
			}
		}
	}

	/**
	 * Fetches the value of a property depending on the type
	 * @param item The PeopleSoft item to read
	 * @param propInfo The property information passed in
	 * @param propInfo_name The name of the property info
	 * @return An Object representing the value returned
	 * @throws ConnectorException
	 */
	private Object readValue ( PeopleSoft.Item item, PeopleSoft.PropertyInfo propInfo, String propInfo_name )
			throws ConnectorException {
		Object value = null;
		boolean isCollection = propInfo.isCollection();
		if ( isCollection )
		{
			PeopleSoft.DataCollection collection = item
					.getCollectionPropertyByName( propInfo_name );

			value = readCollection( collection, propInfo, propInfo_name );
		} else {
			value = item.getPropertyByName( propInfo_name );
		}
		return value;
	}

	/**
	 * Reads a collection in peoplesoft APIs
	 * @param collection The PeopleSoft data collection to read
	 * @param info The propertyinfo to read
	 * @return A list detailing out the entries in the collection
	 * @throws ConnectorException
	 */
	private List<Map<String, Object>> readCollection ( PeopleSoft.DataCollection collection,
			PeopleSoft.PropertyInfo info, String name ) throws ConnectorException {
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: collectionToMap(): START" );
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		long size = collection.getCount();
		// The cache key joins the CI name and the collection property name, e.g. "CI" + "Roles"
		// gives "CIRoles". This keeps each collection's property layout apart from the parent
		// item's layout.
		String key = _ciName + name;
		for ( long count = 0; count < size; count = count + 1 )
		{
			PeopleSoft.Item currItem = collection.getItem( count );
			// This recurses through readItem, so collections nested inside collection items are
			// read to any depth.
			list.add( readItem( currItem, info.getPropertyInfoCollection(), key ) );
		}

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: collectionToMap(): END" );
		}
		return list;
	}

	/**
	 * Fetches the value of a property depending on the type, caching collections under the given CI name
	 * @param ciForRoleName The CI name used for the cache key of collections
	 * @param item The PeopleSoft item to read
	 * @param propInfo The property information passed in
	 * @param propInfo_name The name of the property info
	 * @return An Object representing the value returned
	 * @throws ConnectorException
	 */
	private Object readValue ( String ciForRoleName, PeopleSoft.Item item, PeopleSoft.PropertyInfo propInfo,
			String propInfo_name ) throws ConnectorException {
		Object value = null;
		boolean isCollection = propInfo.isCollection();
		if ( isCollection )
		{
			PeopleSoft.DataCollection collection = item
					.getCollectionPropertyByName( propInfo_name );

			value = readCollection( ciForRoleName, collection, propInfo, propInfo_name );
		} else {
			value = item.getPropertyByName( propInfo_name );
		}
		return value;
	}

	/**
	 * Reads a collection in peoplesoft APIs, caching under the given CI name
	 * @param ciForRoleName The CI name used for the cache key
	 * @param collection The PeopleSoft data collection to read
	 * @param info The propertyinfo to read
	 * @return A list detailing out the entries in the collection
	 * @throws ConnectorException
	 */
	private List<Map<String, Object>> readCollection ( String ciForRoleName, PeopleSoft.DataCollection collection,
			PeopleSoft.PropertyInfo info, String name ) throws ConnectorException {
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: collectionToMap(): START" );
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		long size = collection.getCount();
		String key = ciForRoleName + name;
		for ( long count = 0; count < size; count = count + 1 )
		{
			PeopleSoft.Item currItem = collection.getItem( count );
			list.add( readItem( currItem, info.getPropertyInfoCollection(), key ) );
		}

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: collectionToMap(): END" );
		}
		return list;
	}

	/**
	 * Connects to the server and initializes the CIs for the current object type
	 * @throws ConnectorException
	 */
	private void initializeAllCI () throws ConnectorException {
		String ciName = null;
		boolean isMandatory = true;
		try {
			// Setup runs only on the first call, while no API class is loaded. Later calls reuse
			// the connection and CIs.
			if ( null == _oAPI ) {
				configure( objectType, config );
				Method method = connectToServer();
				if ( "account".equals( objectType ) ) {
					ciName = config.getTypedAttribute( "componentInterface", objectType );
				} else if ( "group".equals( objectType ) ) {
					_ciNameRouteControl = config.getString( "Roles_RouteControls.componentInterface" );
					// The route control CI is passed as not mandatory, so groups still aggregate
					// when it is not configured.
					_routeControlCI = getValidatedCI( _ciNameRouteControl, !isMandatory,
							"Roles_RouteControls.componentInterface" );
					ciName = config.getString( "group.componentInterface" );
				}
				// An object type other than account or group leaves ciName null, and no CI is
				// initialized.
				if ( Util.isNotNullOrEmpty( ciName ) ) {
					initializeCI( method, ciName );
				}
			}
		} catch ( Exception e ) {
			throw new ConnectorException( e );
		}
	}

	@Override
	public Iterator<Map<String, Object>> iterate ( Filter filter )
			throws ConnectorException, UnsupportedOperationException {

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: iterate() : START" );
		}

		Set<String> nativeIds = new HashSet<>();
		Set<String> rcIds = new HashSet<>();
		// The operation is marked before initialization so the CI setup can tell iteration from a
		// single get.
		_psftOpr = PsftOperations.ITERATE;
		try {
			initializeAllCI();
			if ( !_serverConnected ) {
				throw new ConnectorException( "Connection to server not established." );
			}
			// The partition path applies only when partitioning is enabled and iterate(Partition)
			// has stored a partition first.
			if ( _partitionEnabled && ( null != _partitionMap ) ) {
				nativeIds = getIdsFromPartition();
			} else {
				if ("group".equals( objectType )) {
				    nativeIds = getIdsFromView( filter, nativeIds );
				    if ( config.getString( "Roles_RouteControls.componentInterface" ) != null ) {
				    	// Role ids are kept in _rolesNativeIds because createRoleAndRouteCntrlSet
				    	// pairs them with the route control ids.
				    	_rolesNativeIds = nativeIds;
				    	if ( _routeControlCI != null ) {
				    		rcIds = getIdsFromViewForRC( filter );
				    		// Without route controls the role ids are kept as they are
				    		if ( !Util.isEmpty( rcIds ) ) {
				    			nativeIds = createRoleAndRouteCntrlSet( rcIds );
				    		}
				    	}
				    }
				}else if ("account".equals( objectType ) ) {
					nativeIds =getIdsFromView( filter, nativeIds );
				}
				// When the view gives no ids, the ids are collected through getNativeIdentifiers
				// with the same filter.
				if ( Util.isEmpty( nativeIds ) ) {
					getNativeIdentifiers( filter, nativeIds );
				}
			}
		}
		catch ( ConnectorException e ) {
			// Only ConnectorExceptions are routed to errorHandler. The CI is reset in every case,
			// so the next call starts with cleared keys.
			errorHandler( e );
		}
		finally {
			resetCI();
		}

		if ( log.isInfoEnabled() )
		{
			log.info( "PeopleSoftConnector :: iterate() : END" );
		}

		/* Sort the ids so that the objects are aggregated in order */
		TreeSet<String> sortedIds = new TreeSet<>( nativeIds );

		return new FilteredIterator( new PeopleSoftIterator( sortedIds.iterator(), objectType ), filter );
	}

	/** Generates a custom Set based on the roles and route control together
	 * @param rcIds
	 * @return Set, or null when there are no route control ids
	 * @throws ConnectorException
	 */
	public Set<String> createRoleAndRouteCntrlSet ( Set<String> rcIds ) throws ConnectorException {
		// Returns null for empty rcIds, so callers must check for route control ids first, as
		// iterate does.
		Set<String> nativeIds = null;
		if ( !( Util.isEmpty( rcIds ) ) ) {
			nativeIds = new HashSet<>();
			for ( String roleId : _rolesNativeIds ) {
				for ( String routeControlId : rcIds ) {
					// Each role gets one id per route control plus its bare id. For example, roles
					// {R1} and route controls {C1, C2} give {R1::C1, R1::C2, R1}. That is roles ×
					// (route controls + 1) ids.
					nativeIds.add( roleId + "::" + routeControlId );
				}
				nativeIds.add( roleId );
			}
		}
		return nativeIds;
	}

	public Set<String> getIdsFromPartition () throws ConnectorException {
		Partition partition = null;
		Set<String> nativeIds = new HashSet<>();
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector: Partiton is enabled for this paticular appliaction.." );
		}

		partition = ( Partition ) _partitionMap.get( "partition" );
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector: Partition is " + partition );
		}
		// A null partition yields an empty set.
		if ( null != partition ) {
			String partitionStmt = ( String ) partition.getAttribute( "partitionStatement" );
			if ( null == partitionStmt ) {
				throw new ConnectorException( "A partition configured during iteration, but the partition did not "
						+ "contain a statement to execute." );
			}

			if ( log.isInfoEnabled() ) {
				log.info( "PeopleSoftConnector: Partition statememnt is " + partitionStmt );
			}

			if ( validatePartition( partitionStmt ) ) {
				// Only the first and last characters of the statement are used. Each character
				// formCharArray derives from them becomes a STARTS_WITH filter on the identity
				// attribute, and all results gather in one set.
				char firstVal = partitionStmt.charAt( 0 );
				char lastVal = partitionStmt.charAt( ( partitionStmt.length() - 1 ) );
				char[] arr = formCharArray( firstVal, lastVal );
				for ( char c : arr ) {
					Filter newFilter = new Filter();
					if ( log.isInfoEnabled() ) {
						log.info( "Character under scan " + c );
					}
					newFilter.add( getIdentityAttribute(), Filter.Operator.STARTS_WITH, Character.toString( c ) );
					getNativeIdentifiers( newFilter, nativeIds );
				}
				if ( log.isInfoEnabled() ) {
					log.info( "Data till now " + nativeIds );
				}

				if ( log.isDebugEnabled() ) {
					log.debug( "Native Ids fetched till now is " + nativeIds );
				}

			}
		}
		return nativeIds;
	}

	/**
	 * Fetches the native ids through the CI's id view
	 * @param filter
	 * @param nativeIds ids returned when the view gives none
	 * @return the native ids
	 * @throws ConnectorException
	 */
	private Set<String> getIdsFromView ( Filter filter, Set<String> nativeIds ) throws ConnectorException {
		if ( log.isDebugEnabled() ) {
			log.debug( "PeopleSoftConnector :: getIdsFromView() : START" );
		}
		PeopleSoft.DataCollection objects = null;
		setFindKeys( filter );

		try {
			// The search uses the filter keys. The id of a returned object is then set as the get
			// key so that the following get() loads a full object, which getIds needs.
			objects = _ci.find();
			if ( null != objects && objects.getCount() > 0 ) {
				PeopleSoft.Item currentObject = objects.getItem( 1 );
				String nativeId = ( String ) currentObject.getPropertyByName( schema.getIdentityAttribute() );
				// The search keys are cleared before the get keys are set, so the two sets of keys
				// do not mix.
				resetCI();
				// Check whether the native id value has actually been returned
				if ( Util.isNotNullOrEmpty( nativeId ) ) {
					// set all search keys to fetch complete object
					Map<String, Object> dataMap = new HashMap<String, Object>();
					dataMap.put( getIdentityAttribute(), nativeId );
					setGetKeys( dataMap );
				}
			}
			/* Try to get the attribute for userids */
			try {
				String delimiter = config.getString( "delimiter" );

				if ( Util.isNullOrEmpty( delimiter ) ) {
					// This default applies whenever no delimiter is configured. It must match what
					// getIds is given and what convertStringToSet splits on.
					delimiter = "$@!l";
				}
				_ci.get();
				String userIds = _ci.getIds( delimiter );
				if ( Util.isNotNullOrEmpty( userIds ) ) {
					nativeIds = convertStringToSet( userIds, delimiter );
				}
			} catch ( Exception e ) {
				if ( log.isWarnEnabled() ) {
					log.warn( "No improved User aggregation, because - " + e.getMessage() );
				}
			}
		} catch ( Exception e ) {
			if ( log.isErrorEnabled() ) {
				log.error( "Exception " + e.getMessage() );
			}
			throw new ConnectorException( e );
		}
		finally {
			resetCI();
		}
		return nativeIds;
	}

	/**
	 * Fetches the route control ids and their descriptions through the route control CI
	 * @param filter
	 * @return the route control ids
	 * @throws ConnectorException
	 */
	private Set<String> getIdsFromViewForRC ( Filter filter ) throws ConnectorException {
		if ( log.isDebugEnabled() ) {
			log.debug( "PeopleSoftConnector :: getIdsFromViewForRC() : START" );
		}
		PeopleSoft.DataCollection objects = null;
		Set<String> rcIds = new HashSet<>();
		setFindKeys( _ciNameRouteControl, filter );

		try {
			objects = _routeControlCI.find();
			if ( null != objects && objects.getCount() > 0 ) {
				PeopleSoft.Item currentObject = objects.getItem( 0 );
				String nativeId = ( String ) currentObject.getPropertyByName( "RouteControl" );
				resetCI( _routeControlCI );
				// Check whether the native id value has actually been returned
				if (Util.isNotNullOrEmpty( nativeId ) ) {
					// set all search keys to fetch complete object
					Map<String, Object> dataMap = new HashMap<String, Object>();
					dataMap.put( "RouteControl", nativeId );
					setGetKeys( _routeControlCI, dataMap, _ciNameRouteControl );
				}
			}
			/* Try to get the route control ids */
			try {
				String rcNameAndDescSeparator = config.getString( "delimiter" );

				if ( Util.isNullOrEmpty( rcNameAndDescSeparator ) ) {
					rcNameAndDescSeparator = "$@!l";
				}
				// Entries are separated by the doubled delimiter, and a name from its description
				// by a single one. With delimiter "|", "RC1|Desc1||RC2" gives RC1 with "Desc1" and
				// RC2 with "".
				String routeControlsSeparator = rcNameAndDescSeparator + rcNameAndDescSeparator;

				_routeControlCI.get();
				String routeControlIds = _routeControlCI.getIds( rcNameAndDescSeparator );
				if ( log.isDebugEnabled() ) {
					log.debug( "routeControlIds" + routeControlIds );
				}
				if ( Util.isNotNullOrEmpty( routeControlIds ) ) {

					// Pattern.quote is needed because split takes a regex and the default
					// delimiter contains "$".
					String[] routeControls = routeControlIds.split( Pattern.quote( routeControlsSeparator ) );
					/* If RC contains Description, then it will be split into RC and description else it will be set as RC and description will be set to ""*/
					for ( String routeCs : routeControls ) {
						String[] rcWithDescp = routeCs.split( Pattern.quote( rcNameAndDescSeparator ) );
						// Fields after the second are ignored. The map is not cleared here, so
						// descriptions from earlier calls stay in it.
						if ( rcWithDescp.length > 1 ) {
							_routeControlWithDescp.put( rcWithDescp[0], rcWithDescp[1] );
						} else if ( rcWithDescp.length == 1 ) {
							_routeControlWithDescp.put( rcWithDescp[0], "" );
						}
						rcIds.add( rcWithDescp[0] );
					}
				}
			} catch ( Exception e ) {
				if ( log.isWarnEnabled() ) {
					log.warn( "No improved Route Control aggregation, because - " + e.getMessage() );
				}
			}
		} catch ( Exception e ) {
			if ( log.isErrorEnabled() ) {
				log.error( "Exception " + e.getMessage() );
			}
			throw new ConnectorException( e );
		}
		finally {
			resetCI( _routeControlCI );
		}
		return rcIds;
	}

	/**
	 * Splits the value at the delimiter into a set of trimmed, non-empty entries
	 * @param value
	 * @param delimiter
	 * @return the set of entries
	 */
	private Set<String> convertStringToSet ( String value, String delimiter ) {
		Set<String> convertedSet = new HashSet<>();
		if ( null != ( Util.getString( value ) ) ) {
			// Entries are trimmed, blanks are dropped and duplicates merged. With delimiter ",", "
			// u1, ,u2,u1" gives {u1, u2}.
			String[] values = value.split( Pattern.quote( delimiter ) );
			if ( values.length > 0 ) {
				for ( int i = 0; i < values.length; i++ ) {
					String val = values[i].trim();
					if ( val.length() > 0 ) {
						convertedSet.add( val );
					}
				}
			}
		}

		return convertedSet;
	}

	private class PeopleSoftIterator implements Iterator<Map<String, Object>> {
		private Iterator<String> nativeIdsIterator;
		private Map<String, Object> iteratedObject = null;
		protected String _objectType;


		public PeopleSoftIterator (Iterator<String> idIterator, String objectType ) {
			this.nativeIdsIterator = idIterator;
			this._objectType = objectType;
		}


		@Override
		public boolean hasNext () {
			boolean foundNextObject = false;
			// The logged identity is cleared first so that log lines from a failed lookup are not
			// tagged with the previous id.
			LoggerUtil.unsetNativeIdentity();
			try {
				// Each call advances to the next existing id and reads its object, so every
				// hasNext must be followed by exactly one next.
				foundNextObject = populateObject( foundNextObject );
			}  catch ( Exception e ) {

				if ( log.isWarnEnabled() ) {
					log.warn( "Aggregation failed with exception", e );
				}
				throw new ConnectorException( e );
			}
			return foundNextObject;
		}

        /**
         * Reads the next existing object, skipping ids whose object does not exist
         * @param foundNextObject
         * @return boolean
         */
        private boolean populateObject (boolean foundNextObject) {
            while ( !foundNextObject ) {
                try {
                    foundNextObject = this.nativeIdsIterator.hasNext();
                    if ( foundNextObject ) {
                        String nativeIdentifier = this.nativeIdsIterator.next();

                        if ( null != _customClassloader ) {
                            // The read runs under the custom class loader. next() switches back to
                            // the system loader once the object is handed out.
                            Thread.currentThread().setContextClassLoader( _customClassloader );
                        }
                        LoggerUtil.setNativeIdentity( nativeIdentifier );
                        this.iteratedObject = read( nativeIdentifier );
                        if (Util.isEmpty( this.iteratedObject ) ) {
                            if ( log.isWarnEnabled() ) {
                                log.warn( this._objectType + " : " + nativeIdentifier + " does not exist " );
                            }
                            // A missing object is signalled with this exception, which the catch
                            // below turns into skipping to the next id. It never reaches the
                            // caller.
                            throw new ObjectNotFoundException( this._objectType + " does not exist " + nativeIdentifier );

                        }
                    } else {
                        if ( log.isErrorEnabled() ) {
                            log.error( "All objects aggregated. Breaking the loop" );
                        }
                        break;
                    }
                } catch ( ObjectNotFoundException e ) {
                    foundNextObject = false;
                } catch ( Exception e ) {
                    // Any other failure ends the iteration, wrapped as a ConnectorException.
                    throw new ConnectorException( e );
                }
            }
            return foundNextObject;
        }

        @Override
		public Map<String, Object> next () {
			// This returns the object loaded by the last hasNext. Calling next again without
			// hasNext returns the same object, and calling it before any hasNext throws.
			if ( null != this.iteratedObject ) {
				if ( null != _customClassloader ) {
					Thread.currentThread().setContextClassLoader( _systemClassLoader );
				}
				if ( log.isDebugEnabled() ) {
					log.debug( this._objectType + " aggregated : " + this.iteratedObject.get( getIdentityAttribute() ) );
				}
				return this.iteratedObject;
			}
			throw new RuntimeException( "Null object received.. " );
		}

		@Override
		public void remove () {
			throw new UnsupportedOperationException( "Remove not implemented." );

		}

	}

	@Override
	public Iterator<Map<String, Object>> iterate ( Partition partition ) throws ConnectorException,
			UnsupportedOperationException {

		String objectType = partition.getObjectType();
		Filter filter = null;

		/* Default to account */
		if ( objectType == null )
			objectType = "account";

		// iterate(Filter) reads the partition from this map when partitioning is enabled. The
		// filter is null, so only the partition statement limits the ids.
		_partitionMap = new HashMap<String, Object>();
		_partitionMap.put( "partition", partition );
		return iterate( filter );
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Partition> getIteratorPartitions ( int suggestedPartitionCount, Filter filter, Map<String, Object> ops )
			throws ConnectorException {
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: getIteratorPartitions() : END" );
		}
		Partition partition = null;
		List<Partition> partitions = new ArrayList<Partition>();

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector: partition enabled in getIteratorPartitions is " + _partitionEnabled );
		}

		if ( null == _oAPI ) {
			initializeAllCI();
		}

		if ( _partitionEnabled ) {
			int i = 0;
			int filteredListSize = 0;
			List<String> filtered;
			List<String> partitionValues = null;
			Object partitionValueObject = this.config
					.getAttribute( "partitionStatements" );

			// A missing or non-list value is rejected even when partitioning is enabled.
			if ( !( partitionValueObject instanceof List ) ) {
				throw new ConnectorException(
						"Partitioning was enabled on the application, but there are no configured statements." );
			}
			partitionValues = ( List<String> ) partitionValueObject;

			if ( !partitionValues.isEmpty() ) {
				filtered = filterNullStatements(partitionValues);

				filteredListSize = filtered.size();

				if ( !filtered.isEmpty() ) {
					// One partition is made per statement left after filterNullStatements. Each
					// one carries its statement for getIdsFromPartition.
					for ( i = 0; i < filteredListSize; i++ ) {
						String statement = filtered.get( i );

						partition = new Partition();
						partition.setName( getPartitionName(objectType,i,filteredListSize,statement) );
						partition.setAttribute( "partitionStatement", statement );
						partition.setObjectType( objectType );
						partitions.add( partition );
					}
				}
			}
		}
		// Returns null, not an empty list, when partitioning is disabled or no statements remain.
		return ( !partitions.isEmpty() ? partitions : null );
	}

}
