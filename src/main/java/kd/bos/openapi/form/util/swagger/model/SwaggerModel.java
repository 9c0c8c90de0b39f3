/*
 * Root that a whole document is built into: version string, info, servers, tags and paths, each
 * path holding its own operations.
 */
package kd.bos.openapi.form.util.swagger.model;

import java.util.List;
import java.util.Map;

/**
 * The whole OpenAPI document. Null properties are left out of the JSON.
 */
public class SwaggerModel {

    /**
     * The OpenAPI format version the document declares.
     */
    private String openapi;

    private Info info;

    /**
     * Base addresses that the path keys are appended to.
     */
    private List<Server> servers;

    private List<Tag> tags;

    /**
     * Keyed by the address each Path answers at.
     */
    private Map<String, Path> paths;

    public String getOpenapi() {
        return openapi;
    }

    public void setOpenapi(String openapi) {
        this.openapi = openapi;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public Map<String, Path> getPaths() {
        return paths;
    }

    public void setPaths(Map<String, Path> paths) {
        this.paths = paths;
    }
}
