/*
 * Plain holder for one business type row: its number and name, the entity that holds its records,
 * whether it relates to vouchers, and related type codes. Every field is mutable and starts unset.
 * relationBusNums stays null unless a loader sets it, so readers must handle null.
 */
package kd.eafc.common.dto.category;

import java.util.List;

/**
 * 档案业务类型(eafc_business_type)
 */
public class BusinessTypeDto {

    /**
     * 档案实体(eafc_billid)
     */
    private String formId;

    private String number;

    private String name;

    /**
     * 是否关联凭证
     */
    private boolean relVoucher;

    /**
     * 关联的业务类型编码(凭证类型下为关联凭证的自定义业务类型)
     */
    private List<String> relationBusNums;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRelVoucher() {
        return relVoucher;
    }

    public void setRelVoucher(boolean relVoucher) {
        this.relVoucher = relVoucher;
    }

    public List<String> getRelationBusNums() {
        return relationBusNums;
    }

    public void setRelationBusNums(List<String> relationBusNums) {
        this.relationBusNums = relationBusNums;
    }
}
