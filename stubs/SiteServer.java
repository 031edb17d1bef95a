/*
 * Stand-in for the site's server (the app's JSON and the ad SDK's events), which can't be reached
 * here: HTTPS on localhost port 443 with the key store the build makes (target/localhost.p12).
 * A GET answers the file under DATA_DIR at the request's path (query left out), 404 when there is
 * none; a POST is logged (path and body) and answered with the file at its path, or {}.
 * Run from the project's root: java stubs/SiteServer.java DATA_DIR
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    public static void main(String[] args) throws Exception {
        char[] password = "localhost".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            int status = found ? 200 : 404;
            if ("POST".equals(exchange.getRequestMethod())) {
                System.out.println("POST " + path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = found ? body : "{}".getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else {
                System.out.println("GET " + path + " " + status);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Site stand-in on https://localhost serving " + root);
    }
}
