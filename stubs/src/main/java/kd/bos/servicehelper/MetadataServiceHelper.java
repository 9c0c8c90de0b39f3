// Stand-in for the platform: entity types by number.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        com.alibaba.fastjson.JSONObject meta = host.Meta.entity(entity);
        return meta != null && meta.getBooleanValue("basedata") ? new kd.bos.entity.BasedataEntityType(entity) : new MainEntityType(entity);
    }
}
