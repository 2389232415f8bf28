/*
 * Stand-in for the platform's cross-application dispatcher (kd.bos.servicehelper.DispatchServiceHelper).
 * It calls the stand-in service kd.<cloud>.<app>.service.<service> in this process.
 */
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... paras) {
        try {
            Class<?> service = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName);
            Method method = service.getMethod(methodName, Object[].class);
            return method.invoke(service.getDeclaredConstructor().newInstance(), (Object)paras);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName + "."
                + methodName, e);
        }
    }
}
