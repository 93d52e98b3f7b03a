package kd.ai.aicc.core;

/**
 * 任务状态. The stored and returned value is the constant's name.
 */
public enum TaskStatusEnum {
    WAITING,
    RUNNING,
    SUCCESS,
    FAILED,
    TIMEOUT,
    STOPPED;

    public String getValue() {
        return name();
    }
}
