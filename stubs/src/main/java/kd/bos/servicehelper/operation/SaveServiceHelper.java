/*
 * Stand-in for the platform's entity saving: inserts or updates each object's row by id.
 */
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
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
                String table = EntityTables.name(object.getEntityName());
                boolean exists;
                try (PreparedStatement check = conn.prepareStatement("SELECT 1 FROM " + table + " WHERE id = ?")) {
                    check.setObject(1, object.get("id"));
                    try (ResultSet rs = check.executeQuery()) {
                        exists = rs.next();
                    }
                }
                List<Object> params = new ArrayList<>();
                StringBuilder columns = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
                    if (exists && "id".equals(entry.getKey())) {
                        continue;
                    }
                    String column = EntityTables.name(entry.getKey());
                    columns.append(columns.length() == 0 ? "" : ",").append(column).append(exists ? " = ?" : "");
                    marks.append(marks.length() == 0 ? "?" : ",?");
                    params.add(entry.getValue());
                }
                String sql;
                if (exists) {
                    params.add(object.get("id"));
                    sql = "UPDATE " + table + " SET " + columns + " WHERE id = ?";
                } else {
                    sql = "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")";
                }
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    EntityTables.bind(pstmt, params);
                    pstmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
