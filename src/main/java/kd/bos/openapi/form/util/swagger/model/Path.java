/*
 * Groups what one address offers; only GET and POST operations have a field here, so other HTTP
 * methods cannot be held.
 */
package kd.bos.openapi.form.util.swagger.model;

/**
 * The operations of one path. Null properties are left out of the JSON.
 */
public class Path {

    /**
     * In the OpenAPI format the summary and description apply to every operation of the path.
     */
    private String summary;

    private String description;

    /**
     * Left null for a method the address does not offer.
     */
    private Operation get;

    private Operation post;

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

    public Operation getGet() {
        return get;
    }

    public void setGet(Operation get) {
        this.get = get;
    }

    public Operation getPost() {
        return post;
    }

    public void setPost(Operation post) {
        this.post = post;
    }
}
