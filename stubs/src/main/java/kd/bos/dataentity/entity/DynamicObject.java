/*
 * Stand-in for the platform's entity data object: the row of an entity's table, a property per column.
 * A property "a.b" reads column "a"; a reference is the referenced row's id.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    static String column(String property) {
        int dot = property.indexOf('.');
        return (dot < 0 ? property : property.substring(0, dot)).trim().toLowerCase();
    }

    public Object get(String property) {
        return values.get(column(property));
    }

    public void set(String property, Object value) {
        values.put(column(property), value);
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public int getInt(String property) {
        Object value = get(property);
        return value == null ? 0 : Integer.parseInt(value.toString().trim());
    }

    public long getLong(String property) {
        Object value = get(property);
        return value == null ? 0L : Long.parseLong(value.toString().trim());
    }

    /**
     * The referenced object, holding its id.
     */
    public DynamicObject getDynamicObject(String property) {
        Object value = get(property);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject reference = new DynamicObject(property);
        reference.set("id", value);
        return reference;
    }
}
