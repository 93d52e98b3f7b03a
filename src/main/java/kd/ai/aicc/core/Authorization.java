/*
 * Builds outgoing HTTP POST requests for model service instances and applies the authentication
 * scheme chosen by the instance's auth type. createPost decrypts the task body if needed, passes
 * the request and body to auth, then attaches whatever body auth returns as a JSON entity. This
 * lets auth add headers, rewrite the URI or change the body. Two schemes fetch tokens from token
 * endpoints; these are cached with an expiry in CacheHelper and refreshed under a DistributeLocker
 * lock, while callers that miss the lock sleep and retry a bounded number of times.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class Authorization {

    /**
     * Private so the class is used only through its static methods.
     */
    private Authorization() {

    }

    /**
     * The caller must send the returned body in place of the one passed in. Most cases return
     * requestBody unchanged, OAUTHTOKEN may rewrite it, and the two TENCENT cases return whatever
     * their Utils call produces.
     */
    public static String auth(HttpPost request, Instance instance, Task task, String requestBody) {
        switch (instance.getAuthType()) {
            case API2SIGN: {
                // 基于API2.0签名方式认证身份
                Utils.openApiSign(request, "", instance.getSecretKey(), instance.getProxyUserSecretKey());
                break;
            }

            case OAUTHTOKEN: {
                // oauth2token方式认证身份
                Utils.oAuth2Token(request, instance.getSecretKey());

                // 接口调用的真实模型通过请求参数model指定
                String model = instance.getClientId();
                // The model is injected only when a client id is configured; JSONObject.put
                // overwrites any model already in the body, which is then re-serialized.
                if (StringUtils.isNotEmpty(model)) {
                    JSONObject requestJSON =  JSON.parseObject(requestBody);
                    requestJSON.put("model", model);
                    requestBody = requestJSON.toJSONString();
                }

                break;
            }

            case APIKEY: {
                // apikey方式认证身份
                Utils.azureApiKeyToken(request, instance.getSecretKey());
                break;
            }

            case XMINDAI:{
                // The token comes from cache or a fresh fetch and is then sent the same way as
                // OAUTHTOKEN's secret.
                String apiKey = getXmindAIToken(instance, 0);
                Utils.oAuth2Token(request, apiKey);
                break;
            }
            case BAIDU:{
                String accessToken = getBaiduAccessToken(instance, 0);
                String url = instance.getUrl();
                // The separator depends on whether the URL already has a query: "/chat" becomes
                // "/chat?access_token=T", while "/chat?x=1" becomes "/chat?x=1&access_token=T".
                if (url.contains("?")) {
                    url = url + "&access_token=" + accessToken;
                } else {
                    url = url + "?access_token=" + accessToken;
                }

                // Replaces the URI set in createPost; both start from instance.getUrl(), so only
                // the token parameter differs.
                request.setURI(URI.create(url));
                break;
            }
            case AWS_SIGN_V4: {
                Utils.awsSignV4(request, instance, task, requestBody);
                break;
            }

            case TENCENT_HUNYUAN_V1: {
                // Returns here instead of breaking because the helper yields the body to send.
                return Utils.tencentAuthV1(request, instance.getProxyUserSecretKey(), instance.getClientId(), instance.getSecretKey(), requestBody);
            }

            case TENCENT_HUNYUAN_PRO_V3: {
                return Utils.tencentAuthV3(request, instance.getClientId(), instance.getSecretKey(), requestBody);
            }
            // NONE, XUNFEI_SPARK and any other type add no credentials and leave the body as is.
            default:
                break;
        }

        return requestBody;
    }

    public static final String BAIDU_TOKEN_URL = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials";


    /**
     * Decryption runs before auth so that signing and model injection see plaintext, and the
     * entity is set only after auth because auth may return a different body.
     */
    public static HttpPost createPost(Instance instance, Task task){
        HttpPost httpPost = new HttpPost(instance.getUrl());
        // 加密场景解密后再处理
        String requestBody = task.getRequestBody();
        if(Encrypters.isEncrypted(requestBody)) {
            requestBody = Encrypters.decode(requestBody);
        }
        // 添加身份验证头信息
        requestBody = Authorization.auth(httpPost, instance, task, requestBody);
        // 注意发送消息体的编码格式为 UTF-8
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
        return httpPost;
    }

    /**
     * Returns the cached token for this instance, or fetches one while holding a per-instance
     * lock. Only calls with tryCount 0 to 3 may try the lock, so after four failed lock attempts
     * the fifth call throws GET_BAIDUTOKEN_ERROR unless a token was cached meanwhile.
     */
    public static String getBaiduAccessToken(Instance instance, int tryCount) {
        // The keys end in "_" plus the instance id, so each instance keeps its own token and
        // expiry.
        String accessToken = CacheHelper.getString(Constant.BAIDU_ACCESS_TOKEN + "_" + instance.getId());
        if (accessToken != null) {
            String expireTimeStr = CacheHelper.getString(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME + "_" + instance.getId());
            // A missing expiry string counts as 0, which is always in the past, so that token is
            // treated as expired and both keys are removed.
            long expire = Long.parseLong(expireTimeStr == null ? "0" : expireTimeStr);
            if (System.currentTimeMillis() < expire) {
                return accessToken;
            } else {
                CacheHelper.removeKey(Constant.BAIDU_ACCESS_TOKEN + "_" + instance.getId());
                CacheHelper.removeKey(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME + "_" + instance.getId());
            }
        }

        if (tryCount > 3) {
            throw new KDBizException(Constant.GET_BAIDUTOKEN_ERROR);
        }

        // Only the lock holder calls the token endpoint; the others wait and recheck the cache,
        // where the holder's fresh token appears.
        boolean locked = DistributeLocker.lock(Constant.BAIDU_ACCESS_TOKEN_LOCK + "_" + instance.getId());
        if (locked) {
            try {
                HashMap<String, String> dataMap = new HashMap<>();
                dataMap.put("client_id", instance.getClientId());
                dataMap.put("client_secret", instance.getSecretKey());
                // The time is taken before the request, so the stored expiry is measured from when
                // the fetch began.
                long startTime = System.currentTimeMillis();
                String result = Utils.postByUrlEncodedForm(BAIDU_TOKEN_URL, null, dataMap);
                JSONObject resultObj = JSON.parseObject(result);
                // A reply without access_token becomes a KDBizException that carries the service's
                // error_description.
                if (!resultObj.containsKey("access_token")) {
                    String errMsg = resultObj.getString("error_description");
                    throw new KDBizException(Constant.baiduAuthenticationError(errMsg));
                }
                accessToken = resultObj.getString("access_token");
                long expiresIn = resultObj.getLong("expires_in");
                // The stored expiry is startTime plus the raw expires_in value, kept as a decimal
                // string next to the token.
                long expireTime = startTime + expiresIn;
                CacheHelper.putString(Constant.BAIDU_ACCESS_TOKEN + "_" + instance.getId(), accessToken);
                CacheHelper.putString(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME + "_" + instance.getId(), String.valueOf(expireTime));
                return accessToken;
            } finally {
                // Sits in finally, so the lock is released even when the fetch or parsing throws.
                DistributeLocker.releaseLock(Constant.BAIDU_ACCESS_TOKEN_LOCK + "_" + instance.getId());
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a
                // KDBizException.
                Thread.currentThread().interrupt();
                throw new KDBizException(Constant.internalError(e.getMessage()));
            }
            tryCount++;
            // The retry repeats the cache check, so a token stored by the lock holder during the
            // one-second wait is returned without another fetch.
            return getBaiduAccessToken(instance, tryCount);
        }
    }

    public static final String XMINDAI_TOKEN_URL = "https://login.xmindai.cn/api/Common/Verification";

    /**
     * Uses the same cache, lock and retry scheme as getBaiduAccessToken, but the keys carry no
     * instance id, so all instances share one token and one lock.
     */
    public static String getXmindAIToken(Instance instance, int tryCount) {
        String accessToken = CacheHelper.getString(Constant.XMINDAI_ACCESS_TOKEN);
        if (accessToken != null) {
            String expireTimeStr = CacheHelper.getString(Constant.XMINDAI_ACCESS_TOKEN_EXPIRE_TIME);
            long expire = Long.parseLong(expireTimeStr == null ? "0" : expireTimeStr);
            if (System.currentTimeMillis() < expire) {
                return accessToken;
            } else {
                CacheHelper.removeKey(Constant.XMINDAI_ACCESS_TOKEN);
                CacheHelper.removeKey(Constant.XMINDAI_ACCESS_TOKEN_EXPIRE_TIME);
            }
        }

        if (tryCount > 3) {
            throw new KDBizException(Constant.GET_BAIDUTOKEN_ERROR);
        }

        boolean locked = DistributeLocker.lock(Constant.XMINDAI_ACCESS_TOKEN_LOCK);
        if (locked) {
            try {
                long startTime = System.currentTimeMillis();

                String fullUrl = null;
                try {
                    // The credentials go in the query string; only the secret is URL-encoded.
                    fullUrl = XMINDAI_TOKEN_URL + "?clientId=" + instance.getClientId() + "&clientSecret=" + URLEncoder.encode(instance.getSecretKey(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new KDBizException("url encode错误");
                }
                String result = Utils.doGet(fullUrl, null);
                JSONObject resultObj = JSON.parseObject(result);
                // The key checked and read is access_Token with a capital T.
                if (!resultObj.containsKey("access_Token")) {
                    String errMsg = resultObj.getString("error_description");
                    throw new KDBizException(Constant.xmindAiAuthenticationError(errMsg));
                }
                accessToken = resultObj.getString("access_Token");
                long expiresIn = resultObj.getLong("expires_in");
                long expireTime = startTime + expiresIn;
                CacheHelper.putString(Constant.XMINDAI_ACCESS_TOKEN, accessToken);
                CacheHelper.putString(Constant.XMINDAI_ACCESS_TOKEN_EXPIRE_TIME, String.valueOf(expireTime));
                return accessToken;
            } finally {
                DistributeLocker.releaseLock(Constant.XMINDAI_ACCESS_TOKEN_LOCK);
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(Constant.internalError(e.getMessage()));
            }
            tryCount++;
            return getXmindAIToken(instance, tryCount);
        }
    }
}
