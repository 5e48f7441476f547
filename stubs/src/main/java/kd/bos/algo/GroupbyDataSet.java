/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.algo;

/** Result of DataSet.groupBy: finish() gives one row per distinct key. */
public interface GroupbyDataSet {

    DataSet finish();
}
