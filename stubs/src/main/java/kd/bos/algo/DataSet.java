// Stand-in for the platform: a data set of rows, read once as a cursor, with the operations the module calls.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** An independent data set over the same rows. */
    DataSet copy();

    GroupbyDataSet groupBy(String[] fields);

    /** Columns by expression: "a", "a as b", "a - b as c", "round(a*100.0/b,2)+'%' as d". */
    DataSet select(String[] fields);

    /** Rows that pass the condition: comparisons ("cnt > 4", "a - b >= 2") joined by "and". */
    DataSet filter(String expr);

    /** Rows ordered by "field [asc|desc]" items (an item may hold several, comma-separated). */
    DataSet orderBy(String[] fields);

    @Override
    Iterator<Row> iterator();

    @Override
    void close();
}
