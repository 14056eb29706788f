/*
 * Stand-in for the maker's office server, not the real one: the version ping, the jar that the
 * update downloads with its SHA-256, and the upload of TSE exports.
 * Start: java stubs/Office.java PORT STABLE_VERSION JAR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

public class Office {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/server/ping", exchange -> ping(exchange, args));
        server.createContext("/gn_server.jar", exchange -> jar(exchange, args));
        server.createContext("/companyintegrations/", Office::upload);
        server.start();
        System.out.println("Office ready on port " + port);
    }

    // GET /server/ping?format=json&currentVersion=...
    static void ping(HttpExchange exchange, String[] args) throws IOException {
        System.out.println("GET " + exchange.getRequestURI());
        String current = exchange.getRequestURI().getQuery().replaceAll(".*currentVersion=([^&]*).*", "$1");
        String[] a = current.split("\\."), b = args[1].split("\\.");
        int order = 0;
        for (int i = 0; order == 0 && i < Math.max(a.length, b.length); i++) {
            order = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
        }
        send(exchange, "{\"Status\": {\"stableVersion\": \"" + args[1] + "\", \"outdated\": " + (order < 0) + "}}");
    }

    // The SHA-256 is computed at the first request for the jar or its hash and then kept, as a
    // published hash; the jar is read on each request, so a file changed later no longer matches.
    static String sha256;

    // GET and HEAD /gn_server.jar, GET /gn_server.jar.sha256
    static void jar(HttpExchange exchange, String[] args) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] jar = Files.readAllBytes(Path.of(args[2]));
        try {
            if (sha256 == null) {
                sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (exchange.getRequestURI().getPath().equals("/gn_server.jar.sha256")) {
            send(exchange, sha256);
        } else if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(jar.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar);
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        System.out.println("sent " + text);
    }

    // POST /companyintegrations/index/{id}/?...&access_token=...&uploadExport=true&tseId=...
    static void upload(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer = "{\"success\": false, \"error\": \"no access_token\"}";
        if (query != null && query.matches("(.*&)?access_token=[^&]+.*")) {
            // the multipart part "file": its name from the part's header, its bytes up to the next boundary
            String boundary = "\r\n--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int part = text.indexOf("name=\"file\"");
            String name = text.substring(part).replaceAll("(?s)^[^\r]*filename=\"([^\"]*)\".*", "$1").replaceAll(".*/", "");
            int start = text.indexOf("\r\n\r\n", part) + 4;
            byte[] file = Arrays.copyOfRange(body, start, text.indexOf(boundary, start));
            Path folder = Path.of(System.getProperty("java.io.tmpdir"), "office-uploads");
            Files.createDirectories(folder);
            Files.write(folder.resolve(name), file);
            System.out.println("upload " + exchange.getRequestURI() + ": stored " + name + " (" + file.length + " bytes) in " + folder);
            answer = "{\"success\": true, \"result\": {\"file\": \"" + name + "\", \"size\": " + file.length + "}}";
        } else {
            System.out.println("upload " + exchange.getRequestURI() + ": refused, no access_token");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, answer);
    }
}
