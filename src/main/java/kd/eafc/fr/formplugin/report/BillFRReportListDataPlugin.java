/*
 * Builds the bill search report's data set in several steps. First it queries archived bills with
 * the bill-side filters and left-joins them to bill–voucher links on bill_uuid. The result is then
 * left-joined to vouchers on voucher_uuid, so bills with no voucher still appear with empty
 * voucher fields. Voucher-side filters, with their _v suffix stripped, are applied to the joined
 * rows as one expression, rows are kept only where eafc_data_stauts is '5', and the result is
 * sorted by the requested column. Column-name suffixes decide where a field is handled: _v on
 * voucher data, _b and _k on bill head fields, and _i on entry fields. The reportColumns field is
 * set at the start of query and is read by the helper methods, so they depend on that order.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.fr.common.AbstractFrReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class BillFRReportListDataPlugin extends AbstractFrReportListDataPlugin {

    private static Log logger = LogFactory.getLog(BillFRReportListDataPlugin.class);
    /**
     * Filled at the start of query; getBillColumn, getBillQf and the _k sort branch read it, so
     * they must not run before query sets it.
     */
    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object otherParam) throws Throwable {
        super.query(queryParam, otherParam);
        // 获取报表列
        reportColumns = getReportColumns(queryParam);
        // 原始单据数据列表
        DataSet dataSet = getBillData();
        // 凭证与单据关联数据列表
        DataSet relation = getRelationData();
        // 凭证数据列表
        DataSet voucher = getVoucherData();

        // 原始单据（业务档案）(left)join 关联信息(right)
        JoinDataSet joinRelation = dataSet.join(relation, JoinType.LEFT);
        // bill_uuid is the alias that getSelectBillColumn gives eafc_uniqueid on the bill side and
        // getRelationData gives eafc_bill_no on the link side.
        joinRelation = joinRelation.on("bill_uuid", "bill_uuid");
        joinRelation = joinRelation.select(getShowBillColumn(), new String[] {"voucher_uuid"});
        dataSet = joinRelation.finish();

        // 原始单据 join 凭证
        JoinDataSet joinVoucher = dataSet.join(voucher, JoinType.LEFT);
        joinVoucher = joinVoucher.on("voucher_uuid", "voucher_uuid");
        // The voucher fields are added to the bill fields here. eafc_vnamenum_v keeps its suffix
        // because getVoucherClumn aliases it that way, while the archive number and period have no
        // suffix.
        joinVoucher = joinVoucher.select(getShowBillColumn(), new String[] {"voucher_uuid", "eafc_vnamenum_v", "eafc_archivenum", "eafc_period_new"});
        dataSet = joinVoucher.finish();
        // 过滤条件
        List<QFilter> voucherQf = getVoucherQf();
        // The voucher filters are joined into one expression string separated by " AND ". Deleting
        // the last 4 characters removes the trailing "AND " and leaves a space; for example "a AND
        // b AND " becomes "a AND b ".
        if (voucherQf.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> params = Maps.newHashMap();
            for (QFilter qFilter : voucherQf) {
                if ("eafc_period".equals(qFilter.getProperty())) {
                    // 会计期间字段特殊处理
                    if (qFilter.getNests(false).size() != 0) {
                        // 时间区间
                        params.put("periodStart", qFilter.getValue());
                        params.put("periodEnd", qFilter.getNests(false).get(0).getFilter().getValue());
                        sb.append("eafc_period >= periodStart and eafc_period < periodEnd");
                    } else if (qFilter.getValue() instanceof String) {
                        // 固定的会计期间
                        params.put("period", DateUtils.parseDate(qFilter.getValue()));
                        sb.append("eafc_period = period");
                    }
                } else {
                    String filterSb = getExpFilter(qFilter);
                    // Filters whose expression contains OR are wrapped in parentheses so that the
                    // joining ANDs do not split them. For example, "x OR y" becomes "(x OR y) AND
                    // ...".
                    if (filterSb.contains("OR")) {
                        sb.append("(");
                        sb.append(filterSb);
                        sb.append(")");
                    } else {
                        sb.append(filterSb);
                    }

                }
                sb.append(" AND ");
            }
            sb = sb.delete(sb.length() - 4, sb.length());
            dataSet = dataSet.filter(sb.toString(),params);
        }
        // 过滤数据
        dataSet = dataSet.where("eafc_data_stauts = '5'");
        // 选择列
        dataSet = dataSet.select(getShowClumn());


        List<String>orderList=new ArrayList<>();
        // 判断是否是排序字段，如果是则在查询列表的时候进行排序
        if (null != getQueryParam().getSortInfo()) {
            String sortInfo = getQueryParam().getSortInfo();
            String[] split = StringUtils.split(sortInfo, " ");
            String key = split[0];
            if (StringUtils.endsWith(key, "_v")) {
                if ("eafc_vnamenum_v".equals(key)) {
                    orderList.add(key + " " + split[1]);
                } else {
                    orderList.add(StringUtils.substringBeforeLast(key, "_v") + " " + split[1]);
                }
            } else if(StringUtils.endsWith(key, "_b")) {
                orderList.add(StringUtils.substringBeforeLast(key, "_b") + " " + split[1]);
            } else if(StringUtils.endsWith(key, "_k")) {
            	// The _k branch needs a report column with exactly this key; get() throws if none
            	// is found.
            	ReportColumn reportColumn = reportColumns.stream().filter(item -> key.equals(item.getFieldKey())).findFirst().get();
            	String dateIndex = reportColumn.getDateIndex();
            	String fieldKey = reportColumn.getFieldKey();
            	if (StringUtil.isNotBlank(dateIndex)) {
                    orderList.add(StringUtils.substringBeforeLast(dateIndex, "_k") + " " + split[1]);
            	} else {
                    orderList.add(StringUtils.substringBeforeLast(fieldKey, "_k") + " " + split[1]);
            	}
                
            }
        }
        // With no sort info the list is empty and the data set is ordered by no fields.
        dataSet = dataSet.orderBy(orderList.toArray(new String[0]));
        return dataSet;
    }

    /**
     * 原始单据 join 凭证 后的过滤条件处理
     */
    private List<QFilter> getVoucherQf() {
        List<QFilter> voucherQfs = Lists.newArrayList();
        // Only filters on _v fields are taken, and their property and nested properties are
        // renamed without the suffix to match the joined columns. For example, eafc_archivenum_v
        // becomes eafc_archivenum.
        List<QFilter> qFilters = getQueryParam().getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                fKey = fKey.substring(0,fKey.length()-2);
                qf.__setProperty(fKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(fKey);
                }
                voucherQfs.add(qf);
            }
        }

        // 关键字检索的过滤条件
        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        // Each keyword-search entry becomes one filter. It has a like "%value%" condition for
        // every field and value pair, all ORed together, so a row matches if any listed field
        // contains any value. Field names ending in _v have the suffix removed first.
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            for (Map<String, List<Object>> fNameValue : fastFilter) {
                List<Object> listFieldName = fNameValue.get("FieldName");
                List<Object> listValue = fNameValue.get("Value");
                QFilter qf = null;
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    if (isVoucher(fKey)) {
                        fKey = fKey.substring(0,fKey.length()-2);
                    }
                    for (Object value : listValue) {
                        QFilter qf1 = new QFilter(fKey, "like", "%" + value + "%");
                        // 档案价凭证号Exp字段单独处理
                        if ("eafc_vnamenum1".equals(fKey)) {
                            qf1.__setProperty("eafc_vnamenum_v");
                        }
                        if (qf != null) {
                            qf.or(qf1);
                        } else {
                            qf = qf1;
                        }
                    }
                }
                voucherQfs.add(qf);
            }
        }

        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                fKey = fKey.substring(0,fKey.length()-2);
                // Voucher number is the one _v head field that keeps its suffix, because the
                // joined column is named eafc_vnamenum_v.
                if ("eafc_vnamenum".equals(fKey)) {
                    // 凭证号字段单独处理
                    qf.__setProperty("eafc_vnamenum_v");
                    List<QFilter.QFilterNest> nests = qf.getNests(false);
                    for (QFilter.QFilterNest qfn : nests) {
                        qfn.getFilter().__setProperty("eafc_vnamenum_v");
                    }
                    voucherQfs.add(qf);
                    continue;
                }
                qf.__setProperty(fKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(fKey);
                }
                voucherQfs.add(qf);
            }
        }

        return voucherQfs;
    }

    private List<QFilter> getBillQf() {
        List<QFilter> billQfs = Lists.newArrayList();
        // Bill-side filters are those not ending in _v and not on eafc_period; these are passed
        // straight to the eafc_bill query.
        List<QFilter> qFilters = getQueryParam().getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (isBill(fKey)) {
                billQfs.add(qf);
            }
        }

        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            // 原始单据字段为_b或_k结尾需要特殊处理过滤条件
            if (fKey.endsWith("_b")) {
                billQfs.add(getDataFilter(reportColumns,qf,"_b",true));
            } else if (fKey.endsWith("_k")) {
                ReportColumn reportColumn = reportColumns.stream().filter(item -> fKey.equals(item.getFieldKey())).findFirst().orElse(null);
                Map<String, Object> customParam = getQueryParam().getCustomParam();
                if (customParam != null && "1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"))) {
                    billQfs.add(getDataFilter(reportColumns,qf,"_k",true));
                } else if (reportColumn != null) {
                    String dateIndex = reportColumn.getDateIndex();
                    if (StringUtil.isNotBlank(dateIndex)) {
                        if (dateIndex.split("\\.").length < 2) {
                            billQfs.add(getDataFilter(reportColumns,qf,"_k",true));
                        }
                    } else {
                        billQfs.add(getDataFilter(reportColumns,qf,"_k",true));
                    }
                } else {
                    billQfs.add(getDataFilter(reportColumns,qf,"_k",true));
                }
            }
            // 档案类型字段处理
            if ("eafc_archive_type".equals(fKey)) {
                Object value = qf.getValue();
                qf.__setProperty("fpy_rel_archiveent");
                if ("1".equals(value)) {
                    // 业务档案
                    qf.__setValue("eafc_bill");
                    billQfs.add(qf);
                } else if ("2".equals(value)) {
                    // 凭证案卷
                    qf.__setValue("eafc_voucher");
                    qf.or(new QFilter("fpy_rel_archiveent", "=", ""));
                    billQfs.add(qf);
                }
            }
        }
        return billQfs;
    }

    /**
     * 业务档案 字段过过滤
     */
    private boolean isBill(String fKey) {
        return !StringUtils.endsWith(fKey, "_v") && !"eafc_period".equals(fKey);
    }

    private boolean isVoucher(String fKey) {
        return StringUtils.endsWith(fKey, "_v");
    }

    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill",
                StringUtils.join(getSelectBillColumn(),","), getBillQf().toArray(new QFilter[0]));
    }
    /**
     * 获取单据与凭证关联关系
     */
    private DataSet getRelationData() {
        // Only links where both the voucher id and bill id are non-zero are kept. Their number
        // fields are aliased to the join keys voucher_uuid and bill_uuid.
        String[] relationField = {"eafc_voucher_no as voucher_uuid", "eafc_bill_no as bill_uuid"};
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bill"
                ,StringUtils.join(relationField,","), new QFilter[]{
                new QFilter("eafc_voucherid", "!=", 0L),
                new QFilter("eafc_billid", "!=", 0L)
        });
    }

    /**
     * 获取凭证的相应数据
     */
    private DataSet getVoucherData() {
        List<QFilter>filterList=Lists.newArrayList();
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        // Every filter item whose property contains eafc_period is moved onto the voucher's
        // eafc_period, with the same compare type and value, so periods limit the vouchers before
        // the join.
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            if  (propName.contains("eafc_period")) {
               propName="eafc_period";
               QFilter qFilter = new QFilter(propName, item.getCompareType(), item.getValue());
               filterList.add(qFilter);
            }
        }

        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher",
                StringUtils.join(getVoucherClumn(), ","), filterList.toArray(new QFilter[0]));
    }

    /**
     * 获取业务单据信息
     */
    private String[] getSelectBillColumn() {
        List<String> billColumn = getBillColumn();
        // getBillColumn builds a new list on each call, so the aliases added here do not build up
        // across calls.
        billColumn.add("id as eafc_bill_fid");
        billColumn.add("eafc_uniqueid as bill_uuid");

        // Rows whose fpy_rel_archiveent is eafc_bill are typed '1' and all others '2'; getBillQf
        // maps filter values back through the same codes.
        String sql = "(case fpy_rel_archiveent when 'eafc_bill' then '1' else '2' end) as eafc_archive_type";
        billColumn.add(sql);
        return billColumn.toArray(new String[0]);
    }

    /**
     * Lists the same bill columns by their aliased names, as they appear after the query, for the
     * join selects and the final column list.
     */
    private String[] getShowBillColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("bill_uuid");
        billColumn.add("eafc_bill_fid");
        billColumn.add("eafc_archive_type");
        return billColumn.toArray(new String[0]);
    }

    /**
     * 获取单据字段
     */
    private List<String> getBillColumn() {
        List<String> queryList = getHeadQueryList(reportColumns, null , new String[]{"_b", "_k"},true);
        // eafc_data_stauts is always queried because the status condition in query filters on it
        // after the joins.
        queryList.add("eafc_data_stauts");
        Map<String, Object> customParam = getQueryParam().getCustomParam();
        // 显示明细时同时查询分录字段
        if (customParam != null && "1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"))) {
            queryList.addAll(getEntryQueryList(reportColumns, null , new String[]{"_i", "_k"},true));
        }
        return queryList;
    }

    /**
     * 获取凭证需查询的字段
     */
    private String[] getVoucherClumn() {
        // Voucher type and number are concatenated into one column named eafc_vnamenum_v, which
        // the sort and voucher-number filters refer to by that name.
        return new String[] {"eafc_uniqueid as voucher_uuid", "CONCAT(eafc_voucher_type,eafc_vouchernum) as eafc_vnamenum_v", "eafc_archivenum", "eafc_period_new"};
    }

    private String[] getShowVoucherClumn() {
        return new String[] {"voucher_uuid", "eafc_vnamenum_v", "eafc_archivenum", "eafc_period_new"};
    }

    /**
     * 和报表展示需要关联的字段
     */
    private String getShowClumn(){
        // Gives the final column order: all bill columns followed by the four voucher columns,
        // joined with commas.
        return StringUtils.join(getShowBillColumn(),",")+","+StringUtils.join(getShowVoucherClumn(),",");
    }
}
