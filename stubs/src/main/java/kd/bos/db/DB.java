// Stand-in for the platform: runs the given SQL, with its parameters, on an in-memory H2 database built from schema.sql.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;

public class DB {

    private static Connection connection;

    private DB() {
    }

    /** The shared connection; the schema is created on first use. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:openapi;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
                try (InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql");
                     Statement st = connection.createStatement()) {
                    String schema = new String(host.Meta.readAll(in), StandardCharsets.UTF_8);
                    for (String sql : schema.split(";")) {
                        if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("stand-in database failed to start: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                // Only the value reaches JDBC. A SqlParameter's name and dbType are dropped, so H2
                // picks the column type itself, whereas the platform binds each parameter by its
                // dbType.
                ps.setObject(i + 1, p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
            }
        }
        return ps;
    }

    /**
     * The route argument is ignored here and in every other method of this stub, so all calls
     * share the one synchronized H2 connection. The platform's DB uses the route to choose which
     * database runs the SQL.
     */
    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The query's rows as a data set, columns named by their labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(values);
            }
            return new ListDataSet(new RowMeta(fields), rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** A new id for a row of that table. */
    public static long genLongId(String table) {
        return host.Store.newId();
    }
}
