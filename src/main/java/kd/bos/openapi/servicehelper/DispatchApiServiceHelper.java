/*
 * Resolves a service class from its name at run time, creates a fresh instance through its
 * no-argument constructor and invokes the first public method that matches the name and argument
 * count, turning lookup failures into OpenApiException.
 */
package kd.bos.openapi.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * Calls a method of one of the module's services: class {@code <package>.<area>.<serviceName>}, the
 * method of that name taking as many arguments.
 */
public class DispatchApiServiceHelper {

    private DispatchApiServiceHelper() {
    }

    public static Object invokeApiService(String packageName, String area, String serviceName, String methodName, Object[] args) {
        // A null argument array counts as empty, so only zero-parameter methods can match it.
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> service = Class.forName(packageName + "." + area + "." + serviceName);
            // getMethods includes inherited public methods in no fixed order, so between two
            // overloads of equal arity either may be chosen; argument types are not compared.
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new OpenApiException(ApiErrorCode.Data_NotFound, "no method {} of service {}", methodName, serviceName);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new OpenApiException(e.getCause(), ApiErrorCode.ERROR, e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new OpenApiException(e, ApiErrorCode.Data_NotFound, "no service {}", serviceName);
        }
    }
}
