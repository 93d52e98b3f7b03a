package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;

/**
 * Context of a call: the task id to use (0 = generate one) and the values keyed by the
 * Constant.CONTEXT_KEY_* and Constant.CONTEX_KEY_NOTIFY_MS_* names.
 */
public class TaskContext extends JSONObject {

    private long taskId;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
