package kd.eafc.common.dto.formrep;

import java.util.List;

/**
 * 批量调阅请求参数(缓存)
 */
public class DetailViewDto {

    private String businessType;

    private List<String> billIds;

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public List<String> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<String> billIds) {
        this.billIds = billIds;
    }
}
