package branobex.connector;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Permission;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CoersionException;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.RFC4180LineParser;
import branobex.tools.SensitiveTraceReturn;
import branobex.tools.Untraced;
import branobex.tools.Util;
import branobex.tools.xml.AbstractXmlObject;
import branobex.tools.xml.XMLObjectFactory;

/**
 * This class serves as the bridge for classes that extend the 
 * {@link eldevan.AbstractConnector} API when used in the Collector Module.
 *
 * This class is designed to meet a set of specific requirements placed on the 
 * implementor by the eldevan.AbstractConnector interface contract 
 * and makes available a set of services that subclasses of the AbstractConnector must
 * implement at a minimum.
 */
public class CollectorServices
{

    /** static log object for this class - used when troubleshooting - shouldn't log much. **/
    private static Log log = LogFactory.getLog(CollectorServices.class);

    /** Connector configuration attributes set from the public setAttributes method.**/
    @SuppressWarnings("unchecked")
    private Attributes<String, Object> _config = null;

    /**
     * The ConnectorServices object to use for accessing IIQ methods from the connector
     * once it is running in the Collector.
     */
    private ConnectorServices _connectorServices;

    /**
     * Private - No Arg Constructor - Force use of constructor that takes
     * configuration attributes.
     */
    private CollectorServices(){

    }

    /**
     * Constructor that takes the Connector confiuration attributes.
     */
    public CollectorServices(Attributes<String, Object> config){
        // setAttributes always stores a newly built Attributes, so _config is non-null once this
        // constructor returns.
        this();
        setAttributes(config);
    }

    /**
     * Returns the value of the configuration attribute with the given name. If no
     * value is found a GeneralException is thrown.
     *
     * @param name The name of the attribute
     *
     * @return Object The object value of the requested attribute.
     */
    public Object getRequiredAttribute(final String name)
            throws GeneralException
    {
        final Object value = getAttribute(name);

        if (value == null)
        {
            throw new GeneralException("Required attribute value: " + name +
            														" value was null. It must have a valid value.");
        }

        return value;
    }

    /**
     * Returns the value of the configuration attribute as a string with the given
     * name. If no value is found a GeneralException is thrown.
     *
     * @param name The name of the attribute
     *
     * @return String The string value of the requested attribute.
     */
    @SensitiveTraceReturn
    public String getRequiredStringAttribute(final String name)
            throws GeneralException
    {
        // An empty string counts as missing, because getStringAttribute maps it to null.
        final String value = getStringAttribute(name);

        if (value == null)
        {
            throw new GeneralException("Required String attribute : " + name +
            														" value was null. " +
            														"It must have a valid value.");
        }

        return value;
    }
    
    /**
     * Returns an obligatory String attribute.
     * If no value is found an InvalidConfigurationException is thrown.
     *
     * @param name The name of the attribute
     *
     * @return String The requested configuration attribute.
     */
    public String getObligatoryStringAttribute(String name)
            throws InvalidConfigurationException {
        // Same empty-as-missing rule as getRequiredStringAttribute, but the failure is an
        // InvalidConfigurationException with localized error and suggestion texts built from the
        // message keys.
        final String value = getStringAttribute(name);
        if (value == null) {
            throw new InvalidConfigurationException(
                    new Message("error_message_collectorservice_obligatory_string", new Object[]{name}).toString(),
                    new Message("sugg_message_collectorservice_obligatory_string", new Object[]{name}).toString(),
                    null);
        }
        return value;
    }
    
    /**
     * Returns the value of the configuration attribute as a List<?> of Strings 
     * with the given name. If no value is found a GeneralException is thrown.
     *
     * @param name The name of the attribute
     *
     * @return the {@link java.util.List} value of the requested attribute.
     */
    public List getRequiredListAttribute(final String name)
            throws GeneralException
    {
        // Only a null list fails; an empty list is returned as it is.
        final List value = getListAttribute(name);

        if (value == null)
        {
            throw new GeneralException("Required String attribute : " + name +
            														" value was null. It must have a valid value.");
        }
        return value;
    }

    /**
     * Returns the value of the configuration attribute as a java.lang.Integer
     * with the given name.  If no value is found a GeneralException is thrown.
     *
     * @param name The name of the attribute
     *
     * @return <code>Integer</code> The value of the requested attribute.
     */
    public Integer getRequiredIntAttribute(final String name)
            throws GeneralException
    {
        if (getAttribute(name) == null)
        {
            throw new GeneralException("Required Integer attribute : "
                    + name + " value was null. It must have a valid value.");
        }

        return getIntAttribute(name);
    }
    /**
     * Returns the value of an encrypted attribute as a string with the given
     * name. If no value is found a GeneralException is thrown.
     *
     * @param name The name of the attribute
     *
     * @return String The string value of the requested attribute.
     */
    public String getRequiredEncryptedAttribute(final String name)
            throws GeneralException
    {
        // A missing or empty value fails here, before decryption is attempted. Decrypting also
        // requires connector services to have been set.
        final String value = getRequiredStringAttribute(name);
        return decrypt(value);
    }

    /**
     * Returns an obligatory encrypted attribute.
     * If no value is found an InvalidConfigurationException is thrown.
     *
     * @param name The name of the attribute
     *
     * @return String The requested configuration encrypted attribute.
     */
    public String getObligatoryEncryptedAttr(String name)
            throws ConnectorException {
        // A missing value raises InvalidConfigurationException, while decryption failures and
        // unset connector services raise ConnectorException.
        String value = getObligatoryStringAttribute(name);
        return decryptAttr(value);
    }
    
    /**
     * Returns simply the value of the configuration attribute with the given name.
     * If no value is found a null is returned.
     *
     * @param name The name of the attribute
     *
     * @return Object The object value of the requested attribute or null if not found.
     */
    public Object getAttribute(String name) {
        // Returns the raw stored object with no conversion.
        return _config != null ? _config.get(name) : null;
    }

    /**
     * Returns the value of the configuration attribute as a string with the given
     * name. If no value is found null is returned.
     *
     * @param name The name of the attribute
     *
     * @return String The string value of the requested attribute or null if not found.
     */
    @SensitiveTraceReturn
    public String getStringAttribute(String name)
    {
        String str = null;
        if (null != _config) {
            String val = _config.getString(name);
            // Empty strings are reported as null so that the required and encrypted getters treat
            // them as absent.
            if ((null != val) && (val.length() > 0)) {
                str = val;
            }
        }
        return str;
    }

    /**
     * Returns the value of the configuration attribute as a java.lang.Integer
     * with the given name.  If no configuration is set -1 is returned.
     *
     * @param name The name of the attribute
     *
     * @return <code>Integer</code> The value of the requested attribute.
     */
    public int getIntAttribute(final String name)
    {
        // -1 comes back only when no configuration is set; a missing key yields whatever
        // Attributes.getInt returns.
        return _config != null ? _config.getInt(name) : -1;
    }
    
    /**
     * Returns the value of the configuration attribute as a java.lang.Long
     * with the given name.  If no value is found null is returned.
     *
     * @param name The name of the attribute
     *
     * @return <code>Long</code> The value of the requested attribute.
     */
    public Long getLongAttribute(final String name)
    {
        return _config != null ? _config.getLong(name) : null;
    }

    /**
     * Returns the value of the configuration attribute as a java.util.List
     * with the given name.  If no value is found a null is returned.
     *
     * @param name The name of the attribute
     *
     * @return <code>List</code> The value of the requested attribute.
     */
    public List getListAttribute(final String name)
    {
        return _config != null ? _config.getList(name) : null;
    }

    /**
     * Returns the value of the configuration attribute as a java.util.List
     * of type String with the given name.  If no value is found a null is returned.
     *
     * @param name The name of the attribute
     *
     * @return <code>List&lt;String&gt;</code> The String list object of the 
     * 			requested attribute.
     */
    public List getStringListAttribute(String name)
    {
        return _config != null ? _config.getStringList(name) : null;
    }

    /**
     * Returns the value of the configuration attribute as a boolean
     * with the given name.
     *
     * @param name The name of the attribute
     *
     * @return <code>boolean</code> The boolean value of the requested attribute.
     */
    public boolean getBooleanAttribute(final String name)
    {
        // false when no configuration is set.
        return _config != null ? _config.getBoolean(name) : false;
    }
    /**
     * Returns the value of an encrypted attribute as a string with the given
     * name. If no value is found null is returned.
     *
     * @param name The name of the attribute
     *
     * @return String The string value of the requested attribute.
     */
    @SensitiveTraceReturn
    public String getEncryptedAttribute(String name)
            throws GeneralException
    {
        String str;
        // Missing or empty values return null without calling decrypt, so connector services are
        // not needed for them.
        str = getStringAttribute(name);
        if (str != null)
            str = decrypt(str);
        return str;
    }
    /**
     * Returns the value of an encrypted attribute as a string with the given
     * name.  If no attribute is found null is returned.
     *
     * @param name The name of the attribute
     *
     * @return The plaintext string value of the encrypted attribute or null
     */
    @SensitiveTraceReturn
    public String getEncryptedAttr(String name) throws ConnectorException {
        // Same as getEncryptedAttribute, but failures surface as ConnectorException instead of
        // GeneralException.
        String str = getStringAttribute(name);
        if (str != null) {
            str = decryptAttr(str);
        }
        return str;
    }

    /**
     * Returns a decrypted attribute value.
     * If the value is null, null is returned.
     * @param value the attribute value that may be encrypted.
     * @return The plaintext string value of the encrypted attribute or null
     */
    @SensitiveTraceReturn
    public String getDecryptedAttributeValue(String value) throws GeneralException {
        // Unlike the attribute getters, an empty string is still passed to decrypt.
        if (value != null) {
            value = decrypt(value);
            }
        return value;
        }

    /**
     * Add schema configs to the attributes object if there is one set.
     *
     * @param schema
     *            The Schema to get configs from.
     */
    public void addSchemaConfigs(Schema schema) {
        // Does nothing when the schema or its config is null.
        if ((null != schema) && (null != schema.getConfig())) {
            if (null == _config) {
                _config = new Attributes();
            }

            String objectType = schema.getObjectType();
            // Each schema config key is copied under "objectType.key"; for example, object type
            // "group" and key "searchDN" give "group.searchDN".
            for (String key : Util.safeIterable(schema.getConfig().getKeys())) {
                // Keys already in the configuration win, so explicitly set prefixed attributes are
                // not overwritten by schema config values.
                if (!_config.containsKey(objectType + "." + key)) {
                    _config.put(objectType + "." + key, schema.getConfig().get(key));
                }
            }
        }
    }
    
    /**
     * Get the schema configuration object with the given name defaulting from 
     * schemaname.name attribute, schemanamename to name if no
     * attribute is found.
     *
     * @param schema  The Schema.
     * @param name The name of the attribute.
     *
     * @return The object or null
     */
    public Object getSchemaConfig(Schema schema, String name) {
        return getSchemaConfig(schema, name, true);
    }

    public String getSchemaConfigString(Schema schema, String name ) {
        return Util.otos(getSchemaConfig(schema, name));
    }

    public List getSchemaConfigList(Schema schema, String name){
        return Util.asList(getSchemaConfig(schema, name, true));
    }

    /**
     * Get the schema configuration object with the given name defaulting from 
     * schemaname.name attribute, schemanamename to name if no
     * attribute is found.
     *
     * @param schema  The Schema.
     * @param name The name of the attribute.
     * @param defaultToUnprefixed If no schemaname.name and schemanamename matches
     *  look for the unprefixed attribute name within the configuration attributes.
     *
     * @return The object or null
     */
    public Object getSchemaConfig(Schema schema, String name, 
                                   boolean defaultToUnprefixed) {

        Object value = null;
        if (null != schema) {
            // Lookup order for object type "group" and name "filter": "group.filter", then
            // "groupfilter", then "filter" if defaultToUnprefixed is true.
            String dotKeyName  = schema.getObjectType() + "." + name;
            value = getAttribute(dotKeyName);
            if (null == value) {
                String keyName  = schema.getObjectType() + name;
                value = getAttribute(keyName);
            }
        }
        
        // With a null schema, only the unprefixed name can match, and only when
        // defaultToUnprefixed is true.
        if ((null == value) && (defaultToUnprefixed)) {
            // simply call getAttribute.
            value = getAttribute(name);
        }
        
        return value;
    }

    public String getEncryptedSchemaConfig(Schema schema, String name)
            throws GeneralException, ConnectorException {
        // The stored value must be a String; any other type fails this cast with
        // ClassCastException.
        String encryptedValue = (String)getSchemaConfig(schema, name);
        if (null != encryptedValue) {
            return decrypt(encryptedValue);
        } else {
            return null;
        }
    }
    
    /**
     * Get the Attributes<String, Object> object that is used to configure 
     * the Connector.
     */
    public Attributes<String, Object> getAttributes() {
        return _config;
    }

    /**
     * Set the configuration Attributes<String, Object> to use when calling getAttribute.
     *
     * @param attributes The configuration attributes to be set.
     */
    @SuppressWarnings("unchecked")
    public void setAttributes(Attributes<String, Object> attributes) {
        // The configuration is held in a new Attributes instance built from the argument, not in
        // the argument itself.
        _config = new Attributes(attributes);
    }

    /**
     * Set the connector services that can be called to interact with
     * IdentityIQ to access IIQ's shared resources: persistence, LCM, etc.
     *
     * @param connServices The connector services available from IIQ.
     */
    public void setConnectorServices(ConnectorServices connServices) {
        _connectorServices = connServices;
    }

    /**
     * Return the connector services set on this instance. These can be called
     * to interact with IdentityIQ to access IIQ's shared resources: persistence, LCM, etc.
     */
    public ConnectorServices getConnectorServices() {
        return _connectorServices;
    }

    /**
     * @ignore
     * Helper method to decrypt the given string using the
     * ConnectorServices decrypt method.
     *
     * @param src The encrypted string.
     *
     * @return The decrypted result.
     *
     * @throws GeneralException If connector services are not set.
     *
     */
    @Deprecated @Untraced
    private String decrypt(String src) throws GeneralException
    {
        // Any failure from the underlying decrypt is wrapped in a GeneralException with the
        // original as its cause.
        if (null == _connectorServices)
        {
            throw new GeneralException("ConnectorServices is null.");
        }
        else
        {
            try
            {
                return _connectorServices.decrypt(src);
            }
            catch (Exception e)
            {
                throw new GeneralException(e);
            }
        }
    }

    /**
     * @ignore
     * Helper method to decrypt the given string using the ConnectorServices decrypt method.
     *
     * @param src The encrypted string.
     *
     * @return The decrypted result.
     *
     * @throws ConnectorException If connector services are not set.
     *
     */
    @Deprecated @Untraced
    private String decryptAttr(String src) throws ConnectorException
    {
        // Same as decrypt, but failures become ConnectorException carrying the original message
        // and cause.
        if (null == _connectorServices)
        {
            throw new ConnectorException("ConnectorServices is null.");
        }
        else
        {
            try
            {
                return _connectorServices.decrypt(src);
            }
            catch (Exception e)
            {
                throw new ConnectorException(e.getMessage() , null, e);
            }
        }
    }

    /**
     * Coerces a given value to the type based on the attributes defined type property.
     * <p>
     * If no type is defined for the AttributeDefinion a RuntimeException will be thrown.
     * </p>
     *
     * @param def The AttributeDefinition that describes the attribute.
     * @param value  The value of the generic object to coerce.
     * @return The object with the value that was coerced.
     */
    public static Object coerceValue(AttributeDefinition def, Object value) {

        // Null values return before the type check, so a definition without a type is rejected
        // only for non-null values.
        if (null == value) {
            return null;
        }

        Object coercedValue = null;
        String type = def.getType();

        if ((null == type)) {
            throw new RuntimeException("Schema attribute["
                    + def.getInternalOrName()
                    + "] does not have a type defined.");
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Attribute [" + def.getInternalOrName()
                        + "] type == " + type);
            }
        }

        // Permission attributes return here, before validateType, which would otherwise reject
        // "permission" as an unknown type.
        if (def.getType().compareTo("permission") == 0) {
            return value;
        }

        // An unknown declared type or a failed conversion is rethrown as an unchecked
        // RuntimeException wrapping the CoersionException.
        try {
            validateType(def);

            coercedValue = value;
            if (value instanceof java.lang.String) {
                java.lang.String valueStr = (java.lang.String) value;
                coercedValue = coerceStringValue(def, valueStr);

            } else if (value instanceof java.lang.Integer) {
                java.lang.Integer valueInt = (java.lang.Integer) value;
                coercedValue = coerceIntegerValue(def, valueInt);

            } else if (value instanceof java.lang.Short) {
                java.lang.Short valueShort = (java.lang.Short) value;
                // Short, BigDecimal and Float are narrowed to int and then follow the integer
                // rules. Fractions are truncated, so BigDecimal 3.9 and Float 3.9f both become 3.
                // Values beyond the int range are not rejected: BigDecimal keeps the low 32 bits
                // and Float saturates at the int limits.
                coercedValue = coerceIntegerValue(def, (int)valueShort);
            } else if (value instanceof java.math.BigDecimal) {
                java.math.BigDecimal valueBD = (java.math.BigDecimal) value;
                coercedValue = coerceIntegerValue(def, valueBD.intValue());
            } else if (value instanceof java.lang.Float) {
                java.lang.Float valueFloat = (java.lang.Float) value;
                coercedValue = coerceIntegerValue(def, valueFloat.intValue());
            } else if (value instanceof java.lang.Long) {
                java.lang.Long valueLong = (java.lang.Long) value;
                coercedValue = coerceLongValue(def, valueLong);
            } else if (value instanceof java.lang.Double) {
                java.lang.Double valueDouble = (java.lang.Double) value;
                // Double is truncated to a long, so 2.9 becomes 2, and then follows the long
                // rules.
                coercedValue = coerceLongValue(def, valueDouble.longValue());

            } else if (value instanceof java.lang.Boolean) {
                java.lang.Boolean valueBoolean = (java.lang.Boolean) value;
                coercedValue = coerceBooleanValue(def, valueBoolean);

            } else if (value instanceof java.util.Date) {
                java.util.Date valueDate = (java.util.Date) value;
                coercedValue = coerceDateValue(def, valueDate);

            } else if (value instanceof java.sql.Clob) {
                Clob valueClob = (Clob) value;
                coercedValue = coerceClobValue(def, valueClob);

            } else if (value instanceof branobex.object.Permission) {
                // we haven't quite figured this one out yet.
                // so just return value if it's this one.
                if (log.isErrorEnabled()) {
                    log.error("Attribute ["
                            + def.getInternalOrName()
                            + "] had a value of Permission object encountered. Ignoring coercion.");
                }

            } else if (("string".compareTo(type) == 0) ||
            (    // Can convert to string if string is needed.
            (type.compareTo("secret") == 0))) {
                // Reached only for Java types with no dedicated branch. For string and secret
                // attributes, the value's toString is used.
                coercedValue = value.toString();
                if (log.isDebugEnabled()) {
                    log.debug("The attribute ["
                            + def.getInternalOrName()
                            + "] value does not have an explicit coercing method. Java type ["
                            + value.getClass()
                            + "] was coerced to a string using the object toString method.");
                }
            } else {
                // Any other combination keeps the original value unchanged.
                if (log.isWarnEnabled()) {
                    log.warn("Unable to coerce attribute ["
                            + def.getInternalOrName()
                            + "] because the attribute's value was an unsupported java type ["
                            + value.getClass() + "]. Original Value will be maintained.");
                }
            }

            return coercedValue;
        } catch (CoersionException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Coerce the string value.
     *
     * @param def The AttributeDefinition that describes the attribute
     */
    private static Object coerceStringValue(
        AttributeDefinition def,
        String valueStr)  throws CoersionException {

        // A string that Util.getString maps to null yields null whatever the declared type.
        if (Util.getString(valueStr) == null) {
            return null;
        }

        Object coercedValue = null;
        String type = def.getType();

        if (("string".compareTo(type) == 0) ||
            (type.compareTo("secret") == 0)) {
            coercedValue = Util.getString(valueStr);
        } else if ("int".compareTo(type) == 0) {
            try {
                // Plain decimal integers only: "42" becomes 42, while "42.0" or "4e1" raise
                // CoersionException.
                int i = Integer.parseInt(valueStr);
                coercedValue = new Integer(i);
            } catch (NumberFormatException e) {
                throw new CoersionException(
                    "Unable to coerce attribute ["
                    + def.getInternalOrName()
                    + "] to an integer. Value == " + valueStr);
            }
        } else if ("long".compareTo(type) == 0) {
            try {
                long l = Long.parseLong(valueStr);
                coercedValue = new Long(l);
            } catch (NumberFormatException e) {
                throw new CoersionException(
                    "Unable to coerce attribute ["
                    + def.getInternalOrName()
                    + "] to an long . Value == " + valueStr);
            }
        } else if ("boolean".compareTo(type) == 0) {
            try {
                // Strings longer than one character are true only for "true" in any letter case,
                // so "yes" and "on" are false.
                boolean b = false;

                // a single character is true only for '1' or 'Y'
                if (valueStr.length() == 1) {
                    // A single character is true only for "1", "y" or "Y", so "T" and "0" are
                    // false.
                    if ((valueStr.compareTo("1") == 0) 
                        || (valueStr.compareToIgnoreCase("Y") == 0)) {
                        b = true;
                    }
                } else {
                    // If it's anything 'negative' that case it'd just get false.
                    b = Boolean.parseBoolean(valueStr);
                }
                coercedValue = new Boolean(b);
            } catch (Exception ex) {
                throw new CoersionException(
                    "Unable to coerce attribute ["
                    + def.getInternalOrName()
                    + "] to an boolean. Value == " + valueStr);
            }
        } else if ("date".compareTo(type) == 0) {
            if (valueStr != null) {
                try {
                    try{
                        // A string of digits is taken as milliseconds since the epoch, so "0" is
                        // 1970-01-01T00:00:00Z. Anything else goes to Util.stringToDate, and a
                        // failure there raises CoersionException.
                        long timestamp = Long.parseLong(valueStr);
                        coercedValue = new Date(timestamp);
                    } catch(Exception ex){
                        // Date format not simple long value
                        coercedValue = Util.stringToDate(valueStr);
                    }
                } catch (Exception ex) {
                    throw new CoersionException(
                        "Unable to coerce attribute ["
                        + def.getInternalOrName()
                        + "] to a date. Value == " + valueStr);
                }
            }
        }

        return coercedValue;
    }
    /**
     * Coerce the integer value.
     */
    private static Object coerceIntegerValue(
        AttributeDefinition def,
        Integer valueInt) throws CoersionException {

        // For boolean targets only 0 and 1 are accepted; 2 raises CoersionException.
        String type = def.getType();

        Object coercedValue = null;
        if (("string".compareTo(type) == 0) ||
                (type.compareTo("secret") == 0)) {
            coercedValue = valueInt.toString();
        } else if ("int".compareTo(type) == 0) {
            coercedValue = valueInt;
        } else if ("long".compareTo(type) == 0) {
            coercedValue = new Long(valueInt.longValue());
        } else if ("boolean".compareTo(type) == 0) {
            if (valueInt.intValue() == 0) {
                coercedValue = new Boolean(false);

            } else if (valueInt.intValue() == 1) {
                coercedValue = new Boolean(true);
            } else {
                throw new CoersionException(
                    "Unable to coerce attribute ["
                    + def.getInternalOrName()
                    + "] to an boolean. Value == " + valueInt);
            }
        }
        return coercedValue;
    }     
    /**
     * Same rules as for integers, plus date targets. An int target rejects values above
     * Integer.MAX_VALUE, such as 3000000000.
     */
    private static Object coerceLongValue(
        AttributeDefinition def,
        Long valueLong) throws CoersionException {

        String type = def.getType();
        Object coercedValue = null;
        
        if (("string".compareTo(type) == 0) ||
            (type.compareTo("secret") == 0 )) {
            coercedValue = valueLong.toString();
        } else if ("int".compareTo(type) == 0) {
            long l = valueLong;
            if (l > Integer.MAX_VALUE) {
                throw new CoersionException(
                    "Unable to coerce attribute ["
                    + def.getInternalOrName()
                    + "] to an integer because its value is greater then Integer.MAX_VALUE. "
                    + "Should this attribute be a type long? Value == "
                    + valueLong);
            } else {
                coercedValue = valueLong.intValue();
            }
        } else if ("long".compareTo(type) == 0) {
            coercedValue = valueLong;
        } else if ("boolean".compareTo(type) == 0) {
            if (valueLong.longValue() == 0) {
                coercedValue = new Boolean(false);

            } else if (valueLong.longValue() == 1) {
                coercedValue = new Boolean(true);
            } else {
                throw new CoersionException(
                    "Unable to coerce attribute ["
                    + def.getInternalOrName()
                    + "] to an boolean. Value == " + valueLong);
            }
        } else if("date".compareTo(type) == 0 ) {
            if (valueLong != null) {
                try {
                    // The long is taken as milliseconds since the epoch.
                    long timestamp = valueLong;
                    coercedValue = new Date(timestamp);
                } catch (Exception ex) {
                    throw new CoersionException(
                        "Unable to coerce attribute ["
                        + def.getInternalOrName()
                        + "] to an Date. Value == " + valueLong.toString());
                }
            }
        }
        return coercedValue;
    }  
    /**
     * For int and long targets, true maps to 1 or 1L and false to 0 or 0L. A string target gives
     * "true" or "false".
     */
    private static Object coerceBooleanValue(
        AttributeDefinition def,
        Boolean valueBoolean) {

        Object coercedValue = null;
        String type = def.getType();
        
        if (("string".compareTo(type) == 0) ||
            (type.compareTo("secret") == 0)) {
            coercedValue = valueBoolean.toString();
        } else if ("int".compareTo(type) == 0) {
            boolean v = valueBoolean;
            if (v == true) {
                coercedValue = new Integer(1);
            } else {
                coercedValue = new Integer(0);
            }

        } else if ("long".compareTo(type) == 0) {
            boolean v = valueBoolean;
            if (v == true) {
                coercedValue = new Long(1);
            } else {
                coercedValue = new Long(0);
            }
        } else if ("boolean".compareTo(type) == 0) {
            coercedValue = valueBoolean;
        }
        return coercedValue;
    }  
    /**
     * A long target gets epoch milliseconds and a string target uses Util.dateToString. Boolean
     * and int targets are rejected.
     */
    private static Object coerceDateValue(
        AttributeDefinition def,
        Date valueDate)  throws CoersionException {

        Object coercedValue = null;
        String type = def.getType();

        if (("string".compareTo(type) == 0) ||
            (type.compareTo("secret") == 0)) {
            coercedValue = Util.dateToString(valueDate);
        } else if ("long".compareTo(type) == 0) {

            coercedValue = valueDate.getTime();
        } else if ("boolean".compareTo(type) == 0) {
            throw new CoersionException(
                "Unable to coerce attribute ["
                + def.getInternalOrName()
                + "] to an boolean because its value is a date.");
        } else if ("int".compareTo(type) == 0) {
            throw new CoersionException(
                "Unable to coerce attribute ["
                + def.getInternalOrName()
                + "] to an integer because its value is a date.");
        }

        return coercedValue;
    }
    /**
     * Coerce a Clob value.
     *
     * @param def  The AttributeDefinition for this parameter.
     * @param clob The java.sql.Clob value to coerce.
     *
     * @return the string version of the larger Clob value.
     */
    private static Object coerceClobValue(
        AttributeDefinition def,
        Clob clob) throws CoersionException {
        Object coercedValue = null;
        String type = def.getType();

        // clob can only be converted to a string.
        if (("string".compareTo(type) == 0) ||
            (type.compareTo("secret") == 0)) {
            if (clob != null) {
                // Clob can only be converted to a string.
                StringBuffer strOut = new StringBuffer();

                // We have a clob. Get a character stream of it and read
                // the stream, appending to the string buffer.

                BufferedReader reader = null;
                // readLine strips line terminators, and a '\n' is appended after every line
                // including the last, so content "a\r\nb" becomes "a\nb\n".
                try {
                    reader = new BufferedReader(clob.getCharacterStream());
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        strOut.append(line);
                        strOut.append('\n');
                    }
                    String strVal = strOut.toString();
                    // A result that Util.getString maps to null leaves the coerced value null.
                    if (Util.getString(strVal)!= null) {
                        coercedValue = strVal;
                    }

                } catch (Exception e) {
                    throw new CoersionException(
                        "Unable to coerce clob attribute ["
                        + def.getInternalOrName() + "] to  a string." + e.toString());
                } finally {
                    // Close failures are only logged, so they never replace the read result or the
                    // read error.
                    if (reader!=null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            if (log.isWarnEnabled()) {
                                    log.warn("Error closing clob reader. " + e.getMessage(), e);
                            }    
                        }
                        reader = null;
                    }
                }
            }
        } else {
            // Any non-string target is rejected, even when the clob is null.
            throw new CoersionException(
                "Unable to coerce attribute ["
                + def.getInternalOrName()
                + "] to +[" +  type + "] because its value is a clob and can only be coerced into a string.");
        }
        return coercedValue;
    } 
    /**
     * Validate the type of the attribute definition.
     * <p>
     * TypeDefinition attribute defines the type.
     * </p>
     * @param def The AttributeDefinition that describes the attribute
     */
    private static void validateType(AttributeDefinition def) throws CoersionException {

        String type = def.getType();

        // These are the only accepted types; "permission" is handled before this check in
        // coerceValue.
        if (("string".compareTo(type) == 0) ||
            (type.compareTo("secret") == 0) ||
            ("int".compareTo(type) == 0) ||
            ("long".compareTo(type) == 0) ||
            ("boolean".compareTo(type) == 0) ||
            ("date".compareTo(type) == 0)) {

        } else {
            throw new CoersionException(
                "Unable to coerce attribute ["
                + def.getInternalOrName()
                + "] because the  its defined with an unknown type ["
                + type + "].");
        }
    }

    public static List buildList(Object value) {
        // Wraps a single value in a one-element mutable list. Null gives null, not an empty list.
        if (value == null) return null;

        ArrayList list = new ArrayList();
        list.add(value);
        return list;
    }

    public static List<String> buildStringList(String string) {
        return buildStringList(string, false);
    }

    @SuppressWarnings("unchecked")
    public static List<String> buildStringList(String string, boolean csv){
        ArrayList<String> list = new ArrayList<String>();
        if (string != null){
            if (csv) {
                // Only strings containing a comma are parsed, so "a, b" becomes ["a", "b"] with
                // trimmed values, while "a" is added as it is, untrimmed.
                if (string.contains(",")){
                    list = parseCSV(string);
                } else {
                    // there's no comma in csv string, lets just add the one element
                    list.add(string);
                }
            } else {
                list.add(string);
            }
        }
        // Callers receive null instead of an empty list, including for null input.
        return (Util.size(list)> 0) ? list : null;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<String> parseCSV(String csv){
        ArrayList<String> list = null;
        try {
            RFC4180LineParser parser = new RFC4180LineParser(',');
            parser.setTrimValues(true);
            list = parser.parseLine(csv);
        } catch (branobex.tools.GeneralException e){
            if (log.isWarnEnabled()){
                log.warn("problem building list from csv " + e.getMessage(), e);
            }
        }
        return list;
    }

    /**
     * Run a Rule in the context of IdentityIQ. This uses the set ExtendedConnectorServices
     * to do the rule execution.
     *
     * @ignore
     * This method throws a GeneralException because that is what is returned by the underlying
     * ExtendedConnectorServices.
     *
     * @param rule The Rule object to run.
     * @param ruleContext The context for the Rule.
     *
     * @return The result of running the Rule.
     *
     * @throws GeneralException If scoped services have not been set or if anything goes
     *                          wrong while running the Rule.
     */
    @Deprecated
    public Object runRule(Rule rule, Map<String,Object> ruleContext) throws GeneralException {
        // Running a Rule object needs ExtendedConnectorServices; plain ConnectorServices is
        // rejected with GeneralException.
        if ( null == _connectorServices ) {
            throw new GeneralException( "ConnectorServices is null." );
        }
        else if (_connectorServices instanceof ExtendedConnectorServices) {
            ExtendedConnectorServices extConServices = (ExtendedConnectorServices) _connectorServices;
            try {
                return extConServices.runRule(rule, ruleContext);
            }
            catch ( Exception e ) {
                throw new GeneralException(e);
            }
        }
        else {
            throw new GeneralException( "ExtendedConnectorServices is not set.");
        }
    }

    /**
     * Run a Rule in the context of IdentityIQ. This uses the set ConnectorServices
     * to do the rule execution.
     *
     * @ignore
     * This method throws a GeneralException because that is what is returned by the underlying
     * ConnectorServices.
     *
     * @param ruleName The String name of a rule object to run.
     * @param ruleContext The context for the Rule.
     *
     * @return The result of running the Rule.
     *
     * @throws GeneralException If scoped services have not been set or if anything goes
     *                          wrong while running the Rule.
     */
    @Deprecated
    public Object runRule(String ruleName, Map<String,Object> ruleContext) throws GeneralException {
        // Works with any ConnectorServices; any failure is wrapped in GeneralException.
        if ( null == _connectorServices ) {
            throw new GeneralException( "ConnectorServices is null." );
        }
        else {
            try {
                return _connectorServices.runRule(ruleName, ruleContext);
            }
            catch ( Exception e ) {
                throw new GeneralException(e);
            }
        }
    }

    /**
     * Returns the string xml representation of the object that is passed in.
     * Note: Do NOT use this.  Use {@link branobex.tools.xml.AbstractXmlObject#toXml()} or
     * {@link branobex.tools.xml.XMLObjectFactory.#toXml()}
     *
     * @param obj An object that extends branobex.object.BranoBexObject.
     *
     * @return The string xml representation of the object that is passed in.
     */
    public String toXml(AbstractXmlObject obj) {
        String str = null;
        // Serialization errors are swallowed and logged at debug level, so null means either null
        // input or a failure.
        try {
            if (obj != null) {
                str = obj.toXml();
            }
        } catch (GeneralException  e) {
            if (log.isDebugEnabled()) {
                log.debug("Trying to xmlize an object caused an exception. Ignoring."
                    + e.getMessage());
            }
        }
        return str;
    }

    /**
     * Returns the string xml representation of the object that is passed in.
     * This is necessary because java doesn't seem to detect if an object is a 
     * Map or not so I'm explcitly just overloading the toXml method here.
     *
     * Note: Do NOT use this.  Use {@link branobex.tools.xml.AbstractXmlObject#toXml()} or
     * {@link branobex.tools.xml.XMLObjectFactory.#toXml()}
     *
     * @param map An object that is a java.util.Map.
     * @return The string xml representation of the object that is passed in.
     */
    public String toXml(Map map) {
        String str = null;
        // Same as the object variant, but any Exception is swallowed, not only GeneralException.
        try {
            if (map != null) {
                str = XMLObjectFactory.getInstance().toXml(map);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Trying to xmlize an object caused an exception. Ignoring."
                    + e.getMessage());
            }
        }
        return str;
    }
}
