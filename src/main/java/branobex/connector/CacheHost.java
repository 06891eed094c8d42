/*
 * Holds the connection settings for one cache host: hostname, RMI port, an optional remote object
 * port, and the multicast group used when the host is auto-detected. An instance is built either
 * from direct values or from a string-keyed configuration map, and is read-only afterwards through
 * its getters. The map constructor decides which optional settings apply from the autoDetect
 * entry: multicast address and port in auto-detect mode, otherwise an optional remote object port.
 */
package branobex.connector;

import java.util.Map;

import branobex.tools.Util;

public class CacheHost {
	public static final String CACHE_HOST_HOSTNAME = "hostname";
	public static final String CACHE_HOST_AUTO_DETECT = "autoDetect";
	public static final String CACHE_HOST_MULTICAST_GROUP_ADDR = "multicastGroupAddress";
	public static final String CACHE_HOST_MULTICAST_GROUP_PORT = "multicastGroupPort";
	public static final String CACHE_HOST_RMI_PORT = "rmiPort";
	public static final String CACHE_HOST_REMOTE_OBJECT_PORT = "remoteObjectPort";
	
	//populated from CACHE_HOST_HOSTNAME
	private String _hostname;
	//populated from CACHE_HOST_AUTO_DETECT
	private boolean _autoDetect;
	//populated from CACHE_HOST_MULTICAST_GROUP_ADDR
	private String _multicastGroupAddress;
	//populated from CACHE_HOST_MULTICAST_GROUP_PORT
	private Integer _multicastGroupPort;
	//populated from CACHE_HOST_RMI_PORT
	private Integer _rmiPort;
	//populated from CACHE_HOST_REMOTE_OBJECT_PORT if provided
	private Integer _remoteObjectPort;
	
	/**
	 * Direct construction never enables auto-detection, so the multicast fields stay null here.
	 */
	public CacheHost(String hostName, int rmiPort) {
		super();
		this._hostname = hostName;
		this._rmiPort = rmiPort;
		this._autoDetect = false;
	}
	
	/**
	 * A null remoteObjectPort is allowed and leaves the port unset, as in the two-argument
	 * constructor.
	 */
	public CacheHost(String hostName, int rmiPort, Integer remoteObjectPort) {
		this(hostName, rmiPort);
		this._remoteObjectPort = remoteObjectPort;
	}
	
	public CacheHost(Map<String, Object> host) throws ConnectorException{
		this._hostname = (String)getKeyFromMap(host, CACHE_HOST_HOSTNAME);
		if(null == getKeyFromMap(host, CACHE_HOST_RMI_PORT)){
			throw new ConnectorException("Invalid Cache Configuration: " + CACHE_HOST_RMI_PORT + " must be provided in CacheHosts");
		}
		// The rmiPort entry must be a String that passes Util.isInt; another type fails at the
		// cast.
		if(!Util.isInt((String) getKeyFromMap(host, CACHE_HOST_RMI_PORT))){
			throw new ConnectorException("Invalid Cache Configuration: " + CACHE_HOST_RMI_PORT + " provided in CacheHosts is not valid");
		}
		this._rmiPort = Util.otoi(getKeyFromMap(host, CACHE_HOST_RMI_PORT));
		// Read with a plain get rather than getKeyFromMap, so a missing autoDetect entry doesn't
		// throw here.
		this._autoDetect = Util.otob(host.get(CACHE_HOST_AUTO_DETECT));
		if(_autoDetect){
			this._multicastGroupAddress = (String) getKeyFromMap(host, CACHE_HOST_MULTICAST_GROUP_ADDR);
			this._multicastGroupPort = Util.otoi(getKeyFromMap(host, CACHE_HOST_MULTICAST_GROUP_PORT));
		} else {
			// The remote object port is read only when auto-detection is off; in auto-detect mode
			// it stays null even if the key is present.
			if(host.containsKey(CACHE_HOST_REMOTE_OBJECT_PORT)){
				this._remoteObjectPort = Util.otoi(host.get(CACHE_HOST_REMOTE_OBJECT_PORT));
			}
		}
	}
	
	/**
	 * Returns the value for the key, or throws IllegalArgumentException naming the key and
	 * printing the whole map when the value is missing or null.
	 */
	private Object getKeyFromMap(Map<String, Object> map, String key){
		Object val = map.get(key);
		if(null == val){
			throw new IllegalArgumentException("Required key '" + key + "' not found in map - " + map);
		}
		return val;
	}

	public boolean isAutoDetect() {
		return _autoDetect;
	}

	public String getMulticastGroupAddress() {
		return _multicastGroupAddress;
	}

	public Integer getMulticastGroupPort() {
		return _multicastGroupPort;
	}

	public String getHostname() {
		return _hostname;
	}
	
	public Integer getRmiPort() {
		return _rmiPort;
	}

	public Integer getRemoteObjectPort() {
		return _remoteObjectPort;
	}
}
