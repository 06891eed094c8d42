package eldevan.connector.peoplesoft;

import eldevan.ConnectorException;

/*
 * An object which represents Peoplesoft API class/interface.  This
 * class does not use direct method calls to the PSSession or
 * ComponentInterface, etc - it instead invokes methods using a
 * JavaReflection stub.
 */
public class PeopleSoft {

    /**
     * Stub that is used to actually invoke methods.
     */
    private JavaReflection stub;
    
    /**
     * Every wrapper built from this instance shares one stub. Each call sets types, then args,
     * then invokes, so calls through the same stub must not interleave across threads.
     */
    public PeopleSoft(JavaReflection refl) {
        this.stub = refl;
    }
    
    /**
     * The object is wrapped as given; nothing checks that it is a component interface or non-null.
     */
    public ComponentInterface getComponentInterface(Object o) {
        return new ComponentInterface(o);   
    }
    
    /**
     * Represents a PeopleSoft Item object.  These items may be
     * a ComponentInterface, PropertyInfoCollection, PropertyInfo,
     * or a strict person item such as Field.  This class abstracts
     * out this complex object and provides a single point of entry
     * for those object.
     */
    public class Item {
        /**
         * Protected so ComponentInterface can pass it to the stub.
         */
        protected Object o; 
        
        /**
         * Private, so Items are only made within PeopleSoft; being an inner class gives each one
         * the outer stub.
         */
        private Item(Object item) {
            this.o = item;
        }
        
        /**
         * Convert this item to a DataCollection - useful for
         * interactions like <code>getPropertyByName(blah).toDataCollection()</code> 
         * @return DataCollection
         */
        public DataCollection toDataCollection() {
            // Wraps the same underlying object; no call is made until the collection is used.
            return new DataCollection(this.o);
        }
        
        /**
         * Get property by name, applicable against any kind of Item
         * @param propertyName
         * @return property
         * @throws ConnectorException
         */
        public Object getPropertyByName(String propertyName) 
        throws ConnectorException {
            // Types must equal the target's declared parameter types exactly, since the lookup is
            // getDeclaredMethod by type list.
            stub.types(String.class);
            stub.args(propertyName);
            return stub.invoke("getPropertyByName", o);
        }
        
        /**
         * Set property by name, applicable against any kind of Item
         * @param propertyName
         * @param value
         * @throws ConnectorException
         */
        public void setPropertyByName(String propertyName, Object value) 
        throws ConnectorException {
            // Object.class means the target must declare (String, Object); the value is passed
            // through unconverted.
            stub.types(String.class, Object.class);
            stub.args(propertyName, value);
            stub.invoke("setPropertyByName", this.o);
        }

        /**
         * Retrieve a collection of items for the given property
         * @param propertyName
         * @return DataCollection
         * @throws ConnectorException
         */
        public DataCollection getCollectionPropertyByName(String propertyName) 
        throws ConnectorException {
            // A null property value is treated as a missing collection and reported by name.
            Object val = getPropertyByName(propertyName);
            if (null == val)
                throw new ConnectorException("Could not find collection: " + propertyName);
            return new DataCollection(val);
        }
        
        /**
         * Get an Item representing the PropertyInfo for the given
         * property name
         * @param propertyName
         * @return PropertyInfo
         * @throws ConnectorException
         */
        public PropertyInfo getPropertyInfoByName(String propertyName) 
        throws ConnectorException {
            stub.types(String.class);
            stub.args(propertyName);
            // Null means the name is unknown to the target, reported as a ConnectorException.
            Object val = stub.invoke("getPropertyInfoByName", o);
            if (null == val)
                throw new ConnectorException("Could not find property info for: " + propertyName);
            return new PropertyInfo(val);
        }
        
        /**
         * Get an Item representing a PropertyInfo collection for the
         * given object item
         * @return PropertyInfoCollection
         * @throws ConnectorException
         */
        public PropertyInfoCollection getPropertyInfoCollection() 
        throws ConnectorException {
            // Empty calls still clear any pending types and values, so the counts match at zero
            // and the no-argument method is looked up.
            stub.types();
            stub.args();
            return new PropertyInfoCollection(stub.invoke("getPropertyInfoCollection", o));
        }
        
        /**
         * Call get on current item
         * @return boolean result
         * @throws ConnectorException
         */
        public boolean get()
        throws ConnectorException {
            stub.types();
            stub.args();
            // Unboxing here means a null result throws NullPointerException and a non-Boolean
            // result throws ClassCastException; neither is wrapped in ConnectorException.
            return (Boolean)stub.invoke("get", o);
        }
    }
    
    /**
     * Represents a PeopleSoft ComponentInterface Item
     */
    public class ComponentInterface extends Item {
        
        private ComponentInterface(Object o) {
            super(o);
        }

        /**
         * Set the interactive mode for this item
         * @param interactive
         * @throws ConnectorException
         */
        public void setInteractiveMode(boolean interactive)
        throws ConnectorException {
            // boolean.class, not Boolean.class, so the target must take a primitive. The autoboxed
            // argument is unboxed by Method.invoke.
            stub.types(boolean.class);
            stub.args(interactive);
            stub.invoke("setInteractiveMode", this.o);
        }
        
        /**
         * Command ComponentInterface to get history items
         * @param getHistory
         * @throws ConnectorException
         */
        public void setGetHistoryItems(boolean getHistory)
        throws ConnectorException {
            stub.types(boolean.class);
            stub.args(getHistory);
            stub.invoke("setGetHistoryItems", this.o);
        }
        
        /**
         * Command ComponentInterface to edit history items
         * @param editHistory
         * @throws ConnectorException
         */
        public void setEditHistoryItems(boolean editHistory)
        throws ConnectorException {
            stub.types(boolean.class);
            stub.args(editHistory);
            stub.invoke("setEditHistoryItems", this.o);
        }

        /**
         * Get the CreateKeyInfoCollection from this ComponentInterface
         * @return PropertyInfoCollection for create key properties
         * @throws ConnectorException
         */
        public PropertyInfoCollection getCreateKeyInfoCollection()
        throws ConnectorException {
            stub.types();
            stub.args();
            return new PropertyInfoCollection(stub.invoke("getCreateKeyInfoCollection", o));
        }
        
        /**
         * Get the GetKeyInfoCollection from this ComponentInterface
         * @return PropertyInfoCollection for get key properties
         * @throws ConnectorException
         */
        public PropertyInfoCollection getGetKeyInfoCollection()
        throws ConnectorException {
            stub.types();
            stub.args();
            return new PropertyInfoCollection(stub.invoke("getGetKeyInfoCollection", o));
        }

        /**
         * Get a list of ids in string format, separated by the given delimiter
         * @param delimiter
         * @return Id list
         * @throws ConnectorException
         */
        public String getIds(String delimiter)
        throws ConnectorException {
            stub.types(String.class);
            stub.args(delimiter);
            // A null result from the target is returned as null.
            return (String)stub.invoke("getIds", o);
        }

        /**
         * Get the FindKeyInfoCollection from this ComponentInterface
         * @return PropertyInfoCollection for find key properties
         * @throws ConnectorException
         */
        public PropertyInfoCollection getFindKeyInfoCollection() 
        throws ConnectorException {
            stub.types();
            stub.args();
            return new PropertyInfoCollection(stub.invoke("getFindKeyInfoCollection", o));
        }

        /**
         * Invoke create on this ComponentInterface
         * @return boolean result
         * @throws ConnectorException
         */
        public boolean create()
        throws ConnectorException {
            stub.types();
            stub.args();
            return (Boolean)stub.invoke("create", o);
        }
        
        /**
         * Invoke save on this ComponentInterface
         * @return boolean result
         * @throws ConnectorException
         */
        public boolean save()
        throws ConnectorException {
            stub.types();
            stub.args();
            return (Boolean)stub.invoke("save", o);
        }
        
        /**
         * Invoke cancel on this ComponentInterface
         * @return boolean result
         * @throws ConnectorException
         */
        public boolean cancel()
        throws ConnectorException {
            stub.types();
            stub.args();
            return (Boolean)stub.invoke("cancel", o);
        }

        /**
         * Invoke find on this ComponentInterface
         * @return Property collection
         * @throws ConnectorException
         */
        public DataCollection find()
        throws ConnectorException {
            stub.types();
            stub.args();
            // The result is wrapped without a null check, as in getItem.
            return new DataCollection(stub.invoke("find", o));
        }
        
        /**
         * Check whether this ComponentInterface has a public
         * setPassword(String, String) method
         * @return true if setPassword is supported
         * @throws ConnectorException
         */
        public boolean supportsSetPassword() 
        throws ConnectorException {
            boolean supported = false;
            try {
                // getMethod covers public inherited methods and throws when none matches, so
                // supported is true exactly when a public setPassword(String, String) exists. The
                // stub's own lookup is limited to methods declared on the runtime class.
                Object m = o.getClass().getMethod("setPassword", 
                                                  new Class[] { String.class, String.class });
                supported = (null != m);
            } catch (NoSuchMethodException ex) {
            }
            return supported;
        }
        
        /**
         * Invoke setPassword on this ComponentInterface
         * @return boolean result
         * @throws ConnectorException
         */
        public boolean setPassword(String pwd) 
        throws ConnectorException {
            stub.types(String.class, String.class);
            // The same password fills both parameters.
            stub.args(pwd, pwd);
            return (Boolean)stub.invoke("setPassword", o);
        }

        /**
         * Invoke getEmployeeIDs on this ComponentInterface
         * @return String result
         * @throws ConnectorException
         */
        public String getEmployeeIDs(String searchType, String searchOperator) 
        throws ConnectorException {
            stub.types(String.class, String.class);
            stub.args(searchType, searchOperator);
            return (String)stub.invoke("getEmployeeIDs", o);
        }

        /**
         * Invoke getUserNames on this ComponentInterface
         * @return String result
         * @throws ConnectorException
         */
        public String getUserNames(String activeOption, long Id) 
        throws ConnectorException {
            // long.class means getUserNames must take a primitive long second parameter; Id is
            // boxed to Long and unboxed on invoke.
            stub.types(String.class, long.class);
            stub.args(activeOption, Id);
            return (String)stub.invoke("getUserNames", o);
        }

        /**
         * Invoke getJobRecords on this ComponentInterface
         * @return String result
         * @throws ConnectorException
         */
        public String getJobRecords(String action) 
        throws ConnectorException {
            stub.types(String.class);
            stub.args(action);
            return (String)stub.invoke("getJobRecords", o);
        }
    }
    
    /**
     * Represents a PropertyInfo item
     */
    public class PropertyInfo {
        /**
         * PropertyInfo is not an Item, so property get and set calls are not available on it.
         */
        private Object propInfo;
        
        private PropertyInfo(Object o) {
            this.propInfo = o;
        }
        
        /**
         * Invoke getName on this property
         * @return String
         * @throws ConnectorException
         */
        public String getName() 
        throws ConnectorException {
            stub.types();
            stub.args();
            return (String)stub.invoke("getName", propInfo);
        }

        /**
         * Invoke getType on this property
         * @return long
         * @throws ConnectorException
         */
        public long getType() 
        throws ConnectorException {
            stub.types();
            stub.args();
            // Unboxes the Long, so a null result throws NullPointerException and an Integer result
            // throws ClassCastException.
            return (long)(Long)stub.invoke("getType", propInfo);
        }
        
        /**
         * Invoke getIsCollection on this property
         * @return boolean
         * @throws ConnectorException
         */
        public boolean isCollection() 
        throws ConnectorException {
            stub.types();
            stub.args();
            return (Boolean)stub.invoke("getIsCollection", propInfo);
        }
        
        /**
         * Invoke getPropertyInfoCollection for this property
         * @return PropertyInfoCollection
         * @throws ConnectorException
         */
        public PropertyInfoCollection getPropertyInfoCollection()
        throws ConnectorException {
            stub.types();
            stub.args();
            return new PropertyInfoCollection(stub.invoke("getPropertyInfoCollection", propInfo));
        }
    }
    
    /**
     * Represents a property info collection
     */
    public class PropertyInfoCollection {
        private Object propInfoCollection;
        
        private PropertyInfoCollection(Object o) {
            this.propInfoCollection = o;
        }
        
        /**
         * Get the count of items in this collection
         * @return long
         * @throws ConnectorException
         */
        public long getCount() 
        throws ConnectorException {
            stub.types();
            stub.args();
            // Same unboxing rule as PropertyInfo.getType: null or non-Long results throw outside
            // ConnectorException.
            return (Long)stub.invoke("getCount", propInfoCollection);
        }
        
        /**
         * Get the property info item from this collection at the given index
         * @param idx
         * @throws ConnectorException
         */
        public PropertyInfo item(long idx)
        throws ConnectorException {
            // No range check here; an out-of-range index is left to the target, and only a null
            // result becomes a ConnectorException.
            stub.types(long.class);
            stub.args(idx);
            Object val = stub.invoke("item", propInfoCollection);
            if (null == val)
                throw new ConnectorException("Could not retrieve property info for item at index " + idx);
            return new PropertyInfo(val);
        }
        
        /**
         * Get the property info item from this collection for the
         * given item
         * @param propertyName
         * @return PropertyInfo item
         * @throws ConnectorException
         */
        public PropertyInfo itemByName(String propertyName)
        throws ConnectorException {
            stub.types(String.class);
            stub.args(propertyName);
            // The target method is getItemByName, not itemByName.
            Object val = stub.invoke("getItemByName", propInfoCollection);
            if (null == val)
                throw new ConnectorException("Could not retrieve property info for: " + propertyName);
            return new PropertyInfo(val);
        }
    }
    
    /**
     * Represents a PeopleSoft Collection
     */
    public class DataCollection {
        
        private Object collection;
        
        private DataCollection(Object o) {
            this.collection = o;
        }

        /**
         * Get the count of items in this item
         * 
         * @return long count
         * 
         * @throws ConnectorException
         */
        public long getCount() 
        throws ConnectorException {
            stub.types();
            stub.args();
            return (Long)stub.invoke("getCount", collection);
        }
        
        /**
         * Get the item at the specified index
         * @param idx
         * @return the new item
         * @throws ConnectorException
         */
        public Item getItem(long idx)
        throws ConnectorException {
            stub.types(long.class);
            stub.args(idx);
            // Unlike PropertyInfoCollection.item, there is no null check here. A null result is
            // wrapped as is, and a later call on that Item ends in a NullPointerException from
            // invoke.
            return new Item(stub.invoke("item", collection));
        }
        
        /**
         * Delete a sub component by its index
         * @param idx
         * @return boolean result
         * @throws ConnectorException
         */
        public boolean deleteItem(long idx)
        throws ConnectorException {
            stub.types(long.class);
            stub.args(idx);
            return (Boolean)stub.invoke("deleteItem", collection);
        }
        
        /**
         * Insert a subcomponent at the given index
         * @param idx
         * @return the new item
         * @throws ConnectorException
         */
        public Item insertItem(long idx)
        throws ConnectorException {
            stub.types(long.class);
            stub.args(idx);
            // The inserted item is wrapped with the same lack of a null check as getItem.
            return new Item(stub.invoke("insertItem", collection));
        }
    }
}
