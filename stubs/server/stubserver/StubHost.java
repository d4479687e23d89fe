// Stand-in for the image host (https://i.imgur.com/<id>) and the categories feed server, which a
// run here cannot reach: a local HTTP server on the port that R.string.categories_url names, serving
// the files of target/stubhost. Runs and tests send the app's https image requests to it from the
// JVM side; the app's URL code stays as written.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public final class StubHost {

    public static final int PORT = 8089;
    public static final File FOLDER = new File("target/stubhost");
    private static final String IMAGE_HOST = "i.imgur.com";

    private StubHost() {
    }

    /**
     * Starts the server and the https redirection once per JVM. A second class loader (Robolectric
     * makes one per sandbox) finds both in place and shares the same folder.
     */
    public static synchronized void start() throws IOException {
        FOLDER.mkdirs();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", exchange -> {
                File file = new File(FOLDER, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
        } catch (BindException alreadyRunning) {
            return;
        }
        final URL base = new URL("http://localhost:" + PORT + "/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!IMAGE_HOST.equals(url.getHost())) {
                        throw new IOException("No network here: " + url);
                    }
                    return new Redirected(url, (HttpURLConnection) new URL(base, url.getFile()).openConnection());
                }
            });
        } catch (Error alreadySet) {
            // Set by another class loader of this JVM, pointing at the same port.
        }
    }

    /** Serves bytes at a path, such as "categories.json" or an image id. */
    public static void put(String path, byte[] body) throws IOException {
        start();
        Files.write(new File(FOLDER, path).toPath(), body);
    }

    /** Stops serving a path, so that its requests answer 404. */
    public static void remove(String path) {
        new File(FOLDER, path).delete();
    }

    /**
     * Runs the main looper, its clock moving with the wall clock, until the condition holds, while
     * tasks finish on other threads.
     */
    public static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** An https connection answered by the local server; the app casts to HttpsURLConnection. */
    private static class Redirected extends HttpsURLConnection {

        private final HttpURLConnection target;

        Redirected(URL url, HttpURLConnection target) {
            super(url);
            this.target = target;
        }

        @Override
        public void connect() throws IOException {
            target.connect();
        }

        @Override
        public int getResponseCode() throws IOException {
            return target.getResponseCode();
        }

        @Override
        public int getContentLength() {
            return target.getContentLength();
        }

        @Override
        public String getHeaderField(String name) {
            return target.getHeaderField(name);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return target.getInputStream();
        }

        @Override
        public void disconnect() {
            target.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }
    }
}
