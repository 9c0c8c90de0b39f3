/*
 * A chained builder: builder() starts a FilterSet, each put appends one QFilter and returns the
 * same set, and build, buildArray or buildList read the filters out in the order they were put.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters one by one; each put is one filter, and the consumer ANDs them.
 */
public class QFilterUtil {

    private QFilterUtil() {
    }

    public static FilterSet builder() {
        return new FilterSet();
    }

    public static FilterSet builder(String property, String cp, Object value) {
        return new FilterSet().put(property, cp, value);
    }

    /**
     * The filters collected so far.
     */
    public static class FilterSet {

        private final List<QFilter> filters = new ArrayList<>();

        public FilterSet put(QFilter filter) {
            filters.add(filter);
            return this;
        }

        public FilterSet put(String property, String cp, Object value) {
            return put(new QFilter(property, cp, value));
        }

        public QFilter[] build() {
            // Each call gives a new array, so puts made afterwards do not change arrays already
            // built.
            return filters.toArray(new QFilter[0]);
        }

        public QFilter[] buildArray() {
            return build();
        }

        public List<QFilter> buildList() {
            return new ArrayList<>(filters);
        }
    }
}
