/*
 * Holds one batch viewing request as it is kept in cache: a business type, the bill ids to open,
 * and three optional switches for export, print and associative query. There is no logic beyond
 * plain getters and setters, and none of them checks its input.
 */
package kd.eafc.common.dto.formrep;

import java.util.List;

/**
 * 批量调阅请求参数(缓存)
 */
public class DetailViewDto {

    private String businessType;

    /**
     * The setter stores the caller's list reference as is, so later changes to that list show
     * through this object.
     */
    private List<String> billIds;

    /**
     * 是否允许导出/打印/联查, 为空时以用户角色权限控制
     */
    private Boolean allowExport;

    private Boolean allowPrint;

    private Boolean allowAssociativeQuery;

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

    public Boolean getAllowExport() {
        return allowExport;
    }

    public void setAllowExport(Boolean allowExport) {
        this.allowExport = allowExport;
    }

    public Boolean getAllowPrint() {
        return allowPrint;
    }

    public void setAllowPrint(Boolean allowPrint) {
        this.allowPrint = allowPrint;
    }

    public Boolean getAllowAssociativeQuery() {
        return allowAssociativeQuery;
    }

    public void setAllowAssociativeQuery(Boolean allowAssociativeQuery) {
        this.allowAssociativeQuery = allowAssociativeQuery;
    }
}
