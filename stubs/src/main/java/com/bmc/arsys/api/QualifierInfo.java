// Stand-in for the Remedy AR System Java API (com.bmc.arsys.api, not served by any registry): the
// called classes and members only, keeping entries per form in memory (see ARServerUser).
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed qualification: terms ('FIELD_ID' OP value) joined by AND or OR (evaluated left to right),
 * OP one of =, !=, LIKE (with % as wildcard); a value is "text" or a bare number.
 */
public class QualifierInfo {

    static final Pattern TERM = Pattern.compile("\\(*\\s*'(\\d+)'\\s*(=|!=|LIKE)\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s)]+)\\s*\\)*\\s*(AND|OR)?\\s*", Pattern.CASE_INSENSITIVE);

    final List<Object[]> terms = new ArrayList<Object[]>();

    static QualifierInfo parse(String text) throws ARException {
        QualifierInfo q = new QualifierInfo();
        Matcher m = TERM.matcher(text.trim());
        int pos = 0;
        while (pos < text.trim().length() && m.find(pos) && m.start() == pos) {
            String v = m.group(3);
            if (v.startsWith("\"")) v = v.substring(1, v.length() - 1).replace("\\\"", "\"");
            q.terms.add(new Object[] { Integer.valueOf(m.group(1)), m.group(2).toUpperCase(), v, m.group(4) == null ? null : m.group(4).toUpperCase() });
            pos = m.end();
        }
        if (q.terms.isEmpty() || pos != text.trim().length()) {
            throw new ARException(1587, "Unable to parse the qualification: " + text);
        }
        return q;
    }

    boolean matches(Entry e) {
        boolean result = false;
        String join = null;
        for (Object[] t : terms) {
            Value v = e.get(t[0]);
            String s = v == null || v.getValue() == null ? null : v.toString();
            String w = (String) t[2];
            boolean r;
            if ("LIKE".equals(t[1])) {
                r = s != null && s.matches(Pattern.quote(w).replace("%", "\\E.*\\Q"));
            } else {
                r = w.equals(s);
                if ("!=".equals(t[1])) r = !r;
            }
            result = join == null ? r : "OR".equals(join) ? result || r : result && r;
            join = (String) t[3];
        }
        return result;
    }
}
