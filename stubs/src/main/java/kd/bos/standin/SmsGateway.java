/*
 * Stand-in for the SMS gateway the default sender posts to: it keeps each message sent (number, text),
 * in order, and shows them at GET /messages?phone=<number> as JSON, where a try reads its code.
 * Run alone: java -cp <classes and fastjson> kd.bos.standin.SmsGateway <port>.
 */
package kd.bos.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Unlike a real SMS gateway, this stub delivers nothing. /send answers success for any parsed body
 * that has a phone field, whatever the rest of it holds, and the messages live only in this
 * process's memory.
 */
public class SmsGateway {
    private final HttpServer server;
    private final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();

    public SmsGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/send", exchange -> {
            Map<String, Object> message = JSON.parseObject(read(exchange.getRequestBody()));
            messages.add(message);
            Map<String, Object> answer = new HashMap<>(2);
            answer.put("success", message.get("phone") != null);
            reply(exchange, answer);
        });
        server.createContext("/messages", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String phone = query != null && query.startsWith("phone=") ? query.substring(6) : null;
            reply(exchange, getMessages(phone));
        });
    }

    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        gateway.start();
        System.out.println("SMS gateway on " + gateway.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * The texts sent to that number (to every number for null), oldest first.
     */
    public List<String> getMessages(String phone) {
        List<String> texts = new ArrayList<>();
        for (Map<String, Object> message : messages) {
            if (phone == null || phone.equals(message.get("phone"))) {
                texts.add(String.valueOf(message.get("content")));
            }
        }
        return texts;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, Object answer) throws IOException {
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
