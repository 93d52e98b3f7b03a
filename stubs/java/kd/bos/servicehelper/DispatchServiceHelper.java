package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's microservice call: the target services are objects registered in
 * memory under cloud id, app id and service name, and the method is called by name.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException("no microservice " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            // Takes the first public method with that name and argument count, without checking
            // parameter types; the platform sends the call to a remote microservice instead.
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(service, params);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new KDBizException(serviceName + "." + methodName + " failed: " + e);
                }
            }
        }
        throw new KDBizException("no method " + serviceName + "." + methodName);
    }
}
