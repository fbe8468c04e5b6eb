/*
 * Stand-in helper for the query stand-ins: an entity is the table of the same name in the current
 * account's database, and filters become a WHERE clause with parameters. A reference property holds
 * the referenced row's id; a filter on another property of a known reference looks it up there.
 * The user entity bos_user is the platform's user record: t_sec_user and its password part t_sec_user_u.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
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
    private static final String USER = "bos_user";
    /** The column of each bos_user property but id (fid in both tables); u is t_sec_user, p is t_sec_user_u. */
    private static final Map<String, String> USER_COLUMNS = new LinkedHashMap<>();

    static {
        for (String pair : ("number=u.fnumber,username=u.fusername,name=u.ftruename,phone=u.fphone,email=u.femail,"
                + "usertype=u.fusertype,enable=u.fenable,isforbidden=u.fisforbidden,fuid=u.fuid,isactived=u.fisactived,"
                + "password=p.fpassword,pswhisstr=p.fpswhisstr,psweffectivedate=p.fpsweffectivedate,"
                + "pswstrategy=p.fpswstrategyid,islocked=p.fislocked,errcount=p.ferrcount").split(",")) {
            USER_COLUMNS.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
    }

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
     * What an entity is read from: its table, or for bos_user the user's two tables joined, a column per property.
     */
    static String source(String entity) {
        if (!USER.equalsIgnoreCase(name(entity))) {
            return name(entity);
        }
        StringBuilder sql = new StringBuilder("(SELECT u.fid AS id");
        USER_COLUMNS.forEach((property, column) -> sql.append(", ").append(column).append(" AS ").append(property));
        return sql.append(" FROM t_sec_user u LEFT JOIN t_sec_user_u p ON p.fid = u.fid) ").append(USER).toString();
    }

    /**
     * The rows an object is saved to, table to columns and values: its table, or for bos_user the user's two tables.
     */
    public static Map<String, Map<String, Object>> rows(DynamicObject object) {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        if (!USER.equalsIgnoreCase(name(object.getEntityName()))) {
            Map<String, Object> row = new LinkedHashMap<>();
            object.getValues().forEach((property, value) -> row.put(name(property), value));
            rows.put(name(object.getEntityName()), row);
            return rows;
        }
        rows.put("t_sec_user", new LinkedHashMap<>());
        rows.put("t_sec_user_u", new LinkedHashMap<>());
        rows.values().forEach(row -> row.put("fid", object.get("id")));
        for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
            String column = USER_COLUMNS.get(value.getKey());
            if (column != null) {
                rows.get(column.startsWith("u.") ? "t_sec_user" : "t_sec_user_u").put(column.substring(2), value.getValue());
            } else if (!"id".equals(value.getKey())) {
                throw new IllegalArgumentException("no column for " + USER + "." + value.getKey());
            }
        }
        return rows;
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
                .append(" FROM ").append(source(entity));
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
                        int type = meta.getColumnType(i);
                        row.set(meta.getColumnLabel(i), type == Types.CLOB || type == Types.NCLOB ? rs.getString(i) : rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
