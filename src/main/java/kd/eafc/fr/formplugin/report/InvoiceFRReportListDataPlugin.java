/*
 * Builds a report dataset that links invoices to vouchers, either through bills or directly, then
 * filters, projects and sorts it. query first stores the report columns in a field, because every
 * column and filter helper reads it. It then loads invoices, bills and vouchers with ORM queries
 * whose filters come from the report's filter items, fast filter and head filters. The
 * invoice-bill-voucher and invoice-voucher chains get identical column lists so they can be
 * unioned. The union then gets the remaining filters as a parameterised expression, a status
 * check, the display projection with suffix aliases, de-duplication and an optional one-key sort.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.parser.IParser;
import kd.bos.entity.report.parser.QFilterParserFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    /**
     * Columns of the current report request, set at the start of query and read by every
     * column-list and filter helper, so those helpers give valid results only after query has set
     * it.
     */
    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object extParam) throws Throwable {
        super.query(queryParam, extParam);
        reportColumns = getReportColumns(queryParam);
        // Order matters: reportColumns is set above before these loaders build their column lists
        // and filters.
        DataSet invoiceDataSet= getInvoiceDataSet();
        DataSet billDataSet = getBillDataSet();
        DataSet voucherDataSet = getVoucherDataSet();
        // The same invoice and voucher datasets feed both chains; the bill chain keeps only rows
        // with a bill, the direct chain only rows with a voucher.
        DataSet invocieBillVoucherDataSet = getInvoiceBillVoucher(invoiceDataSet,billDataSet,voucherDataSet);
        DataSet invocieVoucherDataSet = getInvoiceVoucher(invoiceDataSet,voucherDataSet);
        // invoices linked directly to vouchers have no bill, so the bill columns get '-' placeholders
        String invVouSelect = StringUtils.join(getInvoiceSelectColumn(),",");
        // The placeholders keep the column order of the bill chain: invoice columns, status,
        // invoice id, bill_uuid, eafc_billno, then the seven voucher columns.
        invVouSelect += ",'-' as bill_uuid,'-' as eafc_billno";
        invVouSelect += "," + StringUtils.join(getVoucherSelectColumn(),",");
        invocieVoucherDataSet = invocieVoucherDataSet.select(invVouSelect);
        // The union relies on both sides having that same column order, as built by
        // getInvoieBillColumn plus getVoucherSelectColumn on one side and the select string above
        // on the other.
        DataSet resultDataSet = invocieBillVoucherDataSet.union(invocieVoucherDataSet);
        resultDataSet=getOtherQfs(resultDataSet);
        List<QFilter> voucherFilter = getVoucherFilter();
        // getVoucherFilter always puts the status filter in the list, so this branch runs on every
        // call.
        if (voucherFilter.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String,Object> params = Maps.newHashMap();
            for (QFilter qFilter : voucherFilter) {
                // A period filter becomes a date expression: with a nest it is a half-open range
                // from the outer value to the first nest's value; otherwise a String value is
                // parsed to a date and compared for equality.
                if ("eafc_period_v".equals(qFilter.getProperty())) {
                    if (qFilter.getNests(false).size() != 0) {
                        params.put("periodStart",qFilter.getValue());
                        params.put("periodEnd",qFilter.getNests(false).get(0).getFilter().getValue());
                        sb.append( "eafc_period >= periodStart and eafc_period < periodEnd" );
                    } else {
                        if(qFilter.getValue() instanceof String) {
                            params.put("period",DateUtils.parseDate(qFilter.getValue()));
                            sb.append( "eafc_period = period" );
                        }
                    }
                } else {
                    // Non-period voucher filters are turned into expression text by the inherited
                    // getExpFilter.
                    String filterSb = getExpFilter(qFilter);
                    sb.append(filterSb);
                }
                sb.append(" AND ");
            }
            // Deletes the last four characters, "AND ", of the trailing joiner, so "x AND y AND "
            // becomes "x AND y " with only a trailing space left.
            sb = sb.delete(sb.length() - 4, sb.length());
            resultDataSet = resultDataSet.filter(sb.toString(), params);
        }
        // Checked on the invoice status column, which both chains carry through from the invoice
        // query.
        resultDataSet = resultDataSet.where("eafc_data_stauts = '5'");
        // Projects to the display names with _b and _v aliases; distinct then collapses rows that
        // came out identical from the joins and the union.
        resultDataSet = resultDataSet.select(getShowColumn()).distinct();
        List<String> orderList = new ArrayList<>();
        // Sort info is read as "key direction", split on spaces, and only the first key is used.
        String sortInfo = getQueryParam().getSortInfo();
        if(StringUtils.isNotBlank(sortInfo)){
            String[] split = StringUtils.split(sortInfo, " ");
            String key = split[0];
            // A _c key is ordered by its name without the suffix, so "x_c desc" becomes "x desc";
            // _b and _v keys are kept whole because getShowSql aliases bill and voucher fields
            // with those suffixes. Any other key adds no ordering.
            if (StringUtils.endsWith(key,"_c")){
                orderList.add(StringUtils.substringBeforeLast(key,"_c") + " " + split[1]);
            } else if (StringUtils.endsWith(key,"_b")){
                orderList.add(key + " " + split[1]);
            } else if (StringUtils.endsWith(key,"_v")){
                orderList.add(key + " " + split[1]);
            }
        }
        resultDataSet = resultDataSet.orderBy(orderList.toArray(new String[0]));
        return resultDataSet;
    }


    // invoice -> bill -> voucher chain; keeps only invoices that have a bill
    private DataSet getInvoiceBillVoucher(DataSet invoiceDataSet,DataSet billDataSet,DataSet voucherDataSet){
        ORM orm = ORM.create();
        // Relation rows with a zero id on either side are excluded, so the joins below only see
        // filled links.
        DataSet invoiceBillRelation = orm.queryDataSet(this.getClass().getName(), "eafc_bill_invoice",
                "eafc_billid,eafc_invoiceid", new QFilter[]{new QFilter("eafc_billid", "!=", 0L), new QFilter("eafc_invoiceid", "!=", 0L)});
        // The bill-voucher relation is matched by numbers, not ids, renamed to bill_uuid and
        // voucher_uuid so the later joins use the same names on both sides.
        DataSet billVoucherRelation = orm.queryDataSet(this.getClass().getName(), "eafc_voucher_bill",
                "eafc_voucher_no as voucher_uuid,eafc_bill_no as bill_uuid", new QFilter[]{new QFilter("eafc_voucherid", "!=", 0L), new QFilter("eafc_billid", "!=", 0L)});
        // Each LEFT join keeps every left row; an invoice linked to two bills yields two rows, and
        // steps without a match leave null columns.
        DataSet resultDataSet = invoiceDataSet.join(invoiceBillRelation, JoinType.LEFT)
                .on("eafc_invoice_fid", "eafc_invoiceid")
                .select(getInvoiceSelectColumn(),new String[]{"eafc_billid"}).finish()
                .join(billDataSet, JoinType.LEFT)
                .on("eafc_billid", "billfid")
                .select(getInvoiceSelectColumn(),new String[]{"eafc_billno","bill_uuid"}).finish()
                .join(billVoucherRelation, JoinType.LEFT)
                .on("bill_uuid", "bill_uuid")
                .select(getInvoieBillColumn(),new String[]{"voucher_uuid"}).finish()
                .join(voucherDataSet, JoinType.LEFT)
                .on("voucher_uuid", "voucher_uuid")
                .select(getInvoieBillColumn(), getVoucherSelectColumn()).finish();
        // Null, empty and single-space bill_uuid all count as no bill; rows with a bill but no
        // voucher stay, with null voucher columns.
        resultDataSet = resultDataSet.where("bill_uuid is not null and bill_uuid != '' and bill_uuid != ' '");
        return  resultDataSet;
    }
    // invoice -> voucher direct links; keeps only invoices that have a voucher
    private DataSet getInvoiceVoucher(DataSet invoiceDataSet,DataSet voucherDataSet){
        // Unlike the bill chain, this relation is joined by voucher id against voucherfid from the
        // voucher query.
        DataSet invoiceVoucherRelation = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_invoice",
                "eafc_voucherid,eafc_invoiceid", new QFilter[]{new QFilter("eafc_voucherid", "!=", 0L), new QFilter("eafc_invoiceid", "!=", 0L)});
        DataSet resultDataSet =  invoiceDataSet.join(invoiceVoucherRelation, JoinType.LEFT)
                .on("eafc_invoice_fid", "eafc_invoiceid")
                .select(getInvoiceSelectColumn(),new String[]{"eafc_voucherid"}).finish()
                .join(voucherDataSet, JoinType.LEFT)
                .on("eafc_voucherid", "voucherfid")
                .select(getInvoiceSelectColumn(),getVoucherSelectColumn()).finish();
        // Null, empty and single-space voucher_uuid all count as no voucher, so invoices without a
        // direct voucher link drop out here.
        resultDataSet = resultDataSet.where("voucher_uuid is not null and voucher_uuid != '' and voucher_uuid != ' '");
        return resultDataSet;
    }

    /**
     * Turns every filter item and the non-invoice part of the fast filter into one parameterised
     * expression applied to the joined result; invoice-field fast search goes to the invoice query
     * through getInvoiceQfs instead.
     */
    private DataSet getOtherQfs(DataSet resultDataSet){
        List<QFilter> invoiceQfs = Lists.newArrayList();
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            // Filter item names that only contain these keys are renamed to the column names used
            // here; the organisation filter is pointed at the id property.
            if (propName.contains("eafc_book_type")) {
                        propName = "eafc_book_type";
            }
            if (propName.contains("com_eafc_org")) {
                        propName = "eafc_org.id";
            }
            QFilter qFilter = new QFilter(propName, item.getCompareType(), item.getValue());
            invoiceQfs.add(qFilter);
        }
        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            for (Map<String, List<Object>> fNameValue : fastFilter) {
                List<Object> listFieldName = fNameValue.get("FieldName");
                List<Object> listValue = fNameValue.get("Value");
                // invoice fields are searched in the invoice query (getInvoiceQfs);
                // every other field/value pair becomes a "like" condition, all joined by OR
                QFilter qf=null;
                // Example: fields f1 and f2 with values a and b give f1 like %a% OR f1 like %b% OR
                // f2 like %a% OR f2 like %b%.
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    if (isInvoice(fKey)) {
                        continue;
                    }
                    for (Object value : listValue) {
                        QFilter qf1 = new QFilter(fKey,"like","%"+value+"%");
                        if (qf!=null){
                            qf.or(qf1);
                        }else
                            qf=qf1;
                    }

                }
                // One OR group is added per fast-filter entry; separate entries end up joined by
                // AND below.
                if (qf != null) {
                    invoiceQfs.add(qf);
                }
            }
        }
        clearExtFilterKey(invoiceQfs);
        if (invoiceQfs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String,Object> params = Maps.newHashMap();
            for (QFilter qFilter : invoiceQfs) {
                // Period filters are rewritten with named params: a nested one gives a half-open
                // range, a single one follows its operator (>=, < or =), and only = parses the
                // value to a date.
                if ("eafc_period".equals(qFilter.getProperty())){
                    if (qFilter.getNests(false).size() != 0) {
                        params.put("periodStart",qFilter.getValue());
                        params.put("periodEnd",qFilter.getNests(false).get(0).getFilter().getValue());
                        sb.append("eafc_period >= periodStart and eafc_period < periodEnd" );
                    } else {
                        if (">=".equals(qFilter.getCP())) {
                            params.put("periodStart",qFilter.getValue());
                            sb.append("eafc_period >= periodStart" );
                        } else if ("<".equals(qFilter.getCP())) {
                            params.put("periodEnd",qFilter.getValue());
                            sb.append("eafc_period < periodEnd" );
                        } else if ("=".equals(qFilter.getCP())) {
                            params.put("period",DateUtils.parseDate(qFilter.getValue()));
                            sb.append("eafc_period = period" );
                        }
                    }
                } else {
                    // Any other filter goes in as QFilter's own text form.
                    sb.append(qFilter.toString());
                }
                sb.append(" AND ");

            }
            // Same trim as in query: drops "AND " from the final joiner.
            sb = sb.delete(sb.length() - 4, sb.length());
            resultDataSet = resultDataSet.filter(sb.toString(), params);
        }
        return resultDataSet;
    }
    /**
     * Builds the invoice query filters: filter items through the platform parser except period
     * ones, which restrict the bill and voucher queries instead; a full-text ftlike filter for
     * invoice fields in the fast filter; and head filters on invoice columns.
     */
    private QFilter[] getInvoiceQfs(){
        List<QFilter> invoiceQfs = Lists.newArrayList();
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        for (FilterItemInfo item : filterItems) {
            IParser parser =  QFilterParserFactory.createQFilterProcessor(item.getCompareType());
            QFilter qfilter = parser.buildQFilterByFilterItem(item);
            // endsWith also catches period properties that carry a prefix.
            if ( ! qfilter.getProperty().endsWith("eafc_period")) {
                invoiceQfs.add(qfilter);
            }
        }
        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            for (Map<String, List<Object>> fNameValue : fastFilter) {
                StringBuilder sbQv = new StringBuilder();
                List<Object> listFieldName = fNameValue.get("FieldName");
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    if (isInvoice(fKey)) {
                        sbQv.append(clearExtFilterKey(fKey));
                        sbQv.append(",");
                    }
                }
                // full-text filter in the form "field1,field2#value1\bvalue2"
                if ( sbQv.length() > 0) {
                    // Example: fields a,b and values x,y give "a,b#x", then a backspace, then "y";
                    // the trailing comma and the trailing backspace are each removed.
                    sbQv.deleteCharAt(sbQv.length() - 1);
                    sbQv.append("#");
                    List<Object> listValue = fNameValue.get("Value");
                    for (Object value : listValue) {
                        sbQv.append(value);
                        sbQv.append("\b");
                    }
                    sbQv.delete(sbQv.length() - 1, sbQv.length());
                    invoiceQfs.add(new QFilter("1", "ftlike", sbQv.toString()));
                }
            }
        }
        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            // A _c head filter is kept only when its name without the suffix is one of the invoice
            // columns; an _i head filter is passed on without that check.
            if (fKey.endsWith("_c")) {
                String key = fKey.substring(0, fKey.length() - 2);
                if (getInvoiceColumn().stream().anyMatch(column -> column.equals(key))) {
                    invoiceQfs.add(getDataFilter(reportColumns, qf, "_c", true));
                }
            } else if (fKey.endsWith("_i")) {
                invoiceQfs.add(getDataFilter(reportColumns, qf, "_i", true));
            }
        }
        clearExtFilterKey(invoiceQfs);
        return  invoiceQfs.toArray(new QFilter[0]);
    }
    private boolean isInvoice(String fKey){
        // Keys without "_eafc_" count as invoice fields; keys with it are searched on the joined
        // result in getOtherQfs.
        return ! StringUtils.contains(fKey,"_eafc_");
    }
    private DataSet getInvoiceDataSet(){
        ORM orm = ORM.create();
        return orm.queryDataSet(this.getClass().getName(), "eafc_invoice", StringUtils.join(getInvoiceColumn(),","), getInvoiceQfs());
    }
    /**
     * Names as they exist after the invoice query, where id is already aliased; getInvoiceColumn
     * is the matching ORM select list. eafc_view_item_c is left out because getShowColumn builds
     * it as a constant.
     */
    private String[] getInvoiceSelectColumn(){
        List<String> queryList = getQueryList(reportColumns, Lists.newArrayList("eafc_view_item_c"), "_c", false);
        queryList.add("eafc_data_stauts");
        queryList.add("eafc_invoice_fid");

        return queryList.toArray(new String[0]);
    }
    private List<String> getInvoiceColumn(){
        List<String> queryList = getQueryList(reportColumns, Lists.newArrayList("eafc_view_item_c"), "_c", false);
        queryList.add("eafc_data_stauts");
        queryList.add("id as eafc_invoice_fid");
        return queryList;
    }
    private DataSet getBillDataSet(){
        ORM orm = ORM.create();
        return orm.queryDataSet(this.getClass().getName(), "eafc_bill", StringUtils.join(getBillColumn(),","), getBillFilter());
    }
    private QFilter[] getBillFilter(){
        List<QFilter>  filterList = new ArrayList<>();
        // Only bills with the VAR_5 data status are loaded.
        QFilter defFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        filterList.add(defFilter);
        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            // After the suffix is stripped the key must equal an entry exactly, so among these
            // entries only eafc_billno can match a plain field name.
            if (fKey.endsWith("_b")) {
                fKey = fKey.substring(0, fKey.length() - 2);
            }
            String key = fKey;
            if (getBillColumn().stream().anyMatch(item->item.equals(key))) {
                filterList.add(getFilter(reportColumns, qf, "_b", true));
            }
        }
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            // Period filter items also restrict the bill query, renamed to eafc_period.
            if (propName.contains("com_eafc_period")) {
                propName = "eafc_period";
                QFilter qFilter = new QFilter(propName, item.getCompareType(), item.getValue());
                filterList.add(qFilter);
            }
        }
        return filterList.toArray(new QFilter[0]);
    }
    private List<String> getBillColumn(){
        // billfid and bill_uuid are the names the joins in getInvoiceBillVoucher match on.
        return Lists.newArrayList("id as billfid", "eafc_uniqueid as bill_uuid", "eafc_billno");
    }
    private DataSet getVoucherDataSet(){
        List<QFilter>  filterList = Lists.newArrayList();
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            // The voucher query gets only the period filter items, renamed to eafc_period; other
            // voucher conditions are applied later on the joined result.
            if (propName.contains("com_eafc_period")) {
                propName = "eafc_period";
                QFilter qFilter = new QFilter(propName, item.getCompareType(), item.getValue());
                filterList.add(qFilter);
            }
        }
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(getVoucherColumn(),","),filterList.toArray(new QFilter[0]));
    }
    /**
     * Builds the filters applied to the joined result in query: the status filter first, then _v
     * head filters on voucher columns.
     */
    private List<QFilter> getVoucherFilter(){
        List<QFilter>  filterList = new ArrayList<>();
        QFilter defFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        filterList.add(defFilter);

        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter filter : headFilters) {
            String fKey = filter.getProperty();
            if (fKey.endsWith("_v")) {
                fKey = fKey.substring(0, fKey.length() - 2);
            }
            String key = fKey;
            // eafc_vnamenum never matches here because its entry is a CONCAT expression, so the
            // next branch renames the filter and all its nests to the computed column name and
            // adds it otherwise unchanged.
            if (getVoucherColumn().stream().anyMatch(item -> item.equals(key))) {
                filterList.add(getFilter(reportColumns, filter, "_v", true));
            } else if ("eafc_vnamenum".equals(key)) {
                filter.__setProperty("eafc_vnamenum");
                List<QFilter.QFilterNest> nests = filter.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty("eafc_vnamenum");
                }
                filterList.add(filter);
            }
        }
        return filterList;
    }
    private void setNestProperty(QFilter filter, String beforeKey, String afterKey) {
        String property = filter.getProperty();
        if (property.equals(beforeKey)) {
            filter.__setProperty(afterKey);
        }
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest qfn : nests) {
            String nKey = qfn.getFilter().getProperty();
            if (nKey.equals(beforeKey)) {
                qfn.getFilter().__setProperty(afterKey);
            }
        }
    }
    private String[] getVoucherSelectColumn(){
        // Output names of getVoucherColumn in the same order; the union in query depends on this
        // order.
        List<String> voucherColumn = Lists.newArrayList("voucher_uuid", "eafc_period", "eafc_vnamenum", "eafc_archivenum", "eafc_register", "eafc_register_time","eafc_period_new");
        return voucherColumn.toArray(new String[0]);
    }
    private List<String> getVoucherColumn(){
        // eafc_vnamenum is computed as voucher type followed by voucher number, so filters on it
        // compare against the joined text.
        return Lists.newArrayList("id as voucherfid", "eafc_uniqueid as voucher_uuid", "eafc_period", "CONCAT(eafc_voucher_type,eafc_vouchernum) as eafc_vnamenum", "eafc_archivenum", "eafc_register", "eafc_register_time","eafc_period_new");
    }
    private String[] getInvoieBillColumn(){
        // Invoice columns plus the two bill columns, the left-side projection kept through the
        // voucher joins of the bill chain.
        List<String> invoieBillColumnList = getQueryList(reportColumns, Lists.newArrayList("eafc_view_item_c"), "_c", false);
        invoieBillColumnList.add("eafc_data_stauts");
        invoieBillColumnList.add("eafc_invoice_fid");
        invoieBillColumnList.add("bill_uuid");
        invoieBillColumnList.add("eafc_billno");
        return invoieBillColumnList.toArray(new String[0]);
    }

    private String getShowColumn(){
        List<String> queryList = getQueryList(reportColumns, Lists.newArrayList("eafc_view_item_c"), "_c", false);
        queryList.add("eafc_data_stauts");

        queryList.add("eafc_invoice_fid");
        String invoiceColumn = queryList.stream().collect(Collectors.joining(","));
        // A constant text column for the view item, the same on every row.
        String invoiceOp = "'\u67e5\u770b\u8be6\u60c5' as eafc_view_item_c";
        invoiceColumn += ("," + invoiceOp);
        String billColumn = "bill_uuid,eafc_billno";
        String voucherColumn = "voucher_uuid,eafc_period,eafc_vnamenum,eafc_archivenum,eafc_register,eafc_register_time,eafc_period_new";
        // Example tail: "bill_uuid,eafc_billno as eafc_billno_b,voucher_uuid,eafc_period as
        // eafc_period_v,..."; the uuids keep their names.
        return invoiceColumn + "," + getShowSql(billColumn, "_b", Arrays.asList("bill_uuid")) + "," + getShowSql(voucherColumn, "_v", Arrays.asList("voucher_uuid"));
    }
    // aliases each field with the given suffix, except the excluded ones
    private String getShowSql(String sql, String dex, List<String> excludeFields) {
        // Example: "a,b" with "_v" and no exclusions gives "a as a_v,b as b_v"; only the last
        // field gets no trailing comma.
        String[] split = sql.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            String field = split[i];
            if (excludeFields != null && excludeFields.contains(field)) {
                if (i == split.length - 1) {
                    sb.append(field);
                } else {
                    sb.append(field).append(",");
                }
            } else {
                if (i == split.length - 1) {
                    sb.append(field).append(" as ").append(field).append(dex);
                } else {
                    sb.append(field).append(" as ").append(field).append(dex).append(",");
                }
            }
        }
        return sb.toString();
    }

}
