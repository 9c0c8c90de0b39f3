package kd.bos.openapi.base.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The module's configuration values, kept as openapi_common_config records by group (type) and
 * key. A value stored encrypted is read back decrypted.
 */
public class CommonConfigUtil {

    private static final String ENTITY = "openapi_common_config";

    private CommonConfigUtil() {
    }

    private static DynamicObject find(int group, String key) {
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id,type,common_key,common_value",
                QFilterUtil.builder().put("type", "=", group).put("common_key", "=", key).build());
        return found.length == 0 ? null : found[0];
    }

    public static String getValue(int group, String key) {
        DynamicObject config = find(group, key);
        String value = config == null ? null : config.getString("common_value");
        return EncrypterFactory.getEncrypter().isEncrypted(value) ? EncrypterFactory.getEncrypter().decode(value) : value;
    }

    /** The value for an account: each account keeps its configuration in its own database, the current one here. */
    public static String getValue(int group, String key, String accountId) {
        return getValue(group, key);
    }

    public static void setValue(int group, String key, String value) {
        DynamicObject config = find(group, key);
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            config.set("type", group);
            config.set("common_key", key);
            config.set("enable", 1);
        }
        config.set("common_value", value);
        config.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{config});
    }
}
