// Stand-in for the platform: an entity's type with its properties from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The property of that name, or null when the entity has none. */
    public IDataEntityProperty getProperty(String name) {
        return field(name) == null ? null : () -> name;
    }
}
