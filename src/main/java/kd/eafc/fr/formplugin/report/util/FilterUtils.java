/*
 * Turns the values a user enters on a report's filter form into QFilter conditions and hands them
 * to the data query through the query parameter. setOtherParam walks the configured report filter
 * fields and maps each filter key to a query field name. It then reads the matching model value,
 * or a start and end pair, converts it by property type, and stores the list under a fixed key in
 * the other-entry filter map. getOtherParam reads that list back, so it sees conditions only after
 * setOtherParam has run on the same parameter. setPeriodFilter separately moves a period lower
 * bound to the first day of its month.
 */
package kd.eafc.fr.formplugin.report.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class FilterUtils {

    /**
     * Key shared by setOtherParam and getOtherParam; the bill data plugin finds the conditions
     * only under this key.
     */
    private static final String EAFC_FR_REPORT_QUERY = "eafc_fr_report_query";

    private static final Log log = LogFactory.getLog(FilterUtils.class);

    public static void setOtherParam(ReportQueryParam queryParam, IDataModel model, Set<Character> sufKeySet) {
        List<Object> otherParam = createOtherParam(queryParam.getReportFilterFieldConfig().getReportFilterFields(), model, sufKeySet);
        queryParam.getFilter().getOtherEntryFilter().put(EAFC_FR_REPORT_QUERY, otherParam);
    }

    public static List<Object> getOtherParam(ReportQueryParam queryParam) {
        // The bill data plugin checks this result for null and for an empty list before using it.
        return (List) queryParam.getFilter().getOtherEntryFilter().get(EAFC_FR_REPORT_QUERY);
    }

    /**
     * 基于FR报表的过滤条件构造QFilter列表
     *
     * @param reportFilterFields 报表的过滤条件设置
     * @param model              报表FR的数据模型
     * @param sufKeySet          _cf后缀之后的字符集合，命中时使用过滤键去掉后缀的部分作为过滤字段
     * @return 构造的QFilter的列表
     */
    private static List<Object> createOtherParam(List<ReportFilterField> reportFilterFields, IDataModel model, Set<Character> sufKeySet) {
        // Properties of the model's data entity, used to find filter controls by their key.
        DataEntityPropertyCollection props = model.getDataEntity(true).getDynamicObjectType().getProperties();
        List<Object> customFilterList = Lists.newArrayList();
        for (ReportFilterField filterField : reportFilterFields) {
            String filterKey = filterField.getKey();
            String fieldKey = filterField.getFieldName();
            String qfKey = getQfKey(filterKey, fieldKey, sufKeySet);
            // A null key (malformed _cf suffix) or an empty key (no _cf and no field name) skips
            // the field.
            if (StringUtils.isBlank(qfKey)) {
                continue;
            }
            IDataEntityProperty prop = props.get(filterKey);
            QFilter qf = null;
            // 区间过滤：依次取起始(s)和结束(e)字段
            if (prop == null) {
                prop = props.get(filterKey + "s");
                if (prop != null) {
                    qf = createQfilter(prop, model.getValue(prop.getName()), qfKey);
                    if (qf != null) {
                        customFilterList.add(qf);
                    }
                    // Reset so the start condition is not added a second time when the end
                    // property is missing.
                    qf = null;
                    prop = props.get(filterKey + "e");
                }
            }
            if (prop != null) {
                qf = createQfilter(prop, model.getValue(prop.getName()), qfKey);
            }
            if (qf != null) {
                customFilterList.add(qf);
            }
        }
        return customFilterList;
    }

    /**
     * Example with sufKeySet {v}: amount_cfv gives amount even when a field name is set; amount_cf
     * with field name eafc_amount gives eafc_amount; amount_cfxy logs and returns null; a key
     * without _cf and with a blank field name gives an empty string.
     */
    public static String getQfKey(String filterKey, String fieldKey, Set<Character> sufKeySet) {
        String qfKey = "";
        int cfIndex = filterKey.lastIndexOf("_cf");
        boolean ifNotCurEntityField = false;
        if (cfIndex != -1) {
            String ext = filterKey.substring(cfIndex);
            if (ext.length() > 4) {
                log.info("该字段：{}，名称设置有误，后缀带_cf表示为单据的常用过滤条件，后缀为_cfv表示为凭证的常用过滤条件，后缀为_cfb表示为单据的常用过滤条件。", filterKey);
                return null;
            }
            // A single suffix character found in sufKeySet means the prefix before _cf wins over
            // the field name.
            if (ext.length() == 4 && sufKeySet.contains(ext.charAt(3))) {
                ifNotCurEntityField = true;
            }
            qfKey = filterKey.substring(0, cfIndex);
        }
        if (!ifNotCurEntityField && StringUtils.isNotBlank(fieldKey)) {
            qfKey = fieldKey;
        }
        return qfKey;
    }


    /**
     * Picks the operator from the property type; for decimals and dates the s or e ending of the
     * property name sets the bound direction, and any other type or ending yields null.
     */
    public static QFilter createQfilter(IDataEntityProperty prop, Object value, String qfKey) {
        String filterKey = prop.getName();
        if (value == null) {
            return null;
        }
        if (prop instanceof BasedataProp) {
            return new QFilter(qfKey, "=", ((DynamicObject) value).getPkValue());
        } else if (prop instanceof ComboProp) {
            // Blank and 0 combo values count as no selection.
            if (!StringUtils.isBlank(value.toString()) && !StringUtils.equals(value.toString(), "0")) {
                return new QFilter(qfKey, "=", value);
            }
        } else if (prop instanceof TextProp) {
            if (StringUtils.isBlank(value.toString())) {
                return null;
            }
            return new QFilter(qfKey, "like", "%" + value + "%");
        } else if (prop instanceof DecimalProp) {
            // Zero counts as not entered, so a range bound of exactly zero is never applied.
            if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                return null;
            } else if (filterKey.charAt(filterKey.length() - 1) == 's' || filterKey.endsWith("_min_cf")) {
                return new QFilter(qfKey, ">=", value);
            } else if (filterKey.charAt(filterKey.length() - 1) == 'e' || filterKey.endsWith("_max_cf")) {
                return new QFilter(qfKey, "<=", value);
            }
        } else if (prop instanceof DateProp) {
            if (filterKey.charAt(filterKey.length() - 1) == 's') {
                return new QFilter(qfKey, ">=", value);
            } else if (filterKey.charAt(filterKey.length() - 1) == 'e') {
                return new QFilter(qfKey, "<=", value);
            }
        }
        return null;
    }


    /**
     * Only the first eafc_period item with >= changes; a value of 15 March becomes 1 March at the
     * same time of day, using the default calendar.
     */
    public static void setPeriodFilter(List<FilterItemInfo> filterItems) {
        List<FilterItemInfo> periodFilterItems = filterItems.stream()
                .filter(k-> StringUtils.equals(k.getPropName(),"eafc_period")&&StringUtils.equals(k.getCompareType(),">="))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(periodFilterItems)) {
            FilterItemInfo filterItem = periodFilterItems.get(0);
            // 将期间起始日期重置为当月第一天
            Date date = (Date) filterItem.getValue();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH,1);
            Date firstDayOfMonth = calendar.getTime();
            filterItem.setValue(firstDayOfMonth);
        }
    }
}
