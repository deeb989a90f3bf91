// Stand-in for the SMS gateway that helper/OneWaySms calls: a small HTTP server on loopback.
package com.beldafen.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * /api.aspx answers a positive message id,
 * or -100 (no API username or password), -200 (bad sender id), -300 (bad mobile number), -600 (no
 * credit left); /bulkcredit.aspx answers the credit left. Each sent message costs one credit and is
 * kept as (mobile number, text). Binds a free port on 127.0.0.1: getPort() tells it, stop() stops it.
 */
public class SmsGateway {
    public final List<Map.Entry<String, String>> messages = new CopyOnWriteArrayList<>();
    public volatile int credit;
    private final HttpServer server;

    public SmsGateway(int credit) throws IOException {
        this.credit = credit;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api.aspx", exchange -> answer(exchange, send(query(exchange))));
        server.createContext("/bulkcredit.aspx", exchange -> answer(exchange, balance(query(exchange))));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String send(Map<String, String> query) {
        // the helper sends the number unencoded, so its '+' arrives as a space
        String mobile = query.getOrDefault("mobileno", "").replaceAll("[ +]", "");
        if (!loggedIn(query)) return "-100";
        if (!query.getOrDefault("senderid", "").matches("[A-Za-z0-9]+")) return "-200";
        if (!mobile.matches("[0-9]+")) return "-300";
        if (credit < 1) return "-600";
        credit--;
        messages.add(Map.entry(mobile, query.getOrDefault("message", "")));
        return String.valueOf(messages.size());
    }

    private String balance(Map<String, String> query) {
        return loggedIn(query) ? String.valueOf(credit) : "-100";
    }

    private static boolean loggedIn(Map<String, String> query) {
        return !query.getOrDefault("apiusername", "").isEmpty() && !query.getOrDefault("apipassword", "").isEmpty();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
