/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report.parser;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;

public interface IParser {
    QFilter buildQFilterByFilterItem(FilterItemInfo item);
}
