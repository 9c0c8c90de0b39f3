// Stand-in for the platform: a flow rule as the monitor takes it.
package kd.bos.eye.api.armor.vo;

public class FlowRuleVo {

    private String resource;
    private int count;
    private int statInterval = 1;
    private String limitApp = "default";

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

    public int getStatInterval() {
        return statInterval;
    }

    public void setStatInterval(int statInterval) {
        this.statInterval = statInterval;
    }

    public String getLimitApp() {
        return limitApp;
    }

    public void setLimitApp(String limitApp) {
        this.limitApp = limitApp;
    }

    @Override
    public String toString() {
        return resource + " count=" + count + " interval=" + statInterval + "s app=" + limitApp;
    }
}
