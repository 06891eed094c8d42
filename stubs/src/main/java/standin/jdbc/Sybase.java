// Stand-in for the Sybase ASE server's login, user, alias and role handling (with StandinDriver): rewrites the
// Transact-SQL statements and system procedures the Sybase connector sends (use, sp_addlogin, sp_adduser,
// sp_addalias, sp_locklogin, sp_password, GRANT/REVOKE ROLE, CREATE/DROP ROLE, ...) into H2 SQL and calls of the
// aliases below, which keep them as rows of the system tables examples/sybase/init.sql creates.
package standin.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sybase {

    static final Pattern USE = Pattern.compile("(?is)\\s*use\\s+\\[?(\\w+)\\]?\\s*");
    static final Pattern PROC = Pattern.compile("(?is)\\s*(?:exec(?:ute)?\\s+)?sp_(\\w+)\\s*(.*?)\\s*");
    // a role name in brackets is a delimited identifier: any characters, a closing bracket doubled
    static final String BRACKETED = "\\[(?:[^\\]]|\\]\\])*\\]";
    static final Pattern ROLE = Pattern.compile("(?is)\\s*(GRANT|REVOKE)\\s+ROLE\\s+(.+?)\\s+(?:TO|FROM)\\s+(" + BRACKETED + "|\\S+)\\s*");
    static final Pattern ROLE_ITEM = Pattern.compile(BRACKETED + "|'(?:[^']|'')*'|[^,\\s]+");
    static final Pattern CREATE_ROLE = Pattern.compile("(?is)\\s*CREATE\\s+ROLE\\s+(" + BRACKETED + "|\\w+)(?:\\s+WITH\\s+passwd\\s+'((?:[^']|'')*)')?\\s*");
    static final Pattern DROP_LOGIN = Pattern.compile("(?is)\\s*DROP\\s+LOGIN\\s+(\\?|\\w+)(?:\\s+with\\s+override)?\\s*");
    static final Pattern DROP_ROLE = Pattern.compile("(?is)\\s*DROP\\s+ROLE\\s+'?((?:[^']|'')*?)'?(\\s+with\\s+override)?\\s*");

    /** Transact-SQL statement in, H2 statement out. */
    static String translate(String sql) {
        Matcher m;
        if ((m = USE.matcher(sql)).matches()) {
            return "CALL SYB_USE(" + Mssql.lit(m.group(1)) + ")";
        }
        if ((m = ROLE.matcher(sql)).matches()) {
            StringBuilder call = new StringBuilder("CALL SYB_ROLE(" + m.group(1).equalsIgnoreCase("GRANT"));
            for (Matcher item = ROLE_ITEM.matcher(m.group(2) + "," + m.group(3)); item.find(); ) {
                String name = item.group();
                call.append(", ").append(name.equals("?") ? name : Mssql.lit(unbracket(name.replaceAll("^'|'$", ""))));
            }
            return call.append(")").toString();
        }
        if ((m = CREATE_ROLE.matcher(sql)).matches()) {
            // The WITH passwd value is matched but not passed on, so a role made here never
            // requires a password, unlike in ASE.
            return "CALL SYB_CREATE_ROLE(" + Mssql.lit(unbracket(m.group(1))) + ")";
        }
        if ((m = DROP_LOGIN.matcher(sql)).matches()) {
            return "CALL SYB_DROPLOGIN(" + (m.group(1).equals("?") ? "?" : Mssql.lit(m.group(1))) + ")";
        }
        if ((m = DROP_ROLE.matcher(sql)).matches()) {
            return "CALL SYB_DROP_ROLE(" + Mssql.lit(m.group(1).replace("''", "'")) + ")";
        }
        if ((m = PROC.matcher(sql)).matches()) {
            String name = m.group(1).toLowerCase();
            String args = m.group(2);
            switch (name) {
            case "monitorconfig": return "SELECT option_name, config_value, Num_free, Num_active FROM monitorconfig WHERE option_name LIKE '%' || " + args + " || '%'";
            case "displayroles": return "SELECT r.name AS \"Role Name\" FROM (SELECT CAST(" + args + " AS VARCHAR(30)) AS who) w JOIN syssrvroles r ON r.srid IN"
                + " (SELECT lr.srid FROM sysloginroles lr JOIN syslogins l ON l.suid = lr.suid WHERE l.name = w.who"
                + " UNION SELECT g.lrid FROM sysroles g JOIN syssrvroles o ON o.srid = g.id WHERE o.name = w.who) ORDER BY r.name";
            // Only the login name and full name come back, where ASE's sp_displaylogin reports
            // many more fields of the login.
            case "displaylogin": return "SELECT name AS \"Login name\", fullname AS \"Full Name\" FROM syslogins WHERE name = " + args;
            // Any group-name argument is ignored and every group is listed. In ASE, sp_helpgroup
            // with a name reports that one group and its members.
            case "helpgroup": return "SELECT name AS Group_name, gid AS Group_id FROM sysusers WHERE uid = gid";
            default: return "CALL SYB_" + name.toUpperCase() + "(" + args.replaceAll("(?<![\\w'])(defdb|deflanguage|fullname|lock|unlock)(?![\\w'])", "'$1'") + ")";
            }
        }
        return sql.replaceAll("(?i)\\bmaster\\.\\.", "").replaceAll("(?i)\\b(\\w+\\.)?dbo\\.", "")
                  .replaceAll("(?i)@@mingroupid", "16384").replaceAll("(?i)@@maxgroupid", "1048576")
                  .replaceAll("(?i)select\\s+Group_name\\s*=\\s*name\\s*,\\s*Group_id\\s*=\\s*gid", "select name AS Group_name, gid AS Group_id")
                  .replaceAll("\\((\\w+)\\s*&\\s*(\\d+)\\)", "BITAND($1, $2)");
    }

    /** [name] (with ]] for a closing bracket) gives name; any other text stays as it is. */
    static String unbracket(String name) {
        return name.startsWith("[") && name.endsWith("]") ? name.substring(1, name.length() - 1).replace("]]", "]") : name;
    }

    public static String suserName(Connection c, Integer suid) throws SQLException {
        List<String> names = names(c, "select name from syslogins where suid = ?", suid);
        return names.isEmpty() ? null : names.get(0);
    }

    public static String userName(Connection c, Integer uid) throws SQLException {
        List<String> names = names(c, "select name from sysusers where uid = ?", uid);
        return names.isEmpty() ? null : names.get(0);
    }

    /** use db: the database must be listed in sysdatabases. */
    public static void use(Connection c, String db) throws SQLException {
        // Only the name is checked; nothing switches databases. sysusers, sysalternates and
        // sysroles therefore stay one set of rows for every database, whereas ASE keeps users and
        // aliases per database.
        if (Hana.count(c, "select count(*) from sysdatabases where name = ?", db) == 0) {
            throw new SQLException(db + " not found. Specify the name of an existing database.");
        }
    }

    /** sp_addlogin name [, password], defdb [, language [, fullname]] as the connector binds them (password only when it has one). */
    public static void addLogin(Connection c, String... args) throws SQLException {
        String name = args[0];
        if (Hana.count(c, "select count(*) from syslogins where name = ?", name) > 0) {
            throw new SQLException("A login with the specified name already exists.");
        }
        int p = 1;
        String password = null;
        // Password and defdb are told apart by whether the second argument names a database, so a
        // password that equals a database name is taken as defdb. In ASE the position alone
        // decides.
        if (args.length > 1 && Hana.count(c, "select count(*) from sysdatabases where name = ?", args[1]) == 0) {
            password = args[p++];
        }
        String db = p < args.length ? args[p++] : "master";
        String language = p < args.length ? args[p++] : null;
        String fullname = p < args.length ? args[p++] : null;
        int suid = Hana.count(c, "select coalesce(max(suid), 0) + 1 from syslogins");
        // The password is stored as given, with no minimum-length check. ASE enforces a minimum
        // length (six by default) and keeps only an encrypted form in syslogins.
        Hana.update(c, "insert into syslogins (suid, name, fullname, dbname, language, password) values (?, ?, ?, ?, ?, ?)",
            suid, name, fullname, db, language, password);
    }

    public static void dropLogin(Connection c, String name) throws SQLException {
        int suid = suid(c, name);
        if (Hana.count(c, "select count(*) from sysusers where suid = ?", suid) > 0) {
            throw new SQLException("Cannot drop login '" + name + "': it is a user in a database.");
        }
        Hana.update(c, "delete from sysloginroles where suid = ?", suid);
        Hana.update(c, "delete from sysalternates where suid = ?", suid);
        Hana.update(c, "delete from syslogins where suid = ?", suid);
    }

    /** sp_adduser login [, name_in_db [, group]]. */
    public static void addUser(Connection c, String... args) throws SQLException {
        int suid = suid(c, args[0]);
        String name = args.length > 1 && args[1] != null ? args[1] : args[0];
        String group = args.length > 2 && args[2] != null ? args[2] : "public";
        if (Hana.count(c, "select count(*) from sysusers where name = ? or (suid = ? and uid <> gid)", name, suid) > 0) {
            throw new SQLException("User '" + name + "' already exists in the current database.");
        }
        int gid = groupId(c, group);
        int uid = Hana.count(c, "select coalesce(max(uid), 2) + 1 from sysusers where uid < 16384");
        Hana.update(c, "insert into sysusers (suid, uid, gid, name) values (?, ?, ?, ?)", suid, uid, gid, name);
    }

    public static void dropUser(Connection c, String name) throws SQLException {
        if (Hana.update(c, "delete from sysusers where name = ? and uid <> gid", name) == 0) {
            throw new SQLException("No user with the specified name exists in the current database.");
        }
    }

    /** sp_addalias login, name_in_db: the login acts as that user's login. */
    public static void addAlias(Connection c, String login, String user) throws SQLException {
        int suid = suid(c, login);
        List<String> alt = names(c, "select suid from sysusers where name = ? and uid <> gid", user);
        if (alt.isEmpty()) {
            throw new SQLException("No user with the specified name exists in the current database.");
        }
        Hana.update(c, "delete from sysalternates where suid = ?", suid);
        Hana.update(c, "insert into sysalternates (suid, altsuid) values (?, ?)", suid, Integer.valueOf(alt.get(0)));
    }

    public static void dropAlias(Connection c, String login) throws SQLException {
        if (Hana.update(c, "delete from sysalternates where suid = ?", suid(c, login)) == 0) {
            throw new SQLException("No alias exists for the specified login.");
        }
    }

    /** sp_changegroup group, user. */
    public static void changeGroup(Connection c, String group, String user) throws SQLException {
        if (Hana.update(c, "update sysusers set gid = ? where name = ? and uid <> gid", groupId(c, group), user) == 0) {
            throw new SQLException("No user with the specified name exists in the current database.");
        }
    }

    /** sp_modifylogin login, defdb | deflanguage | fullname, value. */
    public static void modifyLogin(Connection c, String login, String option, String value) throws SQLException {
        String column = option.equalsIgnoreCase("defdb") ? "dbname" : option.equalsIgnoreCase("deflanguage") ? "language" : option.equalsIgnoreCase("fullname") ? "fullname" : null;
        if (column == null) {
            throw new SQLException("Unknown option '" + option + "' for sp_modifylogin.");
        }
        Hana.update(c, "update syslogins set " + column + " = ? where suid = ?", value, suid(c, login));
    }

    /** sp_password caller_password, new_password [, login]: the caller's password is checked. */
    public static void password(Connection c, String callerPassword, String newPassword, String login) throws SQLException {
        String caller = c.getMetaData().getUserName();
        List<String> own = names(c, "select coalesce(password, '') from syslogins where upper(name) = upper(?)", caller);
        // When the caller has no syslogins row the check is skipped. Changing another login's
        // password needs nothing but the caller's own password, whereas ASE also requires sso_role
        // for that.
        if (!own.isEmpty() && !own.get(0).equals(callerPassword == null ? "" : callerPassword)) {
            throw new SQLException("Invalid caller's password specified, password left unchanged.");
        }
        Hana.update(c, "update syslogins set password = ?, pwdate = LOCALTIMESTAMP where suid = ?", newPassword, suid(c, login == null ? caller : login));
    }

    /** sp_locklogin login, 'lock' | 'unlock': status bit 2 and the lock date. */
    public static void lockLogin(Connection c, String login, String action) throws SQLException {
        boolean lock = action.equalsIgnoreCase("lock");
        Hana.update(c, "update syslogins set status = " + (lock ? "BITOR(status, 2)" : "BITAND(status, -3)")
            + ", lockdate = " + (lock ? "LOCALTIMESTAMP" : "NULL") + ", lockreason = " + (lock ? "1" : "NULL") + " where suid = ?", suid(c, login));
    }

    /** GRANT/REVOKE ROLE r1, r2 TO grantee: the last name is the login (or role) granted to. */
    public static void role(Connection c, boolean grant, String... names) throws SQLException {
        String grantee = names[names.length - 1];
        List<String> suids = names(c, "select suid from syslogins where name = ?", grantee);
        List<String> srids = names(c, "select srid from syssrvroles where name = ?", grantee);
        if (suids.isEmpty() && srids.isEmpty()) {
            throw new SQLException("'" + grantee + "' is not a valid login or role.");
        }
        for (int i = 0; i < names.length - 1; i++) {
            int srid = roleId(c, names[i]);
            if (!suids.isEmpty()) {
                int suid = Integer.parseInt(suids.get(0));
                Hana.update(c, "delete from sysloginroles where suid = ? and srid = ?", suid, srid);
                if (grant) {
                    Hana.update(c, "insert into sysloginroles (suid, srid) values (?, ?)", suid, srid);
                }
            } else {
                int id = Integer.parseInt(srids.get(0));
                Hana.update(c, "delete from sysroles where id = ? and lrid = ?", id, srid);
                if (grant) {
                    Hana.update(c, "insert into sysroles (id, lrid) values (?, ?)", id, srid);
                }
            }
        }
    }

    public static void createRole(Connection c, String name) throws SQLException {
        if (Hana.count(c, "select count(*) from syssrvroles where name = ?", name) > 0) {
            throw new SQLException("Role '" + name + "' already exists.");
        }
        // Role ids start above 33 and go one past the highest so far, for example 34 for the first
        // role created here.
        Hana.update(c, "insert into syssrvroles (srid, name) select greatest(coalesce(max(srid), 0), 33) + 1, ? from syssrvroles", name);
    }

    public static void dropRole(Connection c, String name) throws SQLException {
        int srid = roleId(c, name);
        Hana.update(c, "delete from sysloginroles where srid = ?", srid);
        Hana.update(c, "delete from sysroles where id = ? or lrid = ?", srid, srid);
        Hana.update(c, "delete from syssrvroles where srid = ?", srid);
    }

    static int suid(Connection c, String login) throws SQLException {
        List<String> ids = names(c, "select suid from syslogins where name = ?", login);
        if (ids.isEmpty()) {
            throw new SQLException("'" + login + "' is not a valid login name.");
        }
        return Integer.parseInt(ids.get(0));
    }

    static int groupId(Connection c, String group) throws SQLException {
        List<String> ids = names(c, "select uid from sysusers where name = ? and uid = gid", group);
        if (ids.isEmpty()) {
            throw new SQLException("No group with the specified name '" + group + "' exists.");
        }
        return Integer.parseInt(ids.get(0));
    }

    static int roleId(Connection c, String role) throws SQLException {
        List<String> ids = names(c, "select srid from syssrvroles where name = ?", role);
        if (ids.isEmpty()) {
            throw new SQLException("Role '" + role + "' does not exist in this SQL Server.");
        }
        return Integer.parseInt(ids.get(0));
    }

    static List<String> names(Connection c, String sql, Object... args) throws SQLException {
        List<String> list = new ArrayList<String>();
        try (java.sql.PreparedStatement ps = Hana.prepare(c, sql, args); java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        return list;
    }
}
