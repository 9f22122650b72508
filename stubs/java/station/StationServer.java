/*
 * Stand-in for the weather station's web server, a device and its software that can't be had here.
 * It serves the files of the folder it is given by the path of each request, whatever host the
 * request names, so the app's own URLs reach it when the JVM's http.proxyHost and http.proxyPort
 * point here. Pages (.htm) go out as text/html and every other file as application/octet-stream.
 *
 * Run alone: java stubs/java/station/StationServer.java stubs/www 8080
 */
package station;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StationServer {

    private final HttpServer server;

    public StationServer(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".htm")
                        ? "text/html; charset=utf-8" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Sends this JVM's plain http requests, to any host, through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        new StationServer(Paths.get(args[0]), port);
        System.out.println("Station stand-in serving " + args[0] + " on http://127.0.0.1:" + port + "/");
    }
}
