// Stand-in update server: answers the plug-in's update check on 127.0.0.1 with a fixed version. Not the real service.
package standin.update;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class UpdateServer {
    public static final String PATH = "/api/plugins/kits/update-check";

    private UpdateServer() {
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); GET PATH answers {"latest_version": version}. */
    public static HttpServer start(int port, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals(PATH);
            byte[] body = (known ? "{\"latest_version\": \"" + version + "\"}" : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: port and the version to announce. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Update server on http://127.0.0.1:" + server.getAddress().getPort() + PATH + " announcing " + args[1]);
    }
}
