package kd.bos.openapi.common.spi;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.entity.param.AppParam;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Gives the module's services: an implementation registered with java.util.ServiceLoader, else the default one.
 */
public class OpenApiDataServiceFactory {

    private static final OpenApiDataService SERVICE = new OpenApiDataService();

    private OpenApiDataServiceFactory() {
    }

    public static OpenApiDataService getOpenApiDataService() {
        return SERVICE;
    }

    /**
     * The registered billing service; the default one reads the system property openapi.bill.enable
     * and counts the billed calls of the statistics.
     */
    public static OpenApiBillService getOpenApiBillService() {
        Iterator<OpenApiBillService> found = ServiceLoader.load(OpenApiBillService.class).iterator();
        return found.hasNext() ? found.next() : DefaultOpenApiBillService.INSTANCE;
    }

    /**
     * Reads the open platform's data, such as its system parameters.
     */
    public static class OpenApiDataService {

        /**
         * The open platform's system parameter of that key, as text; the default when it is not set.
         */
        public String getSysParameter(String key, String defaultValue) {
            AppParam appParam = new AppParam("W3NF+MX967M", "15", ParameterOrgUtils.getParamRootOrgId(),
                    ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);
            Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            Object value = params == null ? null : params.get(key);
            return value == null ? defaultValue : value.toString();
        }
    }
}
