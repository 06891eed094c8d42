// Stand-in for the host platform's CSV record reader (branobex.tools.RFC4180LineIterator): joins lines while a quote is open.
package branobex.tools;

import java.io.BufferedReader;
import java.io.IOException;

public class RFC4180LineIterator {
    private BufferedReader reader;
    private boolean ignoreQuotes;

    public RFC4180LineIterator(BufferedReader reader) { this.reader = reader; }

    public void setIgnoreQuotes(boolean ignore) { ignoreQuotes = ignore; }

    /** The next record: one line, or several joined by newlines while a quoted value is open. Null at the end. */
    public String readLine() throws IOException {
        String line = reader.readLine();
        if (line == null || ignoreQuotes) return line;
        StringBuilder record = new StringBuilder(line);
        int quotes = count(line);
        while (quotes % 2 != 0) {
            String next = reader.readLine();
            if (next == null) break;
            record.append('\n').append(next);
            quotes += count(next);
        }
        return record.toString();
    }

    private static int count(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '"') n++;
        return n;
    }

    public void close() {
        try {
            if (reader != null) reader.close();
        } catch (IOException e) {
            // nothing left to release
        }
        reader = null;
    }
}
