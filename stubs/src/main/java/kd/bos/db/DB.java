// Stand-in for the host platform's database access (kd.bos): ids from the store's sequence, raw SQL on the runner's H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.runner.Store;

public class DB {

    /** New primary keys for rows of the table named. */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }

    /** Runs a raw query and hands its rows to the handler. */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (java.sql.Statement st = Store.get().sql().createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs a raw query with its parameters and hands its rows to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement st = Store.get().sql().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (java.sql.ResultSet rs = st.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs one statement once per parameter row; gives the rows each run touched. */
    public static int[] executeBatch(String sql, List<Object[]> params) {
        try (PreparedStatement st = Store.get().sql().prepareStatement(sql)) {
            int[] counts = new int[params.size()];
            for (int i = 0; i < params.size(); i++) {
                Object[] row = params.get(i);
                for (int j = 0; j < row.length; j++) {
                    st.setObject(j + 1, row[j]);
                }
                counts[i] = st.executeUpdate();
            }
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
