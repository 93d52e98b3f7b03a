/*
 * Runs queued tasks on a fixed pool of 100 threads, each inside a TaskRunner that executes under
 * the RequestContext stored for its task. A runner first checks a stop flag in the cache and marks
 * the task RUNNING. It then chooses by the instance's protocol: http or https posts the request
 * and handles either a line-by-line stream or a whole response, ws or wss hands the runner to
 * XfWebSocketRunner, and any other protocol fails the task. Results are written through TaskDao
 * and, for async tasks or streamed lines, pushed through AsyncTaskNotifier. releaseTask runs in a
 * finally block after every outcome; Dispatcher also builds a runner directly to fail and release
 * a task whose handoff threw.
 */
package kd.ai.aicc.core;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class Executor {
    private static final Log log = LogFactory.getLog(Executor.class);

    public static final String TASK_EXEC_THREAD_POOL_NAME = "ai-aicc-task_exec-threadpool";

    public static final int TASK_EXEC_MAX_THREAD_NUM = 100;

    private static ThreadPool threadPool = null;

    /**
     * The pool is static, so it is created on the first init and later Executor instances reuse
     * it.
     */
    public synchronized void init() {
        if (threadPool == null) {
            threadPool = ThreadPools.newFixedThreadPool(TASK_EXEC_THREAD_POOL_NAME, TASK_EXEC_MAX_THREAD_NUM, Constant.APP_ID);
        }
        log.info("完成初始化");
    }

    /**
     * The pool runs the runner under the context captured when the task was queued, so
     * RequestContext.get() inside the runner sees the caller's request.
     */
    public  void executeTask(Task task, Instance atInstance) {
        RequestContext requestContext = DataManager.getInstance().getTaskRequestContext(task);
        threadPool.execute(new TaskRunner(task, atInstance), requestContext);
    }

    /**
     * Public and static so that Dispatcher can build one only to fail and release a task, without
     * running it.
     */
    public static class TaskRunner implements Runnable {
        private static final Log log = LogFactory.getLog(TaskRunner.class);

        private final Task task;
        private final Instance atInstance;

        public Task getTask() {
            return this.task;
        }

        public Instance getAtInstance() {
            return this.atInstance;
        }

        public TaskRunner(Task task, Instance atInstance) {
            this.task = task;
            this.atInstance = atInstance;
        }

        @Override
        public void run() {
            // A false result from before() means the task was stopped before it started; the
            // finally block still releases it. A protocol that throws, for example a null one, is
            // caught below and reported as an internal error.
            try {
                if (before()) {
                    if (this.atInstance.getProtocol().equalsIgnoreCase("http") || this.atInstance.getProtocol().equalsIgnoreCase("https")) {
                        httpRunning();
                    } else if (this.atInstance.getProtocol().equalsIgnoreCase("ws") || this.atInstance.getProtocol().equalsIgnoreCase("wss")) {
                        new XfWebSocketRunner().run(this);
                    } else {
                        ErrorCode errorCode = Constant.notSupportProtocol(this.atInstance.getProtocol());
                        execTaskFailed(errorCode.getCode(), errorCode.getMessage());
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                ErrorCode errorCode = Constant.internalError(e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage());
            } finally {
                releaseTask();
            }
        }

        /**
         * Frees the task lock and the instance resource before taskCompleted wakes the dispatcher
         * loop and releases any sync waiter, then drops the stored context.
         */
        public void releaseTask() {
            releaseResources();
            Dispatcher.getInstance().taskCompleted(this.task);
            DataManager.getInstance().removeTaskRequestContext(this.task);
        }

        /**
         * The stop flag is removed when it is read, so a single request stops at most one run. A
         * stopped task is saved as STOPPED and notified whether or not it is async, and false
         * skips execution. Otherwise the task is saved as RUNNING together with the instance it
         * runs on.
         */
        private boolean before() {
            String taskStopKey = Constant.STOP_TASK_PREFIX + task.getId();
            if (Constant.STOP_TASK_FLAG.equals(CacheHelper.getString(taskStopKey))) {
                CacheHelper.removeKey(taskStopKey);
                this.task.setStatusEnum(TaskStatusEnum.STOPPED);
                TaskDao.updateStatus(this.task);

                notifyStopped();
                log.info("task stopped : {}", this.task.getId());
                return false;
            }

            this.task.setStatusEnum(TaskStatusEnum.RUNNING);
            this.task.setInstance(this.atInstance);
            TaskDao.updateStatus(this.task);

            return true;
        }

        /**
         * Streams only when the task asks for it and the instance's service supports it; otherwise
         * the stored stream flag is cleared so the saved task records that it ran without
         * streaming.
         */
        private void httpRunning() {
            log.info("running task : {}", this.task.getId());
            HttpUriRequest httpRequest = buildRequest();
            if (this.task.isStream() && this.atInstance.getService().isSupportStream()) {
                log.info("execute stream task : {}", task.getId());
                httpStreamExecute(httpRequest);
                log.info("execute stream task : {} done", task.getId());
            } else {
                log.info("execute task : {}", task.getId());
                this.task.setStream(false);
                TaskDao.updateStreamFlag(this.task);
                httpExecute(httpRequest);
                log.info("execute task : {} done", task.getId());
            }
        }

        /**
         * Each line, with its line break stripped by readLine, is added to the buffer and sent as
         * a stream notice numbered from 1. A line holding the DONE marker is sent as the done
         * notice instead: lines "a","b",DONE give 1, 2 and done 3, and if no marker arrives, done
         * is sent with the next number after the stream ends. The stop flag is checked after each
         * line; a stop keeps the partial text and sends no done notice. A status other than 200
         * fails the task with the status code as text.
         */
        private void httpStreamExecute(HttpUriRequest httpRequest) {

            try (CloseableHttpResponse httpResponse = Utils.httpClient.execute(httpRequest)) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                //先判断响应码是否正常
                if (HttpStatus.SC_OK == statusCode) {
                    boolean isContainDONE = false;
                    StringBuilder contentBuffer = new StringBuilder();
                    int seqNo = 1;
                    boolean isStopped = false;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                        String line;
                        String taskStopKey = Constant.STOP_TASK_PREFIX + task.getId();
                        while ((line = reader.readLine()) != null) {
                            contentBuffer.append(line);
                            if (isStreamDone(line)) {
                                notifyStreamDone(seqNo++);
                                isContainDONE = true;
                            } else {
                                notifyStream(line, seqNo++);
                            }

                            if (Constant.STOP_TASK_FLAG.equals(CacheHelper.getString(taskStopKey))) {
                                CacheHelper.removeKey(taskStopKey);
                                isStopped = true;
                                break;
                            }
                        }
                    }

                    if (isStopped) {
                        stopTask(contentBuffer.toString());
                    } else {
                        if (!isContainDONE) {
                            notifyStreamDone(seqNo);
                        }
                        execTaskSuccess(contentBuffer.toString(), false);
                    }
                } else {
                    String resp = EntityUtils.toString(entity, Constant.UTF8);
                    log.error(resp);
                    execTaskFailed(String.valueOf(statusCode), resp);
                }
            } catch (Exception e) {
                log.error(e.getMessage() + "," + removeToken(httpRequest.getURI().toString()), e);
                ErrorCode errorCode = Constant.httpError(removeToken(httpRequest.getURI().toString()), e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage());
            }
        }

        private String removeToken(String url) {
            int pos = url.indexOf("access_token");
            if (pos > 0) {
                return url.substring(0, pos);
            }

            return url;
        }

        /**
         * Matches any line that contains the marker, not only a line equal to it.
         */
        private boolean isStreamDone(String streamLine) {
            return streamLine != null && streamLine.contains(Constant.DONE);
        }

        /**
         * Sent for every stopped task, whatever its async flag.
         */
        public void notifyStopped() {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(Constant.USER_STOPPED.getCode());
            result.setErrMsg(Constant.USER_STOPPED.getMessage());
            result.setStatus(TaskStatusEnum.STOPPED.getValue());

            AsyncTaskNotifier.notifyTaskResult(result);
        }

        public void notifyError(String errCode, String errMsg) {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(errCode);
            result.setErrMsg(errMsg);
            result.setStatus(TaskStatusEnum.FAILED.getValue());

            AsyncTaskNotifier.notifyTaskResult(result);
        }

        /**
         * Stream lines are sent as RUNNING with their sequence number; only the done notice
         * carries SUCCESS.
         */
        public void notifyStream(String streamLine, int seqNO) {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(Constant.OK);
            result.setStatus(TaskStatusEnum.RUNNING.getValue());
            result.setResult(streamLine);
            result.setStream(true);
            result.setStreamSeqNO(seqNO);

            AsyncTaskNotifier.notifyTaskResult(result);
        }

        public void notifyStreamDone(int seqNO) {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(Constant.OK);
            result.setStatus(TaskStatusEnum.SUCCESS.getValue());
            result.setResult(Constant.DONE);
            result.setStream(true);
            result.setStreamSeqNO(seqNO);

            AsyncTaskNotifier.notifyTaskResult(result);
        }

        /**
         * Reads the whole body into memory. The task succeeds only on a 200 whose body does not
         * start with HTML_TAG; a 200 with an HTML body fails with code "200".
         */
        private void httpExecute(HttpUriRequest httpRequest) {
            try (CloseableHttpResponse httpResponse = Utils.httpClient.execute(httpRequest)) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                String resp = EntityUtils.toString(entity, Constant.UTF8);
                if (HttpStatus.SC_OK == statusCode && !resp.startsWith(Constant.HTML_TAG)) {
                    execTaskSuccess(resp, true);
                } else {
                    log.error(resp);
                    execTaskFailed(String.valueOf(statusCode), resp);
                }

            } catch (Exception e) {
                log.error(e.getMessage() + "," + removeToken(httpRequest.getURI().toString()), e);
                ErrorCode errorCode = Constant.httpError(removeToken(httpRequest.getURI().toString()), e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage());
            }
        }


        private void releaseResources() {
            task.releaseLock();
            atInstance.releaseResource();
        }

        /**
         * Stores the text streamed before the stop as the result. No notification is sent here.
         */
        private void stopTask(String result) {
            this.task.setStatusEnum(TaskStatusEnum.STOPPED);
            this.task.setResult(result);
            TaskDao.updateStatus(this.task);
        }

        /**
         * The streaming path passes false because its done notice has already reached listeners.
         * Success is always saved, but only an async task is notified.
         */
        public void execTaskSuccess(String result, boolean needNotify) {
            this.task.setStatusEnum(TaskStatusEnum.SUCCESS);
            this.task.setErrCode(Constant.OK);
            this.task.setResult(result);
            TaskDao.updateStatus(this.task);

            if (this.task.isAsyncTask() && needNotify) {
                TaskResult taskResult = new TaskResult();
                taskResult.setId(task.getId());
                taskResult.setErrCode(Constant.OK);
                taskResult.setStatus(TaskStatusEnum.SUCCESS.getValue());
                taskResult.setResult(result);

                AsyncTaskNotifier.notifyTaskResult(taskResult);
            }
        }

        /**
         * The failure is always saved, and only async tasks are notified of it.
         */
        public void execTaskFailed(String errorCode, String errMsg) {
            this.task.setStatusEnum(TaskStatusEnum.FAILED);
            this.task.setErrCode(errorCode);
            this.task.setErrMsg(errMsg);
            TaskDao.updateStatus(this.task);

            if (this.task.isAsyncTask()) {
                notifyError(errorCode, errMsg);
            }
        }

        /**
         * TaskDao fills in the task's request parameters before Authorization.createPost builds
         * the POST from the instance and the task. The X-Request-Id header carries the context's
         * trace id, or a random UUID when the trace id is null or empty.
         */
        private HttpUriRequest buildRequest() {
            TaskDao.queryRequestParameters(this.task);
            HttpPost httpPost = Authorization.createPost(this.atInstance, this.task);

            RequestContext context = RequestContext.get();
            String traceId;
            if (Strings.isNullOrEmpty(context.getTraceId())) {
                traceId = UUID.randomUUID().toString();
            } else {
                traceId = context.getTraceId();
            }
            httpPost.addHeader("X-Request-Id", traceId);

            return httpPost;
        }

    }
}
