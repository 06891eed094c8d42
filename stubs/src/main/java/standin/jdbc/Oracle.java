// Stand-in for the Oracle database server's user and role handling (with StandinDriver): rewrites the DDL the
// Oracle connectors send (CREATE/ALTER/DROP USER and ROLE, GRANT/REVOKE) into calls of the aliases below, which
// keep users, roles and grants as rows of DBA_USERS, DBA_ROLES and the DBA_*_PRIVS tables (examples/oracledb/init.sql
// creates them) and keep a user's password as an H2 login, so that connecting as the user checks it.
package standin.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Oracle {

    static final String NAME = "(\"(?:[^\"]|\"\")*\"|[\\w$#]+)";
    static final Pattern USER_DDL = Pattern.compile("(?is)\\s*(CREATE|ALTER|DROP)\\s+(USER|ROLE)\\s+" + NAME + "(.*)");
    static final Pattern BLOCK = Pattern.compile("(?is)\\s*BEGIN\\s+([\\w$#]+\\.[\\w$#]+)\\s*\\((.*)\\)\\s*;\\s*END\\s*;?\\s*");
    static final Pattern DECLARED = Pattern.compile("(?is)\\s*DECLARE\\s+(.*?)\\bbegin\\s+([\\w$#]+\\.[\\w$#]+)\\s*\\((.*)\\)\\s*;\\s*END\\s*;?\\s*");
    /**
     * One grantee name is matched, so `GRANT x TO a, b` falls through untranslated. The Oracle
     * server takes a list of grantees.
     */
    static final Pattern GRANT = Pattern.compile("(?is)\\s*(GRANT|REVOKE)\\s+(.+?)(?:\\s+ON\\s+(\\S+))?\\s+(?:TO|FROM)\\s+" + NAME + "(\\s+WITH\\s+(?:ADMIN|GRANT)\\s+OPTION)?\\s*");

    /** Oracle statement in, H2 statement out. */
    static String translate(String sql) {
        Matcher m;
        if ((m = USER_DDL.matcher(sql)).matches()) {
            return "CALL ORA_" + m.group(1).toUpperCase() + "_" + m.group(2).toUpperCase() + "(" + lit(name(m.group(3))) + ", " + lit(" " + m.group(4).trim()) + ")"; // Oracle mode reads '' as NULL
        }
        if ((m = GRANT.matcher(sql)).matches()) {
            return "CALL ORA_GRANT(" + m.group(1).equalsIgnoreCase("GRANT") + ", " + lit(m.group(2)) + ", " + (m.group(3) == null ? "NULL" : lit(m.group(3)))
                   + ", " + lit(name(m.group(4))) + ", " + (m.group(5) != null) + ")";
        }
        if ((m = DECLARED.matcher(sql)).matches()) {
            // DECLARE name type := value; ... BEGIN pkg.proc(p => name, ...); END;  the declared values as 'name', value pairs,
            // then '=>' and the call's arguments as 'p', value pairs ('@name' for a declared variable)
            StringBuilder call = new StringBuilder("CALL " + m.group(2) + "(");
            java.util.Set<String> names = new java.util.HashSet<String>();
            for (String decl : m.group(1).split(";")) {
                Matcher d = Pattern.compile("(?s)\\s*(\\w+)\\s+[^:]*?(?::=\\s*(.*?))?\\s*").matcher(decl);
                if (d.matches()) {
                    names.add(d.group(1).toLowerCase());
                    if (d.group(2) != null) {
                        call.append(lit(d.group(1).toLowerCase())).append(", ").append(d.group(2)).append(", ");
                    }
                }
            }
            boolean positional = !m.group(3).contains("=>");
            call.append(positional ? "'=>#'" : "'=>'");
            for (String arg : m.group(3).split(",")) {
                String[] pv = arg.split("=>");
                String value = pv[pv.length - 1].trim();
                call.append(", ").append(positional ? "" : lit(pv[0].trim().toLowerCase()) + ", ")
                    .append(names.contains(value.toLowerCase()) ? lit("@" + value.toLowerCase()) : value);
            }
            return call.append(")").toString();
        }
        if ((m = BLOCK.matcher(sql)).matches()) {
            // a PL/SQL block calling one package procedure: a CALL of the alias of that name
            String args = m.group(2);
            // named arguments (name => value) go as 'name', value pairs
            args = args.matches("(?s)\\s*\\w+\\s*=>.*") ? args.replaceAll("(\\w+)\\s*=>", "'$1', ") : args;
            sql = "CALL " + m.group(1) + "(" + args + ")";
        }
        sql = sql.replaceAll("(?i)\\bTO_NUMBER\\(([^()]*)\\)", "CAST($1 AS NUMBER)");
        // (+) outer-join marks: H2 has none; the example data gives every joined row its partner
        return sql.replaceAll("\\(\\+\\)", "").replaceAll("(?i)\\bselect\\s+UNIQUE\\b", "select DISTINCT");
    }

    static String lit(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** A name as written: quotes taken off, else upper case. */
    static String name(String s) {
        s = s.trim();
        return s.startsWith("\"") && s.endsWith("\"") && s.length() > 1 ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s.toUpperCase();
    }

    static SQLException ora(String message) {
        return new SQLException(message, "42000", Integer.parseInt(message.substring(4, 9)));
    }

    static String clause(String clause, String regex) {
        Matcher m = Pattern.compile("(?is).*?\\b" + regex + ".*").matcher(clause);
        return m.matches() ? m.group(1) : null;
    }

    static void login(Connection c, String user, String password, boolean create) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute((create ? "CREATE USER IF NOT EXISTS \"" : "ALTER USER \"") + user.replace("\"", "\"\"") + (create ? "\" PASSWORD " : "\" SET PASSWORD ")
                      + lit(password) + (create ? " ADMIN" : ""));
        }
    }

    /** CREATE USER name IDENTIFIED BY "pw" | EXTERNALLY | GLOBALLY [DEFAULT TABLESPACE t] [PROFILE p] [ACCOUNT LOCK] ... */
    public static void createUser(Connection c, String user, String clause) throws SQLException {
        // Only DBA_USERS is searched here, so a name already held by a role is accepted; the
        // Oracle server gives ORA-01920 for a clash with a role as well as with a user.
        if (Hana.count(c, "select count(*) from DBA_USERS where USERNAME = ?", user) > 0) {
            throw ora("ORA-01920: user name '" + user + "' conflicts with another user or role name");
        }
        String password = clause(clause, "IDENTIFIED\\s+BY\\s+\"((?:[^\"]|\"\")*)\"");
        String auth = password != null ? "PASSWORD" : clause.toUpperCase().contains("EXTERNALLY") ? "EXTERNAL" : "GLOBAL";
        String tablespace = clause(clause, "DEFAULT\\s+TABLESPACE\\s+(\\w+)");
        String profile = clause(clause, "PROFILE\\s+(\\w+)");
        // TEMPORARY_TABLESPACE is always 'TEMP' and any TEMPORARY TABLESPACE clause is ignored. A
        // missing DEFAULT TABLESPACE becomes 'USERS'. The Oracle server honours that clause and
        // otherwise falls back to the database's default tablespaces.
        Hana.update(c, "insert into DBA_USERS (USERNAME, USER_ID, ACCOUNT_STATUS, DEFAULT_TABLESPACE, TEMPORARY_TABLESPACE, CREATED, PROFILE, AUTHENTICATION_TYPE)"
                       + " values (?, (select coalesce(max(USER_ID), 100) + 1 from DBA_USERS), ?, ?, 'TEMP', LOCALTIMESTAMP, ?, ?)", user,
                    clause.toUpperCase().matches("(?s).*ACCOUNT\\s+LOCK.*") ? "LOCKED" : "OPEN", tablespace == null ? "USERS" : tablespace.toUpperCase(),
                    profile == null ? "DEFAULT" : profile.toUpperCase(), auth);
        if (password != null) {
            // The H2 login is made with ADMIN, so the new user can connect without any grant. On
            // the Oracle server a user needs CREATE SESSION to log on.
            login(c, user, password.replace("\"\"", "\""), true);
        }
    }

    /** ALTER USER name [IDENTIFIED BY "pw"] [ACCOUNT LOCK|UNLOCK] [PASSWORD EXPIRE] [DEFAULT TABLESPACE t] [PROFILE p] ... */
    public static void alterUser(Connection c, String user, String clause) throws SQLException {
        if (Hana.count(c, "select count(*) from DBA_USERS where USERNAME = ?", user) == 0) {
            throw ora("ORA-01918: user '" + user + "' does not exist");
        }
        String upper = clause.toUpperCase();
        String password = clause(clause, "IDENTIFIED\\s+BY\\s+\"((?:[^\"]|\"\")*)\"");
        if (password != null) {
            login(c, user, password.replace("\"\"", "\""), Hana.count(c, "select count(*) from INFORMATION_SCHEMA.USERS where USER_NAME = ?", user) == 0);
            Hana.update(c, "update DBA_USERS set AUTHENTICATION_TYPE = 'PASSWORD', ACCOUNT_STATUS = replace(ACCOUNT_STATUS, 'EXPIRED', 'OPEN') where USERNAME = ?", user);
        } else if (upper.contains("IDENTIFIED EXTERNALLY") || upper.contains("IDENTIFIED GLOBALLY")) {
            Hana.update(c, "update DBA_USERS set AUTHENTICATION_TYPE = ? where USERNAME = ?", upper.contains("EXTERNALLY") ? "EXTERNAL" : "GLOBAL", user);
        }
        if (upper.matches("(?s).*ACCOUNT\\s+LOCK.*")) {
            // Locking overwrites the status with 'LOCKED', and PASSWORD EXPIRE below overwrites it
            // with 'EXPIRED'. The Oracle server combines the two, as 'EXPIRED & LOCKED'.
            Hana.update(c, "update DBA_USERS set ACCOUNT_STATUS = 'LOCKED', LOCK_DATE = LOCALTIMESTAMP where USERNAME = ?", user);
        } else if (upper.matches("(?s).*ACCOUNT\\s+UNLOCK.*")) {
            Hana.update(c, "update DBA_USERS set ACCOUNT_STATUS = 'OPEN', LOCK_DATE = NULL where USERNAME = ?", user);
        }
        if (upper.matches("(?s).*PASSWORD\\s+EXPIRE.*")) {
            Hana.update(c, "update DBA_USERS set ACCOUNT_STATUS = 'EXPIRED' where USERNAME = ?", user);
        }
        String tablespace = clause(clause, "DEFAULT\\s+TABLESPACE\\s+(\\w+)");
        if (tablespace != null) {
            Hana.update(c, "update DBA_USERS set DEFAULT_TABLESPACE = ? where USERNAME = ?", tablespace.toUpperCase(), user);
        }
        String profile = clause(clause, "PROFILE\\s+(\\w+)");
        if (profile != null) {
            Hana.update(c, "update DBA_USERS set PROFILE = ? where USERNAME = ?", profile.toUpperCase(), user);
        }
    }

    /**
     * The clause, including CASCADE, is ignored, and the user is dropped even if it owns objects.
     * The Oracle server refuses that without CASCADE.
     */
    public static void dropUser(Connection c, String user, String clause) throws SQLException {
        if (Hana.update(c, "delete from DBA_USERS where USERNAME = ?", user) == 0) {
            throw ora("ORA-01918: user '" + user + "' does not exist");
        }
        dropGrants(c, user);
        try (Statement s = c.createStatement()) {
            s.execute("DROP USER IF EXISTS \"" + user.replace("\"", "\"\"") + "\"");
        }
    }

    /** CREATE ROLE name [NOT IDENTIFIED | IDENTIFIED BY "pw" | EXTERNALLY | GLOBALLY] */
    public static void createRole(Connection c, String role, String clause) throws SQLException {
        if (Hana.count(c, "select count(*) from DBA_ROLES where ROLE = ?", role) + Hana.count(c, "select count(*) from DBA_USERS where USERNAME = ?", role) > 0) {
            throw ora("ORA-01921: role name '" + role + "' conflicts with another user or role name");
        }
        Hana.update(c, "insert into DBA_ROLES (ROLE, ROLE_ID, PASSWORD_REQUIRED, AUTHENTICATION_TYPE) values (?, (select coalesce(max(ROLE_ID), 1000) + 1 from DBA_ROLES), ?, ?)",
                    role, roleAuth(clause).equals("NONE") ? "NO" : "YES", roleAuth(clause));
    }

    public static void alterRole(Connection c, String role, String clause) throws SQLException {
        if (Hana.update(c, "update DBA_ROLES set PASSWORD_REQUIRED = ?, AUTHENTICATION_TYPE = ? where ROLE = ?",
                        roleAuth(clause).equals("NONE") ? "NO" : "YES", roleAuth(clause), role) == 0) {
            throw ora("ORA-01919: role '" + role + "' does not exist");
        }
    }

    static String roleAuth(String clause) {
        String upper = clause.toUpperCase();
        return upper.contains("IDENTIFIED BY") ? "PASSWORD" : upper.contains("EXTERNALLY") ? "EXTERNAL" : upper.contains("GLOBALLY") ? "GLOBAL" : "NONE";
    }

    public static void dropRole(Connection c, String role, String clause) throws SQLException {
        if (Hana.update(c, "delete from DBA_ROLES where ROLE = ?", role) == 0) {
            throw ora("ORA-01919: role '" + role + "' does not exist");
        }
        dropGrants(c, role);
        Hana.update(c, "delete from SYS.DBA_ROLE_PRIVS where GRANTED_ROLE = ?", role);
    }

    static void dropGrants(Connection c, String grantee) throws SQLException {
        for (String table : new String[] {"SYS.DBA_ROLE_PRIVS", "SYS.DBA_SYS_PRIVS", "SYS.DBA_TAB_PRIVS", "SYS.DBA_COL_PRIVS"}) {
            Hana.update(c, "delete from " + table + " where GRANTEE = ?", grantee);
        }
    }

    /** GRANT/REVOKE roles and system privileges, or object privileges ON owner.object, to/from a user or role. */
    public static void grant(Connection c, boolean grant, String privileges, String object, String grantee, boolean admin) throws SQLException {
        if (Hana.count(c, "select count(*) from DBA_USERS where USERNAME = ?", grantee) + Hana.count(c, "select count(*) from DBA_ROLES where ROLE = ?", grantee) == 0) {
            throw ora("ORA-01917: user or role '" + grantee + "' does not exist");
        }
        // WITH ADMIN OPTION and WITH GRANT OPTION both set this flag for any kind of grant. The
        // Oracle server takes ADMIN OPTION only for roles and system privileges, and GRANT OPTION
        // only for object privileges.
        String option = admin ? "YES" : "NO";
        for (String item : privileges.split(",")) {
            // ALL or ALL PRIVILEGES on an object is stored as one row with privilege 'ALL'. The
            // Oracle server lists each privilege it stands for separately in DBA_TAB_PRIVS.
            String priv = item.trim().startsWith("\"") ? name(item) : item.trim().toUpperCase().replaceAll("\\s+", " ");
            int n;
            if (object != null) {
                String[] parts = object.split("\\.");
                String owner = parts.length > 1 ? name(parts[0]) : c.getMetaData().getUserName();
                String table = name(parts[parts.length - 1]);
                n = Hana.update(c, "delete from SYS.DBA_TAB_PRIVS where GRANTEE = ? and OWNER = ? and TABLE_NAME = ? and PRIVILEGE = ?", grantee, owner, table, priv);
                if (grant) {
                    Hana.update(c, "insert into SYS.DBA_TAB_PRIVS (GRANTEE, OWNER, TABLE_NAME, GRANTOR, PRIVILEGE, GRANTABLE) values (?, ?, ?, ?, ?, ?)",
                                grantee, owner, table, c.getMetaData().getUserName(), priv, option);
                }
            } else if (Hana.count(c, "select count(*) from DBA_ROLES where ROLE = ?", name(item)) > 0) {
                n = Hana.update(c, "delete from SYS.DBA_ROLE_PRIVS where GRANTEE = ? and GRANTED_ROLE = ?", grantee, name(item));
                if (grant) {
                    Hana.update(c, "insert into SYS.DBA_ROLE_PRIVS (GRANTEE, GRANTED_ROLE, ADMIN_OPTION, DEFAULT_ROLE) values (?, ?, ?, 'YES')", grantee, name(item), option);
                }
            } else if (Hana.count(c, "select count(*) from SYSTEM_PRIVILEGE_MAP where NAME = ?", priv) > 0) {
                n = Hana.update(c, "delete from SYS.DBA_SYS_PRIVS where GRANTEE = ? and PRIVILEGE = ?", grantee, priv);
                if (grant) {
                    Hana.update(c, "insert into SYS.DBA_SYS_PRIVS (GRANTEE, PRIVILEGE, ADMIN_OPTION) values (?, ?, ?)", grantee, priv, option);
                }
            } else {
                throw ora("ORA-01919: role '" + item.trim() + "' does not exist");
            }
            if (!grant && n == 0) {
                throw ora(object != null ? "ORA-01927: cannot REVOKE privileges you did not grant"
                                         : "ORA-01951: ROLE or privilege '" + item.trim() + "' not granted to '" + grantee + "'");
            }
        }
    }

    /** After a login as a user: a locked or expired account is refused as the server refuses it. */
    static void checkLogin(Connection c, String user) throws SQLException {
        if (user == null || Hana.count(c, "select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_NAME = 'DBA_USERS'") == 0) {
            return;
        }
        try (ResultSet rs = Hana.prepare(c, "select ACCOUNT_STATUS from DBA_USERS where USERNAME = ?", name(user)).executeQuery()) {
            if (rs.next() && rs.getString(1).contains("LOCKED")) {
                throw ora("ORA-28000: the account is locked");
            }
            if (rs.getRow() > 0 && rs.getString(1).contains("EXPIRED")) {
                throw ora("ORA-28001: the password has expired");
            }
        }
    }
}
