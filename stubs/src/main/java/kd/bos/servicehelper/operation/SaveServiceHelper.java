/*
 * Stand-in for the platform's entity saving: inserts or updates each object's rows by their primary key.
 */
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityTables;

public class SaveServiceHelper {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    public static void save(DynamicObject[] objects) {
        try (Connection conn = EntityTables.connect()) {
            for (DynamicObject object : objects) {
                if (object.getLong("id") == 0L) {
                    object.set("id", IDS.incrementAndGet());
                }
                for (Map.Entry<String, Map<String, Object>> row : EntityTables.rows(object).entrySet()) {
                    try (PreparedStatement pstmt = conn.prepareStatement("MERGE INTO " + row.getKey() + " ("
                            + String.join(",", row.getValue().keySet()) + ") VALUES ("
                            + String.join(",", Collections.nCopies(row.getValue().size(), "?")) + ")")) {
                        EntityTables.bind(pstmt, new ArrayList<>(row.getValue().values()));
                        pstmt.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
