/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Query;

/** Queries of stored entities as DataSets. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Query.dataSet(entityName, selectFields, filters, orderBy);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters, null).isEmpty();
    }
}
