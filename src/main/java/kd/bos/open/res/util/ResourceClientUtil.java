package kd.bos.open.res.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the resource-client application of this account: the enabled (status "B")
 * {@code iscr_app_apply} record gives the app code, key and cloud account; the cloud's address is
 * the system property {@code resource.cloud.url} (a base URL ending in "/").
 */
public class ResourceClientUtil {

    public static final String TARGET_URL = "resource.cloud.url";

    private ResourceClientUtil() {
    }

    /** Null when no application is enabled or no cloud address is set. */
    public static ThirdAppApplyDto findResourceClientInfo() {
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply",
            "number,publickey,secretkey,status,server_accountid", new QFilter[] {new QFilter("status", "=", "B")});
        String url = System.getProperty(TARGET_URL);
        if (apply == null || url == null || url.isEmpty()) {
            return null;
        }
        ThirdAppApplyDto dto = new ThirdAppApplyDto();
        dto.setThirdcode(apply.getString("number"));
        dto.setPublickey(apply.getString("publickey"));
        dto.setSecretKey(apply.getString("secretkey"));
        dto.setTargetaccountid(apply.getString("server_accountid"));
        dto.setTargeturl(url.endsWith("/") ? url : url + "/");
        return dto;
    }
}
