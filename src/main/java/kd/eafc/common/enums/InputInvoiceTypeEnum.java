/*
 * Invoice type codes held as Long; InvoiceCollectField relies on 26 to 29 being contiguous for its
 * range check.
 */
package kd.eafc.common.enums;

/**
 * 进项发票类型: 0 其他, 26 数电普票, 27 数电专票, 28 航空电子客票, 29 铁路电子客票(编码与发票类型编号一致)
 */
public enum InputInvoiceTypeEnum {
    OTHER_INVOICE(0L),
    ELECTRIC_ORDINARY(26L),
    ELECTRIC_SPECIAL(27L),
    AIR_ELE_INVOICE(28L),
    RAILWAY_ELE_INVOICE(29L);

    private final Long code;

    InputInvoiceTypeEnum(Long code) {
        this.code = code;
    }

    public Long getCode() {
        return code;
    }
}
