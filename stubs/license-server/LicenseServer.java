/*
 * Stand-in for the licence activation server, which can't be had here: a small HTTP server on
 * this machine, on the port of the app's license_server_url setting, that reads each activation
 * request and always refuses it. Start: java stubs/license-server/LicenseServer.java
 */
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseServer {
    static final String REFUSAL =
        "{\"ok\":false,\"code\":\"activation_refused\",\"message\":\"激活码未通过授权服务器验证\"}";

    public static void main(String[] args) throws IOException {
        int port = settingPort(Path.of(args.length > 0 ? args[0] : "src/main/res/values/strings.xml"));
        start(port);
        System.out.println("licence server stand-in on 127.0.0.1:" + port + ", refusing every activation");
    }

    /** The port of license_server_url in the app's strings resource. */
    public static int settingPort(Path strings) throws IOException {
        Matcher m = Pattern.compile("name=\"license_server_url\"[^>]*>([^<]+)<").matcher(Files.readString(strings));
        if (!m.find()) throw new IOException("license_server_url not found in " + strings);
        return URI.create(m.group(1).trim()).getPort();
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
