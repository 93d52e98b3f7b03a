/*
 * Holds one task's data as it goes from the queue to an instance and back: the target service and
 * account, the assigned instance, the status, the stream, async and priority settings, and the
 * request body with its result or error code and message. Every member but releaseLock is a plain
 * getter or setter that does no checking, so values are only as valid as the caller sets them.
 */
package kd.ai.aicc.core.domain;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DistributeLocker;
import kd.ai.aicc.core.TaskStatusEnum;

/**
 * A saved request on its way through the queue and an instance. accountId is the account whose
 * service data the task runs on.
 */
public class Task {

    /**
     * Task id; it is also the suffix of the task's cluster lock key, so it must be set before
     * releaseLock is called.
     */
    private long id;

    private long serviceId;

    private String accountId;

    private Instance instance;

    private TaskStatusEnum statusEnum;

    /**
     * Set when the reply is to be read and pushed line by line; TaskFlowTest shows it read back
     * false when the service does not support streaming.
     */
    private boolean stream;

    private boolean asyncTask;

    /**
     * Higher values run first among tasks queued for the same instance: TaskFlowTest runs a
     * priority 5 task before a priority 1 task that was queued earlier.
     */
    private int priority;

    private String requestBody;

    private String result;

    private String errCode;

    private String errMsg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public TaskStatusEnum getStatusEnum() {
        return statusEnum;
    }

    public void setStatusEnum(TaskStatusEnum statusEnum) {
        this.statusEnum = statusEnum;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isAsyncTask() {
        return asyncTask;
    }

    public void setAsyncTask(boolean asyncTask) {
        this.asyncTask = asyncTask;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Frees the cluster lock Queue.next took for this task.
     */
    public void releaseLock() {
        // The key is the lock-flag prefix joined with id, so it must be the same id that was
        // locked; TaskFlowTest expects this key to be gone from the cache once a task ends.
        DistributeLocker.releaseLock(Constant.TASK_LOCK_FLAG + id);
    }
}
