/*
 * Turns report column keys that end in a two-character source suffix into entity field names for
 * querying, filtering and sorting. getColumns must run first, because it caches the ReportColumn
 * instances that getReportColumns, getOtherQfs and sortDataSet read. When a column has a
 * dateIndex, that is the field (for example entry.field); otherwise the suffix is stripped, so
 * amount_c becomes amount. Filters from the filter panel, the fast filter and the column headers
 * are rewritten onto those fields and applied to a DataSet as one AND expression.
 */
package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表取数插件基类：报表列标识的后缀表示字段来源（_c 主实体表头、_i 分录、_b 单据、_k 自定义、_v 凭证），
 * 这里把报表列、表头过滤、快捷过滤、排序换算成实体字段。
 */
public abstract class AbstractCommonReportListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * 过滤面板字段标识的前缀
     */
    private static final String EXT_FILTER_PREFIX = "com_";

    private final List<ReportColumn> reportColumns = new ArrayList<>();

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Cleared on each call, so the cache holds only the latest column set.
        reportColumns.clear();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                reportColumns.add((ReportColumn) column);
            }
        }
        return super.getColumns(columns);
    }

    /**
     * 报表的列
     */
    public List<ReportColumn> getReportColumns(ReportQueryParam queryParam) {
        // Ignores queryParam and returns the cache from the last getColumns call, which is empty
        // before that call.
        return reportColumns;
    }

    public List<String> getQueryList(List<ReportColumn> reportColumns, String suffix) {
        return getQueryList(reportColumns, null, suffix, true);
    }

    /**
     * 以 suffix 结尾的列对应的字段（不在黑名单中）；isBase 时基础资料另查 .name、.id
     */
    public List<String> getQueryList(List<ReportColumn> reportColumns, List<String> blackList, String suffix, boolean isBase) {
        List<String> queryList = new ArrayList<>();
        for (ReportColumn column : reportColumns) {
            String fieldKey = column.getFieldKey();
            // Example with suffix _c: org_c matches and gives org, while amount_i does not match;
            // a key on the blacklist is skipped.
            if (!fieldKey.endsWith(suffix) || blackList != null && blackList.contains(fieldKey)) {
                continue;
            }
            String field = getField(column, suffix);
            queryList.add(field);
            // When isBase is true, a basedata column org_c also adds org.name and org.id.
            if (isBase && "basedata".equals(column.getFieldType())) {
                queryList.add(field + ".name");
                queryList.add(field + ".id");
            }
        }
        return queryList;
    }

    /**
     * 过滤面板、快捷过滤、表头过滤（_c/_i 列）应用到数据集上
     */
    public DataSet getOtherQfs(ReportQueryParam queryParam, DataSet dataSet) {
        FilterInfo filterInfo = queryParam.getFilter();
        List<QFilter> qFilters = new ArrayList<>(filterInfo.getQFilters());
        FastFilter fastFilter = filterInfo.getFastFilter();
        if (fastFilter != null) {
            // Within one fast filter entry, each field and value pair gives a like %value%
            // condition and all of them are ORed; separate entries are ANDed with the other
            // filters.
            for (Map<String, List<Object>> fNameValue : fastFilter.getFastFilter()) {
                QFilter qf = null;
                for (Object fieldName : fNameValue.get("FieldName")) {
                    for (Object value : fNameValue.get("Value")) {
                        // Only a trailing _c is stripped here; any other suffix stays in the field
                        // name.
                        QFilter like = new QFilter(StringUtils.removeEnd(fieldName.toString(), "_c"), "like", "%" + value + "%");
                        qf = qf == null ? like : qf.or(like);
                    }
                }
                if (qf != null) {
                    qFilters.add(qf);
                }
            }
        }
        for (QFilter headFilter : filterInfo.getHeadFilters()) {
            String fieldKey = headFilter.getProperty();
            // The last two characters are taken as the suffix, so head filter keys must end in a
            // two-character suffix such as _i.
            qFilters.add(getDataFilter(getReportColumns(queryParam), headFilter, fieldKey.substring(fieldKey.length() - 2), true));
        }
        // Runs after all filters are gathered, so filter panel keys lose their com_ prefix, nested
        // ones included.
        clearExtFilterKey(qFilters);
        // With no conditions, the dataset is returned as it is.
        if (qFilters.isEmpty()) {
            return dataSet;
        }
        List<String> exps = new ArrayList<>();
        for (QFilter qFilter : qFilters) {
            exps.add("(" + getExpFilter(qFilter) + ")");
        }
        Map<String, Object> params = new HashMap<>();
        // Each condition is wrapped in parentheses before the join, so an OR inside one cannot
        // bind across the others; the parameter map is empty.
        return dataSet.filter(String.join(" AND ", exps), params);
    }

    /**
     * 按排序列（"列标识 asc|desc"）排序
     */
    public DataSet sortDataSet(ReportQueryParam queryParam, DataSet dataSet) {
        String sortInfo = queryParam.getSortInfo();
        if (StringUtils.isBlank(sortInfo)) {
            return dataSet;
        }
        // Example: amount_c desc splits into amount_c and desc; suffix _c gives amount, or the
        // column's dateIndex when the column is found and has one.
        String[] split = StringUtils.split(sortInfo, " ");
        String fieldKey = split[0];
        String suffix = fieldKey.substring(fieldKey.length() - 2);
        String field = StringUtils.removeEnd(fieldKey, suffix);
        // If several columns share the key, the last one wins.
        for (ReportColumn column : getReportColumns(queryParam)) {
            if (fieldKey.equals(column.getFieldKey())) {
                field = getField(column, suffix);
            }
        }
        // Without a direction word only the field is passed.
        return dataSet.orderBy(new String[]{split.length > 1 ? field + " " + split[1] : field});
    }

    /**
     * 表头过滤换算成实体字段：有 dateIndex 取 dateIndex（分录为 entry.field），否则去后缀
     */
    public QFilter getDataFilter(List<ReportColumn> reportColumns, QFilter qf, String suffix, boolean isFilterDate) {
        return toFieldFilter(reportColumns, qf, suffix, isFilterDate, true);
    }

    /**
     * 表头过滤换算成实体字段：去后缀
     */
    public QFilter getFilter(List<ReportColumn> reportColumns, QFilter qf, String suffix, boolean isFilterDate) {
        return toFieldFilter(reportColumns, qf, suffix, isFilterDate, false);
    }

    /**
     * 基础资料列过滤其显示属性，日期列（isFilterDate）的 yyyy-MM-dd 文本换成日期
     */
    private QFilter toFieldFilter(List<ReportColumn> reportColumns, QFilter qf, String suffix, boolean isFilterDate, boolean byDateIndex) {
        String fieldKey = qf.getProperty();
        ReportColumn column = reportColumns.stream().filter(item -> fieldKey.equals(item.getFieldKey())).findFirst().orElse(null);
        // getDataFilter uses the column's dateIndex when it has one, while getFilter always strips
        // the suffix; a key with no matching column just loses its suffix.
        String field = column != null && byDateIndex ? getField(column, suffix) : StringUtils.removeEnd(fieldKey, suffix);
        if (column != null && "basedata".equals(column.getFieldType())) {
            // Basedata columns compare on their display property, or on name when none is set.
            field = field + "." + StringUtils.defaultIfBlank(column.getDisplayProp(), "name");
        }
        boolean isDate = isFilterDate && column != null && "date".equals(column.getFieldType());
        List<QFilter> filters = new ArrayList<>();
        filters.add(qf);
        // Nested conditions are rewritten to the same field as the outer one; qf is changed in
        // place and returned.
        qf.getNests(false).forEach(nest -> filters.add(nest.getFilter()));
        for (QFilter filter : filters) {
            filter.__setProperty(field);
            // Only string values on date columns are parsed as yyyy-MM-dd; other values pass
            // through unchanged.
            if (isDate && filter.getValue() instanceof String) {
                filter.__setValue(DateUtils.parseDateTime((String) filter.getValue(), "yyyy-MM-dd"));
            }
        }
        return qf;
    }

    /**
     * QFilter 转成数据集过滤表达式，嵌套的或条件为 OR
     */
    public String getExpFilter(QFilter qFilter) {
        return qFilter.toString();
    }

    /**
     * 去掉过滤面板字段的前缀（含嵌套条件）
     */
    public void clearExtFilterKey(List<QFilter> qFilters) {
        for (QFilter qFilter : qFilters) {
            // Rewrites in place; example: com_org becomes org, and a key without the prefix stays
            // as it is.
            qFilter.__setProperty(clearExtFilterKey(qFilter.getProperty()));
            qFilter.getNests(true).forEach(nest -> nest.getFilter().__setProperty(clearExtFilterKey(nest.getFilter().getProperty())));
        }
    }

    public String clearExtFilterKey(String key) {
        return StringUtils.removeStart(key, EXT_FILTER_PREFIX);
    }

    private static String getField(ReportColumn column, String suffix) {
        // Shared rule: the dateIndex wins; otherwise the suffix is removed, and only if the key
        // ends with it.
        return StringUtils.isNotBlank(column.getDateIndex()) ? column.getDateIndex() : StringUtils.removeEnd(column.getFieldKey(), suffix);
    }
}
