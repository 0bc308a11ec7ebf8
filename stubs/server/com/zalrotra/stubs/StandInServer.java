package com.zalrotra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside web servers the app calls (OpenWeatherMap, Google geocoding and time
 * zone, Foreca, Weather Underground, Yr): one local HTTP server on 127.0.0.1. A request for
 * "/HOST/PATH?QUERY" goes to the WebService that serves HOST; its body is computed from the places
 * data file (read again for each request) and sent with HTTP 200, or 404 when no service answers.
 *
 * start() also sets the one JVM-level redirect: a URLStreamHandlerFactory that sends every http and
 * https URL to http://127.0.0.1:PORT/HOST/PATH?QUERY, PORT being the system property standin.port.
 * The app's URLs stay as they are.
 */
public final class StandInServer {

    static final WebService[] SERVICES = {
            new OwmService(),
            new GoogleService(),
            new ForecaService(),
            new WunService(),
            new YrService()
    };

    private static HttpServer server = null;

    private StandInServer() {
    }

    /**
     * Starts the server (once per class loader), stores its port in the system property
     * standin.port and sends the JVM's http and https requests to it. Returns the port.
     */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
            System.setProperty("standin.port", "" + server.getAddress().getPort());
        }
        redirect();
        return server.getAddress().getPort();
    }

    /** Stops the server started by this class loader; the redirect stays. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * URL.setURLStreamHandlerFactory can be called once per JVM, and this class may be loaded by
     * several class loaders (Robolectric sandboxes): a second call throws an Error, and the factory
     * already set reads the port from the system property, so it reaches the newest server.
     */
    private static void redirect() throws IOException {
        // Made before the factory is set, so URLs built against it keep the JDK's own http handler.
        final URL base = new URL("http://127.0.0.1/");
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"http".equals(protocol) && !"https".equals(protocol)) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            // An https URL is also sent here over plain http to the local server,
                            // so no TLS takes place and no certificate is checked, unlike the real
                            // servers.
                            URL target = new URL(base, "http://127.0.0.1:" + System.getProperty("standin.port")
                                    + "/" + u.getHost() + u.getFile());
                            return target.openConnection();
                        }
                    };
                }
            });
        } catch (Error e) {
            // already set in this JVM
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String servicePath = slash < 0 ? "/" : URLDecoder.decode(path.substring(slash), "UTF-8");

            String body = null;
            for (WebService service : SERVICES) {
                if (service.serves(host)) {
                    // The data file is read again for every request, so an edit to it shows on the
                    // next fetch; a bad number in the query, such as cnt or lat, throws and ends
                    // as the 500 below.
                    body = service.answer(servicePath, parseQuery(exchange.getRequestURI().getRawQuery()), Places.load());
                    break;
                }
            }

            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", contentType(body));
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The decoded query parameters; a repeated name keeps its last value. */
    static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static String contentType(String body) {
        String b = body.trim();
        if (b.startsWith("<")) {
            return "text/xml; charset=UTF-8";
        } else if (b.startsWith("{") || b.startsWith("[")) {
            return "application/json; charset=UTF-8";
        }
        return "text/plain; charset=UTF-8";
    }
}
