/*
 * Stand-in for the platform's read-only entity queries, over the entity tables of the current account.
 */
package kd.bos.servicehelper;

import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityTables;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        try {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.addAll(EntityTables.select(entity, fields, filters, orderBy, false));
            return rows;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
