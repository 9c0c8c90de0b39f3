package kd.bos.openapi.form.util.swagger.model;

import java.util.Map;

/**
 * A response, by media type. Null properties are left out of the JSON.
 */
public class Response {

    private String description;

    private Map<String, MediaType> content;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }
}
