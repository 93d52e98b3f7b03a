/*
 * Sends one request to a streaming text service over a websocket and reports the outcome through
 * the task runner it is given. run builds a signed URL with getAuthUrl, connects, sends the body
 * from buildRequestBody, then calls onMessage. onMessage polls the queue that the nested client
 * fills from its callbacks and hands each frame to processMessage. The queue, the reply buffer and
 * the sequence counter belong to the instance and are never reset, so one runner object serves one
 * run. Results leave through execTaskSuccess, notifyStream and execTaskFailed on the task runner.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.java_websocket.client.WebSocketClient;
import com.alipay.api.java_websocket.framing.CloseFrame;
import com.alipay.api.java_websocket.handshake.ServerHandshake;
import com.google.common.hash.Hashing;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs one task against a websocket service. It signs the URL, sends the task body with an added
 * header, then drains frames from a queue on the calling thread until an end frame, an error or
 * the time limit, and closes the client in every case.
 */
public class XfWebSocketRunner {

    private static final Log log = LogFactory.getLog(XfWebSocketRunner.class);

    /**
     * Prefix that the client's onError puts in front of an exception message, so onMessage can
     * tell a transport error from a service frame arriving on the same queue.
     */
    private static final String ERROR_FLAG = "ERROR:";

    /**
     * Written by the client's callbacks and read by onMessage on the thread that called run; the
     * queue is unbounded, so offer only fails at its integer-sized capacity.
     */
    BlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
    private Executor.TaskRunner taskRunner;
    /**
     * Number for the next streamed chunk; it starts at 1 and counts up across all frames of the
     * run.
     */
    private int seqNo = 1;
    /**
     * Collects the text of every successful frame, so the whole reply can be passed to
     * execTaskSuccess when the end frame arrives.
     */
    private final StringBuilder responseTextSb = new StringBuilder();
    /**
     * ERROR and CONTINUE are only return codes of processMessage, while END is also compared with
     * the header status of a frame, so a frame with status 2 is the last one.
     */
    private static final int ERROR = 9;
    private static final int CONTINUE = 0;
    private static final int END = 2;

    /**
     * 300000 ms, counted from the start of onMessage rather than from connecting.
     */
    private static final int MAX_TIME_OUT = 5 * 60 * 1000;//异步任务最大等待时间。

    public void run(Executor.TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
        Instance atInstance = taskRunner.getAtInstance();
        Task task = taskRunner.getTask();
        XfWebSocketClient webSocketClient = null;
        try {
            // The instance's secret key becomes the api_key named in the authorization value, and
            // the proxy user secret key is the HMAC secret.
            String authUrl = getAuthUrl(atInstance.getUrl(), atInstance.getSecretKey(), atInstance.getProxyUserSecretKey());
            webSocketClient = new XfWebSocketClient(messageQueue, new URI(authUrl));
            // Waits up to 10 seconds for the handshake; false means it failed or did not finish in
            // time.
            boolean succ = webSocketClient.connectBlocking(10, TimeUnit.SECONDS);
            log.info("xunfei task id : {} 连接服务器 : {} {}", task.getId(), atInstance.getUrl(), succ);
            if (succ) {
                //请求xunfei 服务
                JSONObject requestJson = buildRequestBody(task, atInstance);
                // Sent only once the handshake succeeded; replies arrive on the client's callback
                // thread and are queued for onMessage.
                webSocketClient.send(requestJson.toString());
                //接收消息
                onMessage();
            } else {
                // close() leaves a handshake that never finished waiting; its socket is closed now.
                webSocketClient.closeConnection(CloseFrame.NEVER_CONNECTED, "handshake timed out");
                ErrorCode errorCode = Constant.connectXfError(atInstance.getUrl());
                this.taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage());
            }
        } catch (Throwable e) {
            log.error(String.format("xunfei task id : %s, error : %s", task.getId(), e.getMessage()), e);
            ErrorCode errorCode = Constant.internalError(e.getMessage());
            this.taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage());
        } finally {
            // Null only when building the URL or the URI failed before a client existed.
            if (webSocketClient != null) {
                webSocketClient.close();
            }
        }
    }


    /**
     * The outer loop bounds the total wait and polls every 100 ms; the inner loop keeps draining
     * as long as each frame arrives within 100 ms of the previous one. It returns on an error
     * entry or on an END or ERROR result, and otherwise falls through to the timeout report.
     */
    public void onMessage() throws InterruptedException {
        long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) < MAX_TIME_OUT) {
            String text = messageQueue.poll(100, TimeUnit.MILLISECONDS);
            while (text != null) {
                // An entry from onError: the text after the prefix becomes the error message and
                // no further frames are read.
                if (text.startsWith(ERROR_FLAG)) {
                    ErrorCode errorCode = Constant.internalError(text.substring(ERROR_FLAG.length()));
                    this.taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage());
                    return;
                }
                // processMessage has already reported success or failure when it returns END or
                // ERROR, so this loop only has to stop.
                int status = processMessage(text);
                if (status == END || status == ERROR) {
                    return;
                }
                text = messageQueue.poll(100, TimeUnit.MILLISECONDS);
            }
        }
        // Reached only after the outer loop ran out of time, since every other exit returns early.
        if ((System.currentTimeMillis() - startTime) > MAX_TIME_OUT) {
            ErrorCode errorCode = Constant.taskTimeOutError(String.valueOf(this.taskRunner.getTask().getId()));
            this.taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage());
        }
    }

    /**
     * Header code 0 means success: the content values of payload.choices.text are joined in order,
     * added to the reply and streamed if the task is a stream task. Header status 2 ends the task,
     * any other status returns CONTINUE. A nonzero code fails the task with that code and the
     * header message, and a frame that cannot be parsed or lacks one of the expected objects fails
     * it as an internal error.
     */
    public int processMessage(String text) {
        try {
            JSONObject responseObj = JSON.parseObject(text);
            JSONObject header = responseObj.getJSONObject("header");
            int code = header.getIntValue("code");
            if (code == 0) {
                int status = header.getIntValue("status");
                JSONArray textArr = responseObj.getJSONObject("payload").getJSONObject("choices").getJSONArray("text");
                StringBuilder textSb = new StringBuilder();
                for (int i = 0; i < textArr.size(); i++) {
                    textSb.append(textArr.getJSONObject(i).getString("content"));
                }
                responseTextSb.append(textSb);
                // Example: a reply in three frames streams chunks numbered 1, 2 and 3, and the end
                // frame then sends done with 4, one past the last chunk.
                if (taskRunner.getTask().isStream()) {
                    this.taskRunner.notifyStream(textSb.toString(), seqNo++);
                }
                if (status == END) {
                    if (taskRunner.getTask().isStream()) {
                        this.taskRunner.notifyStreamDone(seqNo);
                    }
                    // The full reply is passed in both modes; the second argument is true only for
                    // tasks that are not streamed.
                    this.taskRunner.execTaskSuccess(responseTextSb.toString(), !taskRunner.getTask().isStream());
                    JSONObject usageObj = responseObj.getJSONObject("payload").getJSONObject("usage");
                    usage(usageObj);
                    return END;
                }
                return CONTINUE;
            } else {
                this.taskRunner.execTaskFailed(String.valueOf(code), header.getString("message"));
                return ERROR;
            }
        } catch (Exception e) {
            log.error(String.format("xunfei task id : %s ,error : %s", this.taskRunner.getTask().getId(), e.getMessage()), e);
            ErrorCode errorCode = Constant.internalError(e.getMessage());
            this.taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage());
            return ERROR;
        }
    }

    private void usage(JSONObject usageObj) {
        //TODO 计量
    }

    /**
     * Uses the task's stored request JSON as it is and puts a header object with the instance's
     * client id as app_id and the task id as uid, replacing any header the body already had.
     */
    private JSONObject buildRequestBody(Task task, Instance atInstance) {
        JSONObject requestJson = JSON.parseObject(task.getRequestBody());
        JSONObject header = new JSONObject();
        header.put("app_id", atInstance.getClientId());
        header.put("uid", String.valueOf(task.getId()));
        requestJson.put("header", header);
        return requestJson;
    }

    /**
     * Signs the request with HMAC-SHA256 and carries the signature in the query string. The ws and
     * wss schemes are swapped for http and https only so java.net.URL can parse the host and path,
     * and swapped back at the end. The signed string is the host line, the date line and the GET
     * request line joined by newlines; the authorization value is base64 encoded and the date is
     * URL-encoded.
     */
    public static String getAuthUrl(String wsUrlStr, String apiKey, String apiSecret) {
        URL url;
        try {
            url = new URL(wsUrlStr.replace("ws://", "http://").replace("wss://", "https://"));
        } catch (MalformedURLException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(Constant.internalError(e.getMessage()));
        }

        // Date in GMT with English day and month names; the one value is used both in the signed
        // string and in the query.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String preStr = "host: " + url.getHost() + "\n" + "date: " + date + "\n" + "GET " + url.getPath() + " HTTP/1.1";
        byte[] digest = Hashing.hmacSha256(apiSecret.getBytes(StandardCharsets.UTF_8)).hashString(preStr, StandardCharsets.UTF_8).asBytes();
        String signature = Base64.getEncoder().encodeToString(digest);
        // The headers list names the three lines of preStr in the same order they are signed.
        String authorization = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"", apiKey, "hmac-sha256", "host date request-line", signature);
        try {
            return String.format("%s?authorization=%s&date=%s&host=%s", url.toString(), Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)), URLEncoder.encode(date, Constant.UTF8), url.getHost()).replace("http://", "ws://").replace("https://", "wss://");
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(Constant.internalError(e.getMessage()));
        }
    }

    /**
     * Turns the library's callbacks into queue entries; open and close need no action because run
     * waits on connectBlocking and onMessage waits on the queue.
     */
    static class XfWebSocketClient extends WebSocketClient {
        private static final Log log = LogFactory.getLog(XfWebSocketClient.class);
        BlockingQueue<String> messageQueue;

        public XfWebSocketClient(BlockingQueue<String> messageQueue, URI serverUri) {
            super(serverUri);
            this.messageQueue = messageQueue;
        }


        @Override
        public void onOpen(ServerHandshake serverHandshake) {
        }

        @Override
        public void onMessage(String text) {
            if (!messageQueue.offer(text)) {
                log.warn("offer message: {} error", text);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
            // A null exception message yields the text null after the prefix.
            if (!messageQueue.offer(ERROR_FLAG + e.getMessage())) {
                log.warn("offer error to queue ");
            }
        }
    }
}
