/*
 * Custom business archive linked to a voucher; the loader sets its business type code from the
 * loaded record's business number.
 */
package kd.eafc.common.dto.archive;

/**
 * 自定义业务档案
 */
public class ArcCustomBusDto extends ArcBaseDto {
    private static final long serialVersionUID = 1L;

    /**
     * 业务类型编码
     */
    private String businessType;

    public ArcCustomBusDto(Long id) {
        super(id);
    }

    public String getBusinessType() {
        return businessType;
    }

    void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
