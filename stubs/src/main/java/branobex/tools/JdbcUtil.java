// Stand-in for the host platform's JDBC helpers (branobex.tools.JdbcUtil), on java.sql.DriverManager.
package branobex.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcUtil {
    private static final Log log = LogFactory.getLog(JdbcUtil.class);

    public enum ConnectorType { OracleApplications, MSSQLServerConnector, SybaseDirectConnector, PeopleSoftHRMSConnector }

    /**
     * Opens a connection from the keys driverClass, url, user and password; no pooling here.
     * A failure comes back as a GeneralException holding the driver's message.
     */
    public static Connection getConnection(Map<String, Object> args) throws GeneralException {
        String driverClass = Util.otoa(args.get("driverClass"));
        String url = Util.otoa(args.get("url"));
        if (Util.isNothing(url)) throw new GeneralException("A JDBC url is required");
        try {
            if (!Util.isNothing(driverClass)) Class.forName(driverClass.trim());
            Properties props = new Properties();
            if (args.get("user") != null) props.setProperty("user", Util.otoa(args.get("user")));
            if (args.get("password") != null) props.setProperty("password", Util.otoa(args.get("password")));
            return DriverManager.getConnection(url.trim(), props);
        } catch (ClassNotFoundException e) {
            throw new GeneralException("JDBC driver class not found: " + driverClass, e);
        } catch (SQLException e) {
            throw new GeneralException(e.getMessage(), e);
        }
    }

    public static void closeConnection(Connection c) {
        try {
            if (c != null) c.close();
        } catch (SQLException e) {
            log.warn("Unable to close connection: " + e.getMessage());
        }
    }

    public static void closeStatement(Statement s) {
        try {
            if (s != null) s.close();
        } catch (SQLException e) {
            log.warn("Unable to close statement: " + e.getMessage());
        }
    }

    public static void closeResult(ResultSet r) {
        try {
            if (r != null) r.close();
        } catch (SQLException e) {
            log.warn("Unable to close result set: " + e.getMessage());
        }
    }

    /** Doubles each single quote so the value can stand inside a quoted SQL literal. */
    public static String escapeSpecialCharactor(String value, ConnectorType type) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Makes a name usable in a script: a name holding a quote character is enclosed in the double
     * quote with inner double quotes doubled (as is any name when forceQuote); other names and
     * names already so enclosed stay as they are.
     */
    public static String useQuoteForScripts(String value, String doubleQuote, String singleQuote, boolean forceQuote) {
        if (value == null) return null;
        boolean enclosed = value.length() > 1 && value.startsWith(doubleQuote) && value.endsWith(doubleQuote);
        if (enclosed || !(forceQuote || value.contains(doubleQuote) || value.contains(singleQuote))) return value;
        return doubleQuote + value.replace(doubleQuote, doubleQuote + doubleQuote) + doubleQuote;
    }
}
