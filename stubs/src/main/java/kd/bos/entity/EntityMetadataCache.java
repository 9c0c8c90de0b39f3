// Stand-in for the platform: entity types by number.
package kd.bos.entity;

public class EntityMetadataCache {

    /** A form id gives the entity its form metadata binds. */
    public static MainEntityType getDataEntityType(String entity) {
        com.alibaba.fastjson.JSONObject form = host.Meta.form(entity);
        return new MainEntityType(form != null && form.getString("entity") != null ? form.getString("entity") : entity);
    }
}
