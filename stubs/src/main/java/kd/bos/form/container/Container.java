// Stand-in for the platform: a control holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    private boolean collapsed;

    /**
     * This stub only stores the flag; the platform tells the client.
     */
    public void setCollapse(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isCollapse() {
        return collapsed;
    }

    public List<Control> getItems() {
        return items;
    }

    @Override
    public String describe() {
        return collapsed ? "collapsed" : null;
    }
}
