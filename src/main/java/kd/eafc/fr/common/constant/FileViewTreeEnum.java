/*
 * Maps each node type of the batch-viewing tree to a code string, a display name used as the group
 * title, and the entity that holds its records. getEnumByType and getByName scan every constant
 * and give null when nothing matches. getByTableName scans only the cover types in COVERS and
 * falls back to CUSBUS. Several constants share one entity (eafc_invoice, eafc_bank_receipt,
 * eafc_base_bill), so a lookup by entity cannot tell them apart and can return only what COVERS
 * lists.
 */
package kd.eafc.fr.common.constant;

/**
 * 批量调阅树节点类型: 类型值(写入节点 type 和下拉字段), 名称(分组节点标题), 对应实体
 */
public enum FileViewTreeEnum {
    VOUCHER_COVER("1", "凭证-封面", "eafc_voucher"),
    BILL_COVER("2", "单据-封面", "eafc_bill"),
    VOUCHER_INVOICE("3", "凭证-发票", "eafc_invoice"),
    BILL_INVOICE("4", "单据-发票", "eafc_invoice"),
    ROOT_INVOICE("5", "发票", "eafc_invoice"),
    VOUCHER_BANK("6", "凭证-回单", "eafc_bank_receipt"),
    ROOT_BANK("7", "银行回单", "eafc_bank_receipt"),
    BILL_BANK("8", "单据-回单", "eafc_bank_receipt"),
    VOUCHER_IMAGE("9", "凭证-影像", "eafc_base_bill"),
    BILL_Image("10", "单据-影像", "eafc_base_bill"),
    VOUCHER_OTHER("11", "凭证-附件", "eafc_base_bill"),
    BILL_OTHER("12", "单据-附件", "eafc_base_bill"),
    OTHER("13", "附件", "eafc_base_bill"),
    ASSETSCARD("14", "固定资产卡片", "eafc_assetscard"),
    ASSETSCARD_OTHER("15", "固定资产卡片-附件", "eafc_base_bill"),
    LEDGE("16", "总账", "eafc_ledger"),
    VOUCHER_CUSBUS("17", "凭证-自定义业务", "eafc_base_bill"),
    CUSBUS("18", "自定义业务", "eafc_base_bill"),
    SUBLEDGER("19", "明细账", "eafc_subledger"),
    JOURNAL_CASH("20", "现金日记账", "eafc_journal_cash"),
    JOURNAL_DEPOSIT("21", "银行存款日记账", "eafc_journal_deposit"),
    TAX_DECLARATION("22", "税务资料", "eafc_tax_declaration"),
    ASSETSCARD_LIST("23", "固定资产清单", "fpy_assetscard_list"),
    DELIVER_LIST("24", "会计档案移交清册", "fpy_deliver_list"),
    DESTROY_LIST("25", "会计档案销毁清册", "fpy_destroy_list"),
    ARCHIVED_LIST("26", "会计档案保管清册", "fpy_archived_list"),
    REPORT_MONTH("27", "月报", "eafc_report_month"),
    REPORT_QUARTER("28", "季报", "eafc_report_quarter"),
    REPORT_HALF_YEAR("29", "半年报", "eafc_report_half_year"),
    REPORT_YEAR("30", "年报", "eafc_report_year"),
    BANK_RECONCILIATION("31", "银行存款余额调节表", "eafc_bank_reconciliatio");

    /**
     * 档案实体对应的封面类型, 按顺序匹配
     */
    private static final FileViewTreeEnum[] COVERS = {VOUCHER_COVER, BILL_COVER, ROOT_INVOICE, ROOT_BANK, ASSETSCARD, LEDGE,
        SUBLEDGER, JOURNAL_CASH, JOURNAL_DEPOSIT, TAX_DECLARATION, ASSETSCARD_LIST, DELIVER_LIST, DESTROY_LIST, ARCHIVED_LIST,
        REPORT_MONTH, REPORT_QUARTER, REPORT_HALF_YEAR, REPORT_YEAR, BANK_RECONCILIATION};

    /**
     * Code string, distinct for each constant ("1" to "31"); it is the key that getEnumByType
     * matches exactly.
     */
    private final String type;
    private final String name;
    /**
     * Entity of the node's records; not unique, so a lookup by entity relies on the order of
     * COVERS.
     */
    private final String tableName;

    FileViewTreeEnum(String type, String name, String tableName) {
        this.type = type;
        this.name = name;
        this.tableName = tableName;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * 类型值对应的枚举, 没有时返回 null
     */
    public static FileViewTreeEnum getEnumByType(String type) {
        for (FileViewTreeEnum value : values()) {
            // The constant's own type is called, so a null argument matches nothing and yields
            // null instead of throwing.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 档案实体对应的封面类型; 其他档案实体(自定义业务类型)按自定义业务(CUSBUS)展示
     */
    public static FileViewTreeEnum getByTableName(String formId) {
        // Example: "eafc_invoice" stops at ROOT_INVOICE, so VOUCHER_INVOICE and BILL_INVOICE never
        // come back from here; "eafc_base_bill" is in no cover and falls through to CUSBUS, as
        // does a null formId.
        for (FileViewTreeEnum cover : COVERS) {
            if (cover.tableName.equals(formId)) {
                return cover;
            }
        }
        return CUSBUS;
    }

    /**
     * 名称对应的枚举, 没有时返回 null
     */
    public static FileViewTreeEnum getByName(String name) {
        for (FileViewTreeEnum value : values()) {
            // Names are distinct, so the first match is the only one; a null name gives null.
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
