package kd.bos.openapi.api.rule;

/**
 * A flow rule for one resource: at most count calls per statistics interval. Its JSON is read back
 * as the monitor's rule, so the field names match it.
 */
public class FlowRule {

    private String resource;

    private int count;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
