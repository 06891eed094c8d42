// Stand-in for the shell of a UNIX host (part of unixhost.UnixHost): interprets the command lines the UNIX
// connectors send (pipes, > redirection, quoting; echo, cat, grep, awk, rm, date, and the AIX or Solaris
// user and group commands) on files under its root folder only. It never starts a program.
package unixhost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class Shell {

    static class Out {
        String out = "", err = "";
        int status;

        Out(String out, int status) { this.out = out; this.status = status; }

        static Out err(String message, int status) {
            Out o = new Out("", status);
            o.err = message + "\n";
            return o;
        }
    }

    private static final String PIPE = "\u0000|", REDIRECT = "\u0000>";
    private final String flavor;
    private final Path root;

    Shell(String flavor, Path root) {
        this.flavor = flavor;
        this.root = root.toAbsolutePath().normalize();
    }

    Out execute(String line) {
        try {
            List<String> tokens = tokenize(line);
            String redirect = null;
            int r = tokens.indexOf(REDIRECT);
            if (r >= 0) {
                redirect = tokens.get(r + 1);
                tokens = tokens.subList(0, r);
            }
            Out out = new Out("", 0);
            List<String> words = new ArrayList<>();
            for (int i = 0; i <= tokens.size(); i++) {
                if (i == tokens.size() || tokens.get(i).equals(PIPE)) {
                    out = run(words, out.out);
                    words = new ArrayList<>();
                } else {
                    words.add(tokens.get(i));
                }
            }
            if (redirect != null && out.status == 0) {
                Files.createDirectories(path(redirect).getParent());
                Files.write(path(redirect), out.out.getBytes(StandardCharsets.UTF_8));
                out.out = "";
            }
            return out;
        } catch (Exception e) {
            return Out.err("sh: " + e.getMessage(), 1);
        }
    }

    /** Words with quotes and backslashes removed; unquoted | and > become operators. */
    static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean word = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                if (end < 0) throw new IllegalArgumentException("unterminated quote");
                cur.append(line, i + 1, end);
                i = end;
                word = true;
            } else if (c == '"') {
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) i++;
                    cur.append(line.charAt(i));
                }
                word = true;
            } else if (c == '\\' && i + 1 < line.length()) {
                cur.append(line.charAt(++i));
                word = true;
            } else if (Character.isWhitespace(c) || c == '|' || c == '>') {
                if (word) tokens.add(cur.toString());
                cur.setLength(0);
                word = false;
                if (c == '|') tokens.add(PIPE);
                if (c == '>') tokens.add(REDIRECT);
            } else {
                cur.append(c);
                word = true;
            }
        }
        if (word) tokens.add(cur.toString());
        return tokens;
    }

    /** A path under the root folder; nothing outside it can be named. */
    Path path(String p) {
        Path t = root.resolve(p.startsWith("/") ? p.substring(1) : p).normalize();
        if (!t.startsWith(root)) throw new IllegalArgumentException(p + ": Permission denied");
        return t;
    }

    List<String> lines(String file) throws IOException {
        Path p = path(file);
        return Files.exists(p) ? new ArrayList<>(Files.readAllLines(p, StandardCharsets.UTF_8)) : new ArrayList<>();
    }

    void write(String file, List<String> lines) throws IOException {
        Files.createDirectories(path(file).getParent());
        Files.write(path(file), lines, StandardCharsets.UTF_8);
    }

    static String text(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        return sb.toString();
    }

    private Out run(List<String> w, String stdin) throws Exception {
        if (w.isEmpty()) return new Out(stdin, 0);
        String cmd = w.get(0);
        List<String> a = w.subList(1, w.size());
        switch (cmd) {
        case "echo":
            return new Out(String.join(" ", a) + "\n", 0);
        case "cat": {
            if (a.isEmpty()) return new Out(stdin, 0);
            StringBuilder sb = new StringBuilder();
            for (String f : a) {
                if (!Files.exists(path(f))) return Out.err("cat: cannot open " + f, 2);
                sb.append(text(lines(f)));
            }
            return new Out(sb.toString(), 0);
        }
        case "grep": {
            boolean invert = !a.isEmpty() && a.get(0).equals("-v");
            List<String> args = invert ? a.subList(1, a.size()) : a;
            Pattern p = Pattern.compile(args.get(0));
            List<String> in = args.size() > 1 ? lines(args.get(1)) : Arrays.asList(stdin.split("\n"));
            List<String> hits = new ArrayList<>();
            for (String l : in) if (!l.isEmpty() && p.matcher(l).find() != invert) hits.add(l);
            return new Out(text(hits), hits.isEmpty() ? 1 : 0);
        }
        case "awk":
            return awk(a, stdin);
        case "rm":
            for (String f : a) if (!f.startsWith("-")) Files.deleteIfExists(path(f));
            return new Out("", 0);
        case "date": {
            String fmt = a.isEmpty() ? "+%a %b %d %H:%M:%S %Y" : a.get(0);
            String java = fmt.substring(1).replace("%m", "MM").replace("%d", "dd").replace("%Y", "yyyy")
                    .replace("%H", "HH").replace("%M", "mm").replace("%S", "ss").replace("%a", "EEE").replace("%b", "MMM");
            return new Out(new SimpleDateFormat(java).format(new Date()) + "\n", 0);
        }
        default:
            return "aix".equals(flavor) ? Aix.run(this, cmd, a, stdin) : Solaris.run(this, cmd, a, stdin);
        }
    }

    /** awk [-F SEP] '/RE/' or '{print $N}' [FILE]. */
    private Out awk(List<String> a, String stdin) throws IOException {
        String sep = null;
        int i = 0;
        if (a.get(0).equals("-F")) {
            sep = a.get(1);
            i = 2;
        }
        String prog = a.get(i).trim();
        List<String> in = a.size() > i + 1 ? lines(a.get(i + 1)) : Arrays.asList(stdin.split("\n"));
        StringBuilder sb = new StringBuilder();
        for (String l : in) {
            if (prog.startsWith("/")) {
                if (Pattern.compile(prog.substring(1, prog.lastIndexOf('/'))).matcher(l).find()) sb.append(l).append('\n');
            } else if (prog.startsWith("{print $")) {
                int n = Integer.parseInt(prog.substring(8, prog.indexOf('}')).trim());
                String[] f = sep != null ? l.split(Pattern.quote(sep), -1) : l.trim().split("\\s+");
                if (!l.isEmpty()) sb.append(n <= f.length ? f[n - 1] : "").append('\n');
            } else {
                return Out.err("awk: unsupported program " + prog, 2);
            }
        }
        return new Out(sb.toString(), 0);
    }

    static String hash(String password) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder("$5$");
        for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
        return sb.toString();
    }

    /** Options (-x VALUE, or -x alone when listed in bare) before the last word, which is the name. */
    static Map<String, String> options(List<String> a, String bare) {
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 0; i < a.size() - 1; i++) {
            String k = a.get(i);
            if (bare.contains(k)) o.put(k, "");
            else o.put(k, a.get(++i));
        }
        return o;
    }
}
