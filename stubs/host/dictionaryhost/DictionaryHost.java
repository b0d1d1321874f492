// Stand-in for the dictionaries' download host, which can't be reached here: a loopback HTTP server
// that answers GET with the file of its folder named by the last segment of the requested path
// (404 for anything else), with its Content-Length or, where asked, chunked without one, and the
// setting that sends this JVM's https requests to it, path kept, so that the app's own
// HttpURLConnection code runs unchanged. The app's URL is never decoded.
package dictionaryhost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public final class DictionaryHost {

    /** The port that https requests go to; read on each request. */
    public static final String PORT_PROPERTY = "dictionaryhost.port";
    private static final String ROUTED_PROPERTY = "dictionaryhost.routed";

    private final HttpServer server;

    public DictionaryHost(File folder) throws IOException {
        this(folder, true);
    }

    public DictionaryHost(File folder, boolean sendLength) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
                exchange.sendResponseHeaders(200, sendLength ? file.length() : 0);
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        routeHttpsTo(server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** URL's handler factory can be set once per JVM, so it is set once and reads the port each time. */
    private static synchronized void routeHttpsTo(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (System.getProperty(ROUTED_PROPERTY) == null) {
            System.setProperty(ROUTED_PROPERTY, "true");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                            Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
                }
            });
        }
    }
}
