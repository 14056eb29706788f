/*
 * Stand-in for a Smartschank drink dispenser's HTTP API, not the real device: the credits and
 * debits under /cash/1.0 that DispenserSmartschankController reads and writes. It taps a credit
 * as soon as it is filled in, and a tapped credit is listed as a debit too.
 * Start: java stubs/SmartschankDispenser.java PORT   (messages give "ip": "127.0.0.1:PORT")
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SmartschankDispenser {

    static final String BASE = "/cash/1.0/";
    static final Map<String, String> credits = new LinkedHashMap<>(), debits = new LinkedHashMap<>(); // id -> JSON
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\":\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-\\w.]+)");
    static int next = 1;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext(BASE, SmartschankDispenser::handle);
        server.start();
        System.out.println("SmartschankDispenser ready on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        System.out.println("received " + method + " " + exchange.getRequestURI() + " " + body);
        String id = path.length == 2 ? path[1] : null, out = null;
        int status = 200;
        if (method.equals("GET") && id == null && (path[0].equals("credits") || path[0].equals("debits"))) {
            String name = path[0].equals("credits") ? "Credits" : "Debits";
            out = "{\"" + name + "\": [" + String.join(",", (name.equals("Credits") ? credits : debits).values()) + "]}";
        } else if (method.equals("POST") && id == null && path[0].equals("credits")) {
            id = String.valueOf(next++);
            out = "{\"Id\":" + id + "}";
            credits.put(id, out);
            exchange.getResponseHeaders().set("Location", BASE + "credits/" + id);
            status = 201;
        } else if (method.equals("PUT") && path[0].equals("credits") && credits.containsKey(id)) {
            StringBuilder credit = new StringBuilder("{\"Id\":" + id);
            Matcher field = FIELD.matcher(body);
            while (field.find()) {
                credit.append(",").append(field.group());
            }
            out = credit.append("}").toString();
            credits.put(id, out);
            debits.put(id, out);
        } else if (method.equals("DELETE") && path[0].equals("debits") && debits.containsKey(id)) {
            debits.remove(id);
            out = ""; // no content, as after a delete
            status = 204;
        } else {
            status = 404;
            out = "{\"error\": \"not found\"}";
        }
        System.out.println("answered " + status + " " + out);
        byte[] bytes = out.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
