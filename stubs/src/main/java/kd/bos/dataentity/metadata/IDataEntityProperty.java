// Stand-in for the platform: a property of an entity, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    String getName();
}
