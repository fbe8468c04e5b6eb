/*
 * Requests of the model-context-protocol (MCP) endpoints authenticate themselves and pass the login filter.
 */
package kd.bos.login.utils;

public class McpAuthUtil {

    public static boolean isMcpRequest(String uri) {
        return uri != null && uri.contains("/kapi/mcp/");
    }
}
