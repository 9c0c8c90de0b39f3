// Stand-in for the platform: the type of a base data entity (its metadata says "basedata": true).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
