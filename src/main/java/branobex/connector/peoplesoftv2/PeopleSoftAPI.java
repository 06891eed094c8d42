package branobex.connector.peoplesoftv2;

import branobex.connector.ConnectorException;

/**
 * This class frames all the classes and the methods of the Peoplesoft Connector. Once the jar is given, there is no need for 
 * calling the methods directly, all the calls can be done into this class of the objects.
 *
 */
public class PeopleSoftAPI
{
	/**
	 * Shared by every wrapper below; each wrapper method sets types, then args, then calls invoke,
	 * with nothing between.
	 */
	private JavaReflectionAPI stub; //this has method calls and all.
	/**
	 * Constructor intializes the stub, based on that, we will call other methods.
	 */
	public PeopleSoftAPI(JavaReflectionAPI stub)
	{
		this.stub = stub;
	}
	/*
	 * getComponentInterface method,gets the Component interface requested.
	 *
	 * This returns the initialized Component Interface Object, which can be used to set the interactive mode, set the 
	 * getHistory flag, setestHistory flag, getKeyinfo, createKeyinfo and other component interface methods.
	 * 
	 */
	public ComponentInterface getComponentInterface(Object o)
	{
		// The inner classes are not static, so each wrapper holds this PeopleSoftAPI and reaches
		// stub through it.
		return new ComponentInterface(o);
	}
	/*
	 * This inner class has all the methods, which can be possible with ComponentInterface class, this removes 
	 * the complexity of the users integrating the code.
	 * 
	 * - setInteractiveMode : Set Interactive Mode to be true / false
	 * - setGetHistoryItems : set get History Item flag to be true / false
	 * - setEditHistoryItems : Sets Edit History Items flag to be true / false
	 * - getCreateKeyInfoCollection : gets Collection of Createkeys
	 * - getFindKeyInfoCollection : gets Collection of findKeys
	 * - create method
	 * - save method
	 * - cancel method
	 * - find method
	 * 
	 *
	 */
	public class ComponentInterface extends Item
	{
		private ComponentInterface(Object componentInterface)
		{
			super(componentInterface);
			
		}
		public void setInteractiveMode(boolean interactive) throws ConnectorException
		{
			// boolean.class, not Boolean.class, because the lookup matches the target's primitive
			// parameter exactly.
			stub.types(boolean.class);
			stub.args(interactive);
			stub.invoke("setInteractiveMode", this.o);
		}
		public void setGetHistoryItems(boolean getHistory) throws ConnectorException
		{
			stub.types(boolean.class);
			stub.args(getHistory);
			stub.invoke("setGetHistoryItems", this.o);
		}
		public void setEditHistoryItems(boolean editHistory) throws ConnectorException
		{
			stub.types(boolean.class);
			stub.args(editHistory);
			stub.invoke("setEditHistoryItems", this.o);
		}
		public PropertyInfoCollection getCreateKeyInfoCollection() throws ConnectorException
		{
			// Empty types and args clear any lists left behind by an earlier call that failed on a
			// count mismatch.
			stub.types();
			stub.args();
			return new PropertyInfoCollection(stub.invoke("getCreateKeyInfoCollection", o));
		}
		public PropertyInfoCollection getGetKeyInfoCollection() throws ConnectorException
		{
			stub.types();
			stub.args();
			return new PropertyInfoCollection(stub.invoke("getGetKeyInfoCollection", o));
		}
		public PropertyInfoCollection getFindKeyInfoCollection() throws ConnectorException
		{
			stub.types();
			stub.args();
			return new PropertyInfoCollection(stub.invoke("getFindKeyInfoCollection", o));
		}
		public boolean create() throws ConnectorException
		{
			stub.types();
			stub.args();
			// The result is unboxed, so a null return from the target throws NullPointerException.
			return (Boolean) stub.invoke("create", o);
		}
		public boolean save() throws ConnectorException
		{
			stub.types();
			stub.args();
			return (Boolean) stub.invoke("save", o);
		}
		public boolean cancel() throws ConnectorException
		{
			stub.types();
			stub.args();
			return (Boolean) stub.invoke("cancel", o);
		}
		public DataCollection find() throws ConnectorException 
		{
			stub.types();
			stub.args();
			return new DataCollection(stub.invoke("find", o));
		}
		public boolean supportsSetPassword() throws ConnectorException
		{
			boolean supported=false;
			try
			{
				// getMethod also finds inherited public methods and throws instead of returning
				// null, so a match always means true.
				Object m = this.o.getClass().getMethod("setPassword", String.class,String.class);
				supported = (null != m);
			}
			catch(NoSuchMethodException e) { /* ignore */ }
			return supported;
		}
		
		public boolean setPassword(String password) throws ConnectorException
		{
			stub.types(String.class, String.class);
			// The same value is passed as both String arguments.
			stub.args(password, password);
			return (Boolean) stub.invoke("setPassword", o);
		}
		
		public String  getEmployeeIDs(String firstVal, String lastVal) throws ConnectorException
		{
			
			stub.types(String.class, String.class);
			stub.args(firstVal,lastVal);
			return (String) stub.invoke("getEmployeeIDs", o);
     }
		
		public String  getUserNames(String name, long value) throws ConnectorException
		{
			
			// long.class matches a primitive long parameter; value is boxed by args and unboxed by
			// invoke.
			stub.types(String.class, long.class);
			stub.args(name,value);
			return (String) stub.invoke("getUserNames", o);
     }
		
		public String getJobRecords(String value) throws ConnectorException
		{
			stub.types(String.class);
			stub.args(value);
			return (String) stub.invoke("getJobRecords", o);
		}
	}
	/*
	 * class has methods to get the item object and perform different action
	 */
	public class Item
	{
		/**
		 * The wrapped PeopleSoft object; protected so ComponentInterface methods can pass it to
		 * invoke.
		 */
		protected Object o;
		//item class constructor, a wrapper.
		private Item(Object item)
		{
			o = item;
		}
		/*
		 * method to convert to Datacollection
		 */
		public DataCollection toDataCollection()
		{
			return new DataCollection(o);
		}
		/*
		 * gets the peoplesoft property by name
		 */
		public Object getPropertyByName(String name) throws ConnectorException
		{
			stub.types(String.class);
			stub.args(name);
			return stub.invoke("getPropertyByName", o);
		}
		
		/*
		 * set the peoplesoft property by name 
		 */
		public void setPropertyByName(String name, Object value) throws ConnectorException
		{
			// Object.class means the target must declare its second parameter as Object exactly.
			stub.types(String.class,Object.class);
			stub.args(name,value);
			stub.invoke("setPropertyByName", this.o);
		}
		/*
		 * gets the cpleection property by name
		 */
		public DataCollection getCollectionPropertyByName(String name) throws ConnectorException
		{
			Object val = getPropertyByName(name);
			// A missing collection is turned into an exception rather than a DataCollection around
			// null.
			if(null == val)
				throw new ConnectorException("Could not find collection: " + name);
			return new DataCollection(val);
		}
		/*
		 * gets the property info by name
		 */
		public PropertyInfo getPropertyInfoByName(String name) throws ConnectorException
		{
			stub.types(String.class);
			stub.args(name);
			Object val = stub.invoke("getPropertyInfoByName", o);
			if(null == val)
				throw new ConnectorException("Could not find property info for: " + name);
			return new PropertyInfo(val);
		}
		/*
		 * gets the property info collection
		 */
		public PropertyInfoCollection getPropertyInfoCollection() throws ConnectorException
		{
			stub.types();
			stub.args();
			return new PropertyInfoCollection(stub.invoke("getPropertyInfoCollection", o));
		}
		/*
		 * gets the get operation
		 */
		public boolean get() throws ConnectorException
		{
			stub.types();
			stub.args();
			return (Boolean) stub.invoke("get", o);
		}
	}
	/*
	 * property info class methods
	 * - getName
	 * - getType
	 * - isCollection : to say if this property is a collection
	 * - getPropertyInfoCollection : gets the collection of the property info.
	 */
	public class PropertyInfo
	{
		private Object propInfo;

		private PropertyInfo(Object o)
		{
			propInfo = o;
		}
		//returns the property name
		public String getName() throws ConnectorException
		{
			stub.types();
			stub.args();
			return (String) stub.invoke("getName", propInfo);
		}
		//returns the property type
		public long getType() throws ConnectorException
		{
			stub.types();
			stub.args();
			// The target's primitive long comes back boxed as Long.
			return (Long) stub.invoke("getType", propInfo);
		}
		//checks if the property is a collection of other property
		public boolean isCollection() throws ConnectorException
		{
			stub.types();
			stub.args();
			// The method called on the target is getIsCollection, not isCollection.
			return (Boolean) stub.invoke("getIsCollection", propInfo);
		}
		//get Property info collection, used in case of nested information
		public PropertyInfoCollection getPropertyInfoCollection() throws ConnectorException
		{
			stub.types();
			stub.args();
			return new PropertyInfoCollection(stub.invoke("getPropertyInfoCollection", propInfo));
		}
	}
	/*
	 * Property info collection methods
	 */
	public class PropertyInfoCollection
	{
		private Object propInfoCollection;
		//constructor for the propertyinfoCollection
		private PropertyInfoCollection(Object o)
		{
			propInfoCollection = o;
		}
		//get count of the property info
		public long getCount() throws ConnectorException
		{
			stub.types();
			stub.args();
			return (Long) stub.invoke("getCount", propInfoCollection);
		}
		//get item from the colletion.
		public PropertyInfo item(long idx) throws ConnectorException
		{
			stub.types(long.class);
			stub.args(idx);
			Object val = stub.invoke("item", propInfoCollection);
			if(null == val)
				throw new ConnectorException("Could not retrieve property info for item at index " + idx);
			return new PropertyInfo(val);
		}
		//get item from the property info collection based on the name
		public PropertyInfo itemByName(String name) throws ConnectorException
		{
			stub.types(String.class);
			stub.args(name);
			// The method called on the target is getItemByName.
			Object val = stub.invoke("getItemByName", propInfoCollection);
			if(null == val)
				throw new ConnectorException("Could not retrieve property info for: " + name);
			return new PropertyInfo(val);
		}
	}
	/*
	 * Datacollection class methods
	 */
	public class DataCollection
	{
		private Object collection;
		//constructor for Datacollection
		private DataCollection(Object o)
		{
			this.collection = o;
		}
		/*
		 * gets the count of the different objects in Datacollection.
		 */
		public long getCount() throws ConnectorException
		{
			stub.types();
			stub.args();
			return (Long) stub.invoke("getCount", collection);
		}
		/*
		 * item get method
		 */
		public Item getItem(long idx) throws ConnectorException
		{
			stub.types(long.class);
			stub.args(idx);
			// Unlike PropertyInfoCollection.item, a null result is wrapped as it is.
			return new Item(stub.invoke("item", collection));
		}
		//delete item method
		public boolean deleteItem(long idx) throws ConnectorException
		{
			stub.types(long.class);
			stub.args(idx);
			return (Boolean) stub.invoke("deleteItem", collection);
		}
		//insert operation method
		public Item insertItem(long idx) throws ConnectorException
		{
			stub.types(long.class);
			stub.args(idx);
			return new Item(stub.invoke("insertItem", collection));
		}
	}
	
}
