package kd.bos.openapi.common.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Gives the module's services: an implementation registered with java.util.ServiceLoader, else
 * the default one.
 */
public class OpenApiDataServiceFactory {

    private OpenApiDataServiceFactory() {
    }

    /**
     * The registered billing service; the default one reads the system property
     * openapi.bill.enable.
     */
    public static OpenApiBillService getOpenApiBillService() {
        Iterator<OpenApiBillService> found = ServiceLoader.load(OpenApiBillService.class).iterator();
        return found.hasNext() ? found.next() : () -> Boolean.parseBoolean(System.getProperty("openapi.bill.enable", "false"));
    }
}
