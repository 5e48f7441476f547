/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report.parser;

import kd.bos.orm.query.QFilter;

/** Turns a filter item into a QFilter with the item's compare type as operator. */
public class QFilterParserFactory {

    public static IParser createQFilterProcessor(String compareType) {
        return item -> new QFilter(item.getPropName(), compareType, item.getValue());
    }
}
