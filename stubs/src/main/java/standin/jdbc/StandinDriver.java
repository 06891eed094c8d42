// Stand-in for the database servers the JDBC connectors talk to (SAP HANA, DB2, Oracle, Sybase, SQL Server):
// a JDBC driver for URLs "jdbc:standin:DIALECT:H2URL" that opens the H2 database H2URL (its tables made by an
// examples/ SQL file) and hands each statement to the dialect, which rewrites the vendor-only statements into
// H2 SQL or calls of the dialect's Java aliases; all other SQL goes to H2 as it is.
package standin.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

public class StandinDriver implements Driver {

    static final String PREFIX = "jdbc:standin:";

    static {
        try {
            org.h2.Driver.load();
            DriverManager.registerDriver(new StandinDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The rewriting of each dialect: vendor statement in, H2 statement out. */
    static UnaryOperator<String> dialect(String name) throws SQLException {
        switch (name) {
        case "hana": return Hana::translate;
        case "db2": return Db2::translate;
        case "oracle": return Oracle::translate;
        case "mssql": return Mssql::translate;
        case "sybase": return Sybase::translate;
        default: throw new SQLException("Unknown stand-in dialect " + name);
        }
    }

    /** Interfaces the connection answers to besides java.sql.Connection, per dialect. */
    static List<Class<?>> interfaces(String name) {
        List<Class<?>> list = new ArrayList<Class<?>>(Arrays.asList(Connection.class));
        if (name.equals("oracle")) {
            list.add(oracle.jdbc.OracleConnection.class);
        }
        return list;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = url.substring(PREFIX.length());
        int colon = rest.indexOf(':');
        String name = rest.substring(0, colon);
        UnaryOperator<String> dialect = dialect(name);
        Connection h2;
        try {
            h2 = DriverManager.getConnection(rest.substring(colon + 1), info);
        } catch (SQLException e) {
            // the server's own words for a refused login
            if (name.equals("oracle") && e.getErrorCode() == 28000) {
                throw Oracle.ora("ORA-01017: invalid username/password; logon denied");
            }
            throw e;
        }
        if (name.equals("oracle")) {
            try {
                Oracle.checkLogin(h2, info.getProperty("user"));
            } catch (SQLException e) {
                h2.close();
                throw e;
            }
        }
        return (Connection) Proxy.newProxyInstance(StandinDriver.class.getClassLoader(),
            interfaces(name).toArray(new Class<?>[0]), new Rewriting(h2, dialect));
    }

    /** Passes calls to the H2 object, rewriting the SQL text of the calls that take one first. */
    static class Rewriting implements InvocationHandler {
        final Object target;
        final UnaryOperator<String> dialect;
        final java.util.Map<String, Object> settings = new java.util.HashMap<String, Object>();

        Rewriting(Object target, UnaryOperator<String> dialect) {
            this.target = target;
            this.dialect = dialect;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class && method.getName().equals("equals")) {
                return proxy == args[0];
            }
            if (args != null && args.length > 0 && args[0] instanceof String
                && method.getName().matches("prepareStatement|prepareCall|nativeSQL|execute|executeQuery|executeUpdate|executeLargeUpdate|addBatch")) {
                args = args.clone();
                args[0] = dialect.apply((String) args[0]);
            }
            Method own;
            try {
                own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                // driver settings H2 lacks (statement caching): kept, and read back
                String name = method.getName();
                if (name.startsWith("set") && args != null && args.length == 1) {
                    settings.put(name.substring(3), args[0]);
                    return null;
                }
                if (name.startsWith("get") && (args == null || args.length == 0) && settings.containsKey(name.substring(3))) {
                    return settings.get(name.substring(3));
                }
                throw new SQLFeatureNotSupportedException(method.getName() + " is not offered by the stand-in database");
            }
            Object result;
            try {
                result = own.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (method.getName().equals("createStatement") && result instanceof Statement) {
                return Proxy.newProxyInstance(StandinDriver.class.getClassLoader(), new Class<?>[] {Statement.class},
                    new Rewriting(result, dialect));
            }
            return result;
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("standin.jdbc");
    }
}
