/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a DataSet; field names are looked up without regard to case. */
public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);
}
