/*
 * Stand-in for the outside sign-in services (DingTalk, WeCom, WeChat official account, Feishu, WeLink,
 * Azure AD, another platform instance, the Yunzhijia gateway, the cloud community, IGA): one JDK HTTP server that is told apps and users, hands out a one-time code for a user, and answers the
 * token, user and JS-ticket calls of each service from that code, in the service's request and reply
 * shapes, under /dingtalk, /wecom, /wechat, /feishu, /welink, /azure, /platform, /yzj, /community and /iga.
 * A sign-in page (Azure authorize, the other instance's login.html) sends the browser back with a code for
 * the user named by login_hint, else for the user told last (Azure's with the state it was given). A
 * user's fields are answered as told (userid, mobile, email, openid, mobileNumber, ...), so a try gives
 * each service the names it reads.
 */
package kd.bos.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.login.utils.ShaSignUtils;

public class SignInServer {
    private final HttpServer server;
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> userTickets = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Route> routes = new HashMap<>();
    private volatile String jsapiTicket = newId();
    private final Map<String, Map<String, Object>> userTokens = new ConcurrentHashMap<>();
    private volatile Map<String, Object> lastUser;

    /** How one endpoint answers: the reply fields, or a Failure. */
    private interface Route {
        Map<String, Object> answer(Call call);
    }

    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Call {
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();

        String get(String name) {
            return params.get(name);
        }
    }

    private SignInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        adminRoutes();
        dingTalkRoutes();
        weComRoutes();
        weChatRoutes();
        feishuRoutes();
        weLinkRoutes();
        azureRoutes();
        platformRoutes();
        yunzhijiaRoutes();
        communityRoutes();
        igaRoutes();
        server.start();
    }

    /**
     * Starts the server on that port (0 for a free one).
     */
    public static SignInServer start(int port) throws IOException {
        return new SignInServer(port);
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Tells the server an app (app key, corp id, app id or client id) and its secret.
     */
    public void registerApp(String appId, String secret) {
        apps.put(appId, secret);
    }

    /**
     * Tells the server a user and hands out a one-time code for it.
     */
    public String register(Map<String, Object> user) {
        Map<String, Object> fields = new LinkedHashMap<>(user);
        users.put(idOf(fields), fields);
        lastUser = fields;
        return newCode(fields);
    }

    public void setJsapiTicket(String ticket) {
        jsapiTicket = ticket;
    }

    private static String idOf(Map<String, Object> user) {
        for (String key : new String[]{"userid", "userId", "user_id", "openid", "open_id"}) {
            if (user.get(key) != null) {
                return user.get(key).toString();
            }
        }
        return newId();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void adminRoutes() {
        routes.put("/admin/apps", call -> {
            registerApp(call.get("appId"), call.get("secret"));
            return new LinkedHashMap<>();
        });
        routes.put("/admin/users", call -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("code", register(new LinkedHashMap<>(call.params)));
            return result;
        });
    }

    /**
     * Each call with a known app and its secret adds a fresh token to one shared set that is never
     * emptied. The token therefore keeps working past the expires_in the replies give, while the
     * real services' access tokens stop working once that time has passed.
     */
    private String token(String appId, String secret) {
        if (appId == null || !apps.containsKey(appId) || !apps.get(appId).equals(secret)) {
            throw new Failure(40001, "invalid app id or secret");
        }
        String token = newId();
        tokens.add(token);
        return token;
    }

    /**
     * A token from any service's token route passes here, whatever app or service asked for it,
     * whereas the real services accept a token only for the app and service that issued it.
     */
    private void checkToken(String token) {
        if (token == null || !tokens.contains(token)) {
            throw new Failure(40014, "invalid access_token");
        }
    }

    private Map<String, Object> userOfCode(String code) {
        Map<String, Object> user = code == null ? null : codes.remove(code);
        if (user == null) {
            throw new Failure(40029, "invalid code");
        }
        return user;
    }

    private Map<String, Object> userOfId(String userId) {
        Map<String, Object> user = userId == null ? null : users.get(userId);
        if (user == null) {
            throw new Failure(60111, "user not found");
        }
        return user;
    }

    private static Map<String, Object> reply(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            result.put((String) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    private void dingTalkRoutes() {
        routes.put("/dingtalk/gettoken", call -> reply("access_token", token(call.get("appkey"), call.get("appsecret")), "expires_in", 7200));
        routes.put("/dingtalk/user/getuserinfo", call -> {
            checkToken(call.get("access_token"));
            return reply("userid", idOf(userOfCode(call.get("code"))));
        });
        routes.put("/dingtalk/user/get", call -> {
            checkToken(call.get("access_token"));
            return new LinkedHashMap<>(userOfId(call.get("userid")));
        });
    }

    private void weComRoutes() {
        routes.put("/wecom/gettoken", call -> reply("access_token", token(call.get("corpid"), call.get("corpsecret")), "expires_in", 7200));
        routes.put("/wecom/auth/getuserinfo", call -> {
            checkToken(call.get("access_token"));
            Map<String, Object> user = userOfCode(call.get("code"));
            String ticket = newId();
            userTickets.put(ticket, user);
            return reply("userid", idOf(user), "user_ticket", ticket);
        });
        routes.put("/wecom/auth/getuserdetail", call -> {
            checkToken(call.get("access_token"));
            Map<String, Object> user = userTickets.remove(String.valueOf(call.get("user_ticket")));
            if (user == null) {
                throw new Failure(40129, "invalid user_ticket");
            }
            return new LinkedHashMap<>(user);
        });
        routes.put("/wecom/user/get", call -> {
            checkToken(call.get("access_token"));
            return new LinkedHashMap<>(userOfId(call.get("userid")));
        });
        routes.put("/wecom/miniprogram/jscode2session", call -> {
            checkToken(call.get("access_token"));
            return reply("userid", idOf(userOfCode(call.get("js_code"))), "session_key", newId());
        });
        routes.put("/wecom/get_jsapi_ticket", call -> {
            checkToken(call.get("access_token"));
            return reply("ticket", jsapiTicket, "expires_in", 7200);
        });
    }

    private void weChatRoutes() {
        // The grant_type parameter is not read, and the reply carries no refresh_token. WeChat's
        // web sign-in, by contrast, requires grant_type=authorization_code and returns a
        // refresh_token along with the access token.
        routes.put("/wechat/oauth2/access_token", call -> {
            String token = token(call.get("appid"), call.get("secret"));
            return reply("access_token", token, "expires_in", 7200, "openid", idOf(userOfCode(call.get("code"))), "scope", "snsapi_base");
        });
        // Any live token, from any app, yields the fields of whichever openid is asked for,
        // whereas WeChat's sign-in token answers only for the user who signed in with it.
        routes.put("/wechat/userinfo", call -> {
            checkToken(call.get("access_token"));
            return new LinkedHashMap<>(userOfId(call.get("openid")));
        });
    }

    private void feishuRoutes() {
        routes.put("/feishu/open-apis/auth/v3/app_access_token/internal/", call -> reply("app_access_token",
                token(call.get("app_id"), call.get("app_secret")), "expire", 7200));
        routes.put("/feishu/open-apis/authen/v1/access_token", call -> {
            checkToken(call.get("app_access_token"));
            Map<String, Object> data = new LinkedHashMap<>(userOfCode(call.get("code")));
            data.put("access_token", newId());
            return reply("data", data);
        });
        routes.put("/feishu/open-apis/jssdk/ticket/get", call -> {
            checkToken(String.valueOf(call.headers.get("authorization")).replaceFirst("^Bearer ", ""));
            return reply("data", reply("ticket", jsapiTicket, "expire_in", 7200));
        });
    }

    private void weLinkRoutes() {
        routes.put("/welink/api/auth/v2/tickets", call -> reply("access_token", token(call.get("client_id"), call.get("client_secret")),
                "expires_in", 7200));
        routes.put("/welink/api/auth/v2/userid", call -> {
            checkToken(call.headers.get("x-wlk-authorization"));
            return reply("userId", idOf(userOfCode(call.get("code"))));
        });
        routes.put("/welink/api/contact/v2/user/detail", call -> {
            checkToken(call.headers.get("x-wlk-authorization"));
            return new LinkedHashMap<>(userOfId(call.get("userId")));
        });
    }

    /**
     * Success and failure in the reply envelope of the service the path belongs to.
     */
    private static Map<String, Object> envelope(String path, Map<String, Object> answer, Failure failure) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (path.matches("/(yzj|platform|community|iga)/.*")) {
            return dataEnvelope(path, answer, failure);
        }
        // For Azure only a success comes back bare. A failure takes the errcode/errmsg shape below
        // and, through handle, HTTP status 200, while Azure AD answers a failed token request with
        // a 4xx status and error and error_description fields.
        if (path.startsWith("/azure/") && failure == null) {
            return answer;
        }
        if (path.startsWith("/feishu/")) {
            result.put("code", failure == null ? 0 : failure.code);
            result.put("msg", failure == null ? "ok" : failure.getMessage());
        } else if (path.startsWith("/welink/")) {
            result.put("code", failure == null ? "200" : String.valueOf(failure.code));
            result.put("message", failure == null ? "ok" : failure.getMessage());
        } else if (failure != null || !path.startsWith("/wechat/")) {
            result.put("errcode", failure == null ? 0 : failure.code);
            result.put("errmsg", failure == null ? "ok" : failure.getMessage());
        }
        if (answer != null) {
            result.putAll(answer);
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> result;
        int status = 200;
        Route route = route(path);
        if (route == null) {
            status = 404;
            result = envelope(path, null, new Failure(404, "no such endpoint"));
        } else {
            try {
                result = envelope(path, route.answer(read(exchange)), null);
            } catch (Failure failure) {
                result = envelope(path, null, failure);
            } catch (Redirect redirect) {
                exchange.getResponseHeaders().set("Location", redirect.location);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
        }
        byte[] body = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The query parameters and the body's fields (JSON object or form), and the headers in lower case.
     */
    private static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        exchange.getRequestHeaders().forEach((name, values) -> call.headers.put(name.toLowerCase(), values.get(0)));
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSON.parseObject(body).forEach((key, value) -> call.params.put(key, value == null ? null : value.toString()));
        } else {
            parseForm(body, call.params);
        }
        return call;
    }

    private static void parseForm(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /**
     * Runs the stand-in on its own for tries: the port is the first argument (8090 by default).
     */
    public static void main(String[] args) throws IOException {
        SignInServer signIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("sign-in stand-in at " + signIn.getBaseUrl() + " (/dingtalk /wecom /wechat /feishu /welink /azure /platform /yzj /community /iga)");
        System.out.println("POST /admin/apps appId=&secret= ; POST /admin/users <user fields> -> {\"code\":...}");
    }

    /** How a sign-in page answers: sending the browser on. */
    private static final class Redirect extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String location;

        Redirect(String location) {
            super(location);
            this.location = location;
        }
    }

    private String newCode(Map<String, Object> user) {
        String code = newId();
        codes.put(code, user);
        return code;
    }

    /**
     * The route of that path; a "*" in a route matches within one path segment.
     */
    private Route route(String path) {
        Route route = routes.get(path);
        if (route != null) {
            return route;
        }
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            if (entry.getKey().contains("*") && path.matches(entry.getKey().replace(".", "\\.").replace("*", "[^/]+"))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * A sign-in page: back to the given address with a code for the user named by login_hint, else the
     * user told last, and the state it was given, if any.
     */
    private Redirect signIn(String backUrl, String loginHint, String state) {
        Map<String, Object> user = loginHint != null ? userOfId(loginHint) : lastUser;
        if (backUrl == null || user == null) {
            throw new Failure(400, "no return address or no user signed in");
        }
        return new Redirect(backUrl + (backUrl.contains("?") ? "&" : "?") + "code=" + newCode(user)
                + (state == null ? "" : "&state=" + state));
    }

    /**
     * An access token standing for that user.
     */
    private String userToken(Map<String, Object> user) {
        String token = newId();
        userTokens.put(token, user);
        return token;
    }

    private Map<String, Object> userOfToken(String token) {
        Map<String, Object> user = token == null ? null : userTokens.get(token.replaceFirst("^Bearer ", ""));
        if (user == null) {
            throw new Failure(40014, "invalid access_token");
        }
        return user;
    }

    private void azureRoutes() {
        // The browser is sent straight back with no sign-in page, and client_id, response_type and
        // whether redirect_uri is registered for the app go unchecked. Azure AD, by contrast,
        // shows its sign-in and rejects a redirect address the app has not registered.
        routes.put("/azure/*/oauth2/v2.0/authorize", call -> {
            throw signIn(call.get("redirect_uri"), call.get("login_hint"), call.get("state"));
        });
        routes.put("/azure/*/oauth2/v2.0/token", call -> {
            token(call.get("client_id"), call.get("client_secret"));
            return reply("access_token", userToken(userOfCode(call.get("code"))), "token_type", "Bearer", "expires_in", 3600);
        });
        // The token is taken with or without the "Bearer " prefix, while Microsoft Graph accepts
        // it only in the Bearer scheme.
        routes.put("/azure/v1.0/me", call -> new LinkedHashMap<>(userOfToken(call.headers.get("authorization"))));
    }

    /** Another platform instance: its login page, app sign-in and user of a code. */
    private void platformRoutes() {
        routes.put("/platform/login.html", call -> {
            throw signIn(call.get("redirect"), call.get("login_hint"), null);
        });
        routes.put("/platform/api/login.do", call -> reply("access_token", token(call.get("appId"), call.get("appSecuret"))));
        routes.put("/platform/kapi/v2/secm/authen/getUserInfo", call -> {
            checkToken(call.headers.get("accesstoken"));
            return new LinkedHashMap<>(userOfCode(call.get("code")));
        });
    }

    /** The Yunzhijia gateway: app and system tokens, and the user of a ticket (a code). */
    private void yunzhijiaRoutes() {
        routes.put("/yzj/gateway/oauth2/token/getAccessToken", call -> reply("accessToken", token(call.get("appId"), call.get("secret")),
                "expireIn", 7200));
        routes.put("/yzj/gateway/oauth2/getSysAccessToken", call -> reply("accessToken", token(call.get("appId"), call.get("appSecret")),
                "expireIn", 7200));
        Route userOfTicket = call -> {
            checkToken(call.get("accessToken"));
            return new LinkedHashMap<>(userOfCode(call.get("ticket")));
        };
        routes.put("/yzj/gateway/ticket/user/acquirecontext", userOfTicket);
        routes.put("/yzj/gateway/ticket/*user", userOfTicket);
    }

    private void communityRoutes() {
        routes.put("/community/oauth/token", call -> {
            token(call.get("client_id"), call.get("client_secret"));
            return reply("access_token", userToken(userOfCode(call.get("code"))), "expires_in", 7200);
        });
        routes.put("/community/user/info", call -> new LinkedHashMap<>(userOfToken(call.headers.get("authorization"))));
    }

    /** IGA: the user of a code, for a call signed with the app's key (HMAC-SHA256 of timestamp&nonce&code=...). */
    private void igaRoutes() {
        routes.put("/iga/kapi/v2/secm/authen/getUser", call -> {
            String secret = call.get("appId") == null ? null : apps.get(call.get("appId"));
            String content = ShaSignUtils.getSignatureString(call.get("timestamp"), call.get("signatureNonce"), "code=" + call.get("code")).toString();
            try {
                if (secret == null || !ShaSignUtils.HMACSHA256StrByKey(content, secret).equals(call.get("signature"))) {
                    throw new Failure(401, "invalid signature");
                }
            } catch (java.security.GeneralSecurityException e) {
                throw new Failure(500, e.getMessage());
            }
            return new LinkedHashMap<>(userOfCode(call.get("code")));
        });
    }

    /**
     * The reply shape of the services that wrap their answer in "data": the gateway's errorCode/error/success,
     * the platform's and IGA's status/message, the community's code/msg.
     */
    private static Map<String, Object> dataEnvelope(String path, Map<String, Object> answer, Failure failure) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (path.startsWith("/yzj/")) {
            result.put("errorCode", failure == null ? 0 : failure.code);
            result.put("error", failure == null ? null : failure.getMessage());
            result.put("success", failure == null);
        } else if (path.startsWith("/community/")) {
            result.put("code", failure == null ? 0 : failure.code);
            result.put("msg", failure == null ? "ok" : failure.getMessage());
        } else {
            result.put("status", failure == null);
            result.put("message", failure == null ? "ok" : failure.getMessage());
        }
        result.put("data", answer);
        return result;
    }
}
