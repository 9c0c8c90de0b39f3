package kd.bos.openapi.form.util.swagger.model;

/**
 * The schema of one media type. Null properties are left out of the JSON.
 */
public class MediaType {

    private Schema schema;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
