package kd.bos.openapi.form.util.swagger.model;

/**
 * A server the APIs are called on. Null properties are left out of the JSON.
 */
public class Server {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
