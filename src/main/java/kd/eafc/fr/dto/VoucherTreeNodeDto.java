package kd.eafc.fr.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 批量调阅树节点数据; 树序列化为 json 后再读回时 data 为 Map, 用 parse 还原
 */
public class VoucherTreeNodeDto {

    private Object pkId;

    /**
     * 文件状态: 1 电子, 2 纸质
     */
    private String entityStatus;

    /**
     * 发票类型 id
     */
    private String invoiceType;

    public VoucherTreeNodeDto() {
    }

    /**
     * @param pkId   档案或文件分录 id
     * @param parent 调用方均传 null, 不保存
     * @param source 节点来源(生成节点的方法), 不保存
     */
    public VoucherTreeNodeDto(Object pkId, Object parent, String source) {
        this.pkId = pkId;
    }

    /**
     * 节点数据转为 dto: null, dto, Map/JSONObject 或 json 字符串
     */
    public static VoucherTreeNodeDto parse(Object data) {
        if (data == null) {
            return null;
        }
        if (data instanceof VoucherTreeNodeDto) {
            return (VoucherTreeNodeDto) data;
        }
        if (data instanceof String) {
            return JSON.parseObject((String) data, VoucherTreeNodeDto.class);
        }
        if (data instanceof Map) {
            return new JSONObject((Map<String, Object>) data).toJavaObject(VoucherTreeNodeDto.class);
        }
        return JSON.parseObject(JSON.toJSONString(data), VoucherTreeNodeDto.class);
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getEntityStatus() {
        return entityStatus;
    }

    public void setEntityStatus(String entityStatus) {
        this.entityStatus = entityStatus;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }
}
