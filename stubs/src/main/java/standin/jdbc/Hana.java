// Stand-in for the SAP HANA server's user and role handling (with StandinDriver): rewrites the HANA-only
// statements the SAP HANA connector sends into H2 SQL and calls of the aliases below, which keep users, role
// grants and privilege grants as rows of USERS, SYS.GRANTED_ROLES and SYS.GRANTED_PRIVILEGES
// (examples/saphana/init.sql creates them and these aliases).
package standin.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hana {

    static final String NAME = "\"((?:[^\"]|\"\")*)\"";
    static final Pattern CREATE_USER = Pattern.compile("(?is)\\s*CREATE\\s+(RESTRICTED\\s+)?USER\\s+" + NAME + "(\\s+PASSWORD\\s+" + NAME + ")?(\\s+NO\\s+FORCE_FIRST_PASSWORD_CHANGE)?\\s*");
    static final Pattern ALTER_USER = Pattern.compile("(?is)\\s*ALTER\\s+USER\\s+" + NAME + "\\s+(.*)");
    static final Pattern DROP_USER = Pattern.compile("(?is)\\s*DROP\\s+USER\\s+" + NAME + "(\\s+CASCADE)?\\s*");
    static final Pattern GRANT = Pattern.compile("(?is)\\s*(GRANT|REVOKE)\\s+(.+?)\\s+(?:to|from)\\s+" + NAME + "\\s*");

    /** HANA statement in, H2 statement out. */
    static String translate(String sql) {
        Matcher m;
        if ((m = CREATE_USER.matcher(sql)).matches()) {
            // The PASSWORD value in group 4 is dropped, so this stub keeps no password, unlike SAP
            // HANA, which stores it and checks it at logon.
            return "CALL HANA_CREATE_USER(" + lit(unquote(m.group(2))) + ", " + (m.group(1) != null) + ", " + (m.group(5) == null) + ")";
        }
        if ((m = ALTER_USER.matcher(sql)).matches()) {
            return "CALL HANA_ALTER_USER(" + lit(unquote(m.group(1))) + ", " + lit(m.group(2).trim()) + ")";
        }
        if ((m = DROP_USER.matcher(sql)).matches()) {
            return "CALL HANA_DROP_USER(" + lit(unquote(m.group(1))) + ")";
        }
        if ((m = GRANT.matcher(sql)).matches()) {
            return "CALL HANA_GRANT(" + m.group(1).equalsIgnoreCase("GRANT") + ", " + lit(m.group(2).trim()) + ", " + lit(unquote(m.group(3))) + ")";
        }
        return sql.replaceAll("(?i)current_timestamp", "LOCALTIMESTAMP")
                  .replaceAll("(?i)\\busers user\\b", "users usr").replaceAll("(?i)(?<![\\w.])user\\.", "usr.")
                  .replaceAll("(?i)SECONDS_BETWEEN\\(([^,()]+),([^()]+)\\)", "DATEDIFF(SECOND, $1, $2)")
                  .replaceAll("(?i)ADD_SECONDS\\(([^,()]+),([^()]+)\\)", "DATEADD(SECOND, $2, $1)");
    }

    static String unquote(String name) {
        return name.replace("\"\"", "\"");
    }

    static String lit(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** CREATE [RESTRICTED] USER: a new USERS row, active, valid from now; an initial password must be changed. */
    public static void createUser(Connection c, String name, boolean restricted, boolean forceChange) throws SQLException {
        if (count(c, "select count(*) from USERS where USER_NAME = ?", name) > 0) {
            throw new SQLException("cannot use duplicate user name: " + name);
        }
        update(c, "insert into USERS (USER_NAME, CREATOR, CREATE_TIME, VALID_FROM, USER_DEACTIVATED, INVALID_CONNECT_ATTEMPTS, IS_RESTRICTED, PASSWORD_CHANGE_NEEDED, IS_PASSWORD_ENABLED)"
               + " values (?, ?, LOCALTIMESTAMP, LOCALTIMESTAMP, 'FALSE', 0, ?, ?, 'TRUE')", name, c.getMetaData().getUserName(),
               restricted ? "TRUE" : "FALSE", forceChange ? "TRUE" : "FALSE");
    }

    /** ALTER USER name ACTIVATE | DEACTIVATE | RESET CONNECT ATTEMPTS | FORCE PASSWORD CHANGE | PASSWORD "p" [NO FORCE_FIRST_PASSWORD_CHANGE] | VALID UNTIL 'ts'. */
    public static void alterUser(Connection c, String name, String clause) throws SQLException {
        String set;
        String value = null;
        String upper = clause.toUpperCase();
        if (upper.equals("ACTIVATE")) {
            set = "USER_DEACTIVATED = 'FALSE'";
        } else if (upper.equals("DEACTIVATE")) {
            set = "USER_DEACTIVATED = 'TRUE'";
        } else if (upper.equals("RESET CONNECT ATTEMPTS")) {
            set = "INVALID_CONNECT_ATTEMPTS = 0";
        } else if (upper.equals("FORCE PASSWORD CHANGE")) {
            set = "PASSWORD_CHANGE_NEEDED = 'TRUE'";
        } else if (upper.startsWith("PASSWORD ")) {
            set = "LAST_PASSWORD_CHANGE_TIME = LOCALTIMESTAMP, PASSWORD_CHANGE_NEEDED = "
                  + (upper.endsWith(" NO FORCE_FIRST_PASSWORD_CHANGE") ? "'FALSE'" : "'TRUE'");
        } else if (upper.startsWith("VALID UNTIL ")) {
            set = "VALID_UNTIL = CAST(? AS TIMESTAMP)";
            value = clause.substring("VALID UNTIL ".length()).trim().replaceAll("^'|'$", "");
        } else {
            throw new SQLException("sql syntax error: ALTER USER " + name + " " + clause);
        }
        int n = value == null ? update(c, "update USERS set " + set + " where USER_NAME = ?", name)
                              : update(c, "update USERS set " + set + " where USER_NAME = ?", value, name);
        if (n == 0) {
            throw new SQLException("invalid user name: " + name);
        }
    }

    /** DROP USER: the USERS row and every grant to the user. */
    public static void dropUser(Connection c, String name) throws SQLException {
        if (update(c, "delete from USERS where USER_NAME = ?", name) == 0) {
            throw new SQLException("invalid user name: " + name);
        }
        update(c, "delete from SYS.GRANTED_ROLES where GRANTEE = ?", name);
        update(c, "delete from SYS.GRANTED_PRIVILEGES where GRANTEE = ?", name);
    }

    /** GRANT/REVOKE a catalog role ("ROLE" or "SCHEMA"."ROLE") or a system privilege ("PRIV"), by the connected user. */
    public static void grant(Connection c, boolean grant, String what, String grantee) throws SQLException {
        // A single name is accepted, so a comma-separated list such as "R1", "R2" fails here,
        // though SAP HANA grants several roles or privileges in one statement.
        Matcher m = Pattern.compile("(?:" + NAME + "\\.)?" + NAME).matcher(what);
        if (!m.matches()) {
            throw new SQLException("sql syntax error: " + what);
        }
        String schema = m.group(1) == null ? null : unquote(m.group(1));
        String name = unquote(m.group(2));
        String grantor = c.getMetaData().getUserName();
        if (count(c, "select count(*) from ROLES where ROLE_NAME = ? and coalesce(ROLE_SCHEMA_NAME, '') = coalesce(?, '')", name, schema) > 0) {
            grantRole(c, grant, schema, name, grantee, grantor);
        } else if (schema == null && count(c, "select count(*) from SYS.PRIVILEGES where NAME = ? and TYPE = 'SYSTEMPRIVILEGE'", name) > 0) {
            grantPrivilege(c, grant, "SYSTEMPRIVILEGE", name, grantee, grantor);
        } else {
            throw new SQLException("invalid privilege or role: " + what);
        }
    }

    /** _SYS_REPO.GRANT_ACTIVATED_ROLE / REVOKE_ACTIVATED_ROLE: a repository role, granted by _SYS_REPO. */
    public static void grantActivatedRole(Connection c, String role, String grantee) throws SQLException {
        activatedRole(c, true, role, grantee);
    }

    public static void revokeActivatedRole(Connection c, String role, String grantee) throws SQLException {
        activatedRole(c, false, role, grantee);
    }

    static void activatedRole(Connection c, boolean grant, String role, String grantee) throws SQLException {
        if (count(c, "select count(*) from ROLES where ROLE_NAME = ? and CREATOR = '_SYS_REPO'", role) == 0) {
            throw new SQLException("invalid role name: " + role);
        }
        grantRole(c, grant, null, role, grantee, "_SYS_REPO");
    }

    /** _SYS_REPO.GRANT_APPLICATION_PRIVILEGE / REVOKE_APPLICATION_PRIVILEGE: the privilege comes quoted. */
    public static void grantApplicationPrivilege(Connection c, String privilege, String grantee) throws SQLException {
        applicationPrivilege(c, true, privilege, grantee);
    }

    public static void revokeApplicationPrivilege(Connection c, String privilege, String grantee) throws SQLException {
        applicationPrivilege(c, false, privilege, grantee);
    }

    static void applicationPrivilege(Connection c, boolean grant, String privilege, String grantee) throws SQLException {
        String name = privilege.replaceAll("^\"|\"$", "");
        if (count(c, "select count(*) from SYS.PRIVILEGES where NAME = ? and TYPE = 'APPLICATIONPRIVILEGE'", name) == 0) {
            throw new SQLException("invalid application privilege: " + name);
        }
        grantPrivilege(c, grant, "APPLICATIONPRIVILEGE", name, grantee, "_SYS_REPO");
    }

    static void grantRole(Connection c, boolean grant, String schema, String role, String grantee, String grantor) throws SQLException {
        grantee(c, grantee);
        update(c, "delete from SYS.GRANTED_ROLES where GRANTEE = ? and ROLE_NAME = ? and coalesce(ROLE_SCHEMA_NAME, '') = coalesce(?, '')", grantee, role, schema);
        if (grant) {
            update(c, "insert into SYS.GRANTED_ROLES (GRANTEE, GRANTEE_TYPE, ROLE_SCHEMA_NAME, ROLE_NAME, GRANTOR, IS_GRANTABLE) values (?, 'USER', ?, ?, ?, 'FALSE')",
                   grantee, schema, role, grantor);
        }
    }

    static void grantPrivilege(Connection c, boolean grant, String type, String privilege, String grantee, String grantor) throws SQLException {
        grantee(c, grantee);
        update(c, "delete from SYS.GRANTED_PRIVILEGES where GRANTEE = ? and OBJECT_TYPE = ? and PRIVILEGE = ?", grantee, type, privilege);
        if (grant) {
            update(c, "insert into SYS.GRANTED_PRIVILEGES (GRANTEE, GRANTEE_TYPE, GRANTOR, OBJECT_TYPE, PRIVILEGE, IS_GRANTABLE) values (?, 'USER', ?, ?, ?, 'FALSE')",
                   grantee, grantor, type, privilege);
        }
    }

    /**
     * Grantees are looked up only among users, unlike SAP HANA, where a role can also be given
     * roles and privileges.
     */
    static void grantee(Connection c, String name) throws SQLException {
        if (count(c, "select count(*) from USERS where USER_NAME = ?", name) == 0) {
            throw new SQLException("invalid user name: " + name);
        }
    }

    static int count(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            return ps.executeUpdate();
        }
    }

    static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }
}
