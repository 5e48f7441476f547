/*
 * Builds lists of query field paths from report column definitions: one method for head fields and
 * one for entry fields. Both loop over each suffix in exps, keep the non-blacklisted columns whose
 * field key ends with that suffix, and turn each kept column into a path. The path is the column's
 * date index if set, else the field key minus the suffix. Basedata columns also add name and id
 * subpaths when isBase is true.
 */
package kd.eafc.fr.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.report.ReportColumn;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;
import kd.eafc.common.util.StringUtil;

public abstract class AbstractFrReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    /**
     * 获取单据字段查询条件
     */
    public List<String> getHeadQueryList(List<ReportColumn> reportColumns, List<String> blackList, String[] exps, boolean isBase) {
        List<String> queryList = new ArrayList<>();
        for (String exp : exps) {
            // A new set is made per suffix. HashSet iteration order is unspecified, so paths for
            // one suffix may not follow the order of reportColumns.
            Set<ReportColumn> billCol = new HashSet<>();
            for (ReportColumn reportColumn : reportColumns) {
                String dateIndex = reportColumn.getDateIndex();
                String fieldKey = reportColumn.getFieldKey();
                // The blacklist is matched against field keys, and a null list filters nothing.
                if (blackList != null && blackList.contains(reportColumn.getFieldKey())) {
                    continue;
                }
                if (!fieldKey.endsWith(exp)) {
                    continue;
                }
                // For "_k", a column counts as a head field only if its date index has one dot
                // segment (e.g. "billno") or is blank. A two-part index like "entry.amount" is
                // skipped here.
                if ("_k".equals(exp)) {
                    if (StringUtil.isNotBlank(dateIndex)) {
                        if (dateIndex.split("\\.").length < 2) {
                            billCol.add(reportColumn);
                        }
                    } else {
                        if (StringUtil.isBlank(dateIndex)) {
                            billCol.add(reportColumn);
                        }
                    }
                } else {
                    billCol.add(reportColumn);
                }
            }
            for (ReportColumn item : billCol) {
                // Example: exp "_k" and field key "billno_k" with a blank date index give
                // "billno". A set date index is used unchanged.
                String fieldKey = StringUtil.isBlank(item.getDateIndex()) ?
                        item.getFieldKey().substring(0, item.getFieldKey().length() - exp.length()) : item.getDateIndex();
                // Example: basedata column "org" with isBase true yields "org", "org.name" and
                // "org.id".
                if ("basedata".equals(item.getFieldType()) && isBase) {
                    queryList.add(fieldKey);
                    queryList.add(fieldKey + ".name");
                    queryList.add(fieldKey + ".id");
                } else {
                    queryList.add(fieldKey);
                }
            }
        }
        // Paths from different suffixes are appended in exps order, and repeats across suffixes
        // are kept.
        return queryList;
    }

    /**
     * 获取分录字段查询条件
     */
    public List<String> getEntryQueryList(List<ReportColumn> reportColumns, List<String> blackList, String[] exps, boolean isBase) {
        List<String> queryList = new ArrayList<>();
        for (String exp : exps) {
            Set<ReportColumn> billCol = new HashSet<>();
            for (ReportColumn reportColumn : reportColumns) {
                String dateIndex = reportColumn.getDateIndex();
                String fieldKey = reportColumn.getFieldKey();
                if (blackList != null && blackList.contains(reportColumn.getFieldKey())) {
                    continue;
                }
                // Entry columns need a non-blank date index, so every kept column takes the date
                // index branch below.
                if (!fieldKey.endsWith(exp) || !StringUtil.isNotBlank(dateIndex)) {
                    continue;
                }
                // Only exactly two segments qualify, e.g. "entry.amount". One-part and three-part
                // indexes are dropped.
                if (dateIndex.split("\\.").length == 2) {
                    billCol.add(reportColumn);
                }
            }
            for (ReportColumn item : billCol) {
                String fieldKey = StringUtil.isBlank(item.getDateIndex()) ?
                        item.getFieldKey().substring(0, item.getFieldKey().length() - exp.length()) : item.getDateIndex();
                if ("basedata".equals(item.getFieldType()) && isBase) {
                    queryList.add(fieldKey);
                    queryList.add(fieldKey + ".name");
                    queryList.add(fieldKey + ".id");
                } else {
                    queryList.add(fieldKey);
                }
            }
        }
        return queryList;
    }
}
