package kd.eafc.fr.common.constant;

/**
 *
 * 智能影像档案-回单
 */
public class EafcBankReceipt {

    //---------------------------------------------------------------------------------------------------------
    //单据字段
    //---------------------------------------------------------------------------------------------------------

    /**
     * 数据包id
     */
    public static final String ID = "id";

    /**
     * 单据编号
     */
    public static final String BILLNO = "billno";

    /**
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";

    /**
     * 创建人
     */
    public static final String CREATOR = "creator";

    /**
     * 最后修改人
     */
    public static final String MODIFIER = "modifier";

    /**
     * 审核人
     */
    public static final String AUDITOR = "auditor";

    /**
     * 审核日期
     */
    public static final String AUDITDATE = "auditdate";

    /**
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";

    /**
     * 创建时间
     */
    public static final String CREATETIME = "createtime";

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
    public static final String EAFC_BANK_NO = "eafc_bank_no";

    /**
     * 收款人户名
     */
    public static final String EAFC_PAYEENAME = "eafc_payeename";

    /**
     * 收款人账号
     */
    public static final String EAFC_PAYEEACCOUNT = "eafc_payeeaccount";

    /**
     * 收款人开户行
     */
    public static final String EAFC_PAYEEBANK = "eafc_payeebank";

    /**
     * 付款人户名
     */
    public static final String EAFC_PAYMENTNAME = "eafc_paymentname";

    /**
     * 付款人账号
     */
    public static final String EAFC_PAYMENTACCOUNT = "eafc_paymentaccount";

    /**
     * 付款人开户行
     */
    public static final String EAFC_PAYMENTBANK = "eafc_paymentbank";

    /**
     * 交易日期
     */
    public static final String EAFC_TRADEDATE = "eafc_tradedate";

    /**
     * 交易类型
     */
    public static final String EAFC_TRADETYPE = "eafc_tradetype";

    /**
     * 币 种
     */
    public static final String EAFC_CURRENCYFIELD = "eafc_currencyfield";

    /**
     * 交易金额
     */
    public static final String EAFC_AMOUNT = "eafc_amount";

    /**
     * 摘要
     */
    public static final String EAFC_ABSTRACT = "eafc_abstract";

    /**
     * 交易流水号
     */
    public static final String EAFC_TRADEID = "eafc_tradeid";


    //---------------------------------------------------------------------------------------------------------
    //数据库字段
    //---------------------------------------------------------------------------------------------------------

    /**
     * 创建人id
     */
    public static final String CREATOR_ID = "creator_id";

    /**
     * 最后修改人id
     */
    public static final String MODIFIER_ID = "modifier_id";

    /**
     * 审核人id
     */
    public static final String AUDITOR_ID = "auditor_id";

    /**
     * 归属组织id
     */
    public static final String ORG_ID = "org_id";

    /**
     * 账簿类型id
     */
    public static final String EAFC_BOOK_TYPE_ID = "eafc_book_type_id";

    /**
     * 归档文件信息id
     */
    public static final String EAFC_BASEDATAFIELD_ID = "eafc_basedatafield_id";

    /**
     * 业务类型id
     */
    public static final String EAFC_BUSINESS_ID = "eafc_business_id";

    /**
     * 币 种id
     */
    public static final String EAFC_CURRENCYFIELD_ID = "eafc_currencyfield_id";

}
