/*
 * Stand-in for the platform's tenant database access: H2 connections, the schema created on first use.
 */
package kd.bos.dc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

public class MCDBUtil {
    private static final Set<String> INITIALIZED = ConcurrentHashMap.newKeySet();

    public static Connection getConnection(Account account, Properties dbInfo) throws SQLException {
        String url = dbInfo.getProperty("url");
        Connection conn = DriverManager.getConnection(url, dbInfo.getProperty("user"), dbInfo.getProperty("password"));
        synchronized (INITIALIZED) {
            if (!INITIALIZED.contains(url)) {
                runScript(conn, "/schema.sql");
                runScript(conn, "/data.sql");
                INITIALIZED.add(url);
            }
        }
        return conn;
    }

    private static void runScript(Connection conn, String resource) throws SQLException {
        try (InputStream in = MCDBUtil.class.getResourceAsStream(resource); Statement stmt = conn.createStatement()) {
            if (in == null) {
                return;
            }
            String script = new String(readAll(in), StandardCharsets.UTF_8);
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                    stmt.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
