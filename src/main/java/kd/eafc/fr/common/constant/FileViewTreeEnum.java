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
    CUSBUS("18", "自定义业务", "eafc_base_bill");

    /**
     * 档案实体对应的封面类型, 按顺序匹配
     */
    private static final FileViewTreeEnum[] COVERS = {VOUCHER_COVER, BILL_COVER, ROOT_INVOICE, ROOT_BANK, ASSETSCARD, LEDGE};

    private final String type;
    private final String name;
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
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 档案实体对应的封面类型; 其他档案实体按附件(OTHER)展示
     */
    public static FileViewTreeEnum getByTableName(String formId) {
        for (FileViewTreeEnum cover : COVERS) {
            if (cover.tableName.equals(formId)) {
                return cover;
            }
        }
        return OTHER;
    }

    /**
     * 名称对应的枚举, 没有时返回 null
     */
    public static FileViewTreeEnum getByName(String name) {
        for (FileViewTreeEnum value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
