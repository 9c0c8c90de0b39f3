// Stand-in for the platform: the service catalogue, keyed by class name; a registered class lists its public methods.
package kd.bos.mservice.catalog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.mservice.spi.define.MServiceDefineMeta;

public class ServiceCatalogCenter {

    private final Map<String, MServiceDefineMeta> services = new LinkedHashMap<>();

    public synchronized Map<String, MServiceDefineMeta> getServiceFromCatalogCenter() {
        return new LinkedHashMap<>(services);
    }

    /** Registers a class as a micro service: each public method it declares is a service method. */
    public synchronized void register(String className) throws ClassNotFoundException {
        MServiceDefineMeta meta = new MServiceDefineMeta();
        for (Method m : Class.forName(className).getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers())) {
                meta.getMethods().add(new MServiceDefineMeta.MethodDefine(m.getName()));
            }
        }
        services.put(className, meta);
    }

    public synchronized void clear() {
        services.clear();
    }
}
