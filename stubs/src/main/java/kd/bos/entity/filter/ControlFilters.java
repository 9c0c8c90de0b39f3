// Stand-in for the platform: the filter container's chosen values; the current one is the last chosen.
package kd.bos.entity.filter;

public class ControlFilters {

    private ControlFilter current;

    public ControlFilter getCurrentControlFilter() {
        return current;
    }

    public void setCurrentControlFilter(ControlFilter current) {
        this.current = current;
    }
}
