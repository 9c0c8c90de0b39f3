// Stand-in for the platform: a metadata element, known by its name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
