/*
 * Builds lists of name-initial prefixes from a first-name and a last-name character set.
 * createNameInitialsList rejects a null or empty set, checking the first-name set before the
 * last-name set. createList then forms every first:last pair and extends the pairs through
 * appenToList when the level is above 1. The result holds first-set size times last-set size to
 * the power of the level entries.
 */
package eldevan.connector.cerner;

import java.util.ArrayList;
import java.util.List;

import eldevan.ConnectorException;
import eldevan.Util;

/**
 * Utility for building the name-initials lists used during aggregation.
 */
public class CernerConnectorAggregatorUtil extends CernerConnectorImpl{
	
			public static List<String> createNameInitialsList(char[] firstNameCharSet,char[] lastnameCharSet, String depth) throws ConnectorException {
		List<String> nameInitialsList = null;
		if(validateCharSet(firstNameCharSet)) {
		if(validateCharSet(lastnameCharSet)) {

			// When the converted depth is 0, level 2 is used. A level of 1 or less keeps only the
			// f:l pairs.
			int level = Util.otoi(depth);

			if (level == 0)
				level = 2;
			nameInitialsList = createList(firstNameCharSet, lastnameCharSet, nameInitialsList, level);
		} else throw new ConnectorException("Charecter list for last name is null.");

		} else
			throw new ConnectorException("Charecter list for first name is null.");
		
		return nameInitialsList;

	}

			public static boolean validateCharSet(char[] charSet) {
				boolean valid = false;
				if (null != charSet && charSet.length > 0)
					valid = true;
				return valid;
		
			}

			private static List<String> createList(char[] fnameCharSet,char[] lnameCharSet, List<String> nameInitialsList, int level) {
		nameInitialsList = new ArrayList<String>();
				for (char fnameChar: fnameCharSet) {

					for(char lnameChars: lnameCharSet) {
			String nameInitials = fnameChar + ":" + lnameChars ;
			nameInitialsList.add(nameInitials);
		}
		}
			if (!(Util.isEmpty(nameInitialsList))  && level > 1) {
			// each further level appends one more last-name character to every entry
			for(int i =2; i <= level; i++) {
				nameInitialsList = appenToList(nameInitialsList, lnameCharSet);
			}
		}

		return nameInitialsList;
	}

			/**
			 * The outer loop runs over last-name characters, so results are grouped by the added
			 * character. With pairs a:x, a:y, b:x, b:y and last set {x,y}, one pass gives a:xx,
			 * a:yx, b:xx, b:yx, then a:xy, a:yy, b:xy, b:yy, so 4 entries become 8.
			 */
			public static List<String> appenToList(List<String> nameInitialsList, char[] lnameCharSet) {
		List<String> newNameInitialList = new ArrayList<String> ();
				for (char lastname: lnameCharSet) {

					for (String name : nameInitialsList) {

				String value = "";
				value = name +lastname;
				newNameInitialList.add(value);
			}
		}

		return newNameInitialList;
	}
}
