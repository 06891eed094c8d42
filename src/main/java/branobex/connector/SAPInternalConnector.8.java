package branobex.connector;
import com.sap.conn.jco.JCoRecordField;
import java.util.HashMap;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.tools.Util;

/**
 * Fills SAP record fields from provisioning plan attribute requests, turning the readable labels
 * shown for some fields into the short codes written to the record.
 */
public class SAPInternalConnector extends AbstractConnector {

	private static Log log = LogFactory.getLog(SAPInternalConnector.class);
	
	/**
	 * The branch tests below compare the resolved name against this mapper's display names, so
	 * renaming a display name in SAPConnector changes which conversion applies.
	 */
	public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = SAPConnector.ATTRIBUTE_MAPPER;
	
	/**
	 * Builds an sap record structure from a usermap and a listiterator of provisioning plan attributes. 
	 * @param map the structure to populate defined as <String, RecordField> map.
	 * @param attrIterator a list iterator of AttributeRequests.
	 */
	public void buildStructureFromAttributeIterator(final HashMap<String, JCoRecordField> map, final ListIterator<ProvisioningPlan.AttributeRequest> attrIterator) {
		// An empty or null map returns at once without advancing the iterator, so the caller's
		// iterator is still unread afterwards; otherwise every remaining element is consumed.
		if (!Util.isEmpty(map)) {
			ProvisioningPlan.AttributeRequest attr = null;
			// Declared outside the loop and reused each pass, so every path through an iteration
			// has to assign it.
			JCoRecordField field = null;
			while (attrIterator.hasNext()) {
			    attr = attrIterator.next();
			    //The plan may contain null entries, so skip them.
			    if(null != attr){
			    	String name = attr.getName();
			    	// Use the display name if one is found, otherwise the attribute name
			    	String temp = resolveDisplayName(name);
			    	// Keys in the map must match the resolved display name when one exists, and
			    	// the raw attribute name only when none is found.
			    	if (Util.isNotNullOrEmpty(temp)) {
			    		name = temp;
			    	}
			    	// This attribute is written by setFieldValueForLic instead of the generic path
			    	// below, and is then also logged as skipped.
			    	if(name.equals("Contractual User Type ID")){
			    		setFieldValueForLic(map,attr);
			    		// Clearing the field keeps the previous iteration's field from being
			    		// overwritten with this attribute's value.
			    		field = null;
			    	}
			    	else{
			    		// A name with no matching field gives null, and the attribute is only
			    		// logged as skipped, not reported as an error.
			    		field = map.get(name);
			    	}
					
			    	if(field != null){
						String val = Util.otoa(attr.getValue());
						// A missing or empty value becomes an empty string, so the field is
						// cleared rather than left untouched.
						if(Util.isNullOrEmpty(val)){
							val = "";
						}
						if (val != null) {
							// Each branch below matches labels case-insensitively against the
							// whole string, not a prefix; a label with no match is written
							// unchanged. For example, "TRUE" becomes "X", but "yes" goes through
							// as "yes".
							if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("CODVN")) || name.equals(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG")) ){
								if(val.equalsIgnoreCase("true"))
									val = "X";
								else if(val.equalsIgnoreCase("false"))
									val = "";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"))){
								// Here "No" maps to "*", not to an empty string as in the flags
								// above.
								if(val.equalsIgnoreCase("No"))
									val = "*";
								else if(val.equalsIgnoreCase("Yes"))
									val = "X";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("COMM_TYPE"))){
								// For example, "E-Mail" becomes "INT" and "Sales call" becomes
								// "VIS"; other labels pass through as given.
								if(val.equalsIgnoreCase("E-Mail"))
									val = "INT";
								else if(val.equalsIgnoreCase("Fax"))
									val = "FAX";
								else if(val.equalsIgnoreCase("Pager/SMS"))
									val = "PAG";
								else if(val.equalsIgnoreCase("Post (letter)"))
									val = "LET";
								else if(val.equalsIgnoreCase("Printer"))
									val = "PRT";
								else if(val.equalsIgnoreCase("Remote Function Call"))
									val = "RFC";
								else if(val.equalsIgnoreCase("Remote Mail"))
									val = "RML";
								else if(val.equalsIgnoreCase("Sales call"))
									val = "VIS";
								else if(val.equalsIgnoreCase("Secure Store and Forward"))
									val = "SSF";
								else if(val.equalsIgnoreCase("Telephone"))
									val = "TEL";
								else if(val.equalsIgnoreCase("Telex"))
									val = "TLX";
								else if(val.equalsIgnoreCase("Teletex"))
									val = "TTX";
								else if(val.equalsIgnoreCase("URL (Homepage)"))
									val = "URI";
								else if(val.equalsIgnoreCase("X.400"))
									val = "X40";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("DATFM"))){
								// Codes run "1" to "9" and then "A" to "C". For example,
								// "YYYY-MM-DD" becomes "6".
								if(val.equalsIgnoreCase("DD.MM.YYYY"))
									val = "1";
								else if(val.equalsIgnoreCase("MM/DD/YYYY"))
									val = "2";
								else if(val.equalsIgnoreCase("MM-DD-YYYY"))
									val = "3";
								else if(val.equalsIgnoreCase("YYYY.MM.DD"))
									val = "4";
								else if(val.equalsIgnoreCase("YYYY/MM/DD"))
									val = "5";
								else if(val.equalsIgnoreCase("YYYY-MM-DD"))
									val = "6";
								else if(val.equalsIgnoreCase("GYY.MM.DD (Japanese Date)"))
									val = "7";
								else if(val.equalsIgnoreCase("GYY/MM/DD (Japanese Date)"))
									val = "8";
								else if(val.equalsIgnoreCase("GYY-MM-DD (Japanese Date)"))
									val = "9";
								else if(val.equalsIgnoreCase("YYYY/MM/DD (Islamic Date 1)"))
									val = "A";
								else if(val.equalsIgnoreCase("YYYY/MM/DD (Islamic Date 2)"))
									val = "B";
								else if(val.equalsIgnoreCase("YYYY/MM/DD (Iranian Date)"))
									val = "C";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"))){
								// Labels are compared as written, spaces and separators included,
								// so "1.234.567,89" gives "*" but "1234567,89" is passed through
								// unchanged.
								if(val.equalsIgnoreCase("1.234.567,89"))
									val = "*";
								else if(val.equalsIgnoreCase("1,234,567.89"))
									val = "X";
								else if(val.equalsIgnoreCase("1 234 567,89"))
									val = "Y";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGU")) || name.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"))){
								// The codes are case-sensitive even though the labels are not.
								// "Afrikaans" gives "a" while "Arabic" gives "A", so the codes
								// must not be upper-cased. The labels must match as spelled here.
								if(val.equalsIgnoreCase("Afrikaans"))
									val = "a";
								else if(val.equalsIgnoreCase("Arabic"))
									val = "A";
								else if(val.equalsIgnoreCase("Bulgarian"))
									val = "W";
								else if(val.equalsIgnoreCase("Catalan"))
									val = "c";
								else if(val.equalsIgnoreCase("Chinese"))
									val = "1";
								else if(val.equalsIgnoreCase("Chinese traditional"))
									val = "M";
								else if(val.equalsIgnoreCase("Croatian"))
									val = "6";
								else if(val.equalsIgnoreCase("Customer reserve"))
									val = "Z";
								else if(val.equalsIgnoreCase("Czech"))
									val = "C";
								else if(val.equalsIgnoreCase("Danish"))
									val = "K";
								else if(val.equalsIgnoreCase("Dutch"))
									val = "N";
								else if(val.equalsIgnoreCase("English"))
									val = "E";
								else if(val.equalsIgnoreCase("Estonian"))
									val = "9";
								else if(val.equalsIgnoreCase("Finnish"))
									val = "U";
								else if(val.equalsIgnoreCase("French"))
									val = "F";
								else if(val.equalsIgnoreCase("German"))
									val = "D";
								else if(val.equalsIgnoreCase("Greek"))
									val = "G";
								else if(val.equalsIgnoreCase("Hebrew"))
									val = "B";
								else if(val.equalsIgnoreCase("Hungarian"))
									val = "H";
								else if(val.equalsIgnoreCase("Icelandic"))
									val = "b";
								else if(val.equalsIgnoreCase("Indonesian"))
									val = "i";
								else if(val.equalsIgnoreCase("Italian"))
									val = "I";
								else if(val.equalsIgnoreCase("Japanese"))
									val = "J";
								else if(val.equalsIgnoreCase("Korean"))
									val = "3";
								else if(val.equalsIgnoreCase("Latvian"))
									val = "Y";
								else if(val.equalsIgnoreCase("Lithuanian"))
									val = "X";
								else if(val.equalsIgnoreCase("Malay"))
									val = "7";
								else if(val.equalsIgnoreCase("Norwegian"))
									val = "O";
								else if(val.equalsIgnoreCase("Polish"))
									val = "L";
								else if(val.equalsIgnoreCase("Portugese"))
									val = "P";
								else if(val.equalsIgnoreCase("Romanian"))
									val = "4";
								else if(val.equalsIgnoreCase("Russian"))
									val = "R";
								else if(val.equalsIgnoreCase("Serbian"))
									val = "0";
								else if(val.equalsIgnoreCase("Serbian (Latin)"))
									val = "d";
								else if(val.equalsIgnoreCase("Slovak"))
									val = "Q";
								else if(val.equalsIgnoreCase("Slovenian"))
									val = "5";
								else if(val.equalsIgnoreCase("Spanish"))
									val = "S";
								else if(val.equalsIgnoreCase("Swedish"))
									val = "V";
								else if(val.equalsIgnoreCase("Thai"))
									val = "2";
								else if(val.equalsIgnoreCase("Turkish"))
									val = "T";
								else if(val.equalsIgnoreCase("Ukrainian"))
									val = "8";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGUP_ISO"))){
								// Uses the same label list as the single-character language branch
								// above. A label added to one list and not the other converts for
								// only one of the fields.
								if(val.equalsIgnoreCase("Afrikaans"))
									val = "AF";
								else if(val.equalsIgnoreCase("Arabic"))
									val = "AR";
								else if(val.equalsIgnoreCase("Bulgarian"))
									val = "BG";
								else if(val.equalsIgnoreCase("Catalan"))
									val = "CA";
								else if(val.equalsIgnoreCase("Chinese"))
									val = "ZH";
								else if(val.equalsIgnoreCase("Chinese traditional"))
									val = "ZF";
								else if(val.equalsIgnoreCase("Croatian"))
									val = "HR";
								else if(val.equalsIgnoreCase("Customer reserve"))
									val = "Z1";
								else if(val.equalsIgnoreCase("Czech"))
									val = "CS";
								else if(val.equalsIgnoreCase("Danish"))
									val = "DA";
								else if(val.equalsIgnoreCase("Dutch"))
									val = "NL";
								else if(val.equalsIgnoreCase("English"))
									val = "EN";
								else if(val.equalsIgnoreCase("Estonian"))
									val = "ET";
								else if(val.equalsIgnoreCase("Finnish"))
									val = "FI";
								else if(val.equalsIgnoreCase("French"))
									val = "FR";
								else if(val.equalsIgnoreCase("German"))
									val = "DE";
								else if(val.equalsIgnoreCase("Greek"))
									val = "EL";
								else if(val.equalsIgnoreCase("Hebrew"))
									val = "HE";
								else if(val.equalsIgnoreCase("Hungarian"))
									val = "HU";
								else if(val.equalsIgnoreCase("Icelandic"))
									val = "IS";
								else if(val.equalsIgnoreCase("Indonesian"))
									val = "ID";
								else if(val.equalsIgnoreCase("Italian"))
									val = "IT";
								else if(val.equalsIgnoreCase("Japanese"))
									val = "JA";
								else if(val.equalsIgnoreCase("Korean"))
									val = "KO";
								else if(val.equalsIgnoreCase("Latvian"))
									val = "LV";
								else if(val.equalsIgnoreCase("Lithuanian"))
									val = "LT";
								else if(val.equalsIgnoreCase("Malay"))
									val = "MS";
								else if(val.equalsIgnoreCase("Norwegian"))
									val = "NO";
								else if(val.equalsIgnoreCase("Polish"))
									val = "PL";
								else if(val.equalsIgnoreCase("Portugese"))
									val = "PT";
								else if(val.equalsIgnoreCase("Romanian"))
									val = "RO";
								else if(val.equalsIgnoreCase("Russian"))
									val = "RU";
								else if(val.equalsIgnoreCase("Serbian"))
									val = "SR";
								else if(val.equalsIgnoreCase("Serbian (Latin)"))
									val = "SH";
								else if(val.equalsIgnoreCase("Slovak"))
									val = "SK";
								else if(val.equalsIgnoreCase("Slovenian"))
									val = "SL";
								else if(val.equalsIgnoreCase("Spanish"))
									val = "ES";
								else if(val.equalsIgnoreCase("Swedish"))
									val = "SV";
								else if(val.equalsIgnoreCase("Thai"))
									val = "TH";
								else if(val.equalsIgnoreCase("Turkish"))
									val = "TR";
								else if(val.equalsIgnoreCase("Ukrainian"))
									val = "UK";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("SPDA"))){
								// The same "No"/"Yes" labels give different codes per field:
								// "K"/"D" here and "H"/"G" in the next branch.
								if(val.equalsIgnoreCase("No"))
									val = "K";
								else if(val.equalsIgnoreCase("Yes"))
									val = "D";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("SPDB"))){
								if(val.equalsIgnoreCase("No"))
									val = "H";
								else if(val.equalsIgnoreCase("Yes"))
									val = "G";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"))){
								// Because the match ignores case, "PM" and "pm" do not tell the
								// labels apart. Only the space after "Example:" separates "1" from
								// "2", and "3" from "4".
								if(val.equalsIgnoreCase("24 Hour Format (Example: 12:05:10)"))
									val = "0";
								else if(val.equalsIgnoreCase("12 Hour Format (Example:12:05:10 PM)"))
									val = "1";
								else if(val.equalsIgnoreCase("12 Hour Format (Example: 12:05:10 pm)"))
									val = "2";
								else if(val.equalsIgnoreCase("Hours from 0 to 11 (Example:00:05:10 PM)"))
									val = "3";
								else if(val.equalsIgnoreCase("Hours from 0 to 11 (Example: 00:05:10 pm)"))
									val = "4";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("TZONE"))){
								// Labels must match exactly apart from case, including their
								// spelling. For example, "UTC-08:30" becomes "UTC-83" and "UTC-01"
								// becomes "UTC-1", while "UTC+0" has no leading zero. The VERM and
								// VERP entries map to themselves. Since each test is a full
								// equals, the order of "Brazil" and "Brazil Andes" does not
								// matter.
								if(val.equalsIgnoreCase("Afghanistan"))
									val = "AFGHAN";
								else if(val.equalsIgnoreCase("Alaska (Aleutian)"))
									val = "ALAW";
								else if(val.equalsIgnoreCase("Alaska (Anchorage)"))
									val = "ALA";
								else if(val.equalsIgnoreCase("Atlantic Time (Halifax)"))
									val = "AST";
								else if(val.equalsIgnoreCase("Australia Capital Territories"))
									val = "AUSACT";
								else if(val.equalsIgnoreCase("Australia Lord Howe Island"))
									val = "AUSLHI";
								else if(val.equalsIgnoreCase("Australia New South Wales"))
									val = "AUSNSW";
								else if(val.equalsIgnoreCase("Australia Northern Territories"))
									val = "AUSNT";
								else if(val.equalsIgnoreCase("Australia Queensland"))
									val = "AUSQLD";
								else if(val.equalsIgnoreCase("Australia South Australia"))
									val = "AUSSA";
								else if(val.equalsIgnoreCase("Australia Tasmania"))
									val = "AUSTAS";
								else if(val.equalsIgnoreCase("Australia Victoria"))
									val = "AUSVIC";
								else if(val.equalsIgnoreCase("Australia Western Australia"))
									val = "AUSWA"; 
								else if(val.equalsIgnoreCase("Brazil"))
									val = "BRAZIL";
								else if(val.equalsIgnoreCase("Brazil Andes"))
									val = "BRZLAN";
								else if(val.equalsIgnoreCase("Brazil East"))
									val = "BRZLEA";
								else if(val.equalsIgnoreCase("Brazil West"))
									val = "BRZLWE";
								else if(val.equalsIgnoreCase("Central Africa"))
									val = "CAT";
								else if(val.equalsIgnoreCase("Central Europe"))
									val = "CET";
								else if(val.equalsIgnoreCase("Central Time (Dallas)"))
									val = "CST";
								else if(val.equalsIgnoreCase("Central Time No DST"))
									val = "CSTNO";
								else if(val.equalsIgnoreCase("Chile"))
									val = "CHILE";
								else if(val.equalsIgnoreCase("Chile Easter Island"))
									val = "CHILEE";
								else if(val.equalsIgnoreCase("Cyprus"))
									val = "CYPRUS";
								else if(val.equalsIgnoreCase("Eastern Europe"))
									val = "EET";
								else if(val.equalsIgnoreCase("Eastern Greenland"))
									val = "GSTE";
								else if(val.equalsIgnoreCase("Eastern Time (Indianapolis)"))
									val = "ESTNO";
								else if(val.equalsIgnoreCase("Eastern Time (Montreal)"))
									val = "EST_";
								else if(val.equalsIgnoreCase("Eastern Time (New York)"))
									val = "EST";
								else if(val.equalsIgnoreCase("England, Ireland, Scotland"))
									val = "UK";
								else if(val.equalsIgnoreCase("Egypt"))
									val = "EGYPT";
								else if(val.equalsIgnoreCase("Europe Azores"))
									val = "AZOREN";
								else if(val.equalsIgnoreCase("Falkland Islands"))
									val = "FLKLND";
								else if(val.equalsIgnoreCase("Greenland"))
									val = "GST";
								else if(val.equalsIgnoreCase("Greenwich UK with DST"))
									val = "GMTUK";
								else if(val.equalsIgnoreCase("Hawaii"))
									val = "HAW";
								else if(val.equalsIgnoreCase("India"))
									val = "INDIA";
								else if(val.equalsIgnoreCase("Iran"))
									val = "IRAN";
								else if(val.equalsIgnoreCase("Iraq"))
									val = "IRAQ";
								else if(val.equalsIgnoreCase("Israel"))
									val = "ISRAEL";
								else if(val.equalsIgnoreCase("Japan"))
									val = "JAPAN";
								else if(val.equalsIgnoreCase("Jordan"))
									val = "JORDAN";
								else if(val.equalsIgnoreCase("Lebanon"))
									val = "LBANON";
								else if(val.equalsIgnoreCase("Mountain Time (Denver)"))
									val = "MST";
								else if(val.equalsIgnoreCase("Mountain Time (Phoenix)"))
									val = "MSTNO";
								else if(val.equalsIgnoreCase("Nepal"))
									val = "NEPAL";
								else if(val.equalsIgnoreCase("Newfoundland"))
									val = "NFDL";
								else if(val.equalsIgnoreCase("Newfoundland USA"))
									val = "NST";
								else if(val.equalsIgnoreCase("New Zealand Chatham Isnalds"))
									val = "NZCHA";
								else if(val.equalsIgnoreCase("New Zealand"))
									val = "NZST";
								else if(val.equalsIgnoreCase("Norfolk Islands"))
									val = "NORFLK";
								else if(val.equalsIgnoreCase("Pacific Time (Los Angeles)"))
									val = "PST";
								else if(val.equalsIgnoreCase("Paraguay"))
									val = "PARAGY";
								else if(val.equalsIgnoreCase("Russia (Moscow) (UTC+03)"))
									val = "RUS03";
								else if(val.equalsIgnoreCase("Russia (UTC+04)"))
									val = "RUS04";
								else if(val.equalsIgnoreCase("Russia (UTC+05)"))
									val = "RUS05";
								else if(val.equalsIgnoreCase("Russia (UTC+06)"))
									val = "RUS06";
								else if(val.equalsIgnoreCase("Russia (UTC+07)"))
									val = "RUS07";
								else if(val.equalsIgnoreCase("Russia (UTC+08)"))
									val = "RUS08";
								else if(val.equalsIgnoreCase("Russia (UTC+09)"))
									val = "RUS09";
								else if(val.equalsIgnoreCase("Russia (UTC+10)"))
									val = "RUS10";
								else if(val.equalsIgnoreCase("Russia (UTC+11)"))
									val = "RUS11";
								else if(val.equalsIgnoreCase("Russia (UTC+12)"))
									val = "RUS12";
								else if(val.equalsIgnoreCase("Russia (UTC+13)"))
									val = "RUS13";
								else if(val.equalsIgnoreCase("Russia (UTC+14)"))
									val = "RUS14";
								else if(val.equalsIgnoreCase("St Pierre and Miquelon"))
									val = "PIERRE";
								else if(val.equalsIgnoreCase("Syria"))
									val = "SYRIA";
								else if(val.equalsIgnoreCase("UTC-01"))
									val = "UTC-1";
								else if(val.equalsIgnoreCase("UTC-10"))
									val = "UTC-10";
								else if(val.equalsIgnoreCase("UTC-11"))
									val = "UTC-11";
								else if(val.equalsIgnoreCase("UTC-12"))
									val = "UTC-12";
								else if(val.equalsIgnoreCase("UTC-02"))
									val = "UTC-2";
								else if(val.equalsIgnoreCase("UTC-03"))
									val = "UTC-3";
								else if(val.equalsIgnoreCase("UTC-04"))
									val = "UTC-4";
								else if(val.equalsIgnoreCase("UTC-05"))
									val = "UTC-5";
								else if(val.equalsIgnoreCase("UTC-06"))
									val = "UTC-6";
								else if(val.equalsIgnoreCase("UTC-07"))
									val = "UTC-7";
								else if(val.equalsIgnoreCase("UTC-08"))
									val = "UTC-8";
								else if(val.equalsIgnoreCase("UTC-08:30"))
									val = "UTC-83";
								else if(val.equalsIgnoreCase("UTC-09"))
									val = "UTC-9";
								else if(val.equalsIgnoreCase("UTC+0"))
									val = "UTC";
								else if(val.equalsIgnoreCase("UTC+01"))
									val = "UTC+1";
								else if(val.equalsIgnoreCase("UTC+10"))
									val = "UTC+10";
								else if(val.equalsIgnoreCase("UTC+11"))
									val = "UTC+11";
								else if(val.equalsIgnoreCase("UTC+12"))
									val = "UTC+12";
								else if(val.equalsIgnoreCase("UTC+13"))
									val = "UTC+13";
								else if(val.equalsIgnoreCase("UTC+14"))
									val = "UTC+14";
								else if(val.equalsIgnoreCase("UTC+02"))
									val = "UTC+2";
								else if(val.equalsIgnoreCase("UTC+03"))
									val = "UTC+3";
								else if(val.equalsIgnoreCase("UTC+04"))
									val = "UTC+4";
								else if(val.equalsIgnoreCase("UTC+05"))
									val = "UTC+5";
								else if(val.equalsIgnoreCase("UTC+05:30"))
									val = "UTC+53";
								else if(val.equalsIgnoreCase("UTC+06"))
									val = "UTC+6";
								else if(val.equalsIgnoreCase("UTC+06:30"))
									val = "UTC+63";
								else if(val.equalsIgnoreCase("UTC+07"))
									val = "UTC+7";
								else if(val.equalsIgnoreCase("UTC+08"))
									val = "UTC+8";
								else if(val.equalsIgnoreCase("UTC+09"))
									val = "UTC+9";
								else if(val.equalsIgnoreCase("VERM02"))
									val = "VERM02";
								else if(val.equalsIgnoreCase("VERM10"))
									val = "VERM10";
								else if(val.equalsIgnoreCase("VERP02"))
									val = "VERP02";
								else if(val.equalsIgnoreCase("VERP10"))
									val = "VERP10";
								else if(val.equalsIgnoreCase("Walldorf Time"))
									val = "WDFT";
								else if(val.equalsIgnoreCase("Western Africa"))
									val = "WAT";
								else if(val.equalsIgnoreCase("Western Europe"))
									val = "WET";
								else if(val.equalsIgnoreCase("Western Greenland"))
									val = "GSTW";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("USTYP"))){
								// For example, "Reference (Logon not possible)" becomes "L". Any
								// other label, or a raw code, is passed through as given.
								if(val.equalsIgnoreCase("Dialog"))
									val = "A";
								else if(val.equalsIgnoreCase("System"))
									val = "B";
								else if(val.equalsIgnoreCase("Communications Data"))
									val = "C";
								else if(val.equalsIgnoreCase("Reference (Logon not possible)"))
									val = "L";
								else if(val.equalsIgnoreCase("Service"))
									val = "S";
							}
							// Reached for every matched field, including unmatched labels and
							// empty strings, so the record always receives a value for each
							// matched attribute.
							field.setValue(val);
							// Only an attribute whose resolved name is "password", in any case, is
							// masked. Every other value is logged as written when debug is on.
							if (log.isDebugEnabled() && name.equalsIgnoreCase("password")) {
								log.debug(" Set Attribute [" + name + "] Value [" + "*******" + "].");
							}
							else if (log.isDebugEnabled() && !name.equalsIgnoreCase("password")){
								log.debug(" Set Attribute [" + name + "] Value [" + val + "].");
							}		
					}
						else {
							if (log.isDebugEnabled())
								log.debug("No value specified for attribute [" + name + "], so skipping.");
						}
			    }
				else{
					// Also reached for the contractual user type attribute, which
					// setFieldValueForLic has already handled.
					if (log.isDebugEnabled())
						log.debug("Skipped Attribute [" + name + "].");
				}
			  }
		   }
      	}
	}
}
