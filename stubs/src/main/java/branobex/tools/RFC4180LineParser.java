// Stand-in for the host platform's CSV line parser (branobex.tools.RFC4180LineParser): one record by RFC 4180 rules.
package branobex.tools;

import java.util.ArrayList;

public class RFC4180LineParser {
    private final char delimiter;
    private boolean trimValues;
    private boolean ignoreQuotes;
    private int numberOfColumns = -1;
    private boolean tolerateMissingColumns;

    public RFC4180LineParser(char delimiter) { this.delimiter = delimiter; }

    public void setTrimValues(boolean trim) { trimValues = trim; }
    public void setIgnoreQuotes(boolean ignore) { ignoreQuotes = ignore; }
    public void setNumberOfColumns(int columns) { numberOfColumns = columns; }
    public void tolerateMissingColumns(boolean tolerate) { tolerateMissingColumns = tolerate; }

    /**
     * Splits the record at each delimiter outside double quotes. A value that starts with a quote
     * runs to the closing quote, and a doubled quote inside it stands for one quote. Null gives null.
     */
    public ArrayList<String> parseLine(String line) throws GeneralException {
        if (line == null) return null;
        ArrayList<String> values = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false, quoted = false;
        int closed = 0;
        int n = line.length();
        for (int i = 0; i < n; i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c != '"') cur.append(c);
                else if (i + 1 < n && line.charAt(i + 1) == '"') cur.append(line.charAt(++i));
                else {
                    inQuotes = false;
                    closed = cur.length();
                }
            } else if (c == delimiter) {
                values.add(finish(cur, quoted, closed));
                cur.setLength(0);
                quoted = false;
            } else if (c == '"' && !ignoreQuotes && !quoted && cur.toString().trim().length() == 0) {
                cur.setLength(0);
                inQuotes = quoted = true;
            } else {
                cur.append(c);
            }
        }
        if (inQuotes) throw new GeneralException("Unterminated quoted value in line [" + line + "]");
        values.add(finish(cur, quoted, closed));
        if (numberOfColumns > 0 && !tolerateMissingColumns && values.size() != numberOfColumns)
            throw new GeneralException("Line has " + values.size() + " columns, expected " + numberOfColumns
                    + ": [" + line + "]");
        return values;
    }

    /** With trimming, a quoted value keeps its inner blanks and loses only those after the closing quote. */
    private String finish(StringBuilder cur, boolean quoted, int closed) {
        String v = cur.toString();
        if (!trimValues) return v;
        return quoted ? v.substring(0, closed) + v.substring(closed).trim() : v.trim();
    }
}
