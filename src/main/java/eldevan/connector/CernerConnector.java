/*
 * Runs the connector operations against a CernerConnectorImpl by one of two routes: a direct
 * instance, or an instance loaded through a CustomClassLoader and called through reflected Method
 * handles. configure must run first. It picks the route, and on the reflective route
 * initCernerImpl creates the implementation object and looks up every handle the later calls use.
 * Each operation tests _customClassLoader to pick its route and passes any unexpected exception to
 * throwException. Iterators from the implementation are wrapped in PagingIterator, which drives
 * the implementation's CernerIterator over the same route.
 */
package eldevan.connector;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.Log;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.Plan;
import eldevan.Result;
import eldevan.connector.cerner.CernerConnectorImpl;

import branobex.launch.WebInfClassLoader;

/**
 * Connector for Cerner.
 *
 */

public class CernerConnector extends AbstractConnector { 
	/**
	 * Raw iterator from the most recent iterate call; it is wrapped in a PagingIterator rather
	 * than returned as is.
	 */
	private Iterator<Map<String, Object>>	it	= null;
	/**
	 * These fields are per instance, so configuring an instance sets the loader, implementation and
	 * reflected methods used by that instance only. A non-null _customClassLoader
	 * selects the reflective route in every method below.
	 */
	private Object					_cernerImplObject;
	/**
	 * Class loaded by the custom loader; PagingIterator needs it to find the CernerIterator
	 * constructor that takes the enclosing implementation instance.
	 */
	private Class<?>					_cernerImplClass;
	/**
	 * Set only on the direct route; on the reflective route it stays null and _cernerImplObject is
	 * used instead.
	 */
	private CernerConnectorImpl		_cernerImpl;
	private CustomClassLoader		_customClassLoader;
	/**
	 * Loader that loaded this connector class; close puts it back as the thread context loader
	 * after the reflective call.
	 */
	private ClassLoader				_currentClassLoader;
	/**
	 * Filled only by initCernerImpl, so they are null on the direct route and are read only when
	 * _customClassLoader is non-null.
	 */
	private Method 					_testConnection, _read, _iterate,
											_create, _update,_enable,_disable,_setObjectType,
											_setPassword, _close, _getiteratePartitions,
											_iteratePartition, _provision;
	public final String M_TEST_CONNECTION = "testConnection";
	public final String M_SET_CONFIG_LOG = "setConfigAndLog";
	public final String M_READ = "read";
	public final String M_ITERATE = "iterate";
	public final String M_CREATE = "create";
	public final String M_UPDATE = "update";
	public final String M_ENABLE = "enable";
	public final String M_DISABLE = "disable";
	public final String M_CLOSE = "closeImpl";
	public final String M_SET_OBJECT_TYPE = "setObjectTypeImpl";
	public final String M_ITERATEPARTITIONS = "iterate(Partition)";
	public final String M_GET_ITERATE_PARTITIONS = "getIteratorPartitions";
	public final String M_SET_PASSWORD = "setPassword";
	public final String M_PROVISION = "provision";
	/**
	 * Boolean configuration key that forces the reflective route even when the connector's own
	 * loader would allow direct calls.
	 */
	public final String IS_CUSTOM_CLASSLOADER = "isCustomClassloader"; 
	public final String APP_TYPE = "cerner";
	public enum OperationTypes {TESTCONNECTION,ITERATE,CREATE,MODIFY,DELETE,DISABLE,ENABLE,UNLOCK,UNKNOWN};
	/**
	 * Set to ITERATE by both iterate overloads; on the direct route close calls closeImpl only
	 * when it holds that value.
	 */
	OperationTypes _currOpType = OperationTypes.UNKNOWN;
	
	public CernerConnector() {}

	public CernerConnector(ConnectorConfig config, Log log) {
		super(config,log);
	}

	public void configure(ConnectorConfig config, Log log) {
		super.configure(config, log);	
		Result.Status s = Result.Status.Committed;
		// The route depends on which loader loaded this class, not on the thread context loader.
		_currentClassLoader = CernerConnector.class.getClassLoader();
		boolean isCustomClassLoader = config.getBoolean(IS_CUSTOM_CLASSLOADER);			
		// Use the implementation directly unless loaded by the web-inf loader or a custom loader is requested
		if(!_currentClassLoader.getClass().getCanonicalName().equals(WebInfClassLoader.class.getCanonicalName())
				&& !isCustomClassLoader) {
			_customClassLoader = null;
			_cernerImpl = new CernerConnectorImpl(); 
			// On the direct route config and log reach the implementation here; on the reflective
			// route initCernerImpl passes them through the setConfigAndLog handle.
			_cernerImpl.setConfigAndLog(config, log);
		} else {
			// The shared loader is obtained by the APP_TYPE key, and trace logging on the log sets
			// its tracing flag.
			_customClassLoader = CustomClassLoader.getInstance(APP_TYPE,log.isTraceEnabled());
			initCernerImpl();
		}		
	}//configure
			

	public void close() {
		try {
			if(_customClassLoader != null) {
				// The custom loader is the context loader only for the duration of the reflective
				// close; the finally block restores it even when invoke throws.
				Thread.currentThread().setContextClassLoader(_customClassLoader);
				try {
					_close.invoke(_cernerImplObject);
				} finally {
					Thread.currentThread().setContextClassLoader(_currentClassLoader);
				}
			} else if(_currOpType.equals(OperationTypes.ITERATE)) {
				_cernerImpl.closeImpl();
			}
		} catch(ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throwException(e);
		}
	}//close
	
	
	public void setObjectType(String type) {
		// objectType is stored here and later passed to each PagingIterator, so the type seen by
		// an iteration is the one set before iterate was called.
		super.setObjectType(type);
		objectType = type;
		try {
			if(_customClassLoader != null) {
				Thread.currentThread().setContextClassLoader(_customClassLoader);
				_setObjectType.invoke(_cernerImplObject, type);
			} else {
				_cernerImpl.setObjectTypeImpl(type);
			}
		} catch(ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throwException(e);
		}
	}//setObjectType
	
	
	/**
	 * Must run after _customClassLoader is set and after super.configure, because it reads the
	 * inherited config and log fields. Any failure, from loading the class to a missing method,
	 * ends in throwException, so configure fails with a ConnectorException.
	 */
	public void initCernerImpl(){
		try {
			// Loading options are registered before setClassPath and before the implementation
			// class is loaded: the two JAXB and namespace classes come from the system loader and
			// the tracing aspect from the jars.
			_customClassLoader.setCustomloadingOption("javax.xml.bind.JAXBContext",
					CustomClassLoader.LoadingOptions.LOAD_FROM_SYSTEM);
			_customClassLoader.setCustomloadingOption("javax.xml.namespace.QName",
					CustomClassLoader.LoadingOptions.LOAD_FROM_SYSTEM);
			_customClassLoader.setCustomloadingOption("branobex.tools.TracingAspect",
					CustomClassLoader.LoadingOptions.LOAD_FROM_JARS);

			_customClassLoader.setClassPath();

			Thread.currentThread().setContextClassLoader(_currentClassLoader);
			_cernerImplClass = _customClassLoader.loadClass("eldevan.connector.cerner.CernerConnectorImpl");
			// Requires a public no-argument constructor on the loaded class.
			_cernerImplObject = _cernerImplClass.newInstance();
			Method mSetConfigAndLog = _cernerImplClass.getMethod(M_SET_CONFIG_LOG,ConnectorConfig.class,Log.class);
			mSetConfigAndLog.invoke(_cernerImplObject,config,log);
			if(log.isDebugEnabled()) {
				log.debug("initing Cerner-Impl methods");
			}
			// getMethod matches exact parameter types, so each lookup must list the
			// implementation's signature: for example create takes (String, List), and
			// getIteratorPartitions takes a primitive int first.
			_testConnection = _cernerImplClass.getMethod(M_TEST_CONNECTION);
			_read = _cernerImplClass.getMethod(M_READ,String.class);
			_iterate = _cernerImplClass.getMethod(M_ITERATE,Filter.class);
			_create = _cernerImplClass.getMethod(M_CREATE,String.class,List.class);
			_update = _cernerImplClass.getMethod(M_UPDATE,String.class,List.class);
			_enable = _cernerImplClass.getMethod(M_ENABLE,String.class,Map.class);
			_disable = _cernerImplClass.getMethod(M_DISABLE,String.class,Map.class);
			_setObjectType = _cernerImplClass.getMethod(M_SET_OBJECT_TYPE,String.class);
			_close = _cernerImplClass.getMethod(M_CLOSE);
			_setPassword = _cernerImplClass.getMethod(M_SET_PASSWORD,String.class,String.class,String.class,Date.class,Map.class);
			_getiteratePartitions = _cernerImplClass.getMethod(M_GET_ITERATE_PARTITIONS,int.class,Filter.class,Map.class);
			// Resolves the iterate overload whose parameter is a Partition, which is separate from
			// the Filter overload looked up above.
			_iteratePartition = _cernerImplClass.getMethod(M_ITERATE,Partition.class);
			_provision = _cernerImplClass.getMethod(M_PROVISION,Plan.class);
			if(log.isDebugEnabled()) {
				log.debug("Cerner-Impl methods initialized");
			}			
		} catch (Exception e) {
			if(log.isDebugEnabled()) {
				log.debug("Error while initializing Cerner-Impl");
			}
			throwException(e);
		}
	}//initCernerImpl
		
	/**
	 * Presents the implementation's CernerIterator as a plain Iterator. It holds the raw iterator
	 * and the object type, and on construction hands both to CernerIterator through setPagingData.
	 */
	private class PagingIterator implements Iterator<Map<String,Object>> {
    	private Iterator<Map<String,Object>> it;
    	private String type;
    	private CernerConnectorImpl.CernerIterator pagingItrImpl;
    	private Object _cernerImplPagingIteratorObject;
    	public final String M_SET_PAGING_DATA = "setPagingData";
		public final String M_HAS_NEXT = "hasNext";
		public final String M_NEXT = "next";
		public final String M_REMOVE = "remove";
    	private Method mSetPagingData,mHasNext,mNext,mRemove;

        public PagingIterator(Iterator<Map<String,Object>> it, String type) {
            this.it = it;
            this.type = type;
            initPagingIteratorImpl();
        }
        
        private void initPagingIteratorImpl() {
        	try {
	        	if(_customClassLoader != null) {
	        		// Nested classes are loaded by binary name, with a dollar sign between outer
	        		// and inner names.
	        		Class<?> _cernerImplPagingIteratorClass = _customClassLoader.loadClass("eldevan.connector.cerner.CernerConnectorImpl$CernerIterator");		        			     
	        		// CernerIterator is an inner class, so its constructor takes the enclosing
	        		// CernerConnectorImpl as its only parameter, and the reflectively created
	        		// implementation object is passed as that instance.
	        		Constructor<?> constr = _cernerImplPagingIteratorClass.getConstructor(_cernerImplClass);		        		
	        		_cernerImplPagingIteratorObject = constr.newInstance(_cernerImplObject);

	        		mRemove = _cernerImplPagingIteratorClass.getMethod(M_REMOVE);
	        		mHasNext = _cernerImplPagingIteratorClass.getMethod(M_HAS_NEXT);
	        		mNext = _cernerImplPagingIteratorClass.getMethod(M_NEXT);
	        		mSetPagingData = _cernerImplPagingIteratorClass.getMethod(M_SET_PAGING_DATA,Iterator.class,String.class);
	        	    mSetPagingData.invoke(_cernerImplPagingIteratorObject,it,type);
	        	} else {
	        		// Inner-class creation bound to the direct implementation instance, matching
	        		// the enclosing-instance argument used on the reflective route.
	        		pagingItrImpl = _cernerImpl.new CernerIterator();
	        		pagingItrImpl.setPagingData(it, type);
	        	}
        	} catch(ConnectorException e) {
        		throw e;
        	} catch (Exception e) {
        		throwException(e);
        	}
        }//initPagingIteratorImpl

        public boolean hasNext() {    
        	boolean ret = false;
        	try {
	        	if(_customClassLoader != null) {	        			     
	        		// invoke returns the result boxed, so it is cast to Boolean and unboxed into
	        		// ret.
	        		ret = (Boolean)mHasNext.invoke(_cernerImplPagingIteratorObject);
	        	} else {
	        		ret = pagingItrImpl.hasNext();
	        	}
        	} catch(ConnectorException e) {
        		throw e;
        	} catch (Exception e) {
        		throwException(e);
        	}
        	return ret;
        }//hasNext

        /**
         * Returns the next record map from CernerIterator. The null assignment after
         * throwException only satisfies definite assignment, because the compiler cannot see that
         * throwException always throws.
         */
        public  Map<String,Object>  next() {
        	Map<String,Object> obj;
        	try {
	        	if(_customClassLoader != null) {		        			     
	        		if(type.equals("account")) {
	        			obj = (Map<String,Object>)mNext.invoke(_cernerImplPagingIteratorObject);
	        		} else {
	        			obj = (Map<String,Object>)mNext.invoke(_cernerImplPagingIteratorObject);
	        		}
	        	} else {
	        		if(type.equals("account")) {
	        			obj = pagingItrImpl.next();
	        		} else {
	        			obj = pagingItrImpl.next();
	        		}
	        	}
        	} catch(ConnectorException e) {
        		throw e;
        	} catch (Exception e) {
        		throwException(e);
        		obj = null;
        	}
        	return obj;
        }//next

        public void remove() {
        	try {
	        	if(_customClassLoader != null) {		        			     
	        		mRemove.invoke(_cernerImplPagingIteratorObject);
	        	} else {
	        		pagingItrImpl.remove();
	        	}        	
        	} catch(ConnectorException e) {
        		throw e;
        	} catch (Exception e) {
        		throwException(e);
        	}
        }//remove
    }//PagingIterator
    
	public void testConnection() throws ConnectorException {
		try {
			if(_customClassLoader != null) {		        			     
				_testConnection.invoke(_cernerImplObject);
			} else {
				_cernerImpl.testConnection();
			}
		} catch(ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throwException(e);
		} 			
	}//testConnection

    public Map<String, Object> read(String id) throws ConnectorException,
    ObjectNotFoundException, UnsupportedOperationException {
    	// The empty map is replaced by whatever the implementation returns; it is returned
    	// unchanged only if no assignment happens.
    	Map<String, Object> acct = new HashMap<String, Object>();
    	try {
    		if(_customClassLoader != null) {		        			     
    			acct = (Map<String, Object>)_read.invoke(_cernerImplObject,id);
    		} else {
    			acct = _cernerImpl.read(id);
    		}
    	} catch(ObjectNotFoundException e) {
    		throw e;
    	} catch(ConnectorException e) {
    		throw e;
    	} catch(UnsupportedOperationException e) {
    		throw e;
    	} catch (Exception e) {
    		throwException(e);
    	}
		return acct;
	}//read
	
	public Iterator<Map<String, Object>> iterate(Filter filter)
			throws ConnectorException, UnsupportedOperationException {
		// Set before the call so close can see that an iteration was started, even if the call
		// then fails.
		_currOpType = OperationTypes.ITERATE;
		try {
			if(_customClassLoader != null) {		        			     
				it = (Iterator<Map<String, Object>>)_iterate.invoke(_cernerImplObject,filter);
			} else {
				it = _cernerImpl.iterate(filter);
			}
		} catch(ConnectorException e) {
			throw e;
		} catch(UnsupportedOperationException e) {
			throw e;
		} catch (Exception e) {
			throwException(e);
		}
		// The PagingIterator is built from the iterator just assigned and the type last passed to
		// setObjectType.
		return new PagingIterator(it,this.objectType);
	}//iterate
	
    @Override
	public Result create(String id, List<Item> items) throws ConnectorException,
	ObjectAlreadyExistsException, UnsupportedOperationException {
    	Result result = null;
    	try {
			if(_customClassLoader != null) {		        			     
				result = (Result)_create.invoke(_cernerImplObject,id,items);
			} else {
				result = _cernerImpl.create(id, items);
			}
    	} catch(ObjectAlreadyExistsException e) {
    		throw e;
    	} 
    	catch(ConnectorException e) {
    		throw e;
    	} catch(UnsupportedOperationException e) {
    		throw e;
    	} catch (Exception e) {
    		throwException(e);
    	}
		return result;
	}//create
    
    @Override
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) 
    		throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
    	Result result = null;
    	try {
			if(_customClassLoader != null) {		        			     
				result = (Result)_setPassword.invoke(_cernerImplObject,id,newPassword,currentPassword,expiration,options);
			} else {
				result = _cernerImpl.setPassword(id, newPassword, currentPassword, expiration, options);
			}
		} catch(ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throwException(e);
		}
		return result;
    }
    
    @Override
    public Result enable(String id, Map<String, Object> options) 
    		throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
    	Result result = null;
    	try {
			if(_customClassLoader != null) {		        			     
				result = (Result)_enable.invoke(_cernerImplObject,id,options);
			} else {
				result = _cernerImpl.enable(id, options);
			}
		} catch(ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throwException(e);
		}
		return result;
    }
    
    @Override
    public Result disable(String id,  Map<String, Object> options) 
    		throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
    	Result result = null;
    	try {
			if(_customClassLoader != null) {		        			     
				result = (Result)_disable.invoke(_cernerImplObject,id,options);
			} else {
				result = _cernerImpl.disable(id, options);
			}
    	} catch(ConnectorException e) {
    		throw e;
    	} catch (Exception e) {
    		throwException(e);
    	}
		return result;
    }
    
    @Override
    public Result delete(String id, Map<String, Object> options)
    		throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
    	Result result = null;
    	// Deletion is carried out as a disable with the same id and options, and the disable
    	// Result is returned.
    	result = disable(id, options);
		return result;
    }
    
    @Override
	public Result update(String id, List<Item> items) throws ConnectorException,
	ObjectAlreadyExistsException, UnsupportedOperationException {
    	Result result = null;
    	try {
			if(_customClassLoader != null) {		        			     
				result = (Result)_update.invoke(_cernerImplObject,id,items);
			} else {
				result = _cernerImpl.update(id, items);
			}
    	} catch(ConnectorException e) {
    		throw e;
    	} catch (Exception e) {
    		throwException(e);
    	}
		return result;
	}//update
    
    /**
     * Always throws, so callers never continue past it. Example: an InvocationTargetException
     * whose cause is a ConnectorException rethrows that cause unchanged. An
     * IllegalAccessException, or an InvocationTargetException with any other cause, becomes new
     * ConnectorException(ex), which keeps the original as its cause.
     */
    private void throwException(Exception ex) {
		if (ex instanceof InvocationTargetException && ex.getCause() instanceof ConnectorException)
			throw (ConnectorException) ex.getCause();
		throw new ConnectorException(ex);
	}
    
    protected void finalize() {
		// Runs close when the connector is finalized, taking the same route choice as an explicit
		// close.
		close();
	}
    
    @Override
    public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
    		throws ConnectorException, UnsupportedOperationException {
    	List<Partition> partitions = null;
    	try {
			if(_customClassLoader != null) {
				// The int count is boxed for invoke and unboxed to match the int.class parameter
				// found at lookup.
				partitions = (List<Partition>)_getiteratePartitions.invoke(_cernerImplObject,suggestedPartitionCount,filter,ops);
			} else {
				partitions = _cernerImpl.getIteratorPartitions(suggestedPartitionCount, filter, ops);
			}
		} catch(ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throwException(e);
		}
		return partitions;
    }//getIteratorPartitions

    /**
     * Works like iterate(Filter) but reads one partition, such as one returned by
     * getIteratorPartitions, and wraps the result in the same PagingIterator.
     */
    public Iterator<Map<String, Object>> iterate(Partition partition)
	    throws ConnectorException, UnsupportedOperationException {
    	_currOpType = OperationTypes.ITERATE;
		try {
			if(_customClassLoader != null) {		        			     
				it = (Iterator<Map<String, Object>>)_iteratePartition.invoke(_cernerImplObject,partition);
			} else {
				it = _cernerImpl.iterate(partition);
			}
		} catch(ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throwException(e);
		}
		return new PagingIterator(it,this.objectType);
	}//iterate 
	    
	public void provision(Plan p) throws ConnectorException,
	ObjectAlreadyExistsException, ObjectNotFoundException,
	UnsupportedOperationException {
		try {
			if(_customClassLoader != null) {		        			     
				// provision returns nothing, so failures are reported only by exceptions, handled
				// the same way as in the other operations.
				_provision.invoke(_cernerImplObject,p);
			} else {
				_cernerImpl.provision(p);
			}
		} catch(ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throwException(e);
    	} 
	}//provision 
}//class
