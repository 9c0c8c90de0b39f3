// Stand-in for the platform: a report query's filters: the filter container's and the column headers'.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final List<QFilter> qFilters = new ArrayList<>();

    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }
}
