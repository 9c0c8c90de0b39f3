// Stand-in for the platform: a tab control; it records the page made active.
package kd.bos.form.container;

public class Tab extends Container {

    private String activeKey;

    public void activeTab(String key) {
        this.activeKey = key;
    }

    public String getCurrentTab() {
        return activeKey;
    }

    @Override
    public String describe() {
        return activeKey == null ? null : "active " + activeKey;
    }
}
