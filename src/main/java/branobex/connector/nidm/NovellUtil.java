/*
 * Static helpers for a directory connector. They turn loosely typed map values into lists, cut
 * text out of XML and distinguished names, map attribute names by the application's version, and
 * copy typed values from the vdx Attribute beans into a plain map. convert and getValueAsList work
 * together in convertValueToList, which first turns a value into a list and then maps each
 * element. getAttributeName keeps its version mappings in two static fields that are filled on
 * first use and then shared by every later call. examineAttributeData reads an Attribute's type
 * and then the matching typed array, so the type must agree with the array that is filled.
 */
package branobex.connector.nidm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.nidm.vdx.Attribute;
import branobex.connector.nidm.vdx.AttributeType;
import branobex.connector.nidm.vdx.BooleanArray;
import branobex.connector.nidm.vdx.ByteArrayArray;
import branobex.connector.nidm.vdx.IntegerArray;
import branobex.connector.nidm.vdx.StringArray;
import branobex.object.Application;

@Deprecated
public final class NovellUtil 
{
	/**
	 * Shared logger; examineAttributeData checks isDebugEnabled before each debug line, so the
	 * string concatenation is skipped when debug logging is off.
	 */
	private static Log _log = LogFactory.getLog(NovellUtil.class);
	
	/**
	 * Private constructor: the class holds only static members and is not instantiated.
	 */
	private NovellUtil()
	{
	}
	
    /**
     * Single-method mapping that convert and convertValueToList apply to each element to turn a
     * value of one type into another.
     */
    public interface IConverter<T1, T2>
    {
        T2 convert(T1 t1);
    }
	
    public static <T1, T2> List<T2> convert(List<T1> list1, IConverter<T1, T2> converter)
    {
        // The result is presized to the input and keeps its order; a null list1 throws
        // NullPointerException here, and whatever the converter returns, null included, is added
        // as it is.
        List<T2> list2 = new ArrayList<T2>(list1.size());
        for (T1 t1 : list1)
        {
            T2 t2 = converter.convert(t1);
            list2.add(t2);
        }
        return list2;
    }    
    
	public static String getStringProperty(Map map, String key, String defaultValue, boolean throwEx)
	{
		// Presence is tested with containsKey, so a key mapped to null returns null rather than
		// defaultValue; a value that is not a String fails the cast with ClassCastException.
		if ( !map.containsKey(key) )
        {
            if ( throwEx )
            {
                throw new IllegalArgumentException("key: " + key + " not found");
            }
            return defaultValue;
        }
		else
		{
			return (String) map.get(key);
		}
	}
	
	public static String getTagValue(String tagName, String xml)
	{
		final String start = "<" + tagName +">";
		final String end = "</" + tagName +">";
		// Only the first element with this exact tag text is found, and the opening tag must carry
		// no attributes: for tag cn, '<cn>admin</cn>' gives 'admin' while '<cn id="1">admin</cn>'
		// gives null.
		return getValueInBetween(start, end, xml);
	}
	
	/**
	 * Returns value in between strings in the input xml. If the values are found then it will return the substring else NULL is returned.
	 * 
	 * @param start
	 * @param end
	 * @param xml
	 * @return
	 */
	public static String getValueInBetween(String start, String end, String xml)
	{
		int startIndex = xml.indexOf(start);
		if ( startIndex == -1 )
		{
			return null;
		}
		// The end marker is searched only after the whole start marker, so an end that appears
		// earlier is ignored; with start '[' and end ']', the text 'a]b[c]' gives 'c'.
		int endIndex = xml.indexOf(end, startIndex + start.length());
		if ( endIndex == -1 )
		{
			return null;
		}
		return xml.substring(startIndex+start.length(), endIndex);		
	}
	
	
	/**
	 * Given a distinguished name, tries to get the text between "cn=" and the
	 * first comma out of this DN.  If that can't be parsed, returns the full DN.
	 * 
	 * @param dn DN string to parse.
	 * @return value of CN attribute or full dn, if CN from DN couldn't be parsed.
	 */
	public static String parseDnForName(String dn)
	{
		// try to parse out the CN= attribute from this dn
		try
		{
			String low = dn.toLowerCase();
			
			// Matching runs on a lower-cased copy so CN= and cn= both match, but the result is cut
			// from the original dn with the same indexes and keeps its case; for
			// 'CN=Admin,OU=Staff' cnPos is 0, commaPos is 8 and the result is 'Admin'.
			int cnPos = low.indexOf("cn=");
			if ( cnPos == -1 )
			{
				return dn;
			}
			// This is the first comma in the whole dn, not the first after cn=; with no comma
			// commaPos is -1, and if a comma comes before cn= the end lies before the start, so in
			// both cases substring throws and the catch returns the full dn.
			int commaPos = low.indexOf(",");
			return dn.substring(cnPos + "cn=".length(), commaPos);
		}
		catch (Exception ex)
		{
			_log.error("Could not parse dn: " + dn, ex);
			// fall here on any error and just return the full DN
			return dn;
		}		
	}

	/**
	 * Normalises value to a list of type1 through getValueAsList, then maps each element with
	 * converter into a new list.
	 */
	public static <T1, T2> List<T2> convertValueToList(Object value, Class<T1> type1, IConverter<T1, T2> converter)
	{
		return convert( getValueAsList(value, type1), converter);
	}
	
	public static <T> List<T> getValueAsList(Object value, Class<T> type)
	{
		// A null value gives a new empty list, so callers can iterate without a null check.
		if ( value == null )
		{
			return new ArrayList<T>();
		}
		if ( value instanceof List )
		{
			// A List is returned as it is, with an unchecked cast: its elements are not tested
			// against type, so a wrong element shows up later as ClassCastException, for example
			// inside a converter.
			return (List<T>) value;
		}
		// A single value of type or a subtype is wrapped in a new one-element list; anything else,
		// such as an Integer when type is String, throws IllegalArgumentException.
		if ( type.isAssignableFrom(value.getClass()) )
		{
			List<T> values = new ArrayList<T>();
			values.add((T)value);
			return values;
		}
		throw new IllegalArgumentException("type problem: " + value);
	}
	
	/**
	 * Cached name mappings for version 3 and version 4 applications, loaded from the application
	 * attributes named '3.0' and '4.0'. They are static and set only while still null, so the
	 * first mapping loaded serves every later call, whatever Application is passed.
	 */
	private static Map<String, String> attributeMapping3 = null;
	private static Map<String, String> attributeMapping4 = null;
	static String getAttributeName(String origAttrName, String defaultValue, Application app)
	{
		// lookup the new attribute name from the app definition...
		String newAttrName = "";
		String version = app.getStringAttributeValue("version");
		// A missing version counts as version 3; a version starting with neither 3 nor 4 leaves
		// newAttrName empty, so defaultValue is returned.
		if ( version == null || version.startsWith("3") )
		{
			if ( attributeMapping3 == null )
			{
				// If the application has no such attribute the field stays null and the load is
				// tried again on the next call.
				attributeMapping3 = (Map<String, String>)app.getAttributeValue("3.0");
			}
			if ( attributeMapping3 != null )
			{
				newAttrName = attributeMapping3.get(origAttrName);
			}
		}
		else if ( version.startsWith("4") )
		{
			if ( attributeMapping4 == null )
			{
				attributeMapping4 = (Map<String, String>)app.getAttributeValue("4.0");
			}
			if ( attributeMapping4 != null )
			{
				newAttrName = attributeMapping4.get(origAttrName);
			}
		}
		// A missing entry (null) and an empty one both fall back to defaultValue; for example
		// version '4.2' with a 4.0 mapping that lacks origAttrName returns defaultValue.
		if ( newAttrName == null || "".equals(newAttrName))
		{
			return defaultValue;
		}
		return newAttrName;
	}
	
	
	/**
	 * Copies the values of one Attribute into entryMap under _attributeName. One value is stored
	 * as itself (String, Boolean, Integer or byte[]), several as a List, and a zero-length array
	 * as an empty List. A null value array adds nothing. String and DN share one branch; other
	 * types, such as Time or LocalizedString, add nothing, and the dates are never read.
	 */
	static void examineAttributeData(Attribute _attribute, String _attributeName, Map<String, Object> entryMap) throws Exception
	{
		try {
                	AttributeType type = _attribute.getType();
                	if(_log.isDebugEnabled())
                		_log.debug("Attribute type : "+type);
                	// Dispatch is on the type's text value; a null type, or a null typed array in
                	// the matching branch, throws NullPointerException, which the catch logs and
                	// rethrows.
                	if(type.getValue().compareTo("String") == 0 || type.getValue().compareTo("DN") == 0) {
                		StringArray dataArray  = _attribute.getStrings();
    					String[] stringData = dataArray.getString();
    					if(stringData == null) {
    						if(_log.isDebugEnabled())
    							_log.debug(_attributeName+" attribute : null because no attribute value exists.");
    						return;
    					}
    					if(stringData.length == 1) {
    						entryMap.put(_attributeName, stringData[0]);	
    						if(_log.isDebugEnabled())
    							_log.debug(_attributeName+" attribute : "+stringData[0]);	
    						return;
    					}
    					else {
    						List<String> values = new ArrayList();
    						for(int strIndex = 0; strIndex < stringData.length; strIndex++) {
    							values.add(stringData[strIndex]); 
    							if(_log.isDebugEnabled())
        							_log.debug(_attributeName+" attribute : "+stringData[strIndex]);
    						}
    						entryMap.put(_attributeName, values);
    						return;
    					}
                	}
                	else if(type.getValue().compareTo("Boolean") == 0) {
                		BooleanArray boolArray  = _attribute.getBooleans();
    					boolean[] booleanData = boolArray.getBoolean();
    					if(booleanData == null) {
    						if(_log.isDebugEnabled())
    							_log.debug(_attributeName+" attribute : null because no attribute value exists.");
    						return;
    					}
    					if(booleanData.length == 1) {
    						// Single boolean and int values are autoboxed to Boolean and Integer
    						// before they go into the map, and list elements are boxed the same
    						// way.
    						entryMap.put(_attributeName, booleanData[0]);	
    						if(_log.isDebugEnabled())
    							_log.debug(_attributeName+" attribute : "+booleanData[0]);	
    						return;
    					}
    					else {
    						List<Object> values = new ArrayList();
    						for(int strIndex = 0; strIndex < booleanData.length; strIndex++) {
    							values.add(booleanData[strIndex]); 
    							if(_log.isDebugEnabled())
        							_log.debug(_attributeName+" attribute : "+booleanData[strIndex]);
    						}
    						entryMap.put(_attributeName, values);
    						return;
    					}
                	}
                	else if(type.getValue().compareTo("Integer") == 0) {
                		IntegerArray intArray  = _attribute.getIntegers();
    					int[] intData = intArray.getInt();
    					if(intData == null) {
    						if(_log.isDebugEnabled())
    							_log.debug(_attributeName+" attribute : null because no attribute value exists.");
    						return;
    					}
    					if(intData.length == 1) {
    						entryMap.put(_attributeName, intData[0]);	
    						if(_log.isDebugEnabled())
    							_log.debug(_attributeName+" attribute : "+intData[0]);	
    						return;
    					}
    					else {
    						List<Object> values = new ArrayList();
    						for(int strIndex = 0; strIndex < intData.length; strIndex++) {
    							values.add(intData[strIndex]); 
    							if(_log.isDebugEnabled())
        							_log.debug(_attributeName+" attribute : "+intData[strIndex]);
    						}
    						entryMap.put(_attributeName, values);
    						return;
    					}
                	}
                	else if(type.getValue().compareTo("Binary") == 0) {
                		ByteArrayArray byteArray  = _attribute.getBinaries();
    					byte[][] byteData = byteArray.getBase64Binary();
    					
    					if(byteData != null) {
        					if(byteData.length == 1) {
        						// A single binary value is stored as its raw byte[], several
        						// as a List of their raw byte[].
        						entryMap.put(_attributeName, byteData[0]);	
        						if(_log.isDebugEnabled())
        							_log.debug(_attributeName+" attribute : "+byteData[0]);	
        						return;
        					}
        					else {
        						List<Object> values = new ArrayList();
        						for(int byteIndex = 0; byteIndex < byteData.length; byteIndex++) {
        							values.add(byteData[byteIndex]); 
        							if(_log.isDebugEnabled())
        								_log.debug(_attributeName+" attribute : "+new String(byteData[byteIndex]));
        						}
        						entryMap.put(_attributeName, values);
        						return;
        					}
    					}
    					else {
    						if(_log.isDebugEnabled())
    							_log.debug(_attributeName+" attribute : null because no attribute value exists.");
    						return;
    					}
                	}
                	
                    
            	}
            	catch(Exception e) {
            		// The exception is logged here and then rethrown unchanged, so callers still
            		// see the original exception.
            		_log.error("Exception in examineAttributeData ",e);
            		throw e;
            	}
	}
	
}
