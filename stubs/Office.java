/*
 * Stand-in for the maker's office server, not the real one: the version ping, the jar that the
 * update downloads with its SHA-256, and the upload of TSE exports.
 * Start: java stubs/Office.java PORT STABLE_VERSION JAR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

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
        exchange.sendResponseHeaders(501, -1);
    }

    // GET and HEAD /gn_server.jar, GET /gn_server.jar.sha256
    static void jar(HttpExchange exchange, String[] args) throws IOException {
        exchange.sendResponseHeaders(501, -1);
    }



    // POST /companyintegrations/index/{id}/?...&access_token=...&uploadExport=true&tseId=...
    static void upload(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(501, -1);
    }
}
