// Stand-in for the AIX user and group commands (part of unixhost.UnixHost): lsuser, mkuser, chuser, userdel,
// lsgroup, mkgroup, chgroup, rmgroup, passwd, pwdadm, on etc/security/user ("name attr=value ..."),
// etc/security/passwd and etc/group under the stand-in's root folder.
package unixhost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Aix {

    /**
     * These files hold one "name attr=value ..." line per entry, unlike AIX, where
     * /etc/security/user and /etc/security/passwd are stanzas (a "name:" line, then indented "attr
     * = value" lines), /etc/group is colon-separated, and id, home and shell live in /etc/passwd.
     */
    static final String USERS = "/etc/security/user", PASSWORDS = "/etc/security/passwd", GROUPS = "/etc/group";
    /** Attributes in the order lsuser prints them; gecos comes before login, as AIX has it. */
    static final List<String> ORDER = Arrays.asList("id", "pgrp", "groups", "home", "shell", "gecos", "login", "account_locked", "loginretries", "unsuccessful_login_count");

    static Shell.Out run(Shell sh, String cmd, List<String> a, String stdin) throws Exception {
        switch (cmd) {
        case "lsuser":
        case "lsgroup":
            return list(sh, cmd.equals("lsuser"), a);
        case "mkuser":
        case "chuser":
        case "mkgroup":
        case "chgroup":
            return change(sh, cmd, a);
        case "userdel":
        case "rmuser":
        case "rmgroup": {
            String name = a.get(a.size() - 1);
            boolean user = !cmd.equals("rmgroup");
            Map<String, Map<String, String>> all = load(sh, user ? USERS : GROUPS);
            if (all.remove(name) == null) return Shell.Out.err("3004-687 " + (user ? "User" : "Group") + " \"" + name + "\" does not exist.", 2);
            save(sh, user ? USERS : GROUPS, all);
            if (user) {
                // The password entry is dropped on every removal, whereas AIX rmuser keeps it
                // unless -p is given.
                Map<String, Map<String, String>> pw = load(sh, PASSWORDS);
                pw.remove(name);
                save(sh, PASSWORDS, pw);
            }
            return new Shell.Out("", 0);
        }
        case "passwd": {
            String name = a.get(a.size() - 1);
            Map<String, Map<String, String>> pw = load(sh, PASSWORDS);
            if (!load(sh, USERS).containsKey(name)) return Shell.Out.err("3004-687 User \"" + name + "\" does not exist.", 2);
            Map<String, String> p = pw.computeIfAbsent(name, k -> new LinkedHashMap<>());
            // The new password is the first stdin line, taken once with no confirmation; AIX
            // passwd prompts on the terminal and asks for it twice.
            String pwd = stdin.split("\n")[0];
            if (pwd.isEmpty()) return Shell.Out.err("3004-709 Error changing password for \"" + name + "\".", 1);
            p.put("password", Shell.hash(pwd));
            p.put("lastupdate", String.valueOf(System.currentTimeMillis() / 1000));
            p.put("flags", "ADMCHG");
            save(sh, PASSWORDS, pw);
            return new Shell.Out("", 0);
        }
        case "pwdadm": {
            String name = a.get(a.size() - 1);
            Map<String, Map<String, String>> pw = load(sh, PASSWORDS);
            Map<String, String> p = pw.get(name);
            if (p == null) return Shell.Out.err("3004-687 User \"" + name + "\" does not exist.", 2);
            String flags = p.getOrDefault("flags", "");
            if (a.get(0).equals("-q"))
                return new Shell.Out(name + ":\n" + (flags.isEmpty() ? "" : "        flags = " + flags + "\n"), 0);
            // Any option other than -q or -f just clears the flags here; AIX pwdadm given only a
            // user name prompts for a new password instead.
            p.put("flags", a.get(0).equals("-f") && a.size() > 2 ? a.get(1) : "");
            save(sh, PASSWORDS, pw);
            return new Shell.Out("", 0);
        }
        default:
            return Shell.Out.err("ksh: " + cmd + ": not found", 127);
        }
    }

    /** "name attr=value attr=value" lines; a value may hold spaces (gecos). */
    static Map<String, Map<String, String>> load(Shell sh, String file) throws Exception {
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        for (String l : sh.lines(file)) {
            if (l.trim().isEmpty()) continue;
            String[] parts = l.split(" (?=[A-Za-z_]+=)");
            Map<String, String> attrs = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) attrs.put(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1));
            all.put(parts[0], attrs);
        }
        return all;
    }

    static void save(Shell sh, String file, Map<String, Map<String, String>> all) throws Exception {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : all.entrySet()) lines.add(line(e.getKey(), e.getValue(), null));
        sh.write(file, lines);
    }

    static String line(String name, Map<String, String> attrs, List<String> only) {
        StringBuilder sb = new StringBuilder(name);
        List<String> keys = new ArrayList<>();
        for (String k : ORDER) if (attrs.containsKey(k)) keys.add(k);
        for (String k : attrs.keySet()) if (!keys.contains(k)) keys.add(k);
        for (String k : keys)
            if (only == null || only.contains(k)) sb.append(' ').append(k).append('=').append(attrs.get(k));
        return sb.toString();
    }

    /** lsuser/lsgroup [-R files] [-a attr ...] NAME|ALL; a group lists its users, a user its lastupdate. */
    static Shell.Out list(Shell sh, boolean user, List<String> a) throws Exception {
        List<String> only = null;
        for (int i = 0; i < a.size() - 1; i++) {
            // -R and its module name are skipped, so every lookup reads the local files; AIX uses
            // -R to pick the loadable module that answers.
            if (a.get(i).equals("-R")) i++;
            else if (a.get(i).equals("-a")) only = new ArrayList<>(a.subList(i + 1, a.size() - 1));
        }
        String which = a.get(a.size() - 1);
        Map<String, Map<String, String>> all = load(sh, user ? USERS : GROUPS);
        Map<String, Map<String, String>> users = user ? all : load(sh, USERS);
        Map<String, Map<String, String>> pw = load(sh, PASSWORDS);
        StringBuilder sb = new StringBuilder();
        for (String name : which.equals("ALL") ? new ArrayList<>(all.keySet()) : Arrays.asList(which.split(","))) {
            Map<String, String> attrs = all.get(name);
            if (attrs == null)
                return Shell.Out.err("3004-687 " + (user ? "User" : "Group") + " \"" + name + "\" does not exist.", 2);
            attrs = new LinkedHashMap<>(attrs);
            if (user) {
                if (pw.containsKey(name) && pw.get(name).containsKey("lastupdate")) attrs.put("lastupdate", pw.get(name).get("lastupdate"));
            } else {
                List<String> members = new ArrayList<>();
                for (Map.Entry<String, Map<String, String>> u : users.entrySet())
                    if (Arrays.asList(u.getValue().getOrDefault("groups", "").split(",")).contains(name)) members.add(u.getKey());
                if (!members.isEmpty()) attrs.put("users", String.join(",", members));
            }
            sb.append(line(name, attrs, only)).append('\n');
        }
        return new Shell.Out(sb.toString(), 0);
    }

    /** mkuser/chuser/mkgroup/chgroup attr=value ... NAME; chgroup users=... sets the members. */
    static Shell.Out change(Shell sh, String cmd, List<String> a) throws Exception {
        boolean user = cmd.endsWith("user"), make = cmd.startsWith("mk");
        String name = a.get(a.size() - 1);
        String file = user ? USERS : GROUPS;
        Map<String, Map<String, String>> all = load(sh, file);
        if (make && all.containsKey(name)) return Shell.Out.err("3004-689 " + (user ? "User" : "Group") + " \"" + name + "\" exists.", 17);
        if (!make && !all.containsKey(name)) return Shell.Out.err("3004-687 " + (user ? "User" : "Group") + " \"" + name + "\" does not exist.", 2);
        Map<String, String> attrs = make ? new LinkedHashMap<>() : all.get(name);
        if (make) {
            int max = user ? 199 : 199;
            for (Map<String, String> o : all.values()) max = Math.max(max, Integer.parseInt(o.getOrDefault("id", "0")));
            attrs.put("id", String.valueOf(max + 1));
            if (user) {
                attrs.put("pgrp", "staff");
                attrs.put("groups", "staff");
                attrs.put("home", "/home/" + name);
                attrs.put("shell", "/usr/bin/ksh");
                attrs.put("login", "true");
                attrs.put("account_locked", "false");
                attrs.put("loginretries", "0");
                attrs.put("unsuccessful_login_count", "0");
            }
        }
        String users = null;
        for (String kv : a.subList(0, a.size() - 1)) {
            int eq = kv.indexOf('=');
            if (eq < 0) return Shell.Out.err("3004-692 Error changing \"" + kv + "\".", 1);
            if (!user && kv.startsWith("users=")) users = kv.substring(eq + 1);
            else attrs.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        all.put(name, attrs);
        save(sh, file, all);
        if (users != null) {
            Map<String, Map<String, String>> us = load(sh, USERS);
            List<String> want = Arrays.asList(users.split(","));
            for (Map.Entry<String, Map<String, String>> u : us.entrySet()) {
                List<String> gs = new ArrayList<>(Arrays.asList(u.getValue().getOrDefault("groups", "").split(",")));
                gs.remove("");
                gs.remove(name);
                if (want.contains(u.getKey())) gs.add(name);
                u.getValue().put("groups", String.join(",", gs));
            }
            save(sh, USERS, us);
        }
        if (make && user) {
            Map<String, Map<String, String>> pw = load(sh, PASSWORDS);
            Map<String, String> p = new LinkedHashMap<>();
            p.put("password", "*");
            pw.put(name, p);
            save(sh, PASSWORDS, pw);
        }
        return new Shell.Out("", 0);
    }
}
