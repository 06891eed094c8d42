// Stand-in for the Microsoft SQL Server's login, user and role handling (with StandinDriver): rewrites the
// T-SQL statements and system procedures the MSSQL connector sends (USE, CREATE/ALTER/DROP LOGIN, CREATE/DROP
// USER, sp_addsrvrolemember, sp_addrolemember, sp_helplogins, ...) into H2 SQL and calls of the aliases below,
// which keep logins, users and role members as rows of the sys.* tables examples/mssql/init.sql creates.
package standin.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mssql {

    static final String NAME = "\\[?([^\\]\\s]+)\\]?";
    static final Pattern USE = Pattern.compile("(?is)\\s*USE\\s+" + NAME + "\\s*");
    static final Pattern CREATE_LOGIN = Pattern.compile("(?is)\\s*CREATE\\s+LOGIN\\s+" + NAME + "\\s+(?:(FROM\\s+WINDOWS)|WITH\\s+PASSWORD\\s*=\\s*'((?:[^']|'')*)'.*)\\s*");
    static final Pattern ALTER_LOGIN = Pattern.compile("(?is)\\s*ALTER\\s+LOGIN\\s+" + NAME + "\\s+(.*)");
    static final Pattern DROP_LOGIN = Pattern.compile("(?is)\\s*DROP\\s+LOGIN\\s+" + NAME + "\\s*");
    static final Pattern CREATE_USER = Pattern.compile("(?is)\\s*CREATE\\s+USER\\s+" + NAME + "(?:\\s+(?:FOR|FROM)\\s+LOGIN\\s+" + NAME + ")?.*");
    static final Pattern DROP_USER = Pattern.compile("(?is)\\s*DROP\\s+USER\\s+" + NAME + "\\s*");
    static final Pattern PROC = Pattern.compile("(?is)\\s*(?:EXEC\\s+)?(sp_\\w+)\\s*(.*?)\\s*");

    /** T-SQL statement in, H2 statement out. */
    static String translate(String sql) {
        Matcher m;
        if ((m = USE.matcher(sql)).matches()) {
            return "CALL MSSQL_USE(" + lit(m.group(1)) + ")";
        }
        if ((m = CREATE_LOGIN.matcher(sql)).matches()) {
            // Options after the password, such as DEFAULT_DATABASE, are matched by .* and dropped,
            // and createLogin always stores master, unlike SQL Server, which applies them.
            return "CALL MSSQL_CREATE_LOGIN(" + lit(m.group(1)) + ", " + (m.group(3) == null ? "NULL" : lit(m.group(3).replace("''", "'"))) + ")";
        }
        if ((m = ALTER_LOGIN.matcher(sql)).matches()) {
            return "CALL MSSQL_ALTER_LOGIN(" + lit(m.group(1)) + ", " + lit(m.group(2).trim()) + ")";
        }
        if ((m = DROP_LOGIN.matcher(sql)).matches()) {
            return "CALL MSSQL_DROP_LOGIN(" + lit(m.group(1)) + ")";
        }
        if ((m = CREATE_USER.matcher(sql)).matches()) {
            // Anything after the login, such as WITH DEFAULT_SCHEMA, is ignored and the user
            // always gets dbo, unlike SQL Server.
            return "CALL MSSQL_CREATE_USER(" + lit(m.group(1)) + ", " + (m.group(2) == null ? "NULL" : lit(m.group(2))) + ")";
        }
        if ((m = DROP_USER.matcher(sql)).matches()) {
            return "CALL MSSQL_DROP_USER(" + lit(m.group(1)) + ")";
        }
        if ((m = PROC.matcher(sql)).matches()) {
            String args = m.group(2).replaceAll("@\\w+\\s*=\\s*", "");
            switch (m.group(1).toLowerCase()) {
            case "sp_addsrvrolemember": return "CALL MSSQL_SRVROLE(TRUE, " + args + ")";
            case "sp_dropsrvrolemember": return "CALL MSSQL_SRVROLE(FALSE, " + args + ")";
            case "sp_addrolemember": return "CALL MSSQL_DBROLE(TRUE, " + args + ")";
            case "sp_droprolemember": return "CALL MSSQL_DBROLE(FALSE, " + args + ")";
            // Gives one result set only, unlike SQL Server, whose sp_helplogins also returns a
            // second set listing the login's users per database.
            case "sp_helplogins": return "SELECT name AS LoginName, sid AS SID, default_database_name AS DefDBName, default_language_name AS DefLangName,"
                + " CASE WHEN EXISTS (SELECT 1 FROM sys.database_principals d WHERE d.sid = p.sid) THEN 'yes' ELSE 'NO' END AS AUser, 'no' AS ARemote"
                + " FROM sys.server_principals p WHERE name = " + args;
            // Each mapped user is paired with every row of sys.databases, whereas SQL Server lists
            // only the databases that hold a user for the login.
            case "sp_msloginmappings": return "SELECT sp.name AS LoginName, d.name AS DBName, dp.name AS UserName, NULL AS AliasName FROM sys.server_principals sp"
                + " JOIN sys.database_principals dp ON dp.sid = sp.sid CROSS JOIN sys.databases d WHERE sp.name = " + args.replaceFirst(",", " AND CAST(") + " AS INT) >= 0";
            // Description repeats the role name, unlike SQL Server, which gives a text description
            // of the role.
            case "sp_helpsrvrole": return "SELECT name AS ServerRole, name AS Description FROM sys.server_principals WHERE type = 'R'";
            case "sp_helpdbfixedrole": return "SELECT name AS DbFixedRole, name AS Description FROM sys.database_principals WHERE is_fixed_role = 1";
            case "sp_srvrolepermission": return "SELECT r.name AS ServerRole, p.permission_name AS Permission FROM sys.server_principals r"
                + " JOIN sys.server_permissions p ON p.grantee_principal_id = r.principal_id WHERE r.type = 'R'" + (args.isEmpty() ? "" : " AND r.name = " + args);
            case "sp_dbfixedrolepermission": return "SELECT r.name AS DbFixedRole, p.permission_name AS Permission FROM sys.database_principals r"
                + " JOIN sys.database_permissions p ON p.grantee_principal_id = r.principal_id WHERE r.is_fixed_role = 1" + (args.isEmpty() ? "" : " AND r.name = " + args);
            default: return sql;
            }
        }
        // one database holds every catalog: [db].sys.X reads sys.X
        return sql.replaceAll("(?i)\\s+collate\\s+database_default", "").replaceAll("(?i)@@servername", "'STANDIN'")
                  .replaceAll("(?i)(?<![\\w.])\\[?\\w+\\]?\\.(sys\\.)", "$1");
    }

    static String lit(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** USE db: the database must be listed in sys.databases. */
    public static void use(Connection c, String db) throws SQLException {
        // Only existence is checked and the connection's database does not change, unlike SQL
        // Server, where USE switches the current database.
        if (Hana.count(c, "select count(*) from sys.databases where name = ?", db) == 0) {
            throw new SQLException("Database '" + db + "' does not exist. Make sure that the name is entered correctly.");
        }
    }

    /** CREATE LOGIN: a SQL login with a password, or a Windows login (password null). */
    public static void createLogin(Connection c, String name, String password) throws SQLException {
        if (Hana.count(c, "select count(*) from sys.server_principals where name = ?", name) > 0) {
            throw new SQLException("The server principal '" + name + "' already exists.");
        }
        // a dropped login's id and sid are not given again, so a new login does not map to the users the dropped one left
        Hana.update(c, "insert into sys.server_principals (name, principal_id, sid, type, type_desc, default_database_name, default_language_name, password)"
            + " values (?, next value for sys.login_ids, cast(random_uuid() as varbinary(16)), ?, ?, 'master', 'us_english', ?)", name,
            password == null ? "U" : "S", password == null ? "WINDOWS_LOGIN" : "SQL_LOGIN", password);
    }

    /** ALTER LOGIN name ENABLE | DISABLE | WITH PASSWORD = 'p' [...]. */
    public static void alterLogin(Connection c, String name, String clause) throws SQLException {
        Matcher m = Pattern.compile("(?is)WITH\\s+PASSWORD\\s*=\\s*'((?:[^']|'')*)'.*").matcher(clause);
        int n;
        if (clause.equalsIgnoreCase("ENABLE") || clause.equalsIgnoreCase("DISABLE")) {
            n = Hana.update(c, "update sys.server_principals set is_disabled = ?, modify_date = LOCALTIMESTAMP where name = ? and type <> 'R'",
                clause.equalsIgnoreCase("DISABLE") ? 1 : 0, name);
        } else if (m.matches()) {
            // The new password is stored as given, unlike SQL Server, which keeps only a hash, and
            // any options after it are ignored.
            n = Hana.update(c, "update sys.server_principals set password = ?, modify_date = LOCALTIMESTAMP where name = ? and type = 'S'",
                m.group(1).replace("''", "'"), name);
        } else {
            throw new SQLException("Incorrect syntax near '" + clause + "'.");
        }
        if (n == 0) {
            throw new SQLException("Cannot alter the login '" + name + "', because it does not exist or you do not have permission.");
        }
    }

    /** DROP LOGIN: the login and its server role memberships. */
    public static void dropLogin(Connection c, String name) throws SQLException {
        int id = loginId(c, name);
        Hana.update(c, "delete from sys.server_role_members where member_principal_id = ?", id);
        Hana.update(c, "delete from sys.server_permissions where grantee_principal_id = ?", id);
        Hana.update(c, "delete from sys.server_principals where principal_id = ?", id);
    }

    /** CREATE USER name [FOR LOGIN login]: a database user mapped to the login's sid. */
    public static void createUser(Connection c, String name, String login) throws SQLException {
        if (Hana.count(c, "select count(*) from sys.database_principals where name = ?", name) > 0) {
            throw new SQLException("User, group, or role '" + name + "' already exists in the current database.");
        }
        // Nothing stops a second user for the same login, which SQL Server refuses within one
        // database.
        int loginId = loginId(c, login == null ? name : login);
        int id = Hana.count(c, "select coalesce(max(principal_id), 4) + 1 from sys.database_principals where principal_id < 16384");
        Hana.update(c, "insert into sys.database_principals (name, principal_id, type, type_desc, default_schema_name, sid)"
            + " select ?, ?, type, case type when 'U' then 'WINDOWS_USER' else 'SQL_USER' end, 'dbo', sid from sys.server_principals where principal_id = ?",
            name, id, loginId);
    }

    /** DROP USER: the database user and its role memberships. */
    public static void dropUser(Connection c, String name) throws SQLException {
        int id = userId(c, name);
        Hana.update(c, "delete from sys.database_role_members where member_principal_id = ?", id);
        Hana.update(c, "delete from sys.database_permissions where grantee_principal_id = ?", id);
        Hana.update(c, "delete from sys.database_principals where principal_id = ?", id);
    }

    /** sp_addsrvrolemember / sp_dropsrvrolemember login, role. */
    public static void serverRole(Connection c, boolean add, String login, String role) throws SQLException {
        if (Hana.count(c, "select count(*) from sys.server_principals where name = ? and type = 'R'", role) == 0) {
            throw new SQLException("'" + role + "' is not a valid role.");
        }
        int member = loginId(c, login);
        int roleId = Hana.count(c, "select principal_id from sys.server_principals where name = ?", role);
        member(c, "sys.server_role_members", add, roleId, member);
    }

    /** sp_addrolemember / sp_droprolemember role, member. */
    public static void databaseRole(Connection c, boolean add, String role, String member) throws SQLException {
        if (Hana.count(c, "select count(*) from sys.database_principals where name = ? and type = 'R'", role) == 0) {
            throw new SQLException("The role '" + role + "' does not exist in the current database.");
        }
        int roleId = Hana.count(c, "select principal_id from sys.database_principals where name = ?", role);
        member(c, "sys.database_role_members", add, roleId, userId(c, member));
    }

    static void member(Connection c, String table, boolean add, int role, int member) throws SQLException {
        Hana.update(c, "delete from " + table + " where role_principal_id = ? and member_principal_id = ?", role, member);
        if (add) {
            Hana.update(c, "insert into " + table + " (role_principal_id, member_principal_id) values (?, ?)", role, member);
        }
    }

    static int loginId(Connection c, String name) throws SQLException {
        if (Hana.count(c, "select count(*) from sys.server_principals where name = ? and type <> 'R'", name) == 0) {
            throw new SQLException("'" + name + "' is not a valid login or you do not have permission.");
        }
        return Hana.count(c, "select principal_id from sys.server_principals where name = ?", name);
    }

    static int userId(Connection c, String name) throws SQLException {
        if (Hana.count(c, "select count(*) from sys.database_principals where name = ?", name) == 0) {
            throw new SQLException("User or role '" + name + "' does not exist in this database.");
        }
        return Hana.count(c, "select principal_id from sys.database_principals where name = ?", name);
    }
}
