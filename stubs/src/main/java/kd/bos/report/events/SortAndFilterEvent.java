// Stand-in for the platform: whether a report column may be filtered and sorted from its header.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private final String columnName;

    private boolean filter;

    private boolean sort;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }
}
