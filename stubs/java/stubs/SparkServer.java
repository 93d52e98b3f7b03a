package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.java_websocket.WebSocket;
import com.alipay.api.java_websocket.handshake.ClientHandshake;
import com.alipay.api.java_websocket.server.WebSocketServer;
import com.google.common.hash.Hashing;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Stand-in for the Spark (Xunfei) websocket model server, on the websocket server classes of the
 * alipay SDK. It checks the signed URL (authorization, date, host: the api key and an HMAC-SHA256
 * over host, date and request line, recomputed with the secret it was given) and answers a
 * request with one frame a word of a reply made from its last text: header.status 0, then 1, and
 * 2 with payload.usage on the last, after which it closes the connection. A request without
 * header.app_id, or on a wrongly signed URL, gets an error frame (header.code not 0, message).
 */
public class SparkServer extends WebSocketServer {

    private final String apiKey;
    private final String apiSecret;
    private final CountDownLatch started = new CountDownLatch(1);

    private SparkServer(String apiKey, String apiSecret) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    /**
     * Listens on a free loopback port.
     */
    public static SparkServer start(String apiKey, String apiSecret) throws InterruptedException {
        SparkServer server = new SparkServer(apiKey, apiSecret);
        server.start();
        server.started.await();
        return server;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(signed(URI.create(handshake.getResourceDescriptor())));
    }

    private boolean signed(URI uri) {
        String authorization = "";
        String date = "";
        String host = "";
        for (NameValuePair pair : URLEncodedUtils.parse(uri.getRawQuery(), StandardCharsets.UTF_8)) {
            if (pair.getName().equals("authorization")) {
                authorization = new String(Base64.getDecoder().decode(pair.getValue()), StandardCharsets.UTF_8);
            } else if (pair.getName().equals("date")) {
                date = pair.getValue();
            } else if (pair.getName().equals("host")) {
                host = pair.getValue();
            }
        }
        String signText = "host: " + host + "\ndate: " + date + "\nGET " + uri.getPath() + " HTTP/1.1";
        String signature = Base64.getEncoder().encodeToString(Hashing.hmacSha256(apiSecret.getBytes(StandardCharsets.UTF_8))
                .hashString(signText, StandardCharsets.UTF_8).asBytes());
        return authorization.equals(String.format("api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"%s\"",
                apiKey, signature));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject request = JSON.parseObject(message);
        JSONObject header = request.getJSONObject("header");
        if (!Boolean.TRUE.equals(conn.getAttachment())) {
            error(conn, 11200, "authorization of " + conn.getResourceDescriptor() + " does not match");
        } else if (header == null || header.getString("app_id") == null) {
            error(conn, 10005, "header.app_id is missing");
        } else {
            JSONArray text = request.getJSONObject("payload").getJSONObject("message").getJSONArray("text");
            String[] words = ("Spark says: " + text.getJSONObject(text.size() - 1).getString("content")).split("(?<= )");
            for (int i = 0; i < words.length; i++) {
                int status = i == words.length - 1 ? 2 : Math.min(i, 1);
                JSONObject payload = new JSONObject().fluentPut("choices", new JSONObject().fluentPut("status", status)
                        .fluentPut("text", new JSONArray().fluentAdd(new JSONObject().fluentPut("content", words[i]).fluentPut("role", "assistant"))));
                if (status == 2) {
                    payload.put("usage", new JSONObject().fluentPut("text", new JSONObject().fluentPut("completion_tokens", words.length)));
                }
                JSONObject frameHeader = new JSONObject().fluentPut("code", 0).fluentPut("status", status).fluentPut("sid", header.getString("uid"));
                conn.send(new JSONObject().fluentPut("header", frameHeader).fluentPut("payload", payload).toJSONString());
            }
            conn.close();
        }
    }

    private static void error(WebSocket conn, int code, String message) {
        JSONObject header = new JSONObject().fluentPut("code", code).fluentPut("message", message).fluentPut("status", 2);
        conn.send(new JSONObject().fluentPut("header", header).toJSONString());
        conn.close();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
