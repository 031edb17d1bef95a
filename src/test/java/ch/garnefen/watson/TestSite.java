/*
 * Serves the test site over HTTPS. start builds a TLS context from the build's PKCS12 key store,
 * answers each request from the file under stubs/site at its path, and binds to localhost on port
 * 443, so the app's localhost URLs reach it without naming a port. await runs the main looper
 * until a test's condition holds.
 */
package ch.garnefen.watson;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The site for tests: MockWebServer on https://localhost (the app_host setting) with the build's
 * key store, answering with the site stand-in's data files (stubs/site) and recording each request.
 */
public final class TestSite {

    public static MockWebServer start() throws Exception {
        char[] password = "localhost".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the defaults; only the key managers
        // matter for serving.
        ssl.init(keyManagers.getKeyManagers(), null, null);

        MockWebServer server = new MockWebServer();
        // false means the server does not act as a tunnel proxy.
        server.useHttps(ssl.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // encodedPath leaves out the query, so requests that differ only in their query
                // get the same file.
                Path file = Paths.get("stubs/site" + request.getRequestUrl().encodedPath());
                try {
                    return new MockResponse().setBody(new String(Files.readAllBytes(file), "UTF-8"));
                } catch (Exception e) {
                    // Any failure to read, such as a missing file, gives a POST an empty JSON
                    // object and any other method a 404.
                    return "POST".equals(request.getMethod()) ? new MockResponse().setBody("{}") : new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start(InetAddress.getByName("localhost"), 443);
        return server;
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A timeout returns without an error, leaving the failure to the caller's assertions.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs work posted by the step that made the condition true, and it runs the
        // looper even when the condition held from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
