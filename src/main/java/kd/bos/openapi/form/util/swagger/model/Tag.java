package kd.bos.openapi.form.util.swagger.model;

/**
 * A tag grouping operations (the API's application). Null properties are left out of the JSON.
 */
public class Tag {

    private String name;

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && java.util.Objects.equals(name, ((Tag) o).name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
