/*
 * Holds one HTTP method's entry under a path: its parameters, request body and responses, grouped
 * by the tag names it lists. The setters store and the getters return the very references given,
 * so a list or map set here can still be changed by whoever holds it.
 */
package kd.bos.openapi.form.util.swagger.model;

import java.util.List;
import java.util.Map;

/**
 * One operation of a path. Null properties are left out of the JSON.
 */
public class Operation {

    private String summary;

    private String description;

    /**
     * In the OpenAPI format these name entries of the document's top-level tag list.
     */
    private List<String> tags;

    private List<Parameter> parameters;

    private RequestBody requestBody;

    /**
     * Keyed by response code, as the OpenAPI format expects.
     */
    private Map<String, Response> responses;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public Map<String, Response> getResponses() {
        return responses;
    }

    public void setResponses(Map<String, Response> responses) {
        this.responses = responses;
    }
}
