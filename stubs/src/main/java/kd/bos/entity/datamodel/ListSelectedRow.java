// Stand-in for the platform: a row picked in a list, by its primary key and name.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {

    private final Object primaryKeyValue;

    private final String name;

    private final String number;

    public ListSelectedRow(Object primaryKeyValue, String number, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.name = name;
    }

    public ListSelectedRow(Object primaryKeyValue, String name) {
        this(primaryKeyValue, null, name);
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, null);
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
