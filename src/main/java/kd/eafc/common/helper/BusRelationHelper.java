/*
 * Builds an ArcCollectionDataDto from a list of ids, checking that each id exists and sorting it
 * into the bill or voucher list by business type. The result holds ids only until loadData is
 * called on it.
 */
package kd.eafc.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;

/**
 * 档案及其关联数据; 数据由 ArcCollectionDataDto.loadData 加载
 */
public class BusRelationHelper {

    /**
     * 批量调阅
     */
    public static ArcCollectionDataDto getArcCollectionDataBatchView(List<Long> ids, String busNum, boolean option1,
            boolean option2) {
        return getArcCollectionData(ids, busNum, option1, option2);
    }

    /**
     * ids 为 eafc_base_bill 的 id(busNum 为 FP 时为 eafc_invoice 的 id); DY 放入单据列表, 其他放入凭证列表;
     * 不存在的 id 不放入
     */
    public static ArcCollectionDataDto getArcCollectionData(List<Long> ids, String busNum, boolean option1,
            boolean option2) {
        ArcCollectionDataDto dataDto = new ArcCollectionDataDto(busNum);
        String entity = "FP".equals(busNum) ? "eafc_invoice" : "eafc_base_bill";
        for (Long id : ids) {
            // One existence query per id; ids with no row are dropped, while a repeated id is
            // added twice because lists keep duplicates.
            if (!QueryServiceHelper.exists(entity, new QFilter("id", "=", id).toArray())) {
                continue;
            }
            // Matched ignoring case, so dy also gives bills; every other code, FP included, goes
            // to the voucher list.
            if ("DY".equalsIgnoreCase(busNum)) {
                dataDto.getBillDtoList().add(new ArcBillDto(id));
            } else {
                dataDto.getVoucherDtoList().add(new ArcVoucherDto(id));
            }
        }
        return dataDto;
    }
}
