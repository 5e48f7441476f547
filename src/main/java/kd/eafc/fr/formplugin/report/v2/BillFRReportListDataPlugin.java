/*
 * Builds the bill report's rows by joining every bill to its voucher relation and voucher, then
 * narrowing the joined set with the conditions FilterUtils.setOtherParam stored on the query
 * parameter. The three source queries carry no conditions, so all filtering runs in memory on the
 * joined data set. Helpers derive their column lists from one bill column array, which keeps the
 * source query, the join selects and the final projection in step.
 */
package kd.eafc.fr.formplugin.report.v2;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;
import kd.eafc.fr.formplugin.report.util.FilterUtils;

import org.apache.commons.lang3.StringUtils;

public class BillFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object preparePrivateColumnsResult) throws Throwable {
        // The value returned by the parent query is not used.
        super.query(queryParam, preparePrivateColumnsResult);
        DataSet billDataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill", getSelectBillColumn(), new QFilter[0]);
        DataSet relationDataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bill", getRelationColumn(), new QFilter[0]);
        DataSet voucherDataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", getVoucherClumn(), new QFilter[0]);

        // Left joins keep bills without a relation or voucher, with empty voucher columns, and a
        // bill linked to several vouchers appears once per link.
        DataSet finalDataSet = billDataSet.join(relationDataSet, JoinType.LEFT).on("bill_uuid", "bill_uuid")
                .select(getBillColumn(), new String[]{"bill_uuid", "voucher_uuid"})
                .finish()
                .join(voucherDataSet, JoinType.LEFT).on("voucher_uuid", "voucher_uuid")
                .select(getBillAndUuidColumn(), new String[]{"eafc_voucher_type", "eafc_vouchernum",
                        "(eafc_voucher_type + eafc_vouchernum) as eafc_vnamenum"})
                .finish();

        List<Object> billQf = FilterUtils.getOtherParam(queryParam);
        if (billQf != null && billQf.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> param = Maps.newHashMap();
            int index = 0;
            for (Object qFilter : billQf) {
                if (qFilter instanceof QFilter) {
                    QFilter qf = (QFilter) qFilter;
                    String key = qf.getProperty();
                    // 期间条件以参数形式传入
                    if (StringUtils.contains(key, "eafc_period")) {
                        Date value = (Date) qf.getValue();
                        String cp = qf.getCP();
                        String replaceValue = "eafc_period" + (index++);
                        param.put(replaceValue, value);
                        sb.append(key);
                        sb.append(" ");
                        sb.append(cp);
                        sb.append(" ");
                        sb.append(replaceValue);
                        sb.append(" AND ");
                        continue;
                    }
                }
                sb.append(qFilter.toString());
                sb.append(" AND ");
            }
            // Removes the trailing AND but keeps one space, e.g. "a >= p AND b <= q AND " becomes
            // "a >= p AND b <= q ".
            sb = sb.delete(sb.length() - 4, sb.length());
            finalDataSet = finalDataSet.filter(sb.toString(), param);
        }
        String billSelect = StringUtils.join(getBillColumn(), ",");
        String voucherSelect = "eafc_vnamenum";
        String uuid = "bill_uuid,voucher_uuid";
        // Output columns are the bill columns, the combined voucher type and number, and both
        // uuids.
        finalDataSet = finalDataSet.select(billSelect + "," + voucherSelect + "," + uuid);
        return finalDataSet;
    }

    private String getRelationColumn() {
        // The aliases line up with the join keys: eafc_bill_no meets the bill's eafc_uniqueid, and
        // eafc_voucher_no meets the voucher's eafc_uniqueid.
        return "eafc_voucher_no as voucher_uuid,eafc_bill_no as bill_uuid";
    }

    private String getVoucherClumn() {
        return "eafc_uniqueid as voucher_uuid,eafc_voucher_type,eafc_vouchernum";
    }

    /**
     * Left-side columns for the voucher join; voucher_uuid has to stay for the join key.
     */
    private String[] getBillAndUuidColumn() {
        List<String> columns = Arrays.stream(getBillColumn()).collect(Collectors.toList());
        columns.add("bill_uuid");
        columns.add("voucher_uuid");
        return columns.toArray(new String[0]);
    }

    private String getSelectBillColumn() {
        String result = StringUtils.join(getBillColumn(), ",");
        return result + "," + "eafc_uniqueid" + " as bill_uuid";
    }

    /**
     * Returns a new array on each call; changing it alters the source query, both join selects and
     * the output together.
     */
    private String[] getBillColumn() {
        return new String[]{"eafc_period", "eafc_billname", "eafc_billno",
                "eafc_voucherorgname", "org", "eafc_book_type", "eafc_amount",
                "eafc_creater", "eafc_archivenum", "eafc_register",
                "eafc_register_time"};
    }

}
