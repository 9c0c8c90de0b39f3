package kd.bos.openapi.form.util.swagger.model;

import java.util.Map;

/**
 * The body of a request, by media type. Null properties are left out of the JSON.
 */
public class RequestBody {

    private Map<String, MediaType> content;

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }
}
