package kd.eafc.fr.common.constant;

/**
 *
 * 智能影像档案-下载任务
 *
 */
public class EafcDownloadMag {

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
     * 任务状态
     */
    public static final String EAFC_TASKSTATUS = "eafc_taskstatus";

    /**
     * 县档状态
     */
    public static final String EAFC_DES_STATUS = "eafc_des_status";

    /**
     * 操作时间
     */
    public static final String EAFC_OPERATION_TIME = "eafc_operation_time";

    /**
     * 操作人
     */
    public static final String EAFC_OPT_USER = "eafc_opt_user";

    /**
     * 对方组织
     */
    public static final String EAFC_AFFIORG = "eafc_affiorg";

    /**
     * 账簿类型
     */
    public static final String EAFC_BOOKTYPE = "eafc_booktype";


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
     * 操作人id
     */
    public static final String EAFC_OPT_USER_ID = "eafc_opt_user_id";

    /**
     * 对方组织id
     */
    public static final String EAFC_AFFIORG_ID = "eafc_affiorg_id";

}
