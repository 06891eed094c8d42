/*
 * Pins the behaviour of Util's string, number, list and CSV conversions, its SQL quoting and its
 * JSON payload building, as direct input and expected output pairs.
 */
package connector.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void conversions() throws Exception {
		// isEmpty counts only null and "" as empty, so a single space is not empty. isNothing also
		// treats whitespace-only text as nothing.
		assertTrue(Util.isEmpty((String) null) && Util.isEmpty("") && !Util.isEmpty(" "));
		assertTrue(Util.isNothing(" \t") && !Util.isNothing("x"));
		assertTrue(Util.isEmpty(Collections.emptyList()) && Util.isEmpty((Map) null) && !Util.isEmpty(new String[] { "a" }));
		assertEquals(42, Util.atoi(" 42 "));
		// atoi trims its input, so " 42 " gives 42. Text that is not an integer gives 0 instead of
		// an exception.
		assertEquals(0, Util.atoi("4x"));
		assertEquals(7, Util.otoi(7L));
		// "TRUE" counts as true, but "yes" does not, and null gives false rather than an error.
		assertTrue(Util.otob("TRUE") && Util.otob(Boolean.TRUE) && !Util.otob("yes") && !Util.otob(null));
		assertNull(Util.otos(null));
		// Each entry is trimmed, empty entries are dropped and inner spaces are kept: " a, b c,,d
		// " gives a, "b c", d.
		assertEquals(Arrays.asList("a", "b c", "d"), Util.csvToList(" a, b c,,d "));
		assertEquals(Collections.emptyList(), Util.csvToList(null));
		assertEquals(Arrays.asList("a", "b"), Util.otol("a,b"));
		// otol splits a string on commas, but a list passes through as it is, so "a,b" stays one
		// element.
		assertEquals(Arrays.asList("a,b"), Util.otol(Arrays.asList("a,b")));
		assertEquals("a,c", Util.listToCsv(Arrays.asList("a", "", "c"), true));
		// The embedded quote is doubled and the element is wrapped, turning a"b into "a""b". The
		// plain c stays unquoted, after a comma and a space.
		assertEquals("\"a\"\"b\", c", Util.listToQuotedCsv(Arrays.asList("a\"b", "c"), '"', false, true, true));
		assertEquals(Arrays.asList("x", "y"), Util.convertStringToList("x||y", "||"));
		int count = 0;
		// Iterating over a null list runs the loop zero times instead of failing.
		for (String s : Util.iterate((List<String>) null)) {
			count++;
		}
		assertEquals(0, count);
	}

	@Test
	void sqlQuotingAndPayloadJson() throws Exception {
		// A closing bracket inside the name is doubled before the whole name is wrapped in
		// brackets. In the password, a single quote is doubled.
		assertEquals("[my]]db]", Util.quoteNameSQLObject("my]db"));
		assertEquals("it''s", Util.quoteSQLPassword("it's"));
		// A map is written with " : " between key and value. A string passes through untouched,
		// and null stays null.
		assertEquals("{\"a\" : [1, \"x\"]}", Util.preparePayloadJson(Map.of("a", Arrays.asList(1, "x"))));
		assertEquals("{raw}", Util.preparePayloadJson("{raw}"));
		assertNull(Util.preparePayloadJson(null));
	}
}
