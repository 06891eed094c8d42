/*
 * Turns the current row of a JDBC result set into an attribute map keyed by each schema
 * definition's internal-or-plain name, skipping a fixed set of internal column names plus any
 * custom names the caller passes. Custom names are added to the shared ignore set and never
 * removed, so one instance keeps excluding them on later calls. Each kept value is coerced to its
 * definition and, for multi-valued attributes, turned into a list.
 */
package branobex.connector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Schema;
import branobex.tools.Util;

public class SybaseServerAttributeBuilder
{

	private static Log log = LogFactory.getLog(SybaseServerAttributeBuilder.class);

	/**
	 * Internal attributes to filter out from the SQL attribute list.
	 */
	private final Set<String> attributeToIgnore;

	public SybaseServerAttributeBuilder() 
	{
		attributeToIgnore = new HashSet<String>(5);
		attributeToIgnore.add("roles");
		attributeToIgnore.add("user_type");
		attributeToIgnore.add("native_identity");
		attributeToIgnore.add("groupname");
		attributeToIgnore.add("member_roles");
		attributeToIgnore.add("user_id");
		attributeToIgnore.add("db_user_name_detail");
		attributeToIgnore.add("correlatevar");
		attributeToIgnore.add("aliases");
		attributeToIgnore.add("database_groups");
	}

	public Attributes<String, Object> buildAttributes(Schema schema, ResultSet result, 
			List<String> iiqCustomAttributeList) throws ConnectorException {
		
		Attributes<String, Object> spAttrs = new Attributes<String, Object>();
		List<AttributeDefinition> defs = schema.getAttributes();
		String name = null;
		Object value = null;
		List<?> list = null;

		// Add custom attributes in the ignore list. We don't need 
		// to aggregate these out of the DB
		if (!Util.isEmpty(iiqCustomAttributeList)) {
			for (String custAttrName: iiqCustomAttributeList) {
				attributeToIgnore.add(custAttrName);
			}
		}


		for (AttributeDefinition def : defs)
		{
			name = def.getInternalOrName();
			if ( log.isDebugEnabled() ) {
				log.debug("Building attribute [" + name + "] multi '" + 
						def.isMultiValued() + "'");
			}	
			
			// If the attribute is not to be returned, ignore it
			if (attributeToIgnore.contains(name))
			{
				if ( log.isDebugEnabled() ) {
					log.debug("Filtering internal attribute [" + name + "]");
				}
				continue;
			}

			// The cursor must already sit on a row; a column missing from the result set surfaces
			// here as a ConnectorException, which stops the whole row.
			value = getAttribute(result, name);
			// A SQL NULL leaves the attribute out of the map rather than storing null.
			if (value != null) {
				
				value = CollectorServices.coerceValue(def, value);
				if (def.isMultiValued())
				{
					// A single string is split into elements by buildStringList, while other
					// values, such as arrays or collections, go through buildList.
					if (value instanceof String) {
						list = CollectorServices.buildStringList((String) value, true);
					} else {				
						list = CollectorServices.buildList(value);
					}
					// A null or empty list is dropped, so multi-valued attributes never appear
					// with no elements.
					if (list != null && list.size() > 0) {
						spAttrs.put(name, list);
					}
				} else {
					spAttrs.put(name, value);
				}
			}
		}
		return spAttrs;
	}

	private Object getAttribute(ResultSet result, String name)
	throws ConnectorException {

		try {

			return result.getObject(name);

		} catch (SQLException ex) {

			throw new ConnectorException(
					"Unable to retrieve attribute [ " + name
					+ " ] from result set.", ex);

		}

	}

}
