package stubs;

import com.alibaba.fastjson.JSON;

import java.util.UUID;

import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.client.LocalClient;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;

/**
 * Example launcher, the host's part only: starts the stand-in model and Spark servers, seeds one
 * http chat service and one websocket (Spark) service with an instance each, and sends the
 * message given on the command line to each through LocalClient.syncService, printing the
 * results. A second argument names another service number to send it to instead.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        String message = args.length > 0 ? args[0] : "hello";
        ModelServer modelServer = ModelServer.http(0);
        SparkServer sparkServer = SparkServer.start("spark-key", "spark-secret");

        DynamicObject chat = Seed.row("aicc_service", "number", "chat", "name", "chat", "enable", "1");
        Seed.row("aicc_instance", "name", "chat-1", "service", chat, "enable", "1", "status", "C", "maxparallel", 2,
                "protocol", "http", "host", "localhost", "port", modelServer.port(), "contexturl", "/v1/chat/completions", "authtype", "NONE");
        DynamicObject spark = Seed.row("aicc_service", "number", "spark", "name", "spark", "enable", "1");
        Seed.row("aicc_instance", "name", "spark-1", "service", spark, "enable", "1", "status", "C", "maxparallel", 2,
                "protocol", "ws", "host", "localhost", "port", sparkServer.getPort(), "contexturl", "/v3.5/chat", "authtype", "XUNFEI_SPARK",
                "clientid", Encrypters.encode("launcher-app"), "secretkey", Encrypters.encode("spark-key"),
                "usersecretkey", Encrypters.encode("spark-secret"));

        RequestContext context = new RequestContext();
        context.setAccountId("launcher");
        context.setTraceId(UUID.randomUUID().toString());
        RequestContext.set(context);

        String text = "[{\"role\":\"user\",\"content\":" + JSON.toJSONString(message) + "}]";
        if (args.length > 1) {
            print(args[1], "{\"messages\":" + text + "}");
        } else {
            print("chat", "{\"messages\":" + text + "}");
            print("spark", "{\"payload\":{\"message\":{\"text\":" + text + "}}}");
        }
        modelServer.stop();
        sparkServer.stop();
    }

    private static void print(String serviceNumber, String requestBody) {
        RequestParameter parameter = new RequestParameter();
        parameter.setServiceNumber(serviceNumber);
        parameter.setRequestBody(requestBody);
        try {
            TaskResult result = new LocalClient().syncService(parameter);
            System.out.printf("%s: status=%s errCode=%s result=%s errMsg=%s%n", parameter.getServiceNumber(),
                    result.getStatus(), result.getErrCode(), result.getResult(), result.getErrMsg());
        } catch (KDBizException e) {
            System.out.printf("%s: error %s %s%n", parameter.getServiceNumber(), e.getErrorCode().getCode(), e.getMessage());
        }
    }
}
