/*
 * Every request goes through the one pooled httpClient. doGet and postByUrlEncodedForm build a
 * request and hand it to execute. The signing methods set headers on an HttpPost they are given,
 * and tencentAuthV1 also returns a rewritten body. The AWS and TC3 signers share canonicalRequest,
 * sha256Hex and hmacChainHex, following the same canonical request, string-to-sign and derived-key
 * steps. All signers read the request's URI, so it must be set first, and the AWS and TC3 signers
 * must receive the exact body text that is sent.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Shared http client, plain http calls and the vendors' request signing.
 */
public class Utils {

    /**
     * JCA algorithm names, passed both to Mac.getInstance and to SecretKeySpec in hmac.
     */
    private static final String HMAC_SHA256 = "HmacSHA256";

    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * One pooled client for every task, as many connections as task threads.
     */
    public static final CloseableHttpClient httpClient = HttpClients.custom()
            .setMaxConnTotal(Executor.TASK_EXEC_MAX_THREAD_NUM)
            .setMaxConnPerRoute(Executor.TASK_EXEC_MAX_THREAD_NUM)
            .build();

    private Utils() {
    }

    /**
     * Returns the reply body whatever its status code; a failed call throws Constant.httpError.
     */
    public static String doGet(String url, Map<String, String> headers) {
        return execute(new HttpGet(url), headers);
    }

    /**
     * Each map entry becomes one form field, percent-encoded as UTF-8. headers may be null, but
     * data may not.
     */
    public static String postByUrlEncodedForm(String url, Map<String, String> headers, Map<String, String> data) {
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> form = new ArrayList<>();
        data.forEach((name, value) -> form.add(new BasicNameValuePair(name, value)));
        httpPost.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        return execute(httpPost, headers);
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers) {
        // setHeader replaces any header of the same name. A null map adds none.
        if (headers != null) {
            headers.forEach(request::setHeader);
        }
        // try-with-resources closes the response after the body is read, which returns the
        // connection to the pool. EntityUtils falls back to Constant.UTF8 only when the reply
        // declares no charset.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            return EntityUtils.toString(response.getEntity(), Constant.UTF8);
        } catch (IOException e) {
            // Only I/O failures reach here, so an error status code still returns its body. The
            // message carries the full URI and the cause's message.
            throw new KDBizException(Constant.httpError(request.getURI().toString(), e.getMessage()));
        }
    }

    public static void oAuth2Token(HttpPost request, String token) {
        request.setHeader("Authorization", "Bearer " + token);
    }

    public static void azureApiKeyToken(HttpPost request, String apiKey) {
        request.setHeader("api-key", apiKey);
    }

    /**
     * API2.0 signature: HMAC-SHA256 over "METHOD\npath\ntimestamp\nnonce", Base64 encoded; the
     * proxy signature uses the proxy user's key, when there is one.
     */
    public static void openApiSign(HttpPost request, String accountId, String secretKey, String proxyUserSecretKey) {
        // The millisecond timestamp and the 32-character hex nonce (a UUID without dashes) make
        // each signature distinct. Both are part of signText, so they are sent as headers next to
        // the signature.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // For a POST to /v2/x with timestamp t and nonce n, signText is POST\n/v2/x\nt\nn. The
        // query string and the body are not covered.
        String signText = request.getMethod() + "\n" + request.getURI().getPath() + "\n" + timestamp + "\n" + nonce;
        request.setHeader("x-api-timestamp", timestamp);
        request.setHeader("x-api-nonce", nonce);
        request.setHeader("x-api-signature", Base64.getEncoder().encodeToString(hmac(HMAC_SHA256, utf8(secretKey), signText)));
        // The proxy signature covers the same signText; only the key differs.
        if (StringUtils.isNotEmpty(proxyUserSecretKey)) {
            request.setHeader("x-api-proxy-signature", Base64.getEncoder().encodeToString(hmac(HMAC_SHA256, utf8(proxyUserSecretKey), signText)));
        }
        if (StringUtils.isNotEmpty(accountId)) {
            request.setHeader("x-api-accountid", accountId);
        }
    }

    /**
     * AWS Signature Version 4 for bedrock: the access key is the instance's client id, the region
     * the second label of the host (bedrock-runtime.region.amazonaws.com).
     */
    public static void awsSignV4(HttpPost request, Instance instance, Task task, String body) {
        URI uri = request.getURI();
        // A host of the form bedrock-runtime.R.amazonaws.com yields R.
        String region = uri.getHost().split("\\.")[1];
        // amzDate and date come from one Date, so the scope's day and X-Amz-Date agree. date is
        // the first eight characters, yyyyMMdd.
        String amzDate = utcFormat("yyyyMMdd'T'HHmmss'Z'", new Date());
        String date = amzDate.substring(0, 8);
        String contentType = "application/json";
        request.setHeader("Content-Type", contentType);
        request.setHeader("X-Amz-Date", amzDate);

        // every path segment is encoded twice, as AWS signs it for services other than S3
        String path = Arrays.stream(path(uri).split("/", -1)).map(segment -> awsEncode(awsEncode(segment))).collect(Collectors.joining("/"));
        // Raw query pairs are sorted as text without re-encoding. An absent query becomes the
        // empty line that the canonical form requires.
        String query = uri.getRawQuery() == null ? "" : Arrays.stream(uri.getRawQuery().split("&")).sorted().collect(Collectors.joining("&"));
        // Must name exactly the headers in the canonical header block below, in lower case and in
        // the same order.
        String signedHeaders = "content-type;host;x-amz-date";
        String canonicalRequest = canonicalRequest(path, query,
                "content-type:" + contentType + "\nhost:" + uri.getAuthority() + "\nx-amz-date:" + amzDate, signedHeaders, body);
        // The scope's four parts (date, region, service, aws4_request) are, in this order, the
        // texts that derive the signing key below.
        String scope = date + "/" + region + "/bedrock/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + sha256Hex(canonicalRequest);
        // HMAC of AWS4 plus the secret over date, then over region, bedrock and aws4_request,
        // gives the signing key. Its HMAC over stringToSign is the hex signature.
        String signature = hmacChainHex("AWS4" + instance.getSecretKey(), date, region, "bedrock", "aws4_request", stringToSign);
        request.setHeader("Authorization", "AWS4-HMAC-SHA256 Credential=" + instance.getClientId() + "/" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
    }

    /**
     * Tencent hunyuan V1: the credentials and times go into the body, and the signature is an
     * HMAC-SHA1 over host, path and the body's fields sorted by name. Returns the new body.
     */
    public static String tencentAuthV1(HttpPost request, String appId, String secretId, String secretKey, String body) {
        // body must be JSON object text. Because fields are added, the returned text, not the
        // original, has to be sent.
        JSONObject requestJSON = JSON.parseObject(body);
        // Seconds, not milliseconds. expired is 86400 s later, so timestamp 1000 gives expired
        // 87400.
        long timestamp = System.currentTimeMillis() / 1000;
        // appId must be numeric text, or Long.parseLong throws NumberFormatException.
        requestJSON.put("app_id", Long.parseLong(appId));
        requestJSON.put("secret_id", secretId);
        requestJSON.put("timestamp", timestamp);
        requestJSON.put("expired", timestamp + 24 * 60 * 60);

        // The TreeMap sorts the field names, since fastjson's JSONObject keeps no defined order.
        // Nested objects and arrays are signed as their JSON text, and other values through
        // String.valueOf.
        TreeMap<String, String> fields = new TreeMap<>();
        requestJSON.forEach((name, value) -> fields.put(name, value instanceof JSON ? ((JSON) value).toJSONString() : String.valueOf(value)));
        URI uri = request.getURI();
        // Fields {a=1, b=x} on host h and path /p give h/p?a=1&b=x. Values are joined without
        // encoding.
        String signText = uri.getAuthority() + uri.getPath() + "?" + Joiner.on('&').withKeyValueSeparator("=").join(fields);
        request.setHeader("Authorization", Base64.getEncoder().encodeToString(hmac(HMAC_SHA1, utf8(secretKey), signText)));
        return requestJSON.toJSONString();
    }

    /**
     * Tencent Cloud API 3.0 signature (TC3-HMAC-SHA256) for ChatPro; the service is the first
     * label of the host. The body is sent as given.
     */
    public static String tencentAuthV3(HttpPost request, String secretId, String secretKey, String body) {
        URI uri = request.getURI();
        // Host x.y.z gives service x, which is used in both the scope and the key chain.
        String service = uri.getHost().split("\\.")[0];
        long timestamp = System.currentTimeMillis() / 1000;
        // date is the UTC day of the same second sent in X-TC-Timestamp, so the scope and the
        // timestamp agree.
        String date = utcFormat("yyyy-MM-dd", new Date(timestamp * 1000));
        String contentType = "application/json; charset=utf-8";
        request.setHeader("Content-Type", contentType);
        request.setHeader("X-TC-Action", "ChatPro");
        request.setHeader("X-TC-Version", "2023-09-01");
        request.setHeader("X-TC-Timestamp", String.valueOf(timestamp));

        String signedHeaders = "content-type;host";
        // Unlike awsSignV4, the path and raw query go in as given, with no re-encoding or sorting.
        String canonicalRequest = canonicalRequest(path(uri), uri.getRawQuery() == null ? "" : uri.getRawQuery(),
                "content-type:" + contentType + "\nhost:" + uri.getAuthority(), signedHeaders, body);
        String scope = date + "/" + service + "/tc3_request";
        String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + scope + "\n" + sha256Hex(canonicalRequest);
        // The key chain starts at TC3 plus secretKey, then runs over date, service and
        // tc3_request. Its HMAC over stringToSign is the signature.
        String signature = hmacChainHex("TC3" + secretKey, date, service, "tc3_request", stringToSign);
        request.setHeader("Authorization", "TC3-HMAC-SHA256 Credential=" + secretId + "/" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
        // Returned unchanged; the signature was computed over exactly this text.
        return body;
    }

    /**
     * Canonical forms need at least a slash, so a URI with only a host gets / as its path.
     */
    private static String path(URI uri) {
        return uri.getPath().isEmpty() ? "/" : uri.getPath();
    }

    /**
     * The method is fixed to POST, which matches the HttpPost both signers take. headers lacks its
     * final newline; the first \n after it supplies that newline, and the second makes the blank
     * line before signedHeaders.
     */
    private static String canonicalRequest(String path, String query, String headers, String signedHeaders, String body) {
        return "POST\n" + path + "\n" + query + "\n" + headers + "\n\n" + signedHeaders + "\n" + sha256Hex(body);
    }

    /**
     * Each text is signed with the key derived from the one before, starting from secret; the
     * last signature is returned as lower-case hex.
     */
    private static String hmacChainHex(String secret, String... texts) {
        // For AWS the texts are date, region, service, aws4_request and stringToSign. The first
        // four derive the signing key and the last yields the 32-byte signature, rendered as 64
        // hex characters.
        byte[] key = utf8(secret);
        for (String text : texts) {
            key = hmac(HMAC_SHA256, key, text);
        }
        return BaseEncoding.base16().lowerCase().encode(key);
    }

    private static byte[] hmac(String algorithm, byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // A null key makes SecretKeySpec throw IllegalArgumentException. A missing secret
            // therefore ends in HMACSHA256_ERROR, the same error as an unavailable algorithm.
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException(Constant.HMACSHA256_ERROR);
        }
    }

    /**
     * Passes null through, so a null secret fails later in hmac with a KDBizException.
     */
    private static byte[] utf8(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, the form that both the canonical request and the
     * string-to-sign use.
     */
    private static String sha256Hex(String text) {
        return Hashing.sha256().hashString(text, StandardCharsets.UTF_8).toString();
    }

    private static String utcFormat(String pattern, Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses UTC because both signature schemes state their dates in UTC.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * RFC 3986 encoding as AWS signs it: only unreserved characters stay.
     */
    private static String awsEncode(String text) {
        try {
            // URLEncoder does form encoding, so its output is patched to RFC 3986. For example, a
            // b*~ becomes a+b*%7E and then a%20b%2A~.
            return URLEncoder.encode(text, Constant.UTF8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(Constant.internalError(e.getMessage()));
        }
    }
}
