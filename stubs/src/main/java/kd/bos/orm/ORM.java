/*
 * Stand-in for the platform's ORM: counts over an entity's table.
 */
package kd.bos.orm;

import java.sql.SQLException;

import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * The number of distinct values of the field among the rows the filters keep.
     */
    public int count(String algoKey, String entity, String field, QFilter[] filters, WithDistinctable distinct) {
        try {
            return EntityTables.select(entity, field, filters, null, true).get(0).getInt(field);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
