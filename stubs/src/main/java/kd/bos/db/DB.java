/*
 * Stand-in of the host platform: runs SQL over JDBC on the database whose URL is the system
 * property "fcc.db.url" (an in-memory H2 database by default).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class DB {
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("fcc.db.url", "jdbc:h2:mem:fcc;DB_CLOSE_DELAY=-1"));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] param : params) {
                for (int i = 0; i < param.length; i++) {
                    statement.setObject(i + 1, param[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
