// Stand-in for the host platform's regular-expression record reader (branobex.tools.RegExStreamParser).
package branobex.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Each match of the expression is one record, and its groups are the record's tokens (the whole
 * match when the expression has no group). Line mode matches each line on its own and skips lines
 * that do not match; multi-lined mode searches the stream as a whole, so a match may span lines.
 */
public class RegExStreamParser {
    private final BufferedReader reader;
    private final String regex;
    private boolean multiLined;
    private int linesToSkip;

    public RegExStreamParser(BufferedReader reader, String regex) throws GeneralException {
        this.reader = reader;
        this.regex = regex;
        compile(0);
    }

    public RegExStreamParser(InputStream stream, String regex) throws GeneralException {
        this(new BufferedReader(new InputStreamReader(stream)), regex);
    }

    public void setMultiLinedMode(boolean multiLined) { this.multiLined = multiLined; }
    public void setNumLinesToSkip(int lines) { linesToSkip = lines; }

    private Pattern compile(int flags) throws GeneralException {
        try {
            return Pattern.compile(regex, flags);
        } catch (PatternSyntaxException | NullPointerException e) {
            throw new GeneralException("Invalid regular expression [" + regex + "]", e);
        }
    }

    private static List<String> tokens(MatchResult m) {
        List<String> tokens = new ArrayList<String>();
        if (m.groupCount() == 0) tokens.add(m.group());
        for (int i = 1; i <= m.groupCount(); i++) tokens.add(m.group(i));
        return tokens;
    }

    public CloseableIterator<List<String>> getTokenIterator() throws GeneralException {
        final Pattern pattern = compile(multiLined ? Pattern.MULTILINE : 0);
        return new CloseableIterator<List<String>>() {
            private Scanner scanner;
            private boolean started;
            private List<String> next;

            private List<String> fetch() throws IOException {
                if (!started) {
                    started = true;
                    for (int i = 0; i < linesToSkip && reader.readLine() != null; i++) ;
                    if (multiLined) scanner = new Scanner(reader);
                }
                if (multiLined) {
                    while (scanner.findWithinHorizon(pattern, 0) != null) {
                        MatchResult m = scanner.match();
                        if (m.end() > m.start()) return tokens(m);
                        if (scanner.findWithinHorizon("(?s).", 1) == null) break;
                    }
                    return null;
                }
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = pattern.matcher(line);
                    if (m.find()) return tokens(m);
                }
                return null;
            }

            public boolean hasNext() {
                if (next == null) {
                    try {
                        next = fetch();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                return next != null;
            }

            public List<String> next() {
                if (!hasNext()) throw new NoSuchElementException();
                List<String> result = next;
                next = null;
                return result;
            }

            public void close() {
                try {
                    reader.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        };
    }
}
