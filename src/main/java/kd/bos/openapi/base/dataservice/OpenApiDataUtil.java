package kd.bos.openapi.base.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data of served APIs.
 */
public class OpenApiDataUtil {

    private OpenApiDataUtil() {
    }

    /**
     * The model of the API served at that URL: only a stored API that is not disabled is served, so
     * an unknown URL or a disabled API gives null.
     */
    public static ApiModel getApiModelFromCache(String urlformat) {
        DynamicObject api = BusinessDataServiceHelper.loadSingle("openapi_apilist",
                new QFilter[]{new QFilter("urlformat", "=", urlformat)});
        if (api == null || ApiStatus.DISABLE.getCode().equals(api.getString("status"))) {
            return null;
        }
        return new ApiModel(urlformat, api.getString("name"), ApiServiceType.get(api.getInt("apiservicetype")));
    }
}
