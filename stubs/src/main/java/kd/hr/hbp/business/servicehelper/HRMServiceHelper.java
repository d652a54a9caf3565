// Stand-in for the HR base platform: calls another application's micro-service. The service is
// the class kd.hr.hbp.business.servicehelper.mservice.<app>.<service> of the stand-in, and the
// method its public static method of that name and argument count; anything else throws.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class HRMServiceHelper {
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeHRService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return invoke(app, service, method, args);
    }

    private static Object invoke(String app, String service, String method, Object[] args) {
        Object[] arguments = args == null ? new Object[0] : args;
        String className = HRMServiceHelper.class.getPackageName() + ".mservice." + app + "." + service;
        Method target;
        try {
            target = Arrays.stream(Class.forName(className).getMethods())
                .filter(m -> m.getName().equals(method) && m.getParameterCount() == arguments.length
                    && Modifier.isStatic(m.getModifiers()))
                .findFirst().orElseThrow(() -> new IllegalStateException("no micro-service method " + app + "/"
                    + service + "/" + method + " with " + arguments.length + " arguments"));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no micro-service " + app + "/" + service, e);
        }
        try {
            return target.invoke(null, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
