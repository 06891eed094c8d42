// Stand-in for the Solaris user and group commands (part of unixhost.UnixHost): useradd, usermod, userdel,
// groupadd, groupmod, groupdel, passwd, groups, on etc/passwd, etc/shadow, etc/group, etc/user_attr under
// the stand-in's root folder.
package unixhost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Solaris {

    static final String PASSWD = "/etc/passwd", SHADOW = "/etc/shadow", GROUP = "/etc/group", USER_ATTR = "/etc/user_attr";

    static Shell.Out run(Shell sh, String cmd, List<String> a, String stdin) throws Exception {
        switch (cmd) {
        case "useradd":
        case "usermod":
            return user(sh, cmd, a);
        case "userdel": {
            // Only the last word is read, so -r is ignored and no home folder is removed, whereas
            // Solaris userdel -r removes it.
            String name = a.get(a.size() - 1);
            if (row(sh, PASSWD, name) == null) return Shell.Out.err("UX: userdel: ERROR: " + name + " does not exist.", 6);
            for (String f : new String[] { PASSWD, SHADOW, USER_ATTR }) remove(sh, f, name);
            setMembership(sh, name, new ArrayList<>());
            return new Shell.Out("", 0);
        }
        case "groupadd":
        case "groupmod":
        case "groupdel":
            return group(sh, cmd, a);
        case "passwd":
            return passwd(sh, a, stdin);
        case "groups": {
            String name = a.get(0);
            String[] pw = row(sh, PASSWD, name);
            if (pw == null) return Shell.Out.err("groups: " + name + " : No such user", 1);
            List<String> names = new ArrayList<>();
            for (String g : sh.lines(GROUP)) {
                String[] f = g.split(":", -1);
                if (f[2].equals(pw[3])) names.add(0, f[0]);
                else if (f.length > 3 && Arrays.asList(f[3].split(",")).contains(name)) names.add(f[0]);
            }
            return new Shell.Out(String.join(" ", names) + "\n", 0);
        }
        default:
            return Shell.Out.err("sh: " + cmd + ": not found", 127);
        }
    }

    static String[] row(Shell sh, String file, String name) throws Exception {
        for (String l : sh.lines(file)) if (l.startsWith(name + ":")) return l.split(":", -1);
        return null;
    }

    static void put(Shell sh, String file, String name, String[] fields) throws Exception {
        List<String> lines = sh.lines(file);
        String row = String.join(":", fields);
        boolean found = false;
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).startsWith(name + ":")) { lines.set(i, row); found = true; }
        if (!found) lines.add(row);
        sh.write(file, lines);
    }

    static void remove(Shell sh, String file, String name) throws Exception {
        List<String> lines = sh.lines(file);
        lines.removeIf(l -> l.startsWith(name + ":"));
        sh.write(file, lines);
    }

    static int nextId(Shell sh, String file, int field) throws Exception {
        int max = 99;
        for (String l : sh.lines(file)) max = Math.max(max, Integer.parseInt(l.split(":", -1)[field]));
        return max + 1;
    }

    /** The user becomes a member of exactly the given groups (besides its primary group). */
    static void setMembership(Shell sh, String name, List<String> groups) throws Exception {
        List<String> out = new ArrayList<>();
        for (String g : sh.lines(GROUP)) {
            String[] f = g.split(":", -1);
            List<String> members = new ArrayList<>(f[3].isEmpty() ? new ArrayList<>() : Arrays.asList(f[3].split(",")));
            members.remove(name);
            if (groups.contains(f[0])) members.add(name);
            f[3] = String.join(",", members);
            out.add(String.join(":", f));
        }
        sh.write(GROUP, out);
    }

    static Shell.Out user(Shell sh, String cmd, List<String> a) throws Exception {
        String name = a.get(a.size() - 1);
        Map<String, String> o = Shell.options(a, "");
        String[] pw = row(sh, PASSWD, name);
        boolean add = cmd.equals("useradd");
        if (add && pw != null) return Shell.Out.err("UX: useradd: ERROR: " + name + " is already in use.", 9);
        if (!add && pw == null) return Shell.Out.err("UX: usermod: ERROR: " + name + " does not exist.", 6);
        // No home folder is created here, whereas Solaris useradd -m creates one.
        if (add) pw = new String[] { name, "x", String.valueOf(nextId(sh, PASSWD, 2)), "1", "", "/home/" + name, "/bin/sh" };
        if (o.containsKey("-g")) {
            String gid = o.get("-g");
            String[] g = gid.matches("\\d+") ? null : row(sh, GROUP, gid);
            if (!gid.matches("\\d+") && g == null) return Shell.Out.err("UX: " + cmd + ": ERROR: " + gid + " does not exist.", 6);
            pw[3] = g != null ? g[2] : gid;
        }
        // The UID is not checked against other users, whereas Solaris useradd and usermod refuse a
        // UID already in use unless -o is given.
        if (o.containsKey("-u")) pw[2] = o.get("-u");
        if (o.containsKey("-c")) pw[4] = o.get("-c");
        if (o.containsKey("-d")) pw[5] = o.get("-d");
        if (o.containsKey("-s")) pw[6] = o.get("-s");
        List<String> groups = null;
        if (o.containsKey("-G")) {
            groups = new ArrayList<>();
            for (String g : o.get("-G").split(",")) {
                if (g.trim().isEmpty()) continue;
                if (row(sh, GROUP, g.trim()) == null) return Shell.Out.err("UX: " + cmd + ": ERROR: " + g + " does not exist.", 6);
                groups.add(g.trim());
            }
        }
        put(sh, PASSWD, name, pw);
        if (add) put(sh, SHADOW, name, new String[] { name, "*LK*", String.valueOf(System.currentTimeMillis() / 86400000L), "", "", "", "", "", "" });
        if (groups != null) setMembership(sh, name, groups);
        return new Shell.Out("", 0);
    }

    static Shell.Out group(Shell sh, String cmd, List<String> a) throws Exception {
        String name = a.get(a.size() - 1);
        String[] g = row(sh, GROUP, name);
        if (cmd.equals("groupadd") && g != null) return Shell.Out.err("UX: groupadd: ERROR: " + name + " is already in use.", 9);
        if (!cmd.equals("groupadd") && g == null) return Shell.Out.err("UX: " + cmd + ": ERROR: " + name + " does not exist.", 6);
        if (cmd.equals("groupdel")) {
            remove(sh, GROUP, name);
            return new Shell.Out("", 0);
        }
        Map<String, String> o = Shell.options(a, "");
        if (g == null) g = new String[] { name, "", String.valueOf(nextId(sh, GROUP, 2)), "" };
        // Only -g is applied, with no check that the GID is free; groupmod -n, which renames a
        // group on Solaris, is ignored.
        if (o.containsKey("-g")) g[2] = o.get("-g");
        put(sh, GROUP, name, g);
        return new Shell.Out("", 0);
    }

    /** passwd -l (lock: *LK*), -u (unlock, failures reset), -f (expire), or the new password from standard input. */
    static Shell.Out passwd(Shell sh, List<String> a, String stdin) throws Exception {
        String name = a.get(a.size() - 1);
        String[] s = row(sh, SHADOW, name);
        if (s == null) return Shell.Out.err("passwd: User unknown: " + name, 1);
        String opt = a.size() > 1 ? a.get(0) : "";
        if (opt.equals("-l")) {
            if (!s[1].startsWith("*LK*")) s[1] = "*LK*" + s[1];
        } else if (opt.equals("-u")) {
            s[1] = s[1].startsWith("*LK*") ? s[1].substring(4) : s[1];
            if (s[1].isEmpty()) s[1] = "NP";
            if (s.length > 8) s[8] = "";
        } else if (opt.equals("-f")) {
            s[2] = "0";
        } else {
            String pwd = stdin.split("\n")[0];
            if (pwd.isEmpty()) return Shell.Out.err("passwd: Password unchanged.", 1);
            // Shell.hash puts an unsalted SHA-256 prefix behind $5$, whereas Solaris crypt stores
            // $5$, a random salt and the hash, so equal passwords give equal strings here.
            s[1] = Shell.hash(pwd);
            s[2] = String.valueOf(System.currentTimeMillis() / 86400000L);
        }
        put(sh, SHADOW, name, s);
        return new Shell.Out("passwd: password information changed for " + name + "\n", 0);
    }
}
