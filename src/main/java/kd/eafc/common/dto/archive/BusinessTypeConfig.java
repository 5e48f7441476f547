/*
 * Reads archive business types from eafc_business_type into BusinessTypeDto objects. The static
 * lookup queries on every call, while an instance memoises lookups per code in businessMap. For
 * the voucher type PZ, the lookup also collects the codes of every type flagged fpy_rel_voucher,
 * and getCustomBusNumList returns them.
 */
package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * 档案业务类型查询; 自定义业务类型以 fpy_rel_voucher 标记关联凭证
 */
public class BusinessTypeConfig {

    private static final String ENTITY = "eafc_business_type";

    private static final String FIELDS = "number,name,eafc_billid,fpy_rel_voucher";

    private static final String VOUCHER_NUM = "PZ";

    private final Map<String, BusinessTypeDto> businessMap = new HashMap<>();

    /**
     * 按编码查询业务类型, 没有时返回 null
     */
    public static BusinessTypeDto getBusinessObjCacheByBusNum(String busNum) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter("number", "=", busNum).toArray());
        if (row == null) {
            return null;
        }
        BusinessTypeDto dto = new BusinessTypeDto();
        dto.setNumber(row.getString("number"));
        dto.setName(row.getString("name"));
        dto.setFormId(row.getString("eafc_billid"));
        dto.setRelVoucher(row.getBoolean("fpy_rel_voucher"));
        // Only the voucher type carries the list of related custom types; for every other type it
        // stays null.
        if (VOUCHER_NUM.equals(busNum)) {
            dto.setRelationBusNums(getRelVoucherBusNums());
        }
        return dto;
    }

    private static List<String> getRelVoucherBusNums() {
        List<String> nums = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number", new QFilter("fpy_rel_voucher", "=", true).toArray())) {
            nums.add(row.getString("number"));
        }
        return nums;
    }

    public BusinessTypeDto getBusinessObjByBusNum(String busNum) {
        // computeIfAbsent stores nothing when the lookup returns null, so an unknown code is
        // queried again on each call.
        return businessMap.computeIfAbsent(busNum, BusinessTypeConfig::getBusinessObjCacheByBusNum);
    }

    /**
     * 挂在凭证下的自定义业务类型编码
     */
    public List<String> getCustomBusNumList() {
        BusinessTypeDto voucherType = getBusinessObjByBusNum(VOUCHER_NUM);
        if (voucherType == null || voucherType.getRelationBusNums() == null) {
            return new ArrayList<>();
        }
        // Returns a copy, so callers can change the list without touching the memoised dto.
        return new ArrayList<>(voucherType.getRelationBusNums());
    }
}
