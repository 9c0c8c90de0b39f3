/*
 * Describes one header or query value of an operation: where it goes, whether the caller must send
 * it, a sample and its schema.
 */
package kd.bos.openapi.form.util.swagger.model;

/**
 * A header or query parameter. Null properties are left out of the JSON.
 */
public class Parameter {

    private String name;

    /**
     * The location as the OpenAPI format names it, such as header or query.
     */
    private String in;

    /**
     * Boxed, so an unset flag stays null instead of false.
     */
    private Boolean required;

    private String description;

    /**
     * A sample as text, while the schema gives the value's type.
     */
    private String example;

    private Schema schema;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
