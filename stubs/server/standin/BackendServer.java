/*
 * BackendServer - a plain stand-in for the app's back-end (a sign-in service), for the launcher
 * and the tests. It is not a rebuild of the real server: it was written from the app's own
 * callers and keeps a small in-memory state (see Backend). It uses only the JDK's
 * com.sun.net.httpserver and org.json.
 *
 *   BackendServer server = BackendServer.start();  // 127.0.0.1, a free port, its own threads
 *   String base = server.baseUrl();                // "http://127.0.0.1:PORT"
 *   server.startFixedHosts(keyStorePath, password); // optional: logs.example and
 *                                                   // alias.beta.example (TLS, 443); throws if it cannot bind
 *   JSONObject push = server.push(sesame, type);    // a push request id for a test
 *   server.stop();
 *
 * Main server: GET /fr (the web page), GET /fr/smartphone/news[?serialId=], and POST on any path
 * with a JSON body whose "function" names the call. The session is the HS3SESSION cookie, set on
 * the first answer to a client that has none.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

public final class BackendServer {

    private static final String COOKIE = "HS3SESSION";
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer main;
    private final ExecutorService threads;
    private final Backend backend;
    private HttpsServer logServer;

    private BackendServer(HttpServer main, ExecutorService threads) {
        this.main = main;
        this.threads = threads;
        this.backend = new Backend(baseUrl());
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static BackendServer start() throws IOException {
        ExecutorService threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        HttpServer main = HttpServer.create(new InetSocketAddress(loopback(), 0), 0);
        BackendServer server = new BackendServer(main, threads);
        main.createContext("/", server::serveMain);
        main.setExecutor(threads);
        main.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + main.getAddress().getPort();
    }

    /**
     * Serves the log server (https://logs.example) and the beta alias server
     * (https://alias.beta.example) on 127.0.0.1, port 443, with the key store's certificate; the
     * Host header tells them apart.
     */
    public synchronized void startFixedHosts(String keyStorePath, String password)
            throws IOException, GeneralSecurityException {
        char[] secret = password.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            store.load(in, secret);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer logs = HttpsServer.create(new InetSocketAddress(loopback(), 443), 0);
        logs.setHttpsConfigurator(new HttpsConfigurator(tls));
        logs.createContext("/", exchange -> {
            // One request a connection: a TLS connection kept alive here can stall the next one.
            exchange.getResponseHeaders().set("Connection", "close");
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.startsWith("alias.beta.example")) {
                serveAlias(exchange);
            } else {
                serveLogs(exchange);
            }
        });
        logs.setExecutor(threads);
        logs.start();
        logServer = logs;
    }

    /**
     * Issues a push for the account: "push_type_token" (token renewal), "push_type_auth_ansd",
     * "push_type_questions" (questions then new PIN), any other type is a plain push to answer.
     * Returns the fields the push carries (type, requestId and, by type, token, label...).
     */
    public JSONObject push(String sesame, String type) {
        return backend.push(sesame, type);
    }

    public synchronized void stop() {
        main.stop(0);
        if (logServer != null) {
            logServer.stop(0);
        }
        threads.shutdownNow();
    }

    private void serveMain(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && (path.equals("/fr") || path.equals("/fr/"))) {
                send(exchange, 200, "text/html; charset=utf-8", WebPage.HTML);
            } else if (method.equals("GET") && path.equals("/fr/smartphone/news")) {
                String serialId = query(exchange.getRequestURI().getRawQuery(), "serialId");
                send(exchange, 200, JSON, backend.news(serialId).toString());
            } else if (method.equals("POST")) {
                Backend.Session session = backend.session(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
                if (session == null) {
                    String id = backend.newSession();
                    session = backend.session(id);
                    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; HttpOnly");
                }
                JSONObject body = body(exchange);
                if (body == null) {
                    sendError(exchange, new Backend.Failure(5000, "Corps JSON attendu"));
                } else {
                    send(exchange, 200, JSON, backend.call(session, body).toString());
                }
            } else {
                sendError(exchange, 404, new Backend.Failure(5000, "Page inconnue : " + path));
            }
        } catch (Backend.Failure failure) {
            sendError(exchange, failure);
        } catch (RuntimeException e) {
            sendError(exchange, 500, new Backend.Failure(5000, "Erreur interne : " + e));
        }
    }

    /** POST /logs/smartphone/SERIAL/create with {"text","sesame"}. */
    private void serveLogs(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = body(exchange);
            if (!exchange.getRequestMethod().equals("POST") || !path.matches("/logs/smartphone/[^/]*/create")) {
                sendError(exchange, 404, new Backend.Failure(5000, "Page inconnue : " + path));
            } else if (body == null) {
                sendError(exchange, new Backend.Failure(5000, "Corps JSON attendu"));
            } else {
                String serialId = path.substring("/logs/smartphone/".length(), path.length() - "/create".length());
                send(exchange, 200, JSON, backend.log(serialId, body).toString());
            }
        } catch (Backend.Failure failure) {
            sendError(exchange, failure);
        } catch (RuntimeException e) {
            sendError(exchange, 500, new Backend.Failure(5000, "Erreur interne : " + e));
        }
    }

    /** POST /TOKEN: {"url","offline"}. */
    private void serveAlias(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestURI().getPath().substring(1);
        if (!exchange.getRequestMethod().equals("POST") || token.isEmpty() || token.contains("/")) {
            sendError(exchange, 404, new Backend.Failure(5000, "Alias inconnu"));
        } else {
            send(exchange, 200, JSON, backend.alias(token).toString());
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    private static String cookie(String header) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE)) {
                return pair[1];
            }
        }
        return null;
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String part : rawQuery.split("&")) {
            String[] pair = part.split("=", 2);
            if (URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals(name)) {
                return pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static void sendError(HttpExchange exchange, Backend.Failure failure) throws IOException {
        sendError(exchange, 400, failure);
    }

    private static void sendError(HttpExchange exchange, int status, Backend.Failure failure) throws IOException {
        send(exchange, status, JSON, Backend.error(failure.code, failure.getMessage()).toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static InetAddress loopback() throws IOException {
        return InetAddress.getByName("127.0.0.1");
    }
}
