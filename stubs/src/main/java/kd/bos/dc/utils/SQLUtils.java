/*
 * Stand-in for the platform's JDBC helper.
 */
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SQLUtils {

    public static void cleanup(ResultSet rs, PreparedStatement pstmt, Connection conn) {
        for (AutoCloseable closeable : new AutoCloseable[]{rs, pstmt, conn}) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // nothing left to release
                }
            }
        }
    }
}
