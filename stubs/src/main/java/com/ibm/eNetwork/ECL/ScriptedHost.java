// Stand-in host for the com.ibm.eNetwork.ECL stand-in (not a library class): a 3270 host played from a JSON
// script: {"rows", "cols", "morePrompt", "readyPrompt", "start": {"state", "screen": [lines]},
// "rules": [{"state", "match": REGEX, "screen": [lines] | "output": "*" | "{1}", "missing": [lines], "next"}],
// "records": {NAME: [lines]}}. A "screen" rule shows its lines; an "output" rule echoes the command and
// pages the lines of all records ("*") or of the record a group names, with the more prompt between pages
// and the ready prompt after the last. {N} in lines is the rule's group N.
package com.ibm.eNetwork.ECL;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class ScriptedHost {

    final int rows, cols;
    private final String morePrompt, readyPrompt;
    private final JSONObject script;
    private final char[] screen;
    int cursor;
    private String state;
    private final StringBuilder input = new StringBuilder();
    private List<String> pending;

    ScriptedHost(String file) throws ECLErr {
        try {
            script = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ECLErr("Cannot read the host script " + file + ": " + e);
        }
        rows = script.optInt("rows", 24);
        cols = script.optInt("cols", 80);
        morePrompt = script.getString("morePrompt");
        readyPrompt = script.getString("readyPrompt");
        screen = new char[rows * cols];
        JSONObject start = script.getJSONObject("start");
        state = start.getString("state");
        show(lines(start.getJSONArray("screen"), null));
    }

    String screen() {
        return new String(screen);
    }

    void clear() {
        Arrays.fill(screen, ' ');
        cursor = 0;
        input.setLength(0);
        pending = null;
    }

    void type(String text) {
        for (char c : text.toCharArray())
            if (cursor < screen.length) screen[cursor++] = c;
        input.append(text);
    }

    void enter() {
        if (pending != null && !pending.isEmpty() && input.length() == 0) {
            page(null);
            return;
        }
        String command = input.toString().trim();
        input.setLength(0);
        JSONArray rules = script.getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            Matcher m = Pattern.compile(rule.getString("match")).matcher(command);
            if (!rule.getString("state").equals(state) || !m.matches()) continue;
            if (rule.has("screen")) {
                show(lines(rule.getJSONArray("screen"), m));
            } else {
                String which = subst(rule.getString("output"), m);
                JSONObject records = script.getJSONObject("records");
                List<String> out = new ArrayList<String>();
                if (which.equals("*")) {
                    for (String name : records.keySet()) out.addAll(lines(records.getJSONArray(name), null));
                } else if (records.has(which)) {
                    out.addAll(lines(records.getJSONArray(which), null));
                } else {
                    out.addAll(lines(rule.getJSONArray("missing"), m));
                }
                pending = out;
                page(command);
            }
            if (rule.has("next")) state = rule.getString("next");
            return;
        }
        show(Arrays.asList("INVALID COMMAND " + command));
    }

    private List<String> lines(JSONArray a, Matcher m) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < a.length(); i++) l.add(subst(a.getString(i), m));
        return l;
    }

    private static String subst(String s, Matcher m) {
        if (m == null) return s;
        for (int g = 1; g <= m.groupCount(); g++) s = s.replace("{" + g + "}", m.group(g) == null ? "" : m.group(g));
        return s;
    }

    private void row(int r, String text) {
        for (int c = 0; c < cols && c < text.length(); c++) screen[r * cols + c] = text.charAt(c);
    }

    /** A new screen of lines, the cursor on the row after them. */
    private void show(List<String> lines) {
        Arrays.fill(screen, ' ');
        int r = 0;
        for (String l : lines) if (r < rows) row(r++, l);
        cursor = Math.min(r, rows - 1) * cols;
    }

    /** The next page of pending output (the command echoed on the first), then the more or ready prompt. */
    private void page(String echo) {
        Arrays.fill(screen, ' ');
        int r = 0;
        if (echo != null) row(r++, echo);
        while (r < rows - 1 && !pending.isEmpty()) row(r++, pending.remove(0));
        row(r, pending.isEmpty() ? readyPrompt : morePrompt);
        cursor = Math.min(r + 1, rows - 1) * cols;
    }
}
