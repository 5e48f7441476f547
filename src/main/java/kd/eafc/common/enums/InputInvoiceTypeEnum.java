package kd.eafc.common.enums;

/**
 * 进项发票类型, 编码与发票类型编号一致
 */
public enum InputInvoiceTypeEnum {
    OTHER_INVOICE(0L, "其他发票"),
    ELECTRIC_ORDINARY(26L, "数电票(普通发票)"),
    ELECTRIC_SPECIAL(27L, "数电票(增值税专用发票)"),
    AIR_ELE_INVOICE(28L, "数电票(航空运输电子客票行程单)"),
    RAILWAY_ELE_INVOICE(29L, "数电票(铁路电子客票)");

    private final Long code;
    private final String name;

    InputInvoiceTypeEnum(Long code, String name) {
        this.code = code;
        this.name = name;
    }

    public Long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
