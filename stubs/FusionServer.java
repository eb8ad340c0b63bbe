package com.galnefen.fusion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the fusion control server and its VPN node, not the real ones: /auth hands out tun
 * addresses from a pool, /route lists the nodes it was started with, /black_list the list it was
 * started with, and /devinfo keeps the devices reported to it.
 * Run alone: java stubs/FusionServer.java [port [black-listed package ...]]
 */
public class FusionServer {
    /** The bodies of the device reports received, in order. */
    public final List<String> devices = new CopyOnWriteArrayList<>();
    private final Map<String, String> tunIps = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** nodes: {name, ip, port} each; null for one node, this server on 127.0.0.1. */
    public FusionServer(int port, String[][] nodes, String... blackList) throws IOException {
        String[][] srvList = nodes != null ? nodes : new String[][] {{"local", "127.0.0.1", String.valueOf(port)}};
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/auth", exchange -> {
            String id = field(exchange, "AndroidID");
            if (id == null || id.isEmpty()) {
                reply(exchange, "{\"succeed\":false}");
                return;
            }
            String tunip = tunIps.computeIfAbsent(id, key -> "10.8.0." + (tunIps.size() + 2));
            reply(exchange, "{\"succeed\":true,\"tunip\":\"" + tunip + "\",\"mask\":24,\"mtu\":1400,\"dns\":\"10.8.0.1\"}");
        });
        server.createContext("/route", exchange -> {
            List<String> items = new ArrayList<>();
            for (String[] node : srvList) {
                items.add("{\"name\":\"" + node[0] + "\",\"ip\":\"" + node[1] + "\",\"port\":" + node[2] + "}");
            }
            reply(exchange, "{\"succeed\":true,\"srvlist\":[" + String.join(",", items) + "]}");
        });
        server.createContext("/black_list", exchange -> {
            List<String> items = new ArrayList<>();
            for (String name : blackList) {
                items.add("\"" + name + "\"");
            }
            reply(exchange, "{\"success\":true,\"data\":{\"list\":[" + String.join(",", items) + "]}}");
        });
        server.createContext("/devinfo", exchange -> {
            String device = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            devices.add(device);
            System.out.println("FusionServer: device " + device);
            reply(exchange, "{\"success\":true}");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String field(HttpExchange exchange, String name) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        new FusionServer(port, null, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println("FusionServer listening on port " + port);
    }
}
