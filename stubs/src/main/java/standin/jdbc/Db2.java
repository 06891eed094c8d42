// Stand-in for the DB2 server's authorization handling (with StandinDriver): rewrites the GRANT/REVOKE
// (database authorities, object privileges, roles), CREATE/DROP ROLE statements and the
// SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID table function that the DB2 connector sends into H2 SQL and calls of the
// aliases below, which keep the grants as rows of the SYSCAT.*AUTH tables (examples/db2/init.sql creates them).
package standin.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In DB2 the SYSCAT catalog views are read-only and change only as a side effect of GRANT, REVOKE,
 * CREATE ROLE and DROP ROLE, while the aliases here insert, update and delete their rows directly
 * as ordinary H2 tables.
 */
public class Db2 {

    static final Pattern ROLE = Pattern.compile("(?is)\\s*(GRANT|REVOKE)\\s+ROLE\\s+(\\S+)\\s+(?:TO|FROM)\\s+(USER|ROLE)\\s+(\\S+).*");
    static final Pattern DATABASE = Pattern.compile("(?is)\\s*(GRANT|REVOKE)\\s+(.+?)\\s+ON\\s+DATABASE\\s+(?:TO|FROM)\\s+USER\\s+(\\S+)\\s*");
    static final Pattern OBJECT = Pattern.compile("(?is)\\s*(GRANT|REVOKE)\\s+(.+?)\\s+(?:ON|OF)\\s+(?:SPECIFIC\\s+)?(TABLESPACE|TABLE|VIEW|INDEX|PACKAGE|SCHEMA|FUNCTION|PROCEDURE|METHOD)?\\s*(\\S+)"
                                                  + "\\s+(?:TO|FROM)\\s+(?:(USER|ROLE)\\s+)?(\\S+?)(?:\\s+RESTRICT|\\s+BY\\s+ALL)?\\s*");
    static final Pattern CREATE_ROLE = Pattern.compile("(?is)\\s*CREATE\\s+ROLE\\s+(\\S+)\\s*");
    static final Pattern DROP_ROLE = Pattern.compile("(?is)\\s*DROP\\s+ROLE\\s+(\\S+)\\s*");
    /**
     * The call is rewritten below into a plain select on SYSCAT.ROLEAUTH, so only roles granted
     * directly to that exact grantee and grantee type come back; the DB2 table function also
     * returns roles the ID holds through its groups, through PUBLIC and through other roles.
     */
    static final Pattern LIST_ROLES = Pattern.compile("(?is)FROM\\s+TABLE\\s*\\(\\s*SYSPROC\\.AUTH_LIST_ROLES_FOR_AUTHID\\s*\\(\\s*\\?\\s*,\\s*\\?\\s*\\)\\s*\\)\\s*AS\\s+T");

    /** Database authority keyword to its SYSCAT.DBAUTH column. */
    static final Map<String, String> DB_AUTH = new LinkedHashMap<String, String>();
    static {
        String[] pairs = {"CONNECT", "CONNECTAUTH", "BINDADD", "BINDADDAUTH", "CREATETAB", "CREATETABAUTH", "CREATE_NOT_FENCED_ROUTINE", "NOFENCEAUTH",
            "DBADM", "DBADMAUTH", "IMPLICIT_SCHEMA", "IMPLSCHEMAAUTH", "LOAD", "LOADAUTH", "CREATE_EXTERNAL_ROUTINE", "EXTERNALROUTINEAUTH",
            "QUIESCE_CONNECT", "QUIESCECONNECTAUTH", "SECADM", "SECURITYADMAUTH", "LIBRARYADM", "LIBRARYADMAUTH", "SQLADM", "SQLADMAUTH",
            "WLMADM", "WLMADMAUTH", "EXPLAIN", "EXPLAINAUTH", "DATAACCESS", "DATAACCESSAUTH", "ACCESSCTRL", "ACCESSCTRLAUTH", "CREATESECURE", "CREATESECUREAUTH"};
        for (int i = 0; i < pairs.length; i += 2) {
            DB_AUTH.put(pairs[i], pairs[i + 1]);
        }
    }

    /** DB2 statement in, H2 statement out. */
    static String translate(String sql) {
        Matcher m;
        if ((m = ROLE.matcher(sql)).matches()) {
            return "CALL DB2_ROLE(" + grant(m) + ", " + lit(m.group(2)) + ", " + lit(m.group(3).substring(0, 1).toUpperCase()) + ", " + lit(m.group(4)) + ")";
        }
        if ((m = DATABASE.matcher(sql)).matches()) {
            return "CALL DB2_DBAUTH(" + grant(m) + ", " + lit(m.group(2)) + ", " + lit(m.group(3)) + ")";
        }
        if ((m = OBJECT.matcher(sql)).matches()) {
            String type = m.group(3) == null ? "TABLE" : m.group(3);
            String granteeType = m.group(5) == null ? "" : m.group(5).substring(0, 1).toUpperCase();
            return "CALL DB2_OBJAUTH(" + grant(m) + ", " + lit(m.group(2)) + ", " + lit(type) + ", " + lit(m.group(4)) + ", "
                   + lit(granteeType) + ", " + lit(m.group(6)) + ")";
        }
        if ((m = CREATE_ROLE.matcher(sql)).matches()) {
            return "CALL DB2_CREATE_ROLE(" + lit(m.group(1)) + ")";
        }
        if ((m = DROP_ROLE.matcher(sql)).matches()) {
            return "CALL DB2_DROP_ROLE(" + lit(m.group(1)) + ")";
        }
        // privilege names that H2 reserves, used as column labels
        return LIST_ROLES.matcher(sql).replaceAll("FROM SYSCAT.ROLEAUTH WHERE GRANTEE = ? AND GRANTEETYPE = ?")
                         .replaceAll("(?i)\\bAS\\s+(CONTROL|ALTER|DELETE|INDEX|INSERT|REFERENCES|SELECT|UPDATE|USE|EXECUTE|BIND)\\b", "AS \"$1\"");
    }

    static String grant(Matcher m) {
        return String.valueOf(m.group(1).equalsIgnoreCase("GRANT"));
    }

    static String lit(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** A name as written in a statement: quotes taken off, else upper case. */
    static String name(String s) {
        s = s.trim();
        return s.startsWith("\"") && s.endsWith("\"") && s.length() > 1 ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s.toUpperCase();
    }

    static SQLException error(int code, String message) {
        // Only two SQLSTATEs come out of this stub: -601 gets 42504 and -104 gets 42704, where DB2
        // reports 42710 and 42601 for those codes; -556 (42504) and -204 (42704) agree with DB2.
        return new SQLException("DB2 SQL Error: SQLCODE=" + code + ", " + message, code < -500 ? "42504" : "42704", code);
    }

    /** GRANT/REVOKE authorities ON DATABASE: the Y/N columns of the user's DBAUTH row; a row left without any authority goes. */
    public static void dbauth(Connection c, boolean grant, String rights, String user) throws SQLException {
        String grantee = name(user);
        List<String> columns = new ArrayList<String>();
        for (String right : rights.split(",")) {
            String column = DB_AUTH.get(name(right));
            if (column == null) {
                throw error(-104, "unknown database authority " + right.trim());
            }
            columns.add(column);
        }
        ensureRow(c, "SYSCAT.DBAUTH", new String[] {}, new String[] {}, "U", grantee);
        grantColumns(c, grant, "SYSCAT.DBAUTH", new String[] {}, new String[] {}, "U", grantee, columns);
    }

    /** GRANT/REVOKE privileges ON TABLE|INDEX|PACKAGE|SCHEMA|TABLESPACE|FUNCTION|PROCEDURE|METHOD object. */
    public static void objauth(Connection c, boolean grant, String rights, String type, String object, String granteeType, String grantee)
        throws SQLException {
        String[] parts = object.split("\\.");
        String schema = parts.length > 1 ? name(parts[0]) : null;
        String obj = name(parts[parts.length - 1]);
        String table;
        String[] keys;
        String[] values;
        switch (type.toUpperCase()) {
        case "TABLE": case "VIEW":
            table = "SYSCAT.TABAUTH";
            keys = new String[] {"TABSCHEMA", "TABNAME"};
            break;
        case "INDEX":
            table = "SYSCAT.INDEXAUTH";
            keys = new String[] {"INDSCHEMA", "INDNAME"};
            break;
        case "PACKAGE":
            table = "SYSCAT.PACKAGEAUTH";
            keys = new String[] {"PKGSCHEMA", "PKGNAME"};
            break;
        case "SCHEMA":
            table = "SYSCAT.SCHEMAAUTH";
            keys = new String[] {"SCHEMANAME"};
            break;
        case "TABLESPACE":
            table = "SYSCAT.TBSPACEAUTH";
            keys = new String[] {"TBSPACE"};
            break;
        default:
            table = "SYSCAT.ROUTINEAUTH";
            keys = new String[] {"SCHEMA", "SPECIFICNAME", "ROUTINETYPE"};
        }
        if (keys.length == 1) {
            values = new String[] {obj};
        } else if (schema == null) {
            // an unqualified name: the one object of that name already in the catalog
            try (ResultSet rs = Hana.prepare(c, "select distinct " + keys[0] + " from " + table + " where " + keys[1] + " = ?", obj).executeQuery()) {
                if (!rs.next()) {
                    throw error(-204, obj + " is an undefined name");
                }
                schema = rs.getString(1);
            }
            values = keys.length == 2 ? new String[] {schema, obj} : new String[] {schema, obj, type.substring(0, 1).toUpperCase()};
        } else {
            values = keys.length == 2 ? new String[] {schema, obj} : new String[] {schema, obj, type.substring(0, 1).toUpperCase()};
        }
        // TO PUBLIC without a keyword ends up here with type 'U' unless a role named PUBLIC
        // exists, whereas DB2 records PUBLIC with GRANTEETYPE 'G'; no statement handled here ever
        // yields a group grantee.
        if (granteeType.isEmpty()) {
            // TO name without USER or ROLE: a role of that name, else a user
            granteeType = Hana.count(c, "select count(*) from SYSCAT.ROLES where ROLENAME = ?", name(grantee)) > 0 ? "R" : "U";
        }
        List<String> columns = new ArrayList<String>();
        for (String right : rights.split(",")) {
            String r = name(right);
            columns.add(r.equals("REFERENCES") ? "REFAUTH" : r + "AUTH");
        }
        if (grant) {
            ensureRow(c, table, keys, values, granteeType, name(grantee));
        }
        grantColumns(c, grant, table, keys, values, granteeType, name(grantee), columns);
    }

    static String where(String[] keys) {
        StringBuilder w = new StringBuilder("GRANTEE = ? and GRANTEETYPE = ?");
        for (String k : keys) {
            w.append(" and ").append(k).append(" = ?");
        }
        return w.toString();
    }

    static Object[] args(String grantee, String granteeType, String[] values, Object... first) {
        List<Object> list = new ArrayList<Object>(java.util.Arrays.asList(first));
        list.add(grantee);
        list.add(granteeType);
        list.addAll(java.util.Arrays.asList(values));
        return list.toArray();
    }

    static void ensureRow(Connection c, String table, String[] keys, String[] values, String granteeType, String grantee) throws SQLException {
        if (Hana.count(c, "select count(*) from " + table + " where " + where(keys), args(grantee, granteeType, values)) == 0) {
            StringBuilder cols = new StringBuilder("GRANTOR, GRANTORTYPE, GRANTEE, GRANTEETYPE");
            StringBuilder marks = new StringBuilder("?, 'U', ?, ?");
            for (String k : keys) {
                cols.append(", ").append(k);
                marks.append(", ?");
            }
            Hana.update(c, "insert into " + table + " (" + cols + ") values (" + marks + ")", args(grantee, granteeType, values, c.getMetaData().getUserName()));
        }
    }

    static void grantColumns(Connection c, boolean grant, String table, String[] keys, String[] values, String granteeType, String grantee,
                             List<String> columns) throws SQLException {
        List<String> all = new ArrayList<String>();
        try (ResultSet rs = c.getMetaData().getColumns(null, "SYSCAT", table.substring("SYSCAT.".length()), null)) {
            while (rs.next()) {
                if (rs.getString("COLUMN_NAME").endsWith("AUTH")) {
                    all.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        for (String column : columns) {
            if (!all.contains(column)) {
                throw error(-104, "privilege " + column.replaceAll("AUTH$", "") + " does not apply to " + table);
            }
            int n = Hana.update(c, "update " + table + " set " + column + " = ? where " + where(keys) + (grant ? "" : " and " + column + " <> 'N'"),
                                args(grantee, granteeType, values, grant ? "Y" : "N"));
            if (n == 0 && !grant) {
                throw error(-556, "An attempt to revoke a privilege, security label, exemption, or role from " + grantee
                                  + " was denied because " + grantee + " does not hold this privilege");
            }
        }
        StringBuilder none = new StringBuilder();
        for (String column : all) {
            none.append(" and ").append(column).append(" = 'N'");
        }
        Hana.update(c, "delete from " + table + " where " + where(keys) + none, args(grantee, granteeType, values));
    }

    /** GRANT ROLE r TO USER|ROLE x / REVOKE ROLE r FROM USER|ROLE x: rows of SYSCAT.ROLEAUTH. */
    public static void role(Connection c, boolean grant, String role, String granteeType, String grantee) throws SQLException {
        String r = name(role);
        String g = name(grantee);
        Integer id = null;
        try (ResultSet rs = Hana.prepare(c, "select ROLEID from SYSCAT.ROLES where ROLENAME = ?", r).executeQuery()) {
            if (rs.next()) {
                id = rs.getInt(1);
            }
        }
        if (id == null) {
            throw error(-204, r + " is an undefined name");
        }
        int n = Hana.update(c, "delete from SYSCAT.ROLEAUTH where ROLENAME = ? and GRANTEE = ? and GRANTEETYPE = ?", r, g, granteeType);
        if (grant) {
            // ADMIN is always 'Y' here, even though the ROLE pattern's trailing text swallows any
            // WITH ADMIN OPTION; DB2 records 'N' unless that option is given.
            Hana.update(c, "insert into SYSCAT.ROLEAUTH (GRANTOR, GRANTORTYPE, GRANTEE, GRANTEETYPE, ROLENAME, ROLEID, ADMIN) values (?, 'U', ?, ?, ?, ?, 'Y')",
                        c.getMetaData().getUserName(), g, granteeType, r, id);
        } else if (n == 0) {
            throw error(-556, "An attempt to revoke role " + r + " from " + g + " was denied because " + g + " does not hold this role");
        }
    }

    public static void createRole(Connection c, String role) throws SQLException {
        String r = name(role);
        if (Hana.count(c, "select count(*) from SYSCAT.ROLES where ROLENAME = ?", r) > 0) {
            throw error(-601, "The name of the object to be created is identical to the existing name " + r);
        }
        Hana.update(c, "insert into SYSCAT.ROLES (ROLENAME, ROLEID, CREATE_TIME) values (?, (select coalesce(max(ROLEID), 0) + 1 from SYSCAT.ROLES), LOCALTIMESTAMP)", r);
    }

    /** DROP ROLE: the role, its grants to others and the grants it holds. */
    public static void dropRole(Connection c, String role) throws SQLException {
        String r = name(role);
        if (Hana.update(c, "delete from SYSCAT.ROLES where ROLENAME = ?", r) == 0) {
            throw error(-204, r + " is an undefined name");
        }
        Hana.update(c, "delete from SYSCAT.ROLEAUTH where ROLENAME = ? or (GRANTEE = ? and GRANTEETYPE = 'R')", r, r);
        for (String table : new String[] {"TABAUTH", "INDEXAUTH", "PACKAGEAUTH", "SCHEMAAUTH", "TBSPACEAUTH", "ROUTINEAUTH", "DBAUTH"}) {
            Hana.update(c, "delete from SYSCAT." + table + " where GRANTEE = ? and GRANTEETYPE = 'R'", r);
        }
    }
}
