package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's database access: the SQL runs as written on one H2 database, whose
 * JDBC URL is the system property pct.jdbc.url (default: an in-memory database).
 */
public class DB {

    private static final String URL = System.getProperty("pct.jdbc.url",
        "jdbc:h2:mem:pct;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE");
    private static Connection connection;

    /** The stand-in's own connection, shared with the data sets and queries. */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(URL);
            }
            return connection;
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            setParams(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] param : params) {
                setParams(ps, param);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            ps.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
        }
    }
}
