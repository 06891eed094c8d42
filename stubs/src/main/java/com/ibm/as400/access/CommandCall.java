// Stand-in for jt400's com.ibm.as400.access.CommandCall (runs a CL command on IBM i). It interprets the
// user-profile and authority commands on IbmiSystem: CRTUSRPRF, CHGUSRPRF, DLTUSRPRF, CHGUSRAUD,
// GRTOBJAUT, RVKOBJAUT, ADDAUTLE, RMVAUTLE; any other command is not found, as on a system without it.
package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike jt400's CommandCall, which sends the command text to the system to run, this stub parses
 * and applies only the listed commands itself against the in-memory system, and writes that system
 * back to its JSON work copy after each successful change.
 */
public class CommandCall {

    private static final List<String> LISTS = Arrays.asList("SPCAUT", "SUPGRPPRF", "AUDLVL", "USROPT", "DATA");
    private final AS400 system;
    private AS400Message[] messages = new AS400Message[0];

    public CommandCall(AS400 system) {
        this.system = system;
    }

    public AS400Message[] getMessageList() {
        return messages;
    }

    /**
     * This stub keeps a single message per run, whereas jt400 can return several messages for one
     * command.
     */
    private boolean done(String id, String text, boolean ok) {
        messages = new AS400Message[] { new AS400Message(id, text) };
        if (ok) system.systemQuietly().save();
        return ok;
    }

    /** Parameters KEY(value); a quoted value keeps its spaces, '' is a quote; several words make a list. */
    static Map<String, Object> parameters(String params) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        int i = 0;
        while (i < params.length()) {
            int open = params.indexOf('(', i);
            if (open < 0) break;
            String key = params.substring(i, open).trim().toUpperCase();
            StringBuilder value = new StringBuilder();
            List<String> words = new ArrayList<String>();
            boolean quoted = false;
            int j = open + 1;
            for (; j < params.length(); j++) {
                char c = params.charAt(j);
                if (quoted) {
                    if (c == '\'' && j + 1 < params.length() && params.charAt(j + 1) == '\'') { value.append('\''); j++; }
                    else if (c == '\'') quoted = false;
                    else value.append(c);
                } else if (c == '\'') {
                    quoted = true;
                } else if (c == ')') {
                    break;
                } else if (c == ' ') {
                    if (value.length() > 0) words.add(value.toString());
                    value.setLength(0);
                } else {
                    value.append(c);
                }
            }
            if (value.length() > 0 || words.isEmpty()) words.add(value.toString());
            p.put(key, LISTS.contains(key) ? words : String.join(" ", words));
            i = j + 1;
        }
        return p;
    }

    public boolean run(String command) throws AS400SecurityException, ErrorCompletingRequestException, java.io.IOException, InterruptedException, java.beans.PropertyVetoException {
        IbmiSystem s = system.system();
        String cmd = command.trim();
        int sp = cmd.indexOf(' ');
        String name = (sp < 0 ? cmd : cmd.substring(0, sp)).toUpperCase();
        Map<String, Object> p = parameters(sp < 0 ? "" : cmd.substring(sp + 1));
        synchronized (s) {
            String user = p.get("USRPRF") == null ? null : p.get("USRPRF").toString().toUpperCase();
            Map<String, Object> profile = s.profile(user);
            switch (name) {
            case "CRTUSRPRF":
                if (profile != null) return done("CPF2214", "User profile " + user + " already exists.", false);
                profile = new LinkedHashMap<String, Object>();
                profile.put("STATUS", "*ENABLED");
                profile.put("USRCLS", "*USER");
                // fall through: the parameters are set as a change does
            case "CHGUSRPRF":
            case "CHGUSRAUD":
                if (profile == null) return done("CPF2204", "User profile " + user + " not found.", false);
                for (String g : groups(p)) {
                    Map<String, Object> gp = s.profile(g);
                    if (gp == null) return done("CPF2204", "User profile " + g + " not found.", false);
                }
                for (Map.Entry<String, Object> e : p.entrySet())
                    if (!e.getKey().equals("USRPRF")) profile.put(e.getKey(), e.getValue());
                if (name.equals("CRTUSRPRF")) s.profiles.put(user, profile);
                return done("CPC2205", "User profile " + user + (name.equals("CRTUSRPRF") ? " created." : " changed."), true);
            case "DLTUSRPRF":
                if (profile == null) return done("CPF2204", "User profile " + user + " not found.", false);
                s.profiles.remove(user);
                return done("CPC2191", "Object " + user + " in QSYS type *USRPRF deleted.", true);
            case "GRTOBJAUT":
            case "RVKOBJAUT":
            case "ADDAUTLE":
            case "RMVAUTLE":
                return authority(s, name, p);
            // Any command not handled above fails here with CPD0030, even one the real system has.
            default:
                return done("CPD0030", "Command " + name + " in library *LIBL not found.", false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> groups(Map<String, Object> p) {
        List<String> g = new ArrayList<String>();
        if (p.get("GRPPRF") != null && !"*NONE".equals(p.get("GRPPRF"))) g.add(p.get("GRPPRF").toString());
        if (p.get("SUPGRPPRF") instanceof List)
            for (String x : (List<String>) p.get("SUPGRPPRF")) if (!"*NONE".equals(x)) g.add(x);
        return g;
    }

    @SuppressWarnings("unchecked")
    private boolean authority(IbmiSystem s, String name, Map<String, Object> p) {
        boolean autl = name.endsWith("AUTLE");
        String target = autl ? "*LIBL/" + p.get("AUTL") : String.valueOf(p.get("OBJ"));
        String lib = target.contains("/") ? target.substring(0, target.indexOf('/')) : "*LIBL";
        String obj = target.substring(target.indexOf('/') + 1);
        String type = autl ? "*AUTL" : String.valueOf(p.get("OBJTYPE"));
        String user = String.valueOf(p.get("USER")).toUpperCase();
        for (Map<String, Object> o : s.objects) {
            if (!o.get("name").equals(obj) || !o.get("type").equals(type) || !(lib.equals("*LIBL") || o.get("library").equals(lib))) continue;
            if (s.profile(user) == null) return done("CPF2204", "User profile " + user + " not found.", false);
            Map<String, Object> auth = (Map<String, Object>) o.computeIfAbsent("authorities", k -> new LinkedHashMap<String, Object>());
            if (name.startsWith("GRT") || name.startsWith("ADD")) auth.put(user, p.get("AUT") == null ? "*USE" : p.get("AUT"));
            else auth.remove(user);
            return done("CPC2201", "Authority given or revoked for " + user + " on " + target + ".", true);
        }
        return done("CPF2209", "Object " + target + " type " + type + " not found.", false);
    }
}
