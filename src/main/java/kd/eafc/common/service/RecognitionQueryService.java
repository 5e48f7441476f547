/*
 * Reads an invoice record by id and flattens its header fields into a JSON object keyed by field
 * name.
 */
package kd.eafc.common.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票识别信息查询
 */
public class RecognitionQueryService {

    /**
     * 发票的识别数据：发票表头各字段（引用字段取其 id，如 invoice_type），发票不存在时为 null
     */
    public JSONObject queryInvoiceById(Long invoiceId) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "eafc_invoice");
        if (invoice == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (IDataEntityProperty property : invoice.getDataEntityType().getProperties()) {
            // Entry properties, the child tables, are skipped, so only header fields reach the
            // result.
            if (property instanceof EntryProp) {
                continue;
            }
            Object value = invoice.get(property.getName());
            // A reference field is stored as its primary key rather than the nested object, which
            // keeps every value in the JSON flat.
            json.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return json;
    }
}
