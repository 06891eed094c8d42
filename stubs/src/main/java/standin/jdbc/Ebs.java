// Stand-in for the Oracle E-Business Suite PL/SQL APIs the Oracle Applications connectors call (with
// StandinDriver, dialect oracle): FND_USER_PKG, FND_RESPONSIBILITY_PKG and FND_WEB_SEC.validate_login, working on
// the rows of FND_USER, FND_USER_RESP_GROUPS_ALL and FND_RESPONSIBILITY_VL (examples/oracleapps/init.sql creates
// them). A password is kept as it is in ENCRYPTED_USER_PASSWORD; nothing is encrypted here.
package standin.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Ebs {

    /** FND_WEB_SEC.validate_login(user, password): 'Y' when the user exists, is active and the password matches. */
    public static String validateLogin(Connection c, String user, String password) throws SQLException {
        try (ResultSet rs = Hana.prepare(c, "select ENCRYPTED_USER_PASSWORD from FND_USER where USER_NAME = ? and START_DATE <= SYSDATE"
                                            + " and (END_DATE is null or END_DATE > SYSDATE)", user == null ? null : user.toUpperCase()).executeQuery()) {
            return rs.next() && password != null && password.equals(rs.getString(1)) ? "Y" : "N";
        }
    }


    /** FND_USER_PKG columns set from CreateUser/UpdateUser arguments 5.. (1 user name, 2 owner, 3 password, 4 session number). */
    static final String[] USER_COLUMNS = {"START_DATE", "END_DATE", "LAST_LOGON_DATE", "DESCRIPTION", "PASSWORD_DATE", null,
        "PASSWORD_LIFESPAN_ACCESSES", "PASSWORD_LIFESPAN_DAYS", "EMPLOYEE_ID", "EMAIL_ADDRESS", "FAX", "CUSTOMER_ID", "SUPPLIER_ID"};

    /** FND_USER_PKG's null date, to_date('2', 'J'), as it reaches an alias: it sets the column to NULL. */
    static final String NULL_DATE = "-4713-11-26";

    static String arg(String[] args, int position) {
        return args.length >= position ? args[position - 1] : null;
    }

    /** FND_USER_PKG.CreateUser(x_user_name, x_owner, x_unencrypted_password, x_session_number, x_start_date, x_end_date, ...). */
    public static void createUser(Connection c, String... args) throws SQLException {
        String user = arg(args, 1) == null ? null : arg(args, 1).toUpperCase();
        if (user == null || Hana.count(c, "select count(*) from FND_USER where USER_NAME = ?", user) > 0) {
            throw new SQLException("ORA-20001: FND_CANNOT_CREATE_USER: user " + user + " already exists or has no name", "42000", 20001);
        }
        Hana.update(c, "insert into FND_USER (USER_ID, USER_NAME, START_DATE, ENCRYPTED_USER_PASSWORD) values"
                       + " ((select coalesce(max(USER_ID), 1000) + 1 from FND_USER), ?, SYSDATE, ?)", user, arg(args, 3));
        setUser(c, user, args);
    }

    /** FND_USER_PKG.UpdateUser(...): the arguments given (not null) replace the user's values. */
    public static void updateUser(Connection c, String... args) throws SQLException {
        String user = userId(c, arg(args, 1)) == null ? null : arg(args, 1).toUpperCase();
        if (user == null) {
            throw new SQLException("ORA-20001: FND_USER_NOT_FOUND: user " + arg(args, 1) + " was not found", "42000", 20001);
        }
        if (arg(args, 3) != null) {
            Hana.update(c, "update FND_USER set ENCRYPTED_USER_PASSWORD = ?, PASSWORD_DATE = SYSDATE where USER_NAME = ?", arg(args, 3), user);
        }
        setUser(c, user, args);
    }

    static void setUser(Connection c, String user, String[] args) throws SQLException {
        for (int i = 0; i < USER_COLUMNS.length; i++) {
            String value = arg(args, i + 5);
            if (USER_COLUMNS[i] != null && value != null) {
                Hana.update(c, "update FND_USER set " + USER_COLUMNS[i] + " = ? where USER_NAME = ?", value.startsWith(NULL_DATE) ? null : value, user);
            }
        }
    }

    /** FND_USER_PKG.DisableUser(username): end-dates the user today. */
    public static void disableUser(Connection c, String user) throws SQLException {
        if (Hana.update(c, "update FND_USER set END_DATE = SYSDATE where USER_NAME = ?", user == null ? null : user.toUpperCase()) == 0) {
            throw new SQLException("ORA-20001: FND_USER_NOT_FOUND: user " + user + " was not found", "42000", 20001);
        }
    }

    /** FND_USER_PKG.AddResp(username, resp_app, resp_key, security_group, description, start_date, end_date). */
    public static void addResp(Connection c, String... args) throws SQLException {
        Integer[] ids = resp(c, args);
        Hana.update(c, "delete from FND_USER_RESP_GROUPS_ALL where USER_ID = ? and RESPONSIBILITY_ID = ?", ids[0], ids[1]);
        // The security group argument (position 4) is ignored and SECURITY_GROUP_ID is always 0,
        // whereas the real AddResp looks up the security group key it is passed.
        Hana.update(c, "insert into FND_USER_RESP_GROUPS_ALL (USER_ID, RESPONSIBILITY_ID, RESPONSIBILITY_APPLICATION_ID, SECURITY_GROUP_ID, START_DATE,"
                       + " END_DATE, DESCRIPTION) values (?, ?, ?, 0, trunc(coalesce(cast(? as date), SYSDATE)), cast(? as date), ?)", // assignments start on a day
                    ids[0], ids[1], ids[2], arg(args, 6), arg(args, 7), arg(args, 5) == null ? null : arg(args, 5).trim());
    }

    /** FND_USER_PKG.DelResp(username, resp_app, resp_key, security_group): end-dates the assignment today. */
    public static void delResp(Connection c, String... args) throws SQLException {
        Integer[] ids = resp(c, args);
        if (Hana.update(c, "update FND_USER_RESP_GROUPS_ALL set END_DATE = SYSDATE where USER_ID = ? and RESPONSIBILITY_ID = ?", ids[0], ids[1]) == 0) {
            throw new SQLException("ORA-20001: responsibility " + arg(args, 3) + " is not assigned to " + arg(args, 1), "42000", 20001);
        }
    }

    /** User id, responsibility id and application id of a (username, application short name, responsibility key) call. */
    static Integer[] resp(Connection c, String[] args) throws SQLException {
        Integer user = userId(c, arg(args, 1));
        if (user == null) {
            throw new SQLException("ORA-20001: FND_USER_NOT_FOUND: user " + arg(args, 1) + " was not found", "42000", 20001);
        }
        try (ResultSet rs = Hana.prepare(c, "select r.RESPONSIBILITY_ID, r.APPLICATION_ID from FND_RESPONSIBILITY_VL r, FND_APPLICATION_VL a"
                                            + " where a.APPLICATION_ID = r.APPLICATION_ID and a.APPLICATION_SHORT_NAME = ? and r.RESPONSIBILITY_KEY = ?",
                                         arg(args, 2), arg(args, 3)).executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("ORA-20001: responsibility " + arg(args, 2) + "/" + arg(args, 3) + " was not found", "42000", 20001);
            }
            return new Integer[] {user, rs.getInt(1), rs.getInt(2)};
        }
    }

    static Integer userId(Connection c, String user) throws SQLException {
        try (ResultSet rs = Hana.prepare(c, "select USER_ID from FND_USER where USER_NAME = ?", user == null ? null : user.toUpperCase()).executeQuery()) {
            return rs.next() ? rs.getInt(1) : null;
        }
    }

    /** The value of a named argument of a call made with name => value pairs. */
    static String named(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (name.equalsIgnoreCase(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }

    /** FND_GLOBAL.APPS_INITIALIZE(user_id, resp_id, resp_appl_id): the session's user and responsibility must exist. */
    public static void appsInitialize(Connection c, String... args) throws SQLException {
        String user = named(args, "user_id");
        String resp = named(args, "resp_id");
        if (Hana.count(c, "select count(*) from FND_USER where USER_ID = cast(? as int)", user) == 0
            || (resp != null && !resp.equals("-1") && Hana.count(c, "select count(*) from FND_RESPONSIBILITY_VL where RESPONSIBILITY_ID = cast(? as int)", resp) == 0)) {
            throw new SQLException("ORA-20001: APPS_INITIALIZE: user " + user + " or responsibility " + resp + " does not exist", "42000", 20001);
        }
    }

    /** WF_LOCAL_SYNCH.PropagateUserRole(p_user_name, p_role_name, p_start_date, p_expiration_date): the user's row for the role. */
    public static void propagateUserRole(Connection c, String... args) throws SQLException {
        String user = named(args, "p_user_name");
        String role = named(args, "p_role_name");
        if (userId(c, user) == null || Hana.count(c, "select count(*) from WF_LOCAL_ROLES where NAME = ?", role) == 0) {
            throw new SQLException("ORA-20002: WF_INVALID_ROLE: user " + user + " or role " + role + " does not exist", "42000", 20002);
        }
        Hana.update(c, "delete from WF_LOCAL_USER_ROLES where USER_NAME = ? and ROLE_NAME = ?", user.toUpperCase(), role);
        Hana.update(c, "insert into WF_LOCAL_USER_ROLES (USER_NAME, ROLE_NAME, USER_ORIG_SYSTEM, USER_ORIG_SYSTEM_ID, ROLE_ORIG_SYSTEM, ROLE_ORIG_SYSTEM_ID,"
                       + " START_DATE, EXPIRATION_DATE) select ?, NAME, 'FND_USR', ?, ORIG_SYSTEM, ORIG_SYSTEM_ID, trunc(coalesce(cast(? as date), SYSDATE)),"
                       + " cast(? as date) from WF_LOCAL_ROLES where NAME = ?", user.toUpperCase(), userId(c, user), named(args, "p_start_date"),
                    named(args, "p_expiration_date"), role);
    }

    /** FND_USER_RESP_GROUPS_API.Update_Assignment(user_id, responsibility_id, responsibility_application_id, ..., start_date, end_date, description). */
    public static void updateAssignment(Connection c, String... args) throws SQLException {
        if (Hana.update(c, "update FND_USER_RESP_GROUPS_ALL set START_DATE = coalesce(cast(? as date), START_DATE), END_DATE = cast(? as date)"
                           + " where USER_ID = cast(? as int) and RESPONSIBILITY_ID = cast(? as int)", named(args, "start_date"), named(args, "end_date"),
                        named(args, "user_id"), named(args, "responsibility_id")) == 0) {
            throw new SQLException("ORA-20001: no assignment of responsibility " + named(args, "responsibility_id") + " to user " + named(args, "user_id"),
                                   "42000", 20001);
        }
    }

    /**
     * FND_RESPONSIBILITY_PKG.INSERT_ROW(x_rowid, responsibility_id, application_id, web_host_name, web_agent_name,
     * data_group_application_id, data_group_id, menu_id, start_date, end_date, group_application_id, request_group_id,
     * version, responsibility_key, responsibility_name, description, ...), called with positional arguments after '=>#'.
     */
    public static void insertResponsibility(Connection c, String... args) throws SQLException {
        int at = java.util.Arrays.asList(args).indexOf("=>#");
        String[] a = java.util.Arrays.copyOfRange(args, at + 1, args.length);
        if (Hana.count(c, "select count(*) from FND_RESPONSIBILITY_VL where RESPONSIBILITY_ID = cast(? as int) or RESPONSIBILITY_KEY = ?", a[1], a[13]) > 0) {
            throw new SQLException("ORA-00001: unique constraint (APPLSYS.FND_RESPONSIBILITY_U1) violated for " + a[13], "23000", 1);
        }
        // This writes one row of FND_RESPONSIBILITY_VL as if it were a table; in E-Business Suite
        // that name is a view over FND_RESPONSIBILITY and its translated FND_RESPONSIBILITY_TL
        // rows, which INSERT_ROW fills. The x_rowid argument is dropped here and never set.
        Hana.update(c, "insert into FND_RESPONSIBILITY_VL (RESPONSIBILITY_ID, APPLICATION_ID, WEB_HOST_NAME, WEB_AGENT_NAME, DATA_GROUP_APPLICATION_ID,"
                       + " DATA_GROUP_ID, MENU_ID, START_DATE, END_DATE, GROUP_APPLICATION_ID, REQUEST_GROUP_ID, VERSION, RESPONSIBILITY_KEY,"
                       + " RESPONSIBILITY_NAME, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, trunc(cast(? as date)), cast(? as date), ?, ?, ?, ?, ?, ?)",
                    (Object[]) java.util.Arrays.copyOfRange(a, 1, 16));
    }

    /**
     * FND_RESPONSIBILITY_PKG.UPDATE_ROW(responsibility_id, application_id, web_host_name, web_agent_name, data_group_application_id,
     * data_group_id, menu_id, start_date, end_date, group_application_id, request_group_id, version, responsibility_key,
     * responsibility_name, description, last_update_date, ...), called with positional arguments: they replace the row's values.
     */
    public static void updateResponsibility(Connection c, String... a) throws SQLException {
        if (Hana.update(c, "update FND_RESPONSIBILITY_VL set WEB_HOST_NAME = ?, WEB_AGENT_NAME = ?, DATA_GROUP_APPLICATION_ID = ?, DATA_GROUP_ID = ?,"
                           + " MENU_ID = ?, START_DATE = trunc(cast(? as date)), END_DATE = cast(? as date), GROUP_APPLICATION_ID = ?, REQUEST_GROUP_ID = ?,"
                           + " VERSION = ?, RESPONSIBILITY_KEY = ?, RESPONSIBILITY_NAME = ?, DESCRIPTION = ?"
                           + " where RESPONSIBILITY_ID = cast(? as int) and APPLICATION_ID = cast(? as int)",
                        a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13], a[14], a[0], a[1]) == 0) {
            throw new SQLException("ORA-01403: no data found: responsibility " + a[0] + " of application " + a[1], "02000", 1403);
        }
    }
}
