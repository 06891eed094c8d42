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

/**
 * Turns one SQL Server result set row into schema attributes.
 */
public class SqlServerAttributeBuilder {

	private final Set<String> attributeToIgnore = new HashSet<String>(3);

	/**
	 * Construct a new SqlServerAttributeBuilder.
	 */
	public SqlServerAttributeBuilder() {
		attributeToIgnore.add("roles");
		attributeToIgnore.add("permissions");
		attributeToIgnore.add("native_identity");
		attributeToIgnore.add("DBUser");
		attributeToIgnore.add("correlatevar");
	}

	/**
	 * Build the attributes from the result set base on the application schema.
	 * <p/>
	 * We will iterate over the attributes in the schema and read each one from the
	 * result set by its internal or plain name.
	 *
	 * @param schema - The application schema.
	 * @param result - Result set from the query.
	 * @return - Attributes from the results.
	 * @throws ConnectorException - if an attribute cannot be read from the result set.
	 */
	public Attributes<String, Object> buildAttributes(final Schema schema,
                                                      final ResultSet result) throws ConnectorException {
		Attributes<String, Object> spAttrs = new Attributes<String, Object>();
		List<AttributeDefinition> defs = schema.getAttributes();

		// Columns are looked up by the attribute's internal name, or by its name when there is no
		// internal name.
		for (AttributeDefinition def : defs) {
			String name = def.getInternalOrName();

			if (log.isDebugEnabled()) {
				log.debug("Building attribute [" + name + "] multi '" + def.isMultiValued() + "'");
			}

			// Internal attributes are not read from the result set.
			if (attributeToIgnore.contains(name)){

				if (log.isDebugEnabled()){
					log.debug("Filtering internal attribute [" + name + "]");	
				}

				continue;
			}

			Object value = getAttribute(result, name);

			// A SQL NULL leaves the attribute out entirely.
			if (value != null) {
				// "sid" skips coerceValue and is converted from its raw bytes instead.
				if (name.equals("sid")) {
					value = getSid(value);
				} else {
					value = CollectorServices.coerceValue(def, value);
				}

				if (def.isMultiValued()) {
					List<?> list = null;

					// String values go through buildStringList and other values through buildList.
					// An empty or null list leaves the attribute out.
					if (value instanceof String)
						list = CollectorServices.buildStringList(
								(String) value, true);
					else
						list = CollectorServices.buildList(value);

					if ((list != null) && (list.size() > 0))
						spAttrs.put(name, list);

				} else {
					spAttrs.put(name, value);
				}
			}
		}

		return spAttrs;
	}

	/**
	 * The value must be a byte array; the cast is outside the try, so another type throws
	 * ClassCastException. A conversion failure, such as an array too short for its sub-authority
	 * count, yields null.
	 */
	private Object getSid(final Object value) throws ConnectorException {
		byte[] sidBytes = (byte[]) value;
		Object response = null;

		try {
			response = SIDToString(sidBytes);
		} catch (Exception e) {
			response = null;
		}

		return response;
	}

	/**
	 * Get the object from the named field within the result set.
	 * @param result - The result set.
	 * @param name - The name.
	 * @return The requested object from the result set.
	 * @throws ConnectorException - On an SQLException.
	 */
	private Object getAttribute(final ResultSet result, final String name) throws ConnectorException {
		try {
			Object response = null;

			// A column that does not exist in the result set raises SQLException, reported as
			// ConnectorException.
			response = result.getObject(name);

			return response;
		} catch (SQLException ex) {
			throw new ConnectorException("Unable to retrieve attribute [ " + name + " ] from result set.", ex);
		}
	}

	/**
	 * Convert the SID from the byte array to a string.
	 * @param SID - to convert.
	 * @return - String representation.
     */
	private String SIDToString(final byte[] SID) {

		// Add "S" prefix to the retrieved byte values for SID conversion.
		String strSID = "S";

		// Byte 0 of the SID byte array holds the revision level.
		long version = SID[0];
		strSID = strSID + "-" + Long.toString(version);

		// The identifier authority is read from bytes 4-7.
		long authority = SID[4];
		for (int i = 0; i < 4; i++) {
			authority <<= 8;
			authority += (SID[4 + i] & 0xFF);
		}

		// Append the authority value to the SID string.
		strSID = strSID + "-" + Long.toString(authority);
		// Number of sub authority entries.
		long count = SID[2];
		count <<= 8;
		count += (SID[1] & 0xFF);

		// The array must hold at least 12 + 4 × (count − 1) bytes, or the read fails and getSid
		// returns null.
		for (int j = 0; j < count; j++) {

			// Sub authority values are each four bytes.
			long rid = SID[11 + (j * 4)] & 0xFF;
			for (int k = 1; k < 4; k++) {
				rid <<= 8;
				rid += (SID[11 - k + (j * 4)] & 0xFF);
			}

			// Sub authority values are appended to the SID string.
			strSID = strSID + "-" + Long.toString(rid);
		}

		return strSID;
	}

	private static Log log = LogFactory.getLog(SqlServerAttributeBuilder.class);
}
