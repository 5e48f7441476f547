/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/** Rows in memory; every operation returns a new data set (kd.bos.standin.algo.MemDataSet). */
public interface DataSet {

    DataSet where(String expr);

    /** Like where; names in the expression that are not fields are taken from params. */
    DataSet filter(String expr, Map<String, Object> params);

    /** Comma-separated items: a field, an expression, either with "as alias". */
    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet distinct();

    /** Items "field asc|desc". */
    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right, JoinType type);

    DataSet union(DataSet other);

    DataSet copy();

    Iterator<Row> iterator();

    void close();
}
