package kd.ai.aicc.core;

/**
 * One call of a service: the service number, the request body (JSON text) sent to its instance,
 * and the call's context.
 */
public class RequestParameter {

    private String serviceNumber;

    private String requestBody;

    private TaskContext context = new TaskContext();

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public TaskContext getContext() {
        return context;
    }

    public void setContext(TaskContext context) {
        this.context = context;
    }
}
