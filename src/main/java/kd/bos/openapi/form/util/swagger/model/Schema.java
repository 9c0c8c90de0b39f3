/*
 * Describes a value recursively: an object lists its fields in properties and the names that must
 * be present in required, an array gives its element schema in items.
 */
package kd.bos.openapi.form.util.swagger.model;

import java.util.List;
import java.util.Map;

/**
 * The schema of a value: its type, properties, required names, items and example. Null properties are left out of the JSON.
 */
public class Schema {

    private String type;

    /**
     * Values are typed Object, so a field can hold a nested Schema or any other value the JSON
     * writer can serialize.
     */
    private Map<String, Object> properties;

    private List<String> required;

    private Schema items;

    private Object example;

    public Schema() {
    }

    /**
     * Shortcut for a schema that sets only its type, such as string or object.
     */
    public Schema(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public List<String> getRequired() {
        return required;
    }

    public void setRequired(List<String> required) {
        this.required = required;
    }

    public Schema getItems() {
        return items;
    }

    public void setItems(Schema items) {
        this.items = items;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }
}
