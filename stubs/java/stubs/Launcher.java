package stubs;

import java.util.UUID;

import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.client.LocalClient;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Example launcher, the host's part only: starts the stand-in model server, seeds one chat
 * service with one http instance, and sends the message given on the command line through
 * LocalClient.syncService, printing the result. A second argument names another service number.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        String message = args.length > 0 ? args[0] : "hello";
        ModelServer modelServer = ModelServer.http(0);

        DynamicObject chat = Seed.row("aicc_service", "number", "chat", "name", "chat", "enable", "1");
        Seed.row("aicc_instance", "name", "chat-1", "service", chat, "enable", "1", "status", "C", "maxparallel", 2,
                "protocol", "http", "host", "localhost", "port", modelServer.port(), "contexturl", "/v1/chat/completions", "authtype", "NONE");

        RequestContext context = new RequestContext();
        context.setAccountId("launcher");
        context.setTraceId(UUID.randomUUID().toString());
        RequestContext.set(context);

        RequestParameter parameter = new RequestParameter();
        parameter.setServiceNumber(args.length > 1 ? args[1] : "chat");
        parameter.setRequestBody("{\"messages\":[{\"role\":\"user\",\"content\":\"" + message.replace("\"", "\\\"") + "\"}]}");
        print(parameter);
        modelServer.stop();
    }

    private static void print(RequestParameter parameter) {
        try {
            TaskResult result = new LocalClient().syncService(parameter);
            System.out.printf("%s: status=%s errCode=%s result=%s errMsg=%s%n", parameter.getServiceNumber(),
                    result.getStatus(), result.getErrCode(), result.getResult(), result.getErrMsg());
        } catch (KDBizException e) {
            System.out.printf("%s: error %s %s%n", parameter.getServiceNumber(), e.getErrorCode().getCode(), e.getMessage());
        }
    }
}
