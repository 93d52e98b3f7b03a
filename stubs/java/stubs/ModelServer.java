package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Stand-in for the model vendors' HTTP servers, on the JDK's HttpServer. Every answer is computed
 * from the request:
 * - a chat request (OpenAI style "messages") gets a reply made from its last message, as one JSON
 *   answer, or with "stream": true as SSE lines ending "data: [DONE]";
 * - a path holding "/fail" answers 500;
 * - /oauth/2.0/token (Baidu: form client_id, client_secret) and /api/Common/Verification (XMindAI:
 *   query clientId, clientSecret) hand out numbered tokens, or an error_description without a secret.
 * It keeps every request it got, for inspection.
 */
public class ModelServer implements HttpHandler {

    /**
     * One request as the server got it; header names are case-insensitive.
     */
    public static class Recorded {
        public final String method;
        public final String uri;
        public final Map<String, String> headers;
        public final String body;

        Recorded(String method, String uri, Map<String, String> headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final long TOKEN_LIFETIME = 2592000L;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger tokenCount = new AtomicInteger();

    private ModelServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Plain http on the loopback address; port 0 takes a free one.
     */
    public static ModelServer http(int port) throws IOException {
        return new ModelServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /**
     * https with the key in the PKCS12 store (made by keytool, see pom.xml).
     */
    public static ModelServer https(int port, String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return new ModelServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Recorded> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
        requests.add(new Recorded(exchange.getRequestMethod(), exchange.getRequestURI().toString(), headers, body));

        String path = exchange.getRequestURI().getPath();
        // The token here only needs a non-empty secret and is not checked against the client id,
        // and grant_type is not required, whereas Baidu's token endpoint rejects a wrong secret
        // and needs grant_type=client_credentials.
        if (path.equals("/oauth/2.0/token")) {
            Map<String, String> form = form(body);
            token(exchange, "access_token", form.get("client_id"), form.get("client_secret"));
        } else if (path.equals("/api/Common/Verification")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            token(exchange, "access_Token", query.get("clientId"), query.get("clientSecret"));
        } else if (path.contains("/fail")) {
            reply(exchange, 500, "no model behind " + path);
        } else {
            chat(exchange, JSON.parseObject(body));
        }
    }

    private void token(HttpExchange exchange, String tokenName, String clientId, String clientSecret) throws IOException {
        JSONObject answer = new JSONObject();
        if (clientSecret == null || clientSecret.isEmpty()) {
            answer.put("error_description", "no client secret for client " + clientId);
            reply(exchange, 401, answer.toJSONString());
            return;
        }
        answer.put(tokenName, clientId + "-token-" + tokenCount.incrementAndGet());
        answer.put("expires_in", TOKEN_LIFETIME);
        reply(exchange, 200, answer.toJSONString());
    }

    private void chat(HttpExchange exchange, JSONObject request) throws IOException {
        JSONArray messages = request.getJSONArray("messages");
        if (messages == null || messages.isEmpty()) {
            reply(exchange, 400, "{\"error\":{\"message\":\"messages is required\"}}");
            return;
        }
        String reply = "Reply to: " + messages.getJSONObject(messages.size() - 1).getString("content");
        if (!request.getBooleanValue("stream")) {
            Map<String, Object> message = new HashMap<>();
            message.put("role", "assistant");
            message.put("content", reply);
            JSONObject answer = new JSONObject();
            answer.put("model", request.getString("model"));
            // The answer carries only model and choices, without the id, object, created,
            // finish_reason and usage fields an OpenAI chat completion has.
            answer.put("choices", new JSONArray().fluentAdd(new JSONObject().fluentPut("index", 0).fluentPut("message", message)));
            reply(exchange, 200, answer.toJSONString());
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // one line a word, the space kept with the word before it
            for (String word : reply.split("(?<= )")) {
                JSONObject delta = new JSONObject().fluentPut("content", word);
                JSONObject chunk = new JSONObject().fluentPut("choices", new JSONArray().fluentAdd(new JSONObject().fluentPut("delta", delta)));
                // Each event ends with a single newline, whereas an OpenAI stream separates its
                // data events with a blank line.
                out.write(("data: " + chunk.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (NameValuePair pair : URLEncodedUtils.parse(text, StandardCharsets.UTF_8)) {
                values.put(pair.getName(), pair.getValue());
            }
        }
        return values;
    }
}
