package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import stubs.ModelServer;
import stubs.Seed;

/**
 * Shared test set-up: the stand-in model server, seeded services and instances, a fresh account
 * per test and a notify target that collects the pushed results.
 */
final class Fixture {

    static final ModelServer MODEL;

    /**
     * Results pushed to the notify target, in arrival order.
     */
    static final BlockingQueue<Map<String, Object>> PUSHED = new LinkedBlockingQueue<>();

    private static final AtomicInteger NEXT = new AtomicInteger();

    static {
        try {
            MODEL = ModelServer.http(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        DispatchServiceHelper.register("cloud", "app", "notify", new Object() {
            public void receive(Map<String, Object> result) {
                PUSHED.add(result);
            }
        });
    }

    private Fixture() {
    }

    /**
     * A new account on this thread, so DataManager loads the seeded rows afresh.
     */
    static void newAccount() {
        RequestContext context = new RequestContext();
        context.setAccountId("account-" + NEXT.incrementAndGet());
        RequestContext.set(context);
    }

    /**
     * A new enabled service, seen from a new account so that the next look-up loads it.
     */
    static DynamicObject service(boolean supportStream) {
        newAccount();
        String number = "service-" + NEXT.incrementAndGet();
        return Seed.row("aicc_service", "number", number, "name", number, "enable", "1", "supportstream", supportStream);
    }

    /**
     * An enabled http instance of the service on the stand-in model server; extra name and value
     * pairs override the defaults.
     */
    static DynamicObject instance(DynamicObject service, String contextUrl, int maxParallel, Object... extra) {
        Object[] fields = {"name", "instance-" + NEXT.incrementAndGet(), "service", service, "enable", "1", "status", "C",
                "maxparallel", maxParallel, "protocol", "http", "host", "localhost", "port", MODEL.port(),
                "contexturl", contextUrl, "authtype", "NONE"};
        return Seed.row("aicc_instance", concat(fields, extra));
    }

    static Object[] concat(Object[] first, Object... second) {
        Object[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    static RequestParameter request(DynamicObject service, String message) {
        RequestParameter parameter = new RequestParameter();
        parameter.setServiceNumber(service.getString("number"));
        parameter.setRequestBody("{\"messages\":[{\"role\":\"user\",\"content\":\"" + message + "\"}]}");
        return parameter;
    }

    /**
     * Asks for a stream, in the context and in the body sent to the model.
     */
    static RequestParameter streamed(RequestParameter parameter) {
        parameter.getContext().put(Constant.CONTEXT_KEY_STREAM, true);
        parameter.setRequestBody(JSON.parseObject(parameter.getRequestBody()).fluentPut("stream", true).toJSONString());
        return parameter;
    }

    /**
     * Asks for the task's results to be pushed to the collecting target.
     */
    static RequestParameter notified(RequestParameter parameter) {
        parameter.getContext().put(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID, "cloud");
        parameter.getContext().put(Constant.CONTEX_KEY_NOTIFY_MS_APPID, "app");
        parameter.getContext().put(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME, "notify");
        parameter.getContext().put(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME, "receive");
        return parameter;
    }
}
