/*
 * Builds the rows of a report for one custom business type. It queries bill records from the
 * type's form and, when the type links to vouchers, left-joins them through the business relation
 * table to voucher records. It then filters voucher fields in memory, keeps only status '5', and
 * projects the display columns. The suffix of each report column key decides where its data comes
 * from: "_b" and "_k" come from the bill, "_v" from the voucher, and the suffix is stripped before
 * querying. query fills the instance fields that every helper reads, so the helpers only work
 * after it has set them.
 */
package kd.eafc.fr.formplugin.report.custom;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-query state in its fields. query sets these fields and the private helpers below read
 * them.
 */
public class CustomCbReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    /**
     * Report columns that every column and filter builder works from. The fieldKey suffix ("_b",
     * "_k" or "_v") picks the source.
     */
    private List<ReportColumn> reportColumns;

    private String businessNum;

    /**
     * Primary key of the eafc_business_type row whose number matches the DTO. getBillQf uses it as
     * an equality filter on eafc_business.
     */
    private Long businessId;

    /**
     * Form id of the business type; getBillData queries bill rows from this entity.
     */
    private String businessFormId;

    private BusinessTypeDto businessTypeDto;

    /**
     * Set to true when the "PZ" business type lists businessNum among its relation numbers.
     */
    private boolean isRel;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object queryArg) throws Throwable {
        // Runs the base class first. The helpers below read the request through getQueryParam.
        super.query(queryParam, queryArg);
        this.reportColumns = getReportColumns(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        // The business type arrives as a JSON string in the custom params. It must be present,
        // because the next lines and getBillColumn dereference it.
        this.businessTypeDto = JSONObject.parseObject((String) customParam.get("CUS_TYPE_BUSINESS_DTO"), BusinessTypeDto.class);
        this.businessNum = (String) customParam.get("CUS_TYPE_BUSINESS_NUM");
        this.businessFormId = businessTypeDto.getFormId();

        BusinessTypeDto pzBusinessDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");

        // Fetches up to 5 keys for the type number and uses the first one. An empty result makes
        // get(0) throw.
        List<Object> businessIds = QueryServiceHelper.queryPrimaryKeys("eafc_business_type", new QFilter[]{new QFilter("number", "=", businessTypeDto.getNumber())}, null, 5);
        this.businessId = (Long) businessIds.get(0);
        List<String> relationBusNums = pzBusinessDto.getRelationBusNums();
        if (relationBusNums != null && relationBusNums.contains(businessNum)) this.isRel = true;

        // getBillData rewrites the shared sort info before getVoucherData reads it, so the voucher
        // query sees whatever value the bill step left.
        DataSet dataSet = getBillData();

        // Each relation row pairs a voucher id (the parent, busnum "PZ") with a bill id (the
        // child).
        DataSet relation = getRelationData();

        // Runs two left joins: bill to relation on the bill id, which brings in rel_voucher_id,
        // then to voucher on that id. Bills with no voucher are kept with null voucher columns. A
        // bill related to two vouchers yields two rows.
        if (businessTypeDto.isRelVoucher()) {
            DataSet voucher = getVoucherData();
            JoinDataSet joinRelation = dataSet.join(relation, JoinType.LEFT);
            joinRelation = joinRelation.on("eafc_bill_fid", "rel_bill_id");
            joinRelation = joinRelation.select(getShowBillColumn(), new String[]{"rel_voucher_id"});
            dataSet = joinRelation.finish();
            JoinDataSet joinVoucher = dataSet.join(voucher, JoinType.LEFT);
            joinVoucher = joinVoucher.on("rel_voucher_id", "voucher_id");
            joinVoucher = joinVoucher.select(getShowBillColumn(), new String[]{"voucher_id", "eafc_voucher_type", "eafc_vouchernum", "eafc_archivenum", "eafc_period_new", "eafc_period"});
            dataSet = joinVoucher.finish();
        }

        //voucher_v filter only
        List<QFilter> voucherQf = getVoucherQf();
        // Voucher filters run on the joined dataset because voucher fields exist only after the
        // join. Each filter is followed by " AND ". Removing the last 4 characters drops "AND ",
        // so filters A and B give "A AND B " with a trailing space.
        if (voucherQf.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> params = Maps.newHashMap();
            for (QFilter qFilter : voucherQf) {
                // If the period filter has a nested filter, it becomes a half-open range from its
                // value up to the nested value, passed as named params. Otherwise a string value
                // is parsed to a date and compared for equality.
                if ("eafc_period".equals(qFilter.getProperty())) {
                    if (qFilter.getNests(false).size() != 0) {
                        params.put("periodStart", qFilter.getValue());
                        params.put("periodEnd", qFilter.getNests(false).get(0).getFilter().getValue());
                        sb.append("eafc_period >= periodStart and eafc_period < periodEnd");
                    } else if (qFilter.getValue() instanceof String) {
                        params.put("period", DateUtils.parseDate(qFilter.getValue()));
                        sb.append("eafc_period = period");
                    }
                } else {
                    // Filters other than eafc_period are embedded as their own expression text.
                    sb.append(qFilter.toString());
                }
                sb.append(" AND ");
            }
            sb = sb.delete(sb.length() - 4, sb.length());
            dataSet = dataSet.filter(sb.toString(), params);
        }
        // The status filter is applied after the voucher filters and before the final projection.
        dataSet = dataSet.where("eafc_data_stauts = '5'");
        dataSet = dataSet.select(getShowClumn());
        return dataSet;
    }

    /**
     * Collects the filters aimed at voucher columns from the normal filter list, the fast filter
     * and the header filters. It renames them in place on the request's own QFilter objects so
     * they match the joined dataset's column names.
     */
    private List<QFilter> getVoucherQf() {
        List<QFilter> voucherQfs = Lists.newArrayList();
        ////普通
        List<QFilter> qFilters = this.getQueryParam().getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (this.isVoucher(fKey)) {
                // Drops the two-character suffix, so "eafc_archivenum_v" becomes
                // "eafc_archivenum".
                fKey = fKey.substring(0, fKey.length() - 2);
                qf.__setProperty(fKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                // Nested filters, such as the second bound of a range, get the same property;
                // otherwise they would still point at the suffixed key.
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(fKey);
                }

                voucherQfs.add(qf);
            }
        }

        ////左/中上角筛选框
        FastFilter fast = this.getQueryParam().getFilter().getFastFilter();
        // Each fast filter entry pairs field names with search values. Every voucher field and
        // value pair becomes a "like %value%" filter, and all of them are ORed into one. For
        // example, fields a_v and b_v with values x and y give four alternatives. An entry with no
        // voucher field adds nothing.
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            for (Map<String, List<Object>> fNameValue : fastFilter) {
                List<Object> listFieldName = fNameValue.get("FieldName");
                List<Object> listValue = fNameValue.get("Value");
                QFilter qf = null;
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    if (isVoucher(fKey)) {
                        fKey = fKey.substring(0, fKey.length() - 2);
                    } else {
                        // bill fields are searched in the bill query (getBillQf)
                        continue;
                    }
                    for (Object value : listValue) {
                        QFilter qf1 = new QFilter(fKey, "like", "%" + value + "%");
                        if (qf != null) {
                            qf.or(qf1);
                        } else {
                            qf = qf1;
                        }
                    }
                }
                if (qf != null) {
                    voucherQfs.add(qf);
                }
            }
        }

        ////列表表头筛选框
        List<QFilter> headFilters = this.getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                fKey = fKey.substring(0, fKey.length() - 2);
                // The combined voucher name column matches either the voucher type or the voucher
                // number, using the same operator and value.
                if ("eafc_vnamenum".equals(fKey)) {
                    qf.__setProperty("eafc_voucher_type");
                    voucherQfs.add(qf.or(new QFilter("eafc_vouchernum", qf.getCP(), qf.getValue())));
                } else {
                    qf.__setProperty(fKey);
                    List<QFilter.QFilterNest> nests = qf.getNests(false);
                    for (QFilter.QFilterNest qfn : nests) {
                        qfn.getFilter().__setProperty(fKey);
                    }

                    voucherQfs.add(qf);
                }
            }
        }
        return voucherQfs;
    }

    /**
     * Builds the filters pushed into the bill query. Normal filters are passed on unchanged for
     * every key not ending in "_v". Header filters are translated per suffix. The filter
     * restricting rows to this business type is always added last.
     */
    private List<QFilter> getBillQf() {

        List<QFilter> billQfs = Lists.newArrayList();
        ////普通
        List<QFilter> qFilters = this.getQueryParam().getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (this.isBill(fKey)) {
                billQfs.add(qf);
            }
        }

        ////左/中上角筛选框
        FastFilter fast = this.getQueryParam().getFilter().getFastFilter();

        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();

            for (Map<String, List<Object>> fNameValue : fastFilter) {
                // Fast filter entries become a full-text "ftlike" filter on property "1" with the
                // value "fields#values". Fields are comma-separated and values are separated by
                // "\b". For example, fields f1 and f2 with values x and y give "f1,f2#x\by".
                StringBuilder sbQv = new StringBuilder();

                List<Object> listFieldName = fNameValue.get("FieldName");
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    if (isBill(fKey)) {
                        sbQv.append(fName);
                        sbQv.append(",");
                    }
                }
                if (sbQv.length() > 0) {
                    sbQv.deleteCharAt(sbQv.length() - 1);
                    sbQv.append("#");
                    List<Object> listValue = fNameValue.get("Value");
                    for (Object value : listValue) {
                        sbQv.append(value).append("\b");
                    }
                    // Removes the separator after the last value.
                    sbQv.delete(sbQv.length() - 1, sbQv.length());
                    billQfs.add(new QFilter("1", "ftlike", sbQv.toString()));
                }
            }
        }

        ////列表表头筛选框
        List<QFilter> headFilters = this.getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            // "_b" header filters go through the inherited getFilter; "_k" filters go through
            // getCusFilter below.
            if (fKey.endsWith("_b")) {
                billQfs.add(getFilter(reportColumns, qf, "_b", true));
            }
            if (fKey.endsWith("_k")) {
                billQfs.add(getCusFilter(reportColumns, qf, "_k", true));
            }
        }


        billQfs.add(new QFilter("eafc_business", "=", this.businessId));
        return billQfs;
    }

    /**
     * Maps a header filter on a custom ("_k") column onto the underlying bill field,
     * resolving base data display properties and parsing date values.
     */
    public static QFilter getCusFilter(List<ReportColumn> reportColumns, QFilter qf, String endTip, boolean isFilterDate) {
        String fKey = qf.getProperty();
        // Uses the first column whose key equals the filter property. With no match, qf is
        // returned unchanged.
        ReportColumn reportColumn = reportColumns.stream().filter(item -> fKey.equals(item.getFieldKey())).findFirst().orElse(null);
        if (reportColumn != null) {
            String newfKey = null;
            // For a base data column, the filter moves to the referenced object's display
            // property. For example, "cust_k" with display property "name" and no dateIndex
            // becomes "cust.name". A non-blank dateIndex replaces the stripped key as the prefix.
            if ("basedata".equals(reportColumn.getFieldType())) {
                String dateIndex = reportColumn.getDateIndex();
                String displayProp = reportColumn.getDisplayProp();
                if (StringUtil.isNotBlank(dateIndex)) {
                    newfKey = dateIndex + "." + displayProp;
                } else {
                    newfKey = StringUtils.removeEnd(fKey, endTip) + "." + displayProp;
                }

                qf.__setProperty(newfKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(newfKey);
                }
            } else if (isFilterDate && "date".equals(reportColumn.getFieldType())) {
                String dateIndex = reportColumn.getDateIndex();
                List<QFilter.QFilterNest> nests = qf.getNests(false);

                if (StringUtil.isNotBlank(dateIndex)) {
                    qf.__setProperty(dateIndex);
                } else {
                    newfKey = fKey.substring(0, fKey.length() - endTip.length());
                    qf.__setProperty(newfKey);
                }
                Object qfVal = qf.getValue();
                if (qfVal instanceof String) {
                    if (StringUtil.isNotBlank((String)qfVal)) {
                        qf.__setValue(DateUtils.parseDateTime((String)qfVal, "yyyy-MM-dd"));
                    } else {
                        qf.__setValue(null);
                    }
                }

                for (QFilter.QFilterNest qfn : nests) {
                    QFilter qfnFilter = qfn.getFilter();
                    if (StringUtil.isNotBlank(dateIndex)) {
                        qfnFilter.__setProperty(dateIndex);
                    } else {
                        newfKey = fKey.substring(0, fKey.length() - endTip.length());
                        qfnFilter.__setProperty(newfKey);
                    }
                    Object qfnVal = qfnFilter.getValue();
                    if (qfnVal instanceof String) {
                        if (StringUtil.isNotBlank((String)qfnVal)) {
                            qfnFilter.__setValue(DateUtils.parseDateTime((String)qfnVal, "yyyy-MM-dd"));
                        } else {
                            qfnFilter.__setValue(null);
                        }
                    }
                }
            } else if (StringUtil.isNotBlank(endTip) && fKey.endsWith(endTip)) {
                newfKey = fKey.substring(0, fKey.length() - 2);
                qf.__setProperty(newfKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(newfKey);
                }
            }
        }
        return qf;
    }

    private boolean isBill(String fKey) {
        // A key counts as a bill field exactly when it is not a voucher field. A null key does not
        // end with "_v" under StringUtils, so it counts as a bill field.
        return !StringUtils.endsWith(fKey, "_v");
    }

    private boolean isVoucher(String fKey) {
        return StringUtils.endsWith(fKey, "_v");
    }

    /**
     * Rewrites sort info of the form "field direction" for the bill query. For example, "amount_b
     * desc" becomes "amount desc", and "_k" is handled the same way. Any other column, including a
     * "_v" column, clears the sort. The code expects a direction token; a single-word sort string
     * has no split[1].
     */
    private DataSet getBillData() {
        if (null != this.getQueryParam().getSortInfo()) {
            String sortInfo = this.getQueryParam().getSortInfo();
            String[] split = StringUtils.split(sortInfo, " ");
            if (StringUtils.endsWith(split[0], "_b")) {
                String sortInfoStr = StringUtils.join(new String[]{
                        StringUtils.substringBeforeLast(split[0], "_b"), " ", split[1]});
                this.getQueryParam().setSortInfo(sortInfoStr);
            } else if (StringUtils.endsWith(split[0], "_k")) {
                String sortInfoStr = StringUtils.join(new String[]{
                        StringUtils.substringBeforeLast(split[0], "_k"), " ", split[1]});
                this.getQueryParam().setSortInfo(sortInfoStr);
            } else {
                this.getQueryParam().setSortInfo(null);

            }
        }
        // Selects the bill columns plus the id aliased as eafc_bill_fid, the status field and the
        // business field, and filters with getBillQf.
        return ORM.create().queryDataSet(this.getClass().getName(),
                businessFormId, StringUtils.join(this.getSelectBillColumn(), ","), this.getBillQf().toArray(new QFilter[0]), this.getQueryParam().getSortInfo());
    }

    private DataSet getRelationData() {
        // The aliases give the relation columns names that do not collide with the bill and
        // voucher key columns in the joins.
        String[] relationField = new String[]{"fpy_parent_pk as rel_voucher_id", "fpy_child_pk as rel_bill_id"};
        return ORM.create().queryDataSet(this.getClass().getName(),
                "fpy_business_relation", StringUtils.join(relationField, ","),
                new QFilter[]{new QFilter("fpy_parent_pk", "!=", 0L),
                        new QFilter("fpy_parent_busnum", "=", "PZ"),
                        new QFilter("fpy_child_pk", "!=", 0L)});
    }

    /**
     * A "_v" sort column is stripped of its suffix. The combined "eafc_vnamenum_v" expands to
     * "eafc_voucher_type,eafc_vouchernum" followed by the direction. A non-voucher sort is
     * cleared. No filter is passed, so all voucher rows are read and narrowed later by the join
     * and the voucher filters.
     */
    private DataSet getVoucherData() {
        if (null != this.getQueryParam().getSortInfo()) {
            String sortInfo = this.getQueryParam().getSortInfo();
            String[] split = StringUtils.split(sortInfo, " ");
            if (StringUtils.endsWith(split[0], "_v")) {
                if (StringUtils.equals("eafc_vnamenum_v", split[0])) {
                    this.getQueryParam().setSortInfo(StringUtils.join(new String[]{
                            "eafc_voucher_type" + "," + "eafc_vouchernum", " ", split[1]}));
                } else {
                    this.getQueryParam().setSortInfo(StringUtils.join(new String[]{
                            StringUtils.substringBeforeLast(split[0], "_v"), " ", split[1]}));
                }
            } else {
                this.getQueryParam().setSortInfo(null);
            }
        }
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher",
                StringUtils.join(this.getVoucherClumn(), ","), new QFilter[0], this.getQueryParam().getSortInfo());
    }

    /**
     * Column list for the ORM query itself, where the key is still "id" and must be aliased.
     */
    private String[] getSelectBillColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("id as eafc_bill_fid");
        billColumn.add("eafc_data_stauts");
        billColumn.add("eafc_business");
        return billColumn.toArray(new String[0]);
    }

    /**
     * Column list after the query, where the id already carries its alias. Used as the left-side
     * selection in both joins.
     */
    private String[] getShowBillColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("eafc_bill_fid");
        billColumn.add("eafc_data_stauts");
        return billColumn.toArray(new String[0]);

    }

    /**
     * Like getShowBillColumn, but each "_k" field is replaced by an alias that restores its
     * suffix, e.g. "remark as remark_k".
     */
    private String[] getShowBillVoucherColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("eafc_bill_fid");
        billColumn.add("eafc_data_stauts");
        List<String> kzFields = reportColumns.stream().filter(item -> item.getFieldKey().endsWith("_k")).map(item ->
                item.getFieldKey().substring(0, item.getFieldKey().length() - 2)).collect(Collectors.toList());
        for (int i = 0; i < kzFields.size(); i++) {
            String kzField = kzFields.get(i);
            billColumn.remove(kzField);
            billColumn.add(kzField + " as " + kzField+"_k");
        }
        return billColumn.toArray(new String[0]);
    }

    /**
     * Returns a new mutable list on each call, so callers can append to it. When vouchers are
     * joined, the period and archive fields are dropped because the voucher side of the join
     * supplies them.
     */
    private List<String> getBillColumn() {
        List<String> billColumns = reportColumns.stream().filter(item -> item.getFieldKey().endsWith("_b") || item.getFieldKey().endsWith("_k")).map(item ->
                item.getFieldKey().substring(0, item.getFieldKey().length() - 2)).collect(Collectors.toList());
        if (businessTypeDto.isRelVoucher()) {
            billColumns.remove("eafc_period");
            billColumns.remove("eafc_period_new");
            billColumns.remove("eafc_archivenum");
        }
        return billColumns;
    }

    /**
     * Includes the "_v" columns except the combined name column, which has no field of its own,
     * plus the voucher type and number for that combined column and the id aliased as voucher_id.
     */
    private List<String> getVoucherClumn() {
        List<String> voucherColumns = reportColumns.stream().filter(item -> !"eafc_vnamenum_v".equals(item.getFieldKey()) && item.getFieldKey().endsWith("_v")).map(item ->
                item.getFieldKey().substring(0, item.getFieldKey().length() - 2)).collect(Collectors.toList());
        voucherColumns.add("eafc_voucher_type");
        voucherColumns.add("eafc_vouchernum");
        // eafc_period is always selected because the in-memory period filter in query reads it
        // after the join.
        if (!voucherColumns.contains("eafc_period")) {
            voucherColumns.add("eafc_period");
        }
        voucherColumns.add("id as voucher_id");
        return voucherColumns;
    }

    private String[] getShowVoucherClumn() {
        // Concatenates type and number into the combined column and restores the "_v" suffix on
        // archive number and period so the names match the report's column keys.
        return new String[]{"voucher_id", "(eafc_voucher_type + eafc_vouchernum) as eafc_vnamenum_v", "eafc_archivenum as eafc_archivenum_v", "eafc_period_new as eafc_period_new_v"};
    }

    /**
     * Builds the final select expression. A "_k" column without dateIndex is re-aliased with its
     * suffix, e.g. "amount" becomes "amount as amount_k". A "_k" column with dateIndex is removed
     * and appended under the dateIndex name, which moves it to the end. Voucher display columns
     * are appended only when the type links to vouchers.
     */
    private String getShowClumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("eafc_bill_fid");

        List<String> kzNoDataIndexFields = reportColumns.stream().filter(item -> StringUtil.isBlank(item.getDateIndex()) && item.getFieldKey().endsWith("_k")).map(item ->
                item.getFieldKey().substring(0, item.getFieldKey().length() - 2)).collect(Collectors.toList());
        for (int i = 0; i < kzNoDataIndexFields.size(); i++) {
            String kzField = kzNoDataIndexFields.get(i);
            billColumn.remove(kzField);
            billColumn.add(kzField + " as " + kzField + "_k");
        }

        List<String> kzDataIndexFields = reportColumns.stream().filter(item -> StringUtil.isNotBlank(item.getDateIndex()) && item.getFieldKey().endsWith("_k")).map(item ->
                item.getDateIndex()).collect(Collectors.toList());
        for (int i = 0; i < kzDataIndexFields.size(); i++) {
            String kzField = kzDataIndexFields.get(i);
            billColumn.remove(kzField);
            billColumn.add(kzField);
        }

        StringBuilder retSql = new StringBuilder();
        retSql.append(StringUtils.join(billColumn, ","));
        if (businessTypeDto.isRelVoucher()) {
            String voucherColumnSql = StringUtils.join(this.getShowVoucherClumn(), ",");
            retSql.append(",").append(voucherColumnSql);
        }
        return retSql.toString();
    }

}
