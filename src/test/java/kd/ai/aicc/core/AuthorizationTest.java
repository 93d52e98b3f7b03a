/*
 * Checks, one auth type at a time, the exact request that a sync call sends to the model server:
 * headers, URI and body, with each signature worked out again here from the recorded request and
 * then compared. Each case seeds a fresh service and instance, runs LocalClient.syncService and
 * reads the last request the model server recorded, so nothing else may reach that server in
 * between. Token-based types also call a second HTTPS server, TOKENS, and its request count shows
 * whether a token was fetched or reused. Secrets are stored encoded with Encrypters.encode, and
 * the asserts show that they are decoded before use.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.TreeMap;

import kd.ai.aicc.core.client.LocalClient;
import kd.ai.aicc.core.domain.Instance;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

import stubs.ModelServer;

class AuthorizationTest {

    /**
     * The vendors' token hosts, named as this machine by stubs/hosts.
     */
    private static final ModelServer TOKENS;

    static {
        // A static initialiser cannot throw checked exceptions, so a failed start is wrapped and
        // rethrown unchecked; that fails class initialisation and with it every test in the class.
        try {
            TOKENS = ModelServer.https(443, System.getProperty("javax.net.ssl.trustStore"), "changeit".toCharArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches what Fixture.request builds for the message "auth", so a sent body can be compared
     * with it character for character.
     */
    private static final String BODY = "{\"messages\":[{\"role\":\"user\",\"content\":\"auth\"}]}";

    /**
     * Runs a sync call on a new instance with the auth type and fields and returns what the model
     * server got.
     */
    private static ModelServer.Recorded call(String authType, String contextUrl, Object... fields) {
        DynamicObject service = Fixture.service(false);
        // The auth type goes in as an extra pair, so it replaces the NONE default that
        // Fixture.instance sets; the caller's fields follow it.
        Fixture.instance(service, contextUrl, 1, Fixture.concat(new Object[]{"authtype", authType}, fields));
        RequestParameter parameter = Fixture.request(service, "auth");
        TaskResult result = new LocalClient().syncService(parameter);
        // The task's error message is used as the assert message, so a failed call shows its
        // cause.
        assertEquals(TaskStatusEnum.SUCCESS.getValue(), result.getStatus(), result.getErrMsg());
        // Takes the newest recorded request, which is this call's only if no other request reached
        // the model server after it.
        return Fixture.MODEL.requests().get(Fixture.MODEL.requests().size() - 1);
    }

    /**
     * Raw MAC bytes of the UTF-8 text; the caller chooses the algorithm and key through the
     * HashFunction.
     */
    private static byte[] hmac(HashFunction function, String text) {
        return function.hashString(text, StandardCharsets.UTF_8).asBytes();
    }

    /**
     * Lower-case hex SHA-256 digest, the form both signing schemes below use for body and
     * canonical-request hashes.
     */
    private static String sha256(String text) {
        return Hashing.sha256().hashString(text, StandardCharsets.UTF_8).toString();
    }

    /**
     * Chains HMAC-SHA256: each text is signed with the previous MAC as its key, starting from the
     * secret's bytes, and only the last MAC is hex-encoded; for example, secret "AWS4s" with texts
     * date, region, service, "aws4_request" and a string to sign gives the final signature.
     */
    private static String hmacChain(String secret, String... texts) {
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        for (String text : texts) {
            key = hmac(Hashing.hmacSha256(key), text);
        }
        return BaseEncoding.base16().lowerCase().encode(key);
    }

    @Test
    void noneAndSparkSendTheBodyUntouched() {
        for (String type : new String[]{"NONE", "XUNFEI_SPARK"}) {
            ModelServer.Recorded request = call(type, "/v1/chat");
            assertEquals(BODY, request.body);
            assertFalse(request.headers.containsKey("Authorization"));
        }
    }

    @Test
    void encryptedBodyIsSentPlain() {
        DynamicObject service = Fixture.service(false);
        Fixture.instance(service, "/v1/encrypted", 1);
        RequestParameter parameter = Fixture.request(service, "auth");
        // Only the body is encoded here; the assert below shows the client decodes it before it
        // sends the request.
        parameter.setRequestBody(Encrypters.encode(BODY));

        assertEquals(TaskStatusEnum.SUCCESS.getValue(), new LocalClient().syncService(parameter).getStatus());
        assertEquals(BODY, Fixture.MODEL.requests().get(Fixture.MODEL.requests().size() - 1).body);
    }

    @Test
    void oauthTokenSendsBearerAndSetsTheModelOnlyWithAClientId() {
        // For this type clientid carries the model name, which the client writes into the body's
        // model field; in the second call, which has no clientid, the body goes out unchanged.
        ModelServer.Recorded withModel = call("OAUTHTOKEN", "/v1/chat", "secretkey", Encrypters.encode("sk-1"), "clientid", Encrypters.encode("gpt-x"));
        assertEquals("Bearer sk-1", withModel.headers.get("Authorization"));
        assertEquals("gpt-x", JSON.parseObject(withModel.body).getString("model"));

        ModelServer.Recorded plain = call("OAUTHTOKEN", "/v1/chat", "secretkey", Encrypters.encode("sk-2"));
        assertEquals("Bearer sk-2", plain.headers.get("Authorization"));
        assertEquals(BODY, plain.body);
    }

    @Test
    void apiKeySendsTheKeyHeader() {
        // The decoded secret goes out as the api-key header and not as an Authorization value.
        assertEquals("azure-key", call("APIKEY", "/v1/chat", "secretkey", Encrypters.encode("azure-key")).headers.get("api-key"));
    }

    @Test
    void api2SignSignsMethodPathTimeAndNonce() {
        ModelServer.Recorded request = call("API2SIGN", "/v1/signed", "secretkey", Encrypters.encode("app-secret"),
                "usersecretkey", Encrypters.encode("user-secret"));

        // The text to sign is method, context path, timestamp and nonce, one per line, with the
        // last two read back from the sent headers, so the test needs no control over the clock or
        // random values.
        String signText = "POST\n/v1/signed\n" + request.headers.get("x-api-timestamp") + "\n" + request.headers.get("x-api-nonce");
        Base64.Encoder base64 = Base64.getEncoder();
        // Both signatures cover the same text, each as Base64 of HMAC-SHA256: secretkey signs
        // x-api-signature and usersecretkey signs x-api-proxy-signature.
        assertEquals(base64.encodeToString(hmac(Hashing.hmacSha256("app-secret".getBytes(StandardCharsets.UTF_8)), signText)),
                request.headers.get("x-api-signature"));
        assertEquals(base64.encodeToString(hmac(Hashing.hmacSha256("user-secret".getBytes(StandardCharsets.UTF_8)), signText)),
                request.headers.get("x-api-proxy-signature"));
        assertFalse(request.headers.containsKey("x-api-accountid"));
    }

    @Test
    void baiduAppendsTheFetchedTokenAndReusesIt() {
        // TOKENS is shared by all tests, so only requests recorded after this count belong to this
        // call.
        int fetched = TOKENS.requests().size();
        ModelServer.Recorded first = call("BAIDU", "/v1/baidu?model=ernie", "clientid", Encrypters.encode("baidu-app"),
                "secretkey", Encrypters.encode("baidu-secret"));

        ModelServer.Recorded tokenRequest = TOKENS.requests().get(fetched);
        // The token is requested with client credentials: the grant type goes in the query, and
        // the secret and id go in a form body.
        assertEquals("/oauth/2.0/token?grant_type=client_credentials", tokenRequest.uri);
        assertEquals("client_secret=baidu-secret&client_id=baidu-app", tokenRequest.body);
        // The token is appended as an access_token parameter after the existing query, joined with
        // &.
        assertTrue(first.uri.matches("/v1/baidu\\?model=ernie&access_token=baidu-app-token-\\d+"), first.uri);
        assertEquals(fetched + 1, TOKENS.requests().size());
    }

    @Test
    void baiduTokenRules() {
        // A fresh instance id keeps this test's cache keys apart from those of other instances.
        Instance instance = new Instance();
        instance.setId(424242L);
        instance.setClientId("cached-app");
        instance.setSecretKey("s");
        String token = Authorization.getBaiduAccessToken(instance, 0);
        int fetched = TOKENS.requests().size();

        // A second look-up before expiry returns the cached token and sends no request.
        assertEquals(token, Authorization.getBaiduAccessToken(instance, 0));
        assertEquals(fetched, TOKENS.requests().size());

        // Setting the stored expiry to one millisecond in the past forces the next look-up to
        // fetch a new token.
        CacheHelper.putString(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME + "_" + instance.getId(), String.valueOf(System.currentTimeMillis() - 1));
        String renewed = Authorization.getBaiduAccessToken(instance, 0);
        assertFalse(renewed.equals(token));
        assertEquals(fetched + 1, TOKENS.requests().size());

        // The new id has no cached token, so the missing secret is hit during a fetch; afterwards
        // the lock key for that id must be gone, so a failed fetch does not leave it held.
        instance.setId(434343L);
        instance.setSecretKey(null);
        KDBizException e = assertThrows(KDBizException.class, () -> Authorization.getBaiduAccessToken(instance, 0));
        // Message and code are compared with those of a freshly built error, so the test does not
        // hard-code either.
        assertEquals(Constant.baiduAuthenticationError("no client secret for client cached-app").getMessage(), e.getMessage());
        assertEquals(Constant.baiduAuthenticationError("").getCode(), e.getErrorCode().getCode());
        assertNull(CacheHelper.getString(Constant.BAIDU_ACCESS_TOKEN_LOCK + "_" + instance.getId()));
    }

    @Test
    void xmindAiTokenIsFetchedOnceAndSharedAsBearer() {
        int fetched = TOKENS.requests().size();
        // This token key has no instance suffix, so once it is cleared the first call fetches a
        // token and the second reuses it, even though its credentials differ.
        CacheHelper.removeKey(Constant.XMINDAI_ACCESS_TOKEN);
        ModelServer.Recorded first = call("XMINDAI", "/v1/xmind", "clientid", Encrypters.encode("xm-app"), "secretkey", Encrypters.encode("x m"));
        ModelServer.Recorded second = call("XMINDAI", "/v1/xmind", "clientid", Encrypters.encode("other"), "secretkey", Encrypters.encode("y"));

        // Credentials go form-encoded in the query string, so the space in "x m" becomes +.
        assertEquals("/api/Common/Verification?clientId=xm-app&clientSecret=x+m", TOKENS.requests().get(fetched).uri);
        assertEquals(fetched + 1, TOKENS.requests().size());
        assertTrue(first.headers.get("Authorization").matches("Bearer xm-app-token-\\d+"));
        assertEquals(first.headers.get("Authorization"), second.headers.get("Authorization"));
    }

    @Test
    void awsSignatureV4MatchesTheRecordedRequest() {
        // The colon in the model id must show up in the canonical path as %253A, that is,
        // percent-encoded twice.
        ModelServer.Recorded request = call("AWS_SIGN_V4", "/model/claude:1/invoke", "host", "bedrock-runtime.us-east-1.amazonaws.com",
                "clientid", Encrypters.encode("AKID"), "secretkey", Encrypters.encode("aws-secret"));

        String amzDate = request.headers.get("X-Amz-Date");
        // The scope is the first eight characters of X-Amz-Date (the day part) with the region
        // us-east-1 and the service bedrock.
        String scope = amzDate.substring(0, 8) + "/us-east-1/bedrock/aws4_request";
        // Canonical request: method, path, an empty query line, three sorted lower-case headers
        // each ending in a newline, a blank line, the signed header list, and the hex SHA-256 of
        // the body.
        String canonical = "POST\n/model/claude%253A1/invoke\n\ncontent-type:application/json\nhost:" + request.headers.get("Host")
                + "\nx-amz-date:" + amzDate + "\n\ncontent-type;host;x-amz-date\n" + sha256(request.body);
        // The key starts from "AWS4" plus the secret and chains date, region, service and
        // aws4_request before it signs the string to sign.
        String signature = hmacChain("AWS4aws-secret", amzDate.substring(0, 8), "us-east-1", "bedrock", "aws4_request",
                "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + sha256(canonical));
        assertEquals("AWS4-HMAC-SHA256 Credential=AKID/" + scope + ", SignedHeaders=content-type;host;x-amz-date, Signature=" + signature,
                request.headers.get("Authorization"));
    }

    @Test
    void tencentV1SignsTheSortedBodyFields() {
        // usersecretkey holds the numeric app id and clientid the secret id; both end up as body
        // fields.
        ModelServer.Recorded request = call("TENCENT_HUNYUAN_V1", "/hyllm/v1/chat/completions", "host", "hunyuan.cloud.tencent.com",
                "usersecretkey", Encrypters.encode("1300"), "clientid", Encrypters.encode("sid"), "secretkey", Encrypters.encode("tc-secret"));

        JSONObject body = JSON.parseObject(request.body);
        assertEquals(1300L, body.getLongValue("app_id"));
        assertEquals("sid", body.getString("secret_id"));
        // The client adds an expiry exactly one day, 86400 seconds, after the timestamp it puts in
        // the body.
        assertEquals(body.getLongValue("timestamp") + 86400, body.getLongValue("expired"));
        TreeMap<String, String> fields = new TreeMap<>();
        // The TreeMap sorts the field names; nested JSON values are signed as their JSON text and
        // all other values as String.valueOf.
        body.forEach((name, value) -> fields.put(name, value instanceof JSON ? ((JSON) value).toJSONString() : String.valueOf(value)));
        // The text to sign is host and path, then ?, then name=value pairs each followed by &; the
        // trailing & is cut off afterwards.
        StringBuilder signText = new StringBuilder(request.headers.get("Host") + "/hyllm/v1/chat/completions?");
        fields.forEach((name, value) -> signText.append(name).append('=').append(value).append('&'));
        signText.setLength(signText.length() - 1);
        // The whole Authorization header is Base64 of HMAC-SHA1 keyed with the secret.
        assertEquals(Base64.getEncoder().encodeToString(hmac(Hashing.hmacSha1("tc-secret".getBytes(StandardCharsets.UTF_8)), signText.toString())),
                request.headers.get("Authorization"));
    }

    @Test
    void tencentV3SignatureMatchesTheRecordedRequest() {
        ModelServer.Recorded request = call("TENCENT_HUNYUAN_PRO_V3", "/", "host", "hunyuan.tencentcloudapi.com",
                "clientid", Encrypters.encode("AKIDtc"), "secretkey", Encrypters.encode("tc3-secret"));

        String timestamp = request.headers.get("X-TC-Timestamp");
        // The scope date is the UTC day of the epoch-second timestamp: for example 1700000000 /
        // 86400 = 19675 whole days since the epoch.
        String date = LocalDate.ofEpochDay(Long.parseLong(timestamp) / 86400).toString();
        String scope = date + "/hunyuan/tc3_request";
        // Only content-type, with its charset, and host are signed here, against three headers in
        // the AWS case.
        String canonical = "POST\n/\n\ncontent-type:application/json; charset=utf-8\nhost:" + request.headers.get("Host")
                + "\n\ncontent-type;host\n" + sha256(request.body);
        // The key starts from "TC3" plus the secret and chains date, service and tc3_request.
        String signature = hmacChain("TC3tc3-secret", date, "hunyuan", "tc3_request",
                "TC3-HMAC-SHA256\n" + timestamp + "\n" + scope + "\n" + sha256(canonical));
        // The action and version are fixed header values, and the body is left unchanged because
        // all of the auth goes in headers.
        assertEquals("ChatPro", request.headers.get("X-TC-Action"));
        assertEquals("2023-09-01", request.headers.get("X-TC-Version"));
        assertEquals(BODY, request.body);
        assertEquals("TC3-HMAC-SHA256 Credential=AKIDtc/" + scope + ", SignedHeaders=content-type;host, Signature=" + signature,
                request.headers.get("Authorization"));
    }
}
