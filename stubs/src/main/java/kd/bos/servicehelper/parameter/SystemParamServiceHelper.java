// Stand-in for the platform: app and system parameters, read from the host's settings.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import host.Settings;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return Settings.all();
    }

    /** Saves the app parameters into the host's settings. */
    public static void saveAppParameter(String viewType, long orgId, Long actBookId, String appId, Map<String, Object> params) {
        params.forEach(Settings::set);
    }
}
