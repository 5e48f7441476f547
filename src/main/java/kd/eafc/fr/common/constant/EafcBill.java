/*
 * Collects the string keys of the fields of one bill entity, so code that reads or writes its
 * records can name each field by a constant instead of a literal. Each value is its constant's
 * name in lower case; for example, EAFC_BOX_NO holds eafc_box_no. No two constants share a value.
 * Every value except id and org carries the eafc_ prefix. These static final Strings are set from
 * literals, so Java copies their values into the classes that read them at compile time. A changed
 * value therefore takes effect there only after those classes are recompiled.
 */
package kd.eafc.fr.common.constant;

/**
 * The class declares only public static final String constants, with no methods or instance
 * fields, so callers read the keys through the class name and never need an instance.
 * EAFC_DATA_STAUTS is spelled stauts in both its name and its value, so any literal used in its
 * place must keep that spelling to equal it. A new field gets a constant named by upper-casing its
 * key, which keeps the lower-case rule intact.
 */
public class EafcBill {

    //---------------------------------------------------------------------------------------------------------
    //单据字段
    //---------------------------------------------------------------------------------------------------------

    /**
     * 数据包id
     */
    public static final String ID = "id";

    /**
     * 归属组织
     */
    public static final String ORG = "org";

    /**
     * 批次号
     */
    public static final String EAFC_BATCHNUM = "eafc_batchnum";

    /**
     * 档案编号
     */
    public static final String EAFC_ARCHIVENUM = "eafc_archivenum";

    /**
     * 库存状态
     */
    public static final String EAFC_STOCK_STATUS = "eafc_stock_status";

    /**
     * 数据状态
     */
    public static final String EAFC_DATA_STAUTS = "eafc_data_stauts";

    /**
     * 检索到期点
     */
    public static final String EAFC_FEXPIRE_TIME = "eafc_fexpire_time";

    /**
     * 移交时间
     */
    public static final String EAFC_TRANSFER_TIME = "eafc_transfer_time";

    /**
     * 流转状态
     */
    public static final String EAFC_TRANSFER_STATUS = "eafc_transfer_status";

    /**
     * 数据实体状态
     */
    public static final String EAFC_ENTITY_STATUS = "eafc_entity_status";

    /**
     * 来源系统
     */
    public static final String EAFC_SOURCE_SYSTEM = "eafc_source_system";

    /**
     * 唯一识别
     */
    public static final String EAFC_UNIQUEID = "eafc_uniqueid";

    /**
     * 账簿类型
     */
    public static final String EAFC_BOOK_TYPE = "eafc_book_type";

    /**
     * 归档人
     */
    public static final String EAFC_ARCHIVE_USER = "eafc_archive_user";

    /**
     * 分录归档文件
     */
    public static final String EAFC_ENTRYFILE = "eafc_entryfile";

    /**
     * 归档文件信息
     */
    public static final String EAFC_BASEDATAFIELD = "eafc_basedatafield";

    /**
     * 检验状态
     */
    public static final String EAFC_CHECK_STATUS = "eafc_check_status";

    /**
     * 档案代码
     */
    public static final String EAFC_FILE_CODE = "eafc_file_code";

    /**
     * 档案题名
     */
    public static final String EAFC_FILE_SIGN = "eafc_file_sign";

    /**
     * 期间
     */
    public static final String EAFC_PERIOD = "eafc_period";

    /**
     * 归档时间
     */
    public static final String EAFC_ARCHIVE_TIME = "eafc_archive_time";

    /**
     * 更新时间
     */
    public static final String EAFC_UPDATE_TIME = "eafc_update_time";

    /**
     * 业务类型
     */
    public static final String EAFC_BUSINESS = "eafc_business";

    /**
     * 卷号
     */
    public static final String EAFC_VOLUME = "eafc_volume";

    /**
     * 加密类型
     */
    public static final String EAFC_ENCRYPT_TYPE = "eafc_encrypt_type";

    /**
     * 归档方式
     */
    public static final String EAFC_FILE_WAY = "eafc_file_way";

    /**
     * 文件件数
     */
    public static final String EAFC_FILECOUNT = "eafc_filecount";

    /**
     * 页数
     */
    public static final String EAFC_PAGECOUNT = "eafc_pagecount";

    /**
     * 盒号
     */
    public static final String EAFC_BOX_NO = "eafc_box_no";

    /**
     * 责任人
     */
    public static final String EAFC_DUTY_USER = "eafc_duty_user";

    /**
     * 借阅情况
     */
    public static final String EAFC_OPEN_LOG = "eafc_open_log";

    /**
     * 备注
     */
    public static final String EAFC_DESC = "eafc_desc";

    /**
     * 保管期限
     */
    public static final String EAFC_STORAGE_PERIOD = "eafc_storage_period";

    /**
     * 登记日期
     */
    public static final String EAFC_REGISTER_TIME = "eafc_register_time";

    /**
     * 登记人
     */
    public static final String EAFC_REGISTER = "eafc_register";

    /**
     * 关联单据
     */
    public static final String EAFC_RELATION = "eafc_relation";

    /**
     * 关联单号
     */
    public static final String EAFC_VOLUME_RELATIONID = "eafc_volume_relationid";

    /**
     * 单据编号
     */
    public static final String EAFC_BILLNO = "eafc_billno";

    /**
     * 单据名称
     */
    public static final String EAFC_BILLNAME = "eafc_billname";

    /**
     * 扫描单据号
     */
    public static final String EAFC_SCANBILLNO = "eafc_scanbillno";

    /**
     * 金额
     */
    public static final String EAFC_AMOUNT = "eafc_amount";

    /**
     * 凭证组织编码
     */
    public static final String EAFC_VOUCHERORGNUMBER = "eafc_voucherorgnumber";

    /**
     * 凭证组织名称
     */
    public static final String EAFC_VOUCHERORGNAME = "eafc_voucherorgname";

    /**
     * 制单人
     */
    public static final String EAFC_CREATER = "eafc_creater";

    /**
     * 结算方式
     */
    public static final String EAFC_SETTLEMENTNO = "eafc_settlementno";

    /**
     * 单据日期
     */
    public static final String EAFC_BILLTIME = "eafc_billtime";

}
