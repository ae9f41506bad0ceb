/*
 * Plays the Zenrorel cloud over HTTP on the loopback address for the tests. One shared instance
 * starts its server once, on the port of the zenrorel.url property that HttpService also reads.
 * Each test calls reset and then sets the credentials, the keys JSON, the feeds and the POST
 * status. handle answers the keys path with a Basic-auth check, a POST by recording its first
 * datapoint value, and any other path from feeds. It adds every request as a line to requests, for
 * the tests to compare.
 */
package com.tordalia.mycloud;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loopback fake of the Zenrorel cloud for the tests, on the port of the zenrorel.url property that
 * the pom sets. It answers what a test set and records each request as "METHOD path [key] [value]".
 */
class FakeZenrorel implements HttpHandler {
    static final FakeZenrorel cloud = new FakeZenrorel();

    /**
     * The username:password pair that the Basic Authorization header has to encode.
     */
    volatile String credentials;
    /**
     * Status for a matching login; a mismatch always gets 401.
     */
    volatile int loginStatus;
    /**
     * JSON array placed under the keys field of the login answer.
     */
    volatile String keys;
    /** "feedId apiKey" to the feed; "drop" closes the connection without an answer. */
    final Map<String, String> feeds = new ConcurrentHashMap<>();
    volatile int postStatus;
    final List<String> requests = new CopyOnWriteArrayList<>();

    private FakeZenrorel() {
        try {
            int port = URI.create(System.getProperty("zenrorel.url")).getPort();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    FakeZenrorel reset() {
        credentials = "alice:secret";
        loginStatus = 200;
        keys = "[]";
        feeds.clear();
        postStatus = 200;
        requests.clear();
        return this;
    }

    /**
     * Number of recorded requests equal to the given line; for example, count("GET /v2/keys")
     * counts the logins.
     */
    long count(String request) {
        return requests.stream().filter(request::equals).count();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String key = exchange.getRequestHeaders().getFirst("X-ApiKey");
        String request = exchange.getRequestMethod() + " " + path + (key == null ? "" : " " + key);
        int status = 200;
        String answer = "{}";
        if (path.equals("/v2/keys")) {
            // Encoded the way a client encodes it, so only the exact credentials in this field
            // match.
            String basic = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8));
            status = basic.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? loginStatus : 401;
            answer = "{\"keys\":" + keys + "}";
        } else if (exchange.getRequestMethod().equals("POST")) {
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                // Appends the first datapoint's value, so a body of {"datapoints":[{"value":"7"}]}
                // is recorded with " 7" after the key.
                request += " " + body.getJSONArray("datapoints").getJSONObject(0).getString("value");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            status = postStatus;
        } else {
            // Looked up as "feedId apiKey": path /v2/feeds/7 with key K1 gives "7 K1". A missing
            // entry answers 403 with an empty object.
            answer = feeds.get(path.substring("/v2/feeds/".length()) + " " + key);
            if (answer == null) {
                status = 403;
                answer = "{}";
            }
        }
        requests.add(request);
        // A drop entry sends no status line, so the client sees the connection close without an
        // answer.
        if (!"drop".equals(answer)) {
            byte[] bytes = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
