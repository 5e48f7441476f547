/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.algo;

public interface JoinDataSet {

    /** One key pair; several calls are joined by AND. */
    JoinDataSet on(String leftField, String rightField);

    /** Items of the left and of the right data set (fields or expressions, "as alias" allowed). */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
