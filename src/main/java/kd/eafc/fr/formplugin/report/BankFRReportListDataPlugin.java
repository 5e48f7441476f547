/*
 * Builds the dataset for a report of bank receipts with their linked vouchers. query loads
 * receipts from eafc_bank_receipt using the non-voucher filters, then left-joins them to
 * eafc_voucher_bank_receipt on bank_uuid and to eafc_voucher on voucher_uuid, so a receipt without
 * a link keeps empty voucher columns. Voucher-side filters, marked by the _v suffix or the
 * eafc_period key, are applied afterwards as an in-memory expression on the joined rows, followed
 * by a status check, column projection and optional sorting. The voucher filter pass renames
 * filter properties in place, so it must run after the receipt filters have been read.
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
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class BankFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    /**
     * Set at the start of each query and read by getBillQf and getBillColumn, so those helpers
     * must only run after it is assigned.
     */
    List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object extraParam) throws Throwable {
        super.query(queryParam,extraParam);
        queryParam.getCustomParam();
        this.reportColumns = this.getReportColumns(queryParam);
        DataSet dataSet = getBillData();
        DataSet relation = getRelationData();
        DataSet voucher = getVoucherData();
        // The first join adds voucher_uuid to each receipt through the link table; the second join
        // uses it to add the voucher number, archive number and periods.
        JoinDataSet joinRelation = dataSet.join(relation, JoinType.LEFT);
        joinRelation =  joinRelation.on("bank_uuid","bank_uuid");
        joinRelation =  joinRelation.select(getJoinBillColumn(),new String[]{"voucher_uuid"});
        dataSet = joinRelation.finish();
        JoinDataSet joinVoucher = dataSet.join(voucher, JoinType.LEFT);
        joinVoucher =  joinVoucher.on("voucher_uuid","voucher_uuid");
        joinVoucher =  joinVoucher.select(getJoinBillColumn(),new String[]{"eafc_voucher_fid","voucher_uuid","eafc_vnamenum_v","eafc_archivenum","eafc_period_new","eafc_period"});
        dataSet = joinVoucher.finish();
        // Runs after getBillData, because it strips the _v suffix from shared filter objects, and
        // getBillQf would otherwise take those renamed filters as receipt filters.
        List<QFilter> voucherQf = this.getVoucherQf();

        if(voucherQf.size() > 0){
            StringBuilder sb = new StringBuilder();
            Map<String,Object> params = Maps.newHashMap();
            for (QFilter qFilter : voucherQf) {
                // A nested period filter is treated as a half-open range, start included and end
                // excluded; a plain text value is parsed to a date and matched exactly.
                if("eafc_period".equals(qFilter.getProperty())){
                    if(qFilter.getNests(false).size() != 0){
                        params.put("periodStart",qFilter.getValue());
                        params.put("periodEnd",qFilter.getNests(false).get(0).getFilter().getValue());
                        sb.append("eafc_period >= periodStart and eafc_period < periodEnd");
                    }else if(qFilter.getValue() instanceof String) {
                        params.put("period", DateUtils.parseDate(qFilter.getValue()));
                        sb.append("eafc_period = period");
                    }
                }else {
                    String filterSb = getExpFilter(qFilter);
                    // Filters that expand to an OR are wrapped in parentheses so that the AND
                    // joining them to the others cannot split them.
                    if(filterSb.contains("OR")) {
                        sb.append("(");
                        sb.append(filterSb);
                        sb.append(")");
                    } else {
                        sb.append(filterSb);
                    }
                }
                sb.append(" AND ");
            }
            // Deletes the last four characters, which removes the trailing AND added after the
            // final filter.
            sb = sb.delete(sb.length() - 4,sb.length());
            dataSet = dataSet.filter(sb.toString(),params);
        }
        // Only rows whose eafc_data_stauts is '5' reach the report.
        dataSet = dataSet.where("eafc_data_stauts = '5'");
        dataSet = dataSet.select(getShowClumn());
        List<String> orderList = new ArrayList<>();
        // sortInfo is "key direction"; _v keys lose the suffix except eafc_vnamenum_v, whose
        // joined column keeps that name, and _c keys lose _c, so "eafc_archivenum_v desc" sorts by
        // eafc_archivenum. Other keys add no sort.
        if(null != this.getQueryParam().getSortInfo()){
            String sortInfo = this.getQueryParam().getSortInfo();
            String[] split = StringUtils.split(sortInfo, " ");
            String key = split[0];
            if(StringUtils.endsWith(key,"_v")){
                if("eafc_vnamenum_v".equals(key)){
                    orderList.add(key + " " + split[1]);
                }else{
                    orderList.add(StringUtils.substringBeforeLast(key,"_v") + " " + split[1]);
                }
            }else if(StringUtils.endsWith(key,"_c")){
                orderList.add(StringUtils.substringBeforeLast(key,"_c") + " " + split[1]);
            }
        }
        // With no sort info the array is empty and the rows are passed to orderBy with no sort
        // keys.
        dataSet = dataSet.orderBy(orderList.toArray(new String[0]));

        return dataSet;
    }

    /**
     * Receipt filters are every list filter without the _v suffix except eafc_period, which is
     * applied later on the joined rows, plus head filters on _c or _i fields converted through the
     * report columns.
     */
    private List<QFilter> getBillQf() {
        List<QFilter> billQfs = Lists.newArrayList();
        List<QFilter> qFilters = this.getQueryParam().getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (isBill(fKey)) {
                if(!"eafc_period".equals(fKey)){
                    billQfs.add(qf);
                }
            }
        }

        List<QFilter> headFilters = this.getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (fKey.endsWith("_c")) {
                billQfs.add(getDataFilter(this.reportColumns, qf, "_c", true));
            } else if (fKey.endsWith("_i")) {
                billQfs.add(getDataFilter(this.reportColumns, qf, "_i", true));
            }
        }

        return billQfs;
    }

    private boolean isBill(String fKey) {
        return !StringUtils.endsWith(fKey,"_v");
    }


    private boolean isVoucher(String fKey) {
        return StringUtils.endsWith(fKey,"_v");
    }


    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_bank_receipt", StringUtils.join(this.getSelectBillColumn(), ","), this.getBillQf().toArray(new QFilter[0]));
    }

    private DataSet getRelationData() {
        String[] relationField = new String[]{"eafc_voucher_no as voucher_uuid","eafc_bankreceiptno as bank_uuid"};
        // Link rows with a zero voucher or receipt id are excluded; the two number fields are
        // renamed to the join keys used in query.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bank_receipt", StringUtils.join(relationField, ","),
                new QFilter[]{new QFilter("eafc_voucherid", "!=", 0L),new QFilter("eafc_bankreceiptid", "!=", 0L)});
    }

    private DataSet getVoucherData() {
        // All vouchers are loaded without a filter; voucher filtering happens after the joins.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(this.getVoucherClumn(), ","), new QFilter[0]);
    }

    /**
     * Renames voucher filter properties, including nested ones, to the joined column names, so
     * "eafc_archivenum_v" becomes "eafc_archivenum".
     */
    private List<QFilter> getVoucherQf() {
        List<QFilter> voucherQfs = Lists.newArrayList();
        List<QFilter> qFilters = this.getQueryParam().getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                fKey = fKey.substring(0, fKey.length() - 2);
                qf.__setProperty(fKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(fKey);
                }
                voucherQfs.add(qf);
            }else if("eafc_period".equals(fKey)){
                qf.__setProperty(fKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(fKey);
                }
                voucherQfs.add(qf);
            }
        }
        // Each fast-filter entry becomes one OR chain of "like %value%" tests over every field
        // name and value pair, and that chain is added as a single filter.
        FastFilter fast = this.getQueryParam().getFilter().getFastFilter();
        if(fast != null){
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();

            for (Map<String, List<Object>> fNameValue : fastFilter) {
                List<Object> listFieldName = fNameValue.get("FieldName");
                List<Object> listValue = fNameValue.get("Value");
                QFilter qf = null;
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    if(isVoucher(fKey)){
                        fKey = fKey.substring(0, fKey.length() - 2);
                    }
                    for (Object value : listValue) {
                        QFilter qf1 = new QFilter(fKey, "like", "%" + value + "%");
                        // After suffix removal this key is pointed at the eafc_vnamenum_v column
                        // that getVoucherClumn builds.
                        if("eafc_vnamenum1".equals(fKey)){
                            qf1.__setProperty("eafc_vnamenum_v");
                        }
                        if (qf != null) {
                            qf.or(qf1);
                        }else{
                            qf = qf1;
                        }
                    }
                }
                voucherQfs.add(qf);
            }
        }

        List<QFilter> headFilters = this.getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                fKey = fKey.substring(0, fKey.length() - 2);
                // eafc_vnamenum is mapped back to eafc_vnamenum_v, since the joined dataset keeps
                // that computed alias.
                if("eafc_vnamenum".equals(fKey)){
                    qf.__setProperty("eafc_vnamenum_v");
                    List<QFilter.QFilterNest> nests = qf.getNests(false);
                    for (QFilter.QFilterNest qfn : nests) {
                        qfn.getFilter().__setProperty("eafc_vnamenum_v");
                    }
                    voucherQfs.add(qf);
                }else{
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
     * Receipt query columns: the report's _c columns and the status, plus the receipt id and
     * unique id aliased for the join.
     */
    private String[] getSelectBillColumn() {
        List<String> billColumn = this.getBillColumn();
        billColumn.add("id as eafc_bank_fid");
        billColumn.add("eafc_uniqueid as bank_uuid");
        return billColumn.toArray(new String[0]);
    }

    /**
     * After the first join the aliases already exist, so only their names are carried forward.
     */
    private String[] getJoinBillColumn(){
        List<String> billColumn = this.getBillColumn();
        billColumn.add("bank_uuid");
        billColumn.add("eafc_bank_fid");
        return billColumn.toArray(new String[0]);
    }

    private String[] getShowBillColumn(){
        List<String> billColumn = this.getBillColumn();
        billColumn.add("eafc_bank_fid");
        return billColumn.toArray(new String[0]);
    }

    private List<String> getBillColumn() {
        List<String> queryList = this.getQueryList(this.reportColumns, "_c");
        queryList.add("eafc_data_stauts");
        return queryList;
    }


    private String[] getVoucherClumn(){
        // The voucher number is built by concatenating the voucher type and number.
        return new String[]{"eafc_uniqueid as voucher_uuid","id as eafc_voucher_fid","CONCAT(eafc_voucher_type,eafc_vouchernum) as eafc_vnamenum_v","eafc_archivenum","eafc_period_new","eafc_period"};
    }

    /**
     * eafc_period is read for filtering but left out of the displayed columns.
     */
    private String[] getShowVoucherClumn(){
        return new String[]{"eafc_voucher_fid","voucher_uuid","eafc_vnamenum_v","eafc_archivenum","eafc_period_new"};
    }

    /**
     * The final projection is the receipt display columns followed by the voucher display columns,
     * separated by commas.
     */
    private String getShowClumn(){
        return StringUtils.join(this.getShowBillColumn(),",") + "," + StringUtils.join(this.getShowVoucherClumn(),",");
    }


}
