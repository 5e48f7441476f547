/*
 * Carries the request for opening a detail view of archived bills: a business type code, the list
 * of bill ids, optional context fields and three nullable permission flags.
 * DetailViewApiService.accessUrlByBillIds reads the type, the ids and the flags to build its query
 * and the cached view settings.
 */
package kd.eafc.fr.openapi.v2.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class DetailViewByBillIdReqModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Code "99" selects invoices. Other codes are looked up in DetailViewApiService's
     * type-to-entity table, and a code not in that table is compared with the business number
     * instead.
     */
    @ApiParam(value = "参数类型:14 半年报 17 银行存款日记账  3 单据 20 银行对账单 99 发票 7 固定资产卡片 13 银行回单 11 季报 9 明细账 12 年报 1 凭证  16 税务资料 18 现金日记账 10 月报 19 银行存款余额调节表 8 总账"
            , required = true, example = "PZ")
    private String businessType;

    /**
     * Each id is matched against the eafc_uniqueid field of the target form, not against primary
     * keys.
     */
    @ApiParam(value = "在线接收单据ids",required = true )
    private List<String> billIds;


    @ApiParam(value = "来源系统 录入可避免id重复" ,example = "苍穹")
    private String sourceSystem;

    @ApiParam("归档组织编码")
    private String accountBookNo;

    @ApiParam("机构问题编码")
    private String institutionIssuesNo;

    @ApiParam("期间 yyyy-MM  例如 2020-01")
    private String period;

    /**
     * The three flags are Boolean objects rather than booleans, so an unset value stays null and
     * is passed on unchanged into the cached view settings.
     */
    @ApiParam("是否允许联查(权限控制)")
    private Boolean isAllowAssociativeQuery;

    @ApiParam("是否可见导出，不填的情况下默认以用户角色权限来控制(权限控制)")
    private Boolean isAllowExport;

    @ApiParam("是否可见打印，不填的情况下默认以用户角色权限来控制(权限控制)")
    private Boolean isAllowPrint;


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

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    public String getAccountBookNo() {
        return accountBookNo;
    }

    public void setAccountBookNo(String accountBookNo) {
        this.accountBookNo = accountBookNo;
    }

    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public void setInstitutionIssuesNo(String institutionIssuesNo) {
        this.institutionIssuesNo = institutionIssuesNo;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }


    /**
     * Returns the raw Boolean, which may be null, so callers must not unbox it without a null
     * check.
     */
    public Boolean isAllowAssociativeQuery() {
        return isAllowAssociativeQuery;
    }

    public void setAllowAssociativeQuery(Boolean allowAssociativeQuery) {
        isAllowAssociativeQuery = allowAssociativeQuery;
    }

    public Boolean isAllowExport() {
        return isAllowExport;
    }

    public void setAllowExport(Boolean allowExport) {
        isAllowExport = allowExport;
    }

    public Boolean isAllowPrint() {
        return isAllowPrint;
    }

    public void setAllowPrint(Boolean allowPrint) {
        isAllowPrint = allowPrint;
    }
}
