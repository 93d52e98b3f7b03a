package kd.ai.aicc.core;

/**
 * 调用AI能力中心服务的客户端
 */
public interface IClient {

    /**
     * Blocks until the task ends and returns its result.
     */
    TaskResult syncService(RequestParameter requestParameter);

    /**
     * Returns at once with the task id; the result is pushed to the caller's notify target.
     */
    TaskResult asyncService(RequestParameter requestParameter);
}
