/*
 * Stand-in for the platform's query filter: a condition on a property, turned into SQL with parameters.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.EntityTables;

public class QFilter {
    private final String sql;
    private final List<Object> params = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        // Unlike the platform's QFilter, a dotted path through a reference not known here drops
        // everything after the dot, so "org.number" filters the column org.
        String column = property.contains(".") ? property.substring(0, property.indexOf('.')) : property;
        column = column.trim();
        String refProperty = property.contains(".") ? property.substring(property.indexOf('.') + 1).trim() : "id";
        String refEntity = EntityTables.referencedEntity(column);
        if (refEntity != null && !"id".equals(refProperty)) {
            QFilter inner = new QFilter(refProperty, cp, value);
            sql = column + " IN (SELECT id FROM " + refEntity + " WHERE " + inner.sql + ")";
            params.addAll(inner.params);
            return;
        }
        // Only these operators are accepted here; any other, such as is null, throws
        // IllegalArgumentException.
        if (!column.matches("[A-Za-z_][A-Za-z0-9_]*") || !cp.trim().matches("(?i)=|<>|!=|<|<=|>|>=|in|not in|like")) {
            throw new IllegalArgumentException("unsupported filter: " + property + " " + cp);
        }
        if (cp.trim().toLowerCase().endsWith("in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            StringBuilder marks = new StringBuilder();
            for (Object item : values) {
                marks.append(marks.length() == 0 ? "?" : ",?");
                params.add(item);
            }
            sql = marks.length() == 0 ? "1=0" : column + " " + cp.trim() + " (" + marks + ")";
        } else {
            sql = column + " " + cp.trim() + " ?";
            params.add(value);
        }
    }

    private QFilter(String sql, List<Object> params) {
        this.sql = sql;
        this.params.addAll(params);
    }

    public QFilter or(QFilter other) {
        List<Object> all = new ArrayList<>(params);
        all.addAll(other.params);
        return new QFilter("(" + sql + " OR " + other.sql + ")", all);
    }

    public String toSql() {
        return sql;
    }

    public List<Object> getParams() {
        return params;
    }
}
