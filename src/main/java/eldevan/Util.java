package eldevan;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most methods forward unchanged to connector.common.Util, so their behavior is defined there.
 * Only getMapFromItemsList and addQuote hold logic of their own.
 */
public class Util {
		
	/** 
	 * Converts a String into an Integer.
	 */
	@Deprecated
	public static int atoi(String s) {
		return connector.common.Util.atoi(s);
	}
	
	/**
	 * Converts any object into an Integer.
	 */
	@Deprecated
	public static int otoi(Object o) {
		return connector.common.Util.otoi(o);
	}
	
	/**
	 * Converts an int into a String.
	 */
	@Deprecated
	public static String itoa(int i) { 
		return connector.common.Util.itoa(i);
	}
	
	/**
	 * Converts an object into a boolean.
	 */
	@Deprecated
	public static boolean otob(Object o) {
		return connector.common.Util.otob(o);
	}

	/**
	 * Converts an object into a string.
	 */
	@Deprecated
	public static String otos(Object o) {
		return connector.common.Util.otos(o);
	}
	
	/**
	 * Returns a Map of name value pairs from the List of Item, skipping null values.
	 */
	public static Map<String,Object> getMapFromItemsList(List<Item> items ){
		// A HashMap, so entries do not keep the order of the item list.
		Map<String,Object> attrMap = new HashMap<String,Object>();
		String name;
		Object value;				
		// A null items list throws NullPointerException here.
		for(Item item:items){
			name = item.getName();
			value = item.getValue();
			// Items with a null value are left out, so their key is absent rather than mapped to
			// null. When names repeat, the last non-null value wins, and a later null does not
			// remove an earlier value.
			if(value != null){
				attrMap.put(name, value);
			}
		}
		return attrMap;
	}
    /**
     * Looks up a value in the map by name.
     */
	@Deprecated
    public static Object getValueFromMap(Map attrs, String name) {
    	return connector.common.Util.getValueFromMap(attrs, name);
    }

	/**
	 * @deprecated Use {@link connector.common.Util#csvToList} instead.
	 */
	@Deprecated
	public static List<String> csvToList(String src) {
		return connector.common.Util.csvToList(src);
	}

	public static String listToCsv(List list) {
		return connector.common.Util.listToCsv(list);
	}
	
	@Deprecated
	public static String listToCsv(List list, boolean filterEmpty) {
		return connector.common.Util.listToCsv(list, filterEmpty);
	}
	
	@Deprecated
	public static String listToQuotedCsv(List list, Character quoteChar, boolean filterEmpty) {
		return connector.common.Util.listToQuotedCsv(list, quoteChar, filterEmpty);
	}
	
	@Deprecated
	public static String listToQuotedCsv(List list, Character quoteChar, boolean filterEmpty, boolean conditionallyQuote) {
		return connector.common.Util.listToQuotedCsv(list, quoteChar, filterEmpty, conditionallyQuote);
	}

	@Deprecated
	public static String listToQuotedCsv(List list, Character quoteChar, boolean filterEmpty, boolean conditionallyQuote, boolean conditionallyAddSpace) {
		return connector.common.Util.listToQuotedCsv(list, quoteChar, filterEmpty, conditionallyQuote, conditionallyAddSpace);
	}
	
	/**
	 * Decides whether a value gets quoted. With no quote character it never quotes, and in
	 * unconditional mode it always quotes. In conditional mode it quotes only when the value
	 * contains the quote character: with quote '"', a"b is quoted, ab is not, and a null value is
	 * not.
	 */
	private static boolean addQuote(Character quote, String value, boolean conditionallyQuote) {
		boolean addQuote = false;
		if(quote != null) {
	    	if(conditionallyQuote) {
				if((conditionallyQuote && value != null && value.contains(quote.toString()))) {
					addQuote = true;
				}
    		}
    		else addQuote = true;
		}
		return addQuote;
	}
	
	/**
	 * Returns true if the string is null or zero length.
	 */
	@Deprecated
	public static boolean isNullOrEmpty(String s) {
		// Same check as isEmpty(String) below; both forward to connector.common.Util.isEmpty.
		return connector.common.Util.isEmpty(s);
	} 

	/**
	 * Returns true if the string has a length. 
	 */
	@Deprecated
	public static boolean isNotNullOrEmpty(String s) {
		// Exact negation of isNullOrEmpty, so a null string gives false.
		return !connector.common.Util.isEmpty(s);
	}

	@Deprecated
	public static boolean isEmpty(Collection c) {
		return connector.common.Util.isEmpty(c);
	}

	@Deprecated
	public static boolean isEmpty(Iterator it) {
		return connector.common.Util.isEmpty(it); 
	}
	
	@Deprecated
	public static boolean isEmpty(Object[] a) {
		return connector.common.Util.isEmpty(a);
	}

	public static boolean isEmpty(Map map) {
		return connector.common.Util.isEmpty(map);
	}

    /**
     * Returns true if the given string is null or has a length of 0.
     */
    public static boolean isEmpty(String s) {
    	return connector.common.Util.isEmpty(s);
    }

	/**
	 * Returns the object as a List.
	 */
	@Deprecated
	public static List asList(Object o) {
		return connector.common.Util.asList(o);
	}

	@Deprecated
	public static String getString(String string) {
		return connector.common.Util.getString(string);
	}

	/*
	 * Converts the given string into a list of strings split on the delimiter.
	 */
	@Deprecated
    public static List<String> convertStringToList(String stringValue, String delimiter) {
		return connector.common.Util.convertStringToList(stringValue, delimiter);
    }

	/*
	 * Converts the given string into a set of strings split on the delimiter.
	 */
	@Deprecated
    public static Set<String> convertStringToSet(String stringValue, String delimiter){
		return connector.common.Util.convertStringToSet(stringValue, delimiter);
    }

    /** 
     * Replaces occurrences of charToReplace with stringToReplace in stringToBeReplaced.
     */
	@Deprecated
	public static String replaceCharacter(String charToReplace, String stringToReplace, String stringToBeReplaced){
		return connector.common.Util.replaceCharacter(charToReplace, stringToReplace, stringToBeReplaced);
	}
}
