// Stand-in for the host platform's parser of one user record of an OpenVMS SYSUAF listing (branobex.tools.SysUafParser).
package branobex.tools;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import branobex.object.AttributeDefinition;
import branobex.object.Schema;

/**
 * "Label: value" fields named by the schema are read from each line (a value ends where two or
 * more blanks precede the next label). A line holding only "Some Label:" starts a block whose
 * indented lines give a set of words under that label; "Privileges" joins the authorized and
 * default ones. The lines after the "Identifier  Value ..." header give the identifier names. The
 * Network/Batch/Local/Dialup/Remote access lines are cut at the "Secondary" column of the hours
 * header into "X Primary" and "X Secondary".
 */
public class SysUafParser {
    private static final Pattern ACCESS = Pattern.compile("^(Network|Batch|Local|Dialup|Remote):(.*)$");

    public static Map<String, Object> parseRecord(String record, Schema schema) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (record == null) return map;
        Set<String> block = null;
        int secondaryColumn = -1;
        for (String line : record.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (block != null && trimmed.length() > 0 && Character.isWhitespace(line.charAt(0))) {
                if (map.get("Identifier") == block) block.add(trimmed.split("\\s+")[0]);
                else for (String w : trimmed.split("\\s+")) block.add(w);
                continue;
            }
            block = null;
            if (trimmed.endsWith(":") && trimmed.indexOf(':') == trimmed.length() - 1) {
                block = new LinkedHashSet<String>();
                map.put(trimmed.substring(0, trimmed.length() - 1).trim(), block);
                continue;
            }
            if (trimmed.startsWith("Identifier") && trimmed.contains("Value")) {
                block = new LinkedHashSet<String>();
                map.put("Identifier", block);
                continue;
            }
            if (line.startsWith("Primary") && line.contains("Secondary")) {
                secondaryColumn = line.indexOf("Secondary");
                continue;
            }
            Matcher access = ACCESS.matcher(line);
            if (access.matches()) {
                int start = access.start(2);
                int cut = secondaryColumn > start && secondaryColumn <= line.length() ? secondaryColumn : line.length();
                map.put(access.group(1) + " Primary", line.substring(start, cut).trim());
                map.put(access.group(1) + " Secondary", line.substring(cut).trim());
                continue;
            }
            for (AttributeDefinition def : schema.getAttributes()) {
                Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(def.getName()) + ":\\s*+(.*?)\\s*(?=\\s{2,}\\S[^:]*:|$)").matcher(line);
                if (m.find() && !map.containsKey(def.getName())) map.put(def.getName(), m.group(1));
            }
        }
        Object auth = map.get("Authorized Privileges"), def = map.get("Default Privileges");
        if (auth instanceof Set || def instanceof Set) {
            Set<Object> all = new LinkedHashSet<Object>();
            if (auth instanceof Set) all.addAll((Set<?>) auth);
            if (def instanceof Set) all.addAll((Set<?>) def);
            map.put("Privileges", all);
        }
        return map;
    }
}
