/*
 * Reads accounts and their group names from a relational database over JDBC and returns them as
 * resource objects built from the schema for the requested object type. Each lookup opens its own
 * connection from the configured driver class, URL and credentials. getObject closes its
 * connection once the object is built, while iterateObjects hands the open connection to a
 * JDBCObjectIterator that releases it only when the caller closes the iterator. Filters become a
 * SQL WHERE clause through a visitor that writes escaped literal values straight into the text.
 * Every built object carries its schema's columns plus a "groups" attribute, looked up through a
 * membership table and a groups table on the same connection.
 */
package branobex.integration.idm;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Filter.BaseFilterVisitor;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Connector whose reads go through the schema's native object type as the table name, with the
 * schema's attribute names used directly as column names.
 */
@Deprecated
public class TestConnector extends AbstractConnector {

    //////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////
    
    private static Log _log = LogFactory.getLog(TestConnector.class);
    public static String CONNECTOR_TYPE = "JDBC";

    public static final String CONFIG_DBURL= "dbURL";
    public static final String CONFIG_DRIVER_CLASS = "jdbcDriverClass";

    /**
     * Attribute name that is not a column; it is dropped from select lists and filled from the
     * membership and groups tables instead.
     */
    private static final String ATT_GROUPS = "groups";

    protected static final String USERS_TABLE = "idm_users";
    /**
     * Looked up one row per group id by getGroupNames to turn ids into names.
     */
    protected static final String GROUPS_TABLE = "idm_groups";
    /**
     * Holds user_id and group_id pairs; getGroups reads group ids from it for the current row's
     * identity.
     */
    protected static final String MEMBERS_TABLE = "idm_members";


    //////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    //////////////////////////////////////////////////////////////
    
    public TestConnector(Application application) {
		super(application);
	}

    //////////////////////////////////////////////////////////////
    //
    // Methods
    //
    //////////////////////////////////////////////////////////////
    
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String,Object> options) 
        throws SchemaNotDefinedException, ObjectNotFoundException, 
        ConnectionFailedException, ConnectorException {
        
        // Declared outside the try so the finally block can close whatever was opened, including
        // when building the object fails.
        Connection connection = null;
        Schema schema = getSchema(objectType);
        ResourceObject object = null;
        
        try {
            // The connection stays open until after buildObject, because group lookup issues
            // further queries on it.
            connection = getConnection(options);

            List<String> attrNames = getSelectAttributes(schema);
            String csvList = Util.listToCsv(attrNames);
            // When the list gives no column text, every column is selected instead.
            if ( csvList == null )
                csvList = "*";

            StringBuffer sql = new StringBuffer();
            sql.append("select ");
            sql.append(csvList);
            sql.append(" from ");
            sql.append(schema.getNativeObjectType());
            sql.append(" where ");
            sql.append(schema.getIdentityAttribute());
            sql.append("=?");
            
            // The identity is bound as a parameter rather than appended, so only the table and
            // column names come from the schema text.
            PreparedStatement statement = connection.prepareStatement(sql.toString());
            statement.setString(1, identity);
            // Under JDBC, execute returns true only when the first result is a result set, so
            // false is reported as a missing object.
            boolean success = statement.execute();
            if ( ! success ) 
                throw new ObjectNotFoundException("Error while executing sql:" + sql.toString());
            
            ResultSet result = statement.getResultSet();
            // Only the first matching row is used; any further rows with the same identity are
            // ignored.
            if ( ! result.next() )
                throw new ObjectNotFoundException("Object not found:" + sql.toString());

            object = buildObject(connection, schema, result);
        }catch (SQLException e) {
            throw new ConnectorException(e);
        }finally{
            closeConnection(connection);
        }
        return object;
    }

    /**
     * Return a list of the schema attributes we want to select in
     * the SQL.  This is all attributes on the schema except
     * for the most unfortunately named "groups".
     */
    private List<String> getSelectAttributes(Schema schema) {
        // The list returned by the schema is modified in place to drop "groups", and that same
        // list is returned.
        List<String> names = schema.getAttributeNames();
        names.remove(ATT_GROUPS);
        return names;
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType,
    		Filter filter, Map<String,Object> options)
        throws ConnectorException {
        
        Schema schema = getSchema(objectType);
        JDBCObjectIterator iterator = null;
        Connection connection = null;

        try{
            // This connection is not closed here on success; the iterator owns it from then on and
            // the caller must close the iterator to release it.
            connection = getConnection(options);
            Statement statement = connection.createStatement();

            List<String> attrNames = getSelectAttributes(schema);
            String csvList = Util.listToCsv(attrNames);
            if ( csvList == null )
                csvList = "*";

            StringBuffer sql = new StringBuffer();
            sql.append("select ");
            sql.append(csvList);
            sql.append(" from ");
            sql.append(schema.getNativeObjectType());

            // A null filter selects every row of the table.
            if (null != filter) {
            	sql.append(" where ").append(createFilterString(filter));
            }

            boolean success = statement.execute(sql.toString());
            if ( ! success ) 
                throw new ConnectorException("SQL query failed.");

            ResultSet results = statement.getResultSet();
            iterator = new JDBCObjectIterator(schema, results, connection);

        }catch (SQLException e) {
            throw new ConnectorException(e);
        }finally{
            // The iterator is only null when something failed before it was made, so only then
            // does this method close the connection itself.
            if (iterator == null)
                closeConnection(connection);
        }
        return iterator;
    }
    
    /**
     * Filter visitor that creates a SQL WHERE clause based upon a Filter
     * passed into the iterateObjects method.
     */
    class SQLFilterVisitor extends BaseFilterVisitor
    {
    	private StringBuilder sb;
    	
    	public SQLFilterVisitor()
    	{
    		sb = new StringBuilder();
    	}
    	
    	public String getStringValue()
    	{
    		return sb.toString();
    	}
    	
    	public void visitAnd(CompositeFilter filter) throws GeneralException {
    		visitComposite(filter, "AND");
    	}
    	
    	public void visitOr(CompositeFilter filter) throws GeneralException {
    		visitComposite(filter, "OR");
    	}
    	
    	public void visitNot(CompositeFilter filter) throws GeneralException {
    		visitComposite(filter, "NOT");
    	}
    	
    	/**
    	 * Wraps the children in parentheses and puts the operator between them, so AND over a = 1
    	 * and b = 2 gives "(a = 1 AND b = 2)". With one child, NOT yields "NOT (child)".
    	 */
    	private void visitComposite(CompositeFilter filter, String op) throws GeneralException {
    		if ("NOT".equals(op))
    			sb.append(op).append(" ");
    		sb.append('(');
    		String sep = "";
    		for (Filter f : filter.getChildren())
    		{
    			sb.append(sep);
    			// Recursion reuses this visitor, so nested composites append into the same buffer
    			// in order.
    			f.accept(this);
    			sep = " " + op + " ";
    		}
    		sb.append(')');
    	}
    	
    	public void visitEQ(LeafFilter filter) {
    		visitComparison(filter, "=");
    	}

    	public void visitNE(LeafFilter filter) {
    		visitComparison(filter, "!=");
    	}

    	public void visitLT(LeafFilter filter) {
    		visitComparison(filter, "<");
    	}

    	public void visitGT(LeafFilter filter) {
    		visitComparison(filter, ">");
    	}

    	public void visitLE(LeafFilter filter) {
    		visitComparison(filter, "<=");
    	}

    	public void visitGE(LeafFilter filter) {
    		visitComparison(filter, ">=");
    	}
    	
    	/**
    	 * Upper-cases both sides for a case-insensitive match: property name with value "bob" and
    	 * ignoreCase set gives "UPPER(name) = 'BOB'". Non-string values such as the number 5 are
    	 * appended bare, as in "age > 5".
    	 */
    	private void visitComparison(LeafFilter filter, String op) {
    		String property = (String) applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
    		// Escaping runs before upper-casing; escaping adds only quotes and backslashes, which
    		// upper-casing leaves unchanged.
    		Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
    		sb.append(property).append(" ").append(op).append(" ").append(val);
    	}
    	
    	public void visitIn(LeafFilter filter) throws GeneralException {
    		String property = (String) applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());

    		// A collection or array passes through escapeSQLValue untouched, since only strings
    		// are changed there; the elements are escaped one by one below.
    		Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
    		// Rejects null, scalar strings and other single values so the IN list always has its
    		// own elements to write.
    		if (null == val || !(val instanceof Iterable || val instanceof Object[])) {
    			throw new GeneralException("An 'in' filter must have an array or collection value.");
    		}
   			// A value of ["a", "b"] gives "prop IN ('a', 'b')", or "UPPER(prop) IN ('A', 'B')"
   			// when ignoreCase is set.
   			sb.append(property).append(" IN (");
   			String sep = "";
   			if (val instanceof Iterable)
   			{
	   			for (Object current : ((Iterable<?>) val))
	   			{
	   				sb.append(sep);
	   				sb.append(applyJavaIgnoreCase(escapeSQLValue(current), filter.isIgnoreCase()));
	   				sep = ", ";
	   			}
   			}
   			else if (val instanceof Object[])
   			{
   				for (Object current : (Object[]) val)
   				{
   					sb.append(sep);
   					sb.append(applyJavaIgnoreCase(escapeSQLValue(current), filter.isIgnoreCase()));
   					sep = ", ";
   				}
   			}
   			sb.append(')');
    	}
    	
    	public void visitLike(LeafFilter filter) {
    		String property = (String) applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
    		Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
    		// Escapes without surrounding quotes so the quotes can sit outside the wildcard
    		// pattern; literal % and _ in the value get backslashes, so they do not act as
    		// wildcards.
    		val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue(), /* add quotes */ false), filter.isIgnoreCase());
    		sb.append(property).append(" LIKE '");
    		// The filter's match mode decides where the "%" wildcard is placed around the escaped
    		// value.
    		sb.append(filter.getMatchMode().toMatchString((String) val, "%"));
    		sb.append("'");
    	}
    	
    	public void visitIsNull(LeafFilter filter) {
    		// Neither null test wraps the property in UPPER, since case has no effect on a null
    		// check.
    		sb.append(filter.getProperty()).append(" IS NULL");
    	}
    	
    	public void visitNotNull(LeafFilter filter) {
    		sb.append(filter.getProperty()).append(" IS NOT NULL");
    	}
    	
    }
    
    /**
     * Turns a whole filter tree into WHERE clause text and reports visitor failures, such as a bad
     * IN value, as ConnectorException.
     */
    String createFilterString(Filter filter) throws ConnectorException {
    	try {
    		SQLFilterVisitor v = new SQLFilterVisitor();
    		filter.accept(v);
    		return v.getStringValue();
    	}catch (GeneralException e) {
    		throw new ConnectorException(e);
    	}
    }
    
    /**
     * Convert the value to a database quoted string by checking if the value
     * is a String, and if so, adding quotes around the string, replacing
     * any occurrence of ' with '' and prefixing \ with a backslash.
     * If the value is not a String, then it is returned as is.
     *
     * @param  val  The value to escape.
     *
     * @return The value with any SQL-needed escaping done.
     */
    Object escapeSQLValue(Object val) {
        return escapeSQLValue(val, true);
    }

    /**
     * Convert the value to a database quoted string by checking if the value
     * is a String, and if so, adding quotes around the string, replacing
     * any occurrence of ' with '' and prefixing \ with a backslash, and also
     * %, _ when no quotes are added (for LIKE patterns).
     *
     * @param  val        The value to escape.
     * @param  addQuotes  Whether the escaped value should have quotes around
     *                    it.
     *
     * @return The value with any SQL-needed escaping done.
     */
    Object escapeSQLValue(Object val, boolean addQuotes) {
        // Only strings are changed; numbers, dates and collections come back as the same object.
        if (val instanceof String) {
            StringBuilder sb = new StringBuilder((String) val);
            // Inserting the opening quote first is why the scan starts at index 1 when quotes are
            // added.
            if (addQuotes) sb.insert(0, '\'');
            for (int i=(addQuotes ? 1 : 0); i<sb.length(); i++)
            {
            	char c = sb.charAt(i);
            	if ('\'' == c)
            	{
            		// Each insert shifts the current character right, so i is moved past it to
            		// avoid handling the same character twice. For O'Brien with quotes the result
            		// is 'O''Brien'.
            		sb.insert(i, '\'');
            		i++;
            	}
            	else if ('\\' == c || (!addQuotes && ('%' == c || '_' == c)))
            	{
            		// Without quotes, 50%_a becomes 50\%\_a; with quotes, % and _ are left as they
            		// are and only backslashes get a backslash prefix.
            		sb.insert(i, '\\');
            		i++;
            	}
            }
            if (addQuotes) sb.append('\'');
            return sb.toString();
        }
        return val;
    }
    
    /**
     * Wrap a String property name in the SQL UPPER function when ignoreCase
     * is set. Other objects are returned as is.
     */    
    private static Object applySQLIgnoreCase(Object o, boolean ignoreCase) {
    	// Used only on property names, so the case fold happens in the database.
    	if (ignoreCase && o instanceof String) {
    		String s = (String) o;
    		return "UPPER(" + s + ")";
    	}
    	return o;
    }
    
    /**
     * Upper-case a String value when ignoreCase is set. Other objects are
     * returned as is.
     */    
    private static Object applyJavaIgnoreCase(Object o, boolean ignoreCase) {
    	// Used on values, so the literal is already upper-case when compared against
    	// UPPER(column).
    	if (ignoreCase && o instanceof String) {
    		return ((String) o).toUpperCase();
    	}
    	return o;
    }

	@Override
	public void testConfiguration() throws ConnectionFailedException,
			ConnectorException {
        Connection connection = null;
        try{
            // Opening and then closing one connection is the whole test; any failure surfaces from
            // getConnection as its exception.
            connection = getConnection(null);
        } finally {
            closeConnection(connection);
        }
	}
	
	/* (non-Javadoc)
	 * @see branobex.connector.Connector#getDefaultSchemas()
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		// Returns null, so no default schemas are offered.
		return null;
	}


    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

        
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Declares the four settings this connector reads in getConnection: user, password,
        // database URL and driver class, with sample values for three of them.
        List<AttributeDefinition> config = 
            new ArrayList<AttributeDefinition>();
        config.add(
        	   new AttributeDefinition("user","string",
                    "Connection User", true, "root")
        	);
        config.add(
            new AttributeDefinition("password",
                    "secret",
                    "Password")
        );
        config.add(new AttributeDefinition(CONFIG_DBURL,"string",
                        "url to the database.", true, "jdbc:mysql://host/dbname"));

        config.add(new AttributeDefinition(CONFIG_DRIVER_CLASS,"string",
                        "JDBC DriverClass",true, "com.mysql.jdbc.Driver"));

        return config;
    }
    
    @Override
    public List<Application.Feature> getSupportedFeatures() {
    	// An empty list, so no optional features are advertised.
    	return new ArrayList<Application.Feature>();
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    //////////////////////////////////////////////////////////////

    protected ResourceObject buildObject(Connection connection, 
                                        Schema schema,
                                        ResultSet result) 
        throws ConnectorException{
        
        ResourceObject object = null;

        try{
            String idAttrName = schema.getIdentityAttribute();
            // The identity column must be present and non-null in the row, or the object is not
            // built.
            String id = result.getString(idAttrName);
            if ( id == null )
                throw new ConnectorException("Identity attribute [" + idAttrName + "] was not found.");
            
            // The display attribute is optional; without one the object has no name.
            String nameAttr = schema.getDisplayAttribute();
            String name = null;
            if ( nameAttr != null ) {
                name = result.getString(nameAttr);
            }

            Attributes<String,Object> spAttrs = buildAttributes(connection, schema, result);

            object = new ResourceObject(id, name, schema.getObjectType());
            object.setAttributes(spAttrs);
        }catch (SQLException e) {
            throw new ConnectorException(e);
        }
        return object;
    }

    protected Attributes<String,Object> buildAttributes(Connection connection, 
                                                         Schema schema, 
                                                         ResultSet result) 
                                       throws SQLException, ConnectorException {
        Attributes<String,Object> spAttrs = new Attributes<String,Object>();
        List<AttributeDefinition> defs = schema.getAttributes();
        for(AttributeDefinition def : defs){
            String name = def.getName();
            
            if ( _log.isDebugEnabled() )
               _log.debug("Building attribute [" + name + "] multi '" +
                   def.isMultiValued() + "'");
            
            // ROLES columns are never copied into the attributes.
            if ( ("ROLES").compareTo(name) == 0 ) { 
                _log.debug("Filtering internal attribute [" + name + "]");
                continue;
            } 
            if ( (ATT_GROUPS).compareTo(name) == 0 ) { 
            	//Groups are handled below separately
            	continue;
            }
            
            // Columns are read by attribute name, so each schema attribute other than the skipped
            // ones must be a selected column or getObject throws here.
            Object value = result.getObject(name);
            if ( value != null ) {
                // Let's see if the incoming value needs coercion.
                value = coerceValue(def, value);
                // Multi-valued string columns are split into a list, while other values go through
                // buildList. Only non-empty lists are stored, so an empty result leaves the
                // attribute unset.
                if ( def.isMultiValued() ){
                    List list = new ArrayList();
                    if ( value instanceof String ) { 
                        list = buildStringList((String)value, true);
                    }
                    else {
                        list = buildList(value);
                    }
                    if ( list != null && list.size() > 0 ) { 
                        spAttrs.put(name, list);
                    }
                } else {
                    spAttrs.put(name, value);
                }
            }
        }
        //Get the Groups
        List groups = getGroups(connection, schema, result);
        // Always stored, and null when the account has no memberships.
        spAttrs.put(ATT_GROUPS, groups);
        
        return spAttrs;
    }
    
    /**
     * Get an SQL connection based on the current connector attributes. 
     */
    protected Connection getConnection(Map options) throws ConnectorException {
        Connection connection = null;
        
        try {
            // Driver class and URL are required; user and password may be absent.
            String driverClassString = getRequiredStringAttribute(CONFIG_DRIVER_CLASS);
            String url = getRequiredStringAttribute(CONFIG_DBURL);
            String userName = getStringAttribute("user");
            String password = getStringAttribute("password");
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            // The stored password is decrypted through the current context before use.
            password = context.decrypt(password);

            // The driver is loaded by name and instantiated reflectively, so a missing or
            // unloadable class ends in a ConnectorException.
            Class driverClass = Class.forName(driverClassString);

            Driver driver = null;

            if (driverClass != null)
                driver = (Driver) driverClass.newInstance();

            if ( driver == null ) {
                throw new ConnectorException("Unable to register driver: "
                        + driverClass
                        + " with DriverManager.");
            }
            // Registers the driver only once per class so repeated calls do not add duplicates to
            // DriverManager.
            if (!isDriverRegistered(driverClass))
                DriverManager.registerDriver( driver );
            connection = DriverManager.getConnection( url, userName, password );
            
        } catch (SQLException e) {
            // SQL errors while connecting are reported as ConnectionFailedException; any other
            // failure, including class loading, becomes a plain ConnectorException.
            throw new ConnectionFailedException(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        
        return connection;
    }
    
    private static boolean isDriverRegistered(Class driverClass) {
        // Compares exact classes, so an instance of a subclass of the driver does not count as
        // registered.
        for (Driver d : Collections.list(DriverManager.getDrivers())) {
            if (d.getClass() == driverClass)
                return true;
        }
        return false;
    }

    /**
     * Close the given Connection 
     */
    protected void closeConnection(Connection connection) {
        // Close failures are logged and not thrown, so callers in finally blocks do not lose an
        // earlier exception.
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            _log.error("Failure closing JDBC connection: " + e.toString());
        }
    }

    //////////////////////////////////////////////////////////////
    //
    // Custom Iterator
    //
    //////////////////////////////////////////////////////////////

    protected class JDBCObjectIterator extends AbstractObjectIterator {
        ResultSet _result;
        Connection _connection;
        /**
         * Tracks whether hasNext has already moved the cursor, so repeated hasNext calls do not
         * skip rows.
         */
        boolean _advanced;
        /**
         * Holds the outcome of that last cursor move for repeated hasNext calls.
         */
        boolean _hasNext;
        public JDBCObjectIterator(Schema schema,
                                  ResultSet result,
                                  Connection connection) {  
            super(schema);
            _result = result;
            _connection = connection;
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = false;
            // A null result set reports no rows at all.
            if ( _result != null ) {
                try {
                    if ( ! _advanced ) {
                        _hasNext = _result.next();
                        _advanced = true;
                    }
                    hasNext = _hasNext;
                } catch (Exception e) { throw new RuntimeException(e); }
            }
            return hasNext;
        }

        @Override
        public ResourceObject next() {
            ResourceObject object = null;
            // Clearing the flag makes the next hasNext move the cursor; next never moves it
            // itself, so each call must follow a hasNext that returned true.
            _advanced = false;
            try {
                // Builds from the current row and also runs the group queries on the iterator's
                // connection; SQL failures are rethrown unchecked because the iterator methods
                // declare none.
                object = buildObject(_connection, getSchema(), _result);
            } catch (Exception e) { throw new RuntimeException(e); }

            return object;
       }

       /**
        * Close the underlying connection.
        */
       @Override
       public void close() {
            // Closes only the connection; the result set and statement are not closed directly
            // here.
            closeConnection(_connection);
       }

    }
    

    
    /**
     * Looks up group names for the account in the current row: a user with group ids 7 and 9 costs
     * one membership query and then two name queries.
     */
    private List getGroups(Connection con, Schema schema, ResultSet result) 
        throws SQLException, ConnectorException  {
        List groups = null;
        PreparedStatement st = null;
        ResultSet res = null;

        String idAttrName = schema.getIdentityAttribute();
        // The identity is read again from the row rather than passed in, so the row must still be
        // on the cursor.
        String id = result.getString(idAttrName);

        try {
            StringBuffer b = new StringBuffer();
            b.append("select group_id from ");
            b.append(MEMBERS_TABLE);
            b.append(" where user_id = ?");

            st = con.prepareStatement(b.toString());
            st.setString(1, id);
            res = st.executeQuery();
            ArrayList ids = null;
            while(res.next()) {
                // The list is created on the first row only, so an account with no memberships
                // gives null rather than an empty list.
                if ( ids == null ) 
                    ids = new ArrayList();
                // Group ids are trimmed, which removes padding from fixed-width columns before
                // they are used as lookup keys.
                ids.add(getColumn(res, 1));
            }

            if ( ids != null ) {
                groups = getGroupNames(con, ids);
            }

        } catch (SQLException e) {
            throw new ConnectorException(e);
        } finally {
            // The result set and statement are closed in the finally block whether or not the
            // lookup fails; close errors are only logged.
            closeResult(res);
            closeStatement(st);
        }
        return groups;
    }

    /**
     * Wraps the text in single quotes and doubles each embedded quote, so it's becomes 'it''s';
     * null gives two quotes with nothing between them.
     */
    public void addQuoted(StringBuffer b, String s)
    {
        b.append("'");
        if(s != null) {
            for(int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if(ch == '\'')
                    b.append("''");
                else
                    b.append(ch);
            }

        }
        b.append("'");
    }

    /**
     * Returns the column trimmed, or null when the database value is null.
     */
    public String getColumn(ResultSet result, int col)
        throws SQLException
    {
        String s = result.getString(col);
        if(s != null)
            s = s.trim();
        return s;
    }

    private List getGroupNames(Connection con, List ids) 
        throws ConnectorException {
        // One parameterized query is reused for every id, with each id bound in turn.
        String q = "select name from "+GROUPS_TABLE+" where id = ?";
        List names = null;
        
        if ( ids != null ) { 
            names = new ArrayList();
            int max = ids.size();
            for ( int i = 0; i < max; i++ ) {  
                // Assumes the ids are strings, which holds for the list getGroups builds with
                // getColumn.
                String id = (String)ids.get(i);
                String name = queryString(con, q, id);
                // An id with no matching group row adds null, so the names list keeps the same
                // length and order as the ids.
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Returns the first column of the first row, or null when the query returns no rows; a null
     * arg leaves the parameter unbound.
     */
    public String queryString(Connection c, String q, String arg) 
        throws ConnectorException {

        String value = null;
        try {
            PreparedStatement s = c.prepareStatement(q);
            ResultSet rs = null;
            try {
                if(arg != null)
                    s.setString(1, arg);
                rs = s.executeQuery();
                if(rs.next())
                    value = rs.getString(1);
            } finally {
                // The inner finally closes the result set and statement even when execution fails,
                // before the outer catch wraps the error.
                if(rs != null)
                    rs.close();
                s.close();
            }
        } catch (SQLException e) {
            throw new ConnectorException(e);
        }
        return value;
    }

    /**
     * Closing errors are logged and swallowed, so this can run from a finally block without
     * replacing the original exception.
     */
    public void closeResult(ResultSet res)
    {
        if(res != null)
            try {
                res.close();
            }
            catch(SQLException e) {
                StringBuffer sb = new StringBuffer("WARNING: Exception closing JDBC result\n");
                sb.append(e.getMessage());
                _log.error(sb.toString());

            }
    }

    /**
     * Same pattern as closeResult: null is ignored and close failures are only logged.
     */
    public void closeStatement(PreparedStatement stmt)
    {
        if(stmt != null)
            try {
                stmt.close();
            }
            catch(SQLException e) {
                StringBuffer sb = new StringBuffer(64);
                sb.append("WARNING: Exception closing JDBC statement: ");
                sb.append(e.getMessage());
                _log.error(sb.toString());

            }
    }
}
