/*
 * Stand-in for the platform's entity loading, over the entity tables of the current account.
 */
package kd.bos.servicehelper;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityTables;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        List<DynamicObject> rows = load(entity, "*", new QFilter[]{new QFilter("id", "=", id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * This and the other FromCache methods keep no cache here and read the table on every call,
     * unlike the platform's cached loads.
     */
    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        return loadSingle(id, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = load(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, "id," + fields, filters)) {
            result.put(row.get("id"), row);
        }
        return result;
    }

    private static List<DynamicObject> load(String entity, String fields, QFilter[] filters) {
        try {
            return EntityTables.select(entity, fields, filters, null, false);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
