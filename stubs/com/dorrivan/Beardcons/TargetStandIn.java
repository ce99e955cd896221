/*
 * Stand-in for Adobe Target's edge server (beardcons.tt.omtrdc.net), which can't be had here.
 * An HTTPS server on 127.0.0.1:443 that takes the SDK's batch mbox requests and answers each
 * requested mbox with the content that the run has given it for that mbox name; an mbox it holds
 * nothing for gets no content, so the SDK hands the app its default. It also serves the files that
 * such content links to. The test JVM reaches it through stubs/hosts (-Djdk.net.hosts.file) and
 * trusts its certificate, target/standin.jks, made by the build (-Djavax.net.ssl.trustStore).
 */
package com.dorrivan.Beardcons;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TargetStandIn {
    public static final String BASE_URL = "https://beardcons.tt.omtrdc.net";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final Map<String, String> contents = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> answered = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    private TargetStandIn() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first, and it can't set up some of the curves that the JDK's
        // TLS server sets up once, on its first engine: it stands aside while that happens.
        Provider first = Security.getProviders()[0];
        Security.removeProvider(first.getName());
        try {
            ssl.createSSLEngine();
        } finally {
            Security.insertProviderAt(first, 1);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static TargetStandIn start() throws Exception {
        return new TargetStandIn();
    }

    public void stop() {
        server.stop(0);
    }

    /** The content that the next requests for this mbox get. */
    public void setContent(String mbox, String content) {
        contents.put(mbox, content);
    }

    /** Serves these bytes at BASE_URL + path. */
    public void setFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /** Waits until a request for this mbox has been answered; false if none came in time. */
    public boolean awaitRequest(String mbox, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (answered.contains(mbox)) {
                return true;
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path);
        String type = "application/octet-stream";
        List<String> names = new ArrayList<>();
        if (path.startsWith("/rest/v2/batchmbox")) {
            try {
                body = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), names);
                type = "application/json";
            } catch (JSONException e) {
                body = null;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
        answered.addAll(names);
    }

    private byte[] answer(String request, List<String> names) throws JSONException {
        JSONArray mboxes = new JSONObject(request).getJSONArray("mboxes");
        JSONArray responses = new JSONArray();
        for (int i = 0; i < mboxes.length(); i++) {
            JSONObject mbox = mboxes.getJSONObject(i);
            String name = mbox.getString("mbox");
            JSONObject response = new JSONObject().put("indexId", mbox.optInt("indexId")).put("mbox", name);
            if (contents.containsKey(name)) {
                response.put("content", contents.get(name));
            }
            responses.put(response);
            names.add(name);
        }
        return new JSONObject().put("mboxResponses", responses).toString().getBytes(StandardCharsets.UTF_8);
    }
}
