/*
 * Stand-in for Oracle's JDBC driver: there is no Oracle database here. URLs
 * jdbc:orastandin://host:port/db open that PostgreSQL database (set up by stubs/orcl.sql) and hand
 * back a proxy that implements oracle.jdbc.OracleConnection and passes everything on to the
 * PostgreSQL connection, rewriting only the SQL PostgreSQL can't take.
 */
package orastandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.jdbc.OracleConnection;

public class Driver implements java.sql.Driver {
    static final String PREFIX = "jdbc:orastandin://";
    /** Oracle's error code for a supplemental log group that exists already. */
    static final int LOG_GROUP_EXISTS = 30567;
    private static final Pattern LOG_GROUP = Pattern.compile(
            "(?is)\\s*alter\\s+table\\s+(\\S+)\\s+add\\s+supplemental\\s+log\\s+group\\s+(\\S+)\\s*\\(([^)]*)\\)\\s*(always)?\\s*;?\\s*");
    private static final Pattern QUOTED = Pattern.compile("'[^']*'");

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection pg = DriverManager.getConnection("jdbc:postgresql://" + url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(),
                new Class<?>[]{OracleConnection.class}, new Handler(pg));
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** Oracle SQL as PostgreSQL takes it. */
    static String rewrite(String sql) throws SQLException {
        // Unlike Oracle's driver, which sends SQL text to the server unchanged, this rewrites it.
        // PL/SQL blocks other than the three recognised kinds fail with
        // SQLFeatureNotSupportedException. Outside quoted literals, a '#' after a letter or digit
        // becomes '$'. A FROM subquery that has no alias gets one named stb_q followed by a
        // number. Varchar2 becomes varchar.
        String s = sql.trim();
        String low = s.toLowerCase();
        if (low.startsWith("begin") || low.startsWith("declare")) {
            if (low.contains("dbms_application_info")) {
                ArrayList<String> texts = new ArrayList<>();
                Matcher m = QUOTED.matcher(s);
                while (m.find()) {
                    texts.add(m.group().substring(1, m.group().length() - 1));
                }
                String name = String.join(" ", texts);
                String binds = QUOTED.matcher(s).replaceAll("").contains("?") ? " || ?::text" : "";
                return "select set_config('application_name', left('" + name + "'" + binds + ", 63), false)";
            }
            if (low.contains("nls_")) {
                return "select 1";
            }
            if (low.contains("deletearchivedlog")) {
                return "update \"v$archived_log\" set deleted = 'YES' where recid = ? and deleted = 'NO'";
            }
            throw new SQLFeatureNotSupportedException("PL/SQL block not served by the Oracle stand-in: " + s);
        }
        if (low.matches("alter\\s+system\\s+switch\\s+logfile\\s*;?")) {
            return "select 1";
        }
        Matcher lg = LOG_GROUP.matcher(s);
        if (lg.matches()) {
            StringBuilder cols = new StringBuilder();
            for (String c : lg.group(3).split(",")) {
                cols.append(cols.length() > 0 ? "," : "").append('"').append(c.trim().replace("\"", "").toUpperCase()).append('"');
            }
            return "insert into sys.dba_log_groups(owner, log_group_name, table_name, always, log_columns)"
                    + " select upper(n.nspname), '" + lg.group(2).replace("\"", "").toUpperCase() + "', upper(c.relname), "
                    + (lg.group(4) != null ? "'ALWAYS'" : "'CONDITIONAL'") + ", '{" + cols + "}'"
                    + " from pg_class c join pg_namespace n on n.oid = c.relnamespace where c.oid = '"
                    + lg.group(1).toLowerCase() + "'::regclass";
        }
        StringBuilder out = new StringBuilder();
        int alias = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                int j = s.indexOf('\'', i + 1);
                j = j < 0 ? s.length() - 1 : j;
                // Oracle's time zone region; PostgreSQL has the offset
                out.append(s.substring(i, j + 1).equals("'TZR'") ? "'TZH:TZM'" : s.substring(i, j + 1));
                i = j;
            } else if (c == '#' && i > 0 && Character.isLetterOrDigit(s.charAt(i - 1))) {
                out.append('$');
            } else if (c == ')' && isFromSubqueryEnd(s, i) && needsAlias(s, i + 1)) {
                out.append(") stb_q").append(++alias);
            } else {
                out.append(c);
            }
        }
        return out.toString().replaceAll("(?i)\\bvarchar2\\b", "varchar");
    }

    /** Whether the bracket closing at end opened right after FROM. */
    private static boolean isFromSubqueryEnd(String s, int end) {
        int depth = 0;
        for (int i = end; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == ')') {
                depth++;
            } else if (c == '(' && --depth == 0) {
                return s.substring(0, i).trim().toLowerCase().matches("(?s).*\\bfrom");
            }
        }
        return false;
    }

    /** Whether nothing names the subquery that ends before from. */
    private static boolean needsAlias(String s, int from) {
        String rest = s.substring(from).trim().toLowerCase();
        return rest.isEmpty() || rest.startsWith(")") || rest.startsWith(",")
                || rest.matches("(?s)(where|order|group|union|minus|intersect|join|left|right|inner|connect|fetch)\\b.*");
    }

    /** Passes a call on to the PostgreSQL object behind the proxy. */
    static Object pass(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        } catch (IllegalArgumentException ex) {
            throw new SQLFeatureNotSupportedException(method.getName() + " is not served by the Oracle stand-in");
        }
    }

    private static class Handler implements InvocationHandler {
        private final Connection pg;

        Handler(Connection pg) {
            this.pg = pg;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // A method whose declaring type the PostgreSQL connection does not implement fails
            // here with SQLFeatureNotSupportedException, whereas Oracle's connection implements
            // its OracleConnection methods.
            if (!method.getDeclaringClass().isInstance(pg)) {
                if (name.equals("equals")) {
                    return proxy == args[0];
                }
                if (name.equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                throw new SQLFeatureNotSupportedException(name + " is not served by the Oracle stand-in");
            }
            if ((name.equals("prepareStatement") || name.equals("prepareCall") || name.equals("nativeSQL"))
                    && args[0] instanceof String) {
                args[0] = rewrite((String) args[0]);
                Object st = pass(pg, method, args);
                if (((String) args[0]).startsWith("insert into sys.dba_log_groups")) {
                    return logGroupStatement((PreparedStatement) st);
                }
                return st;
            }
            if (name.equals("createStatement")) {
                Statement st = (Statement) pass(pg, method, args);
                return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{Statement.class},
                        (p, m, a) -> {
                            if (a != null && a.length > 0 && a[0] instanceof String && !m.getName().equals("setCursorName")) {
                                a[0] = rewrite((String) a[0]);
                            }
                            return pass(st, m, a);
                        });
            }
            return pass(pg, method, args);
        }

        /** A second log group of the same name fails as Oracle's does. */
        private static PreparedStatement logGroupStatement(PreparedStatement st) {
            return (PreparedStatement) Proxy.newProxyInstance(Driver.class.getClassLoader(),
                    new Class<?>[]{PreparedStatement.class}, (p, m, a) -> {
                        try {
                            return pass(st, m, a);
                        } catch (SQLException ex) {
                            if ("23505".equals(ex.getSQLState())) {
                                throw new SQLException("ORA-30567: name already used by an existing log group", "72000", LOG_GROUP_EXISTS, ex);
                            }
                            throw ex;
                        }
                    });
        }
    }
}
