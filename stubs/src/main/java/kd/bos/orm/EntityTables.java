/*
 * Stand-in helper for the query stand-ins: an entity is the table of the same name in the current
 * account's database, and filters become a WHERE clause with parameters. A reference property holds
 * the referenced row's id; a filter on another property of a known reference looks it up there.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.orm.query.QFilter;

public class EntityTables {
    private static final Map<String, String> REFERENCES = Collections.singletonMap("privacypolicyid", "bos_privacy_policy");

    /**
     * The entity a reference property points to, where the stand-in knows it.
     */
    public static String referencedEntity(String property) {
        return REFERENCES.get(property.toLowerCase());
    }

    public static Connection connect() throws SQLException {
        RequestContext ctx = RequestContext.get();
        Account account = AccountUtils.getCorrectAccount(ctx == null ? null : ctx.getAccountId(),
                ctx == null ? null : ctx.getTenantId());
        return MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
    }

    public static String name(String identifier) {
        String name = identifier.trim();
        if (!name.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            throw new IllegalArgumentException("bad name: " + identifier);
        }
        return name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
    }

    /**
     * Text and numbers are bound as text and booleans as "1"/"0", as the tables store them.
     */
    public static void bind(PreparedStatement pstmt, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof Number || value instanceof CharSequence) {
                value = value.toString();
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get("id");
            }
            pstmt.setObject(i + 1, value);
        }
    }

    public static List<DynamicObject> select(String entity, String fields, QFilter[] filters, String orderBy, boolean distinctCount)
            throws SQLException {
        StringBuilder columns = new StringBuilder();
        for (String field : fields.split(",")) {
            columns.append(columns.length() == 0 ? "" : ",").append("*".equals(field.trim()) ? "*" : name(field));
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(distinctCount ? "COUNT(DISTINCT " + columns + ") AS " + columns : columns)
                .append(" FROM ").append(name(entity));
        String separator = " WHERE ";
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                sql.append(separator).append(filter.toSql());
                params.addAll(filter.getParams());
                separator = " AND ";
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            sql.append(" ORDER BY ").append(name(order[0]))
                    .append(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? " DESC" : "");
        }
        List<DynamicObject> rows = new ArrayList<>();
        try (Connection conn = connect(); PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            bind(pstmt, params);
            try (ResultSet rs = pstmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(entity);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.set(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
