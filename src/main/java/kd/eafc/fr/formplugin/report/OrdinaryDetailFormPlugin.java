/*
 * Fills a detail form with one invoice record found by serial number. afterCreateNewData reads
 * "serialNo" and "invoiceType" from the show parameters and maps the type to an entity name
 * through getEntityName. It then loads only the fields this form's own model declares, as listed
 * by getCurrentField. refreshInvoiceInfo copies header values into the model and, for each entry
 * collection, creates matching entry rows and recurses to fill them.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 发票详情查看表单插件
 */
public class OrdinaryDetailFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(OrdinaryDetailFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("eafc_toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();  //获取被单击的控件标识
        switch (key) {
            case "eafc_view":

                Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                String serialNo = (String) params.get("serialNo"); //流水号
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form stays empty unless both parameters are non-blank or the record is not found.
        // That check also means getEntityName never switches on a null type.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String serialNo = (String) params.get("serialNo"); //流水号
        String invoiceType = (String) params.get("invoiceType"); //发票类型
        log.info("【查看详情页面】，发票流水号：{}", serialNo);
        if (StringUtils.isNotBlank(serialNo) && StringUtils.isNotBlank(invoiceType)) {
            QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
            // The select list mirrors this form's own fields, including "entry.field" names for
            // entry columns, so only fields the form can show are loaded.
            String selectFields = StringUtils.join(this.getCurrentField(), ",");
            DynamicObject invoiceInfo = BusinessDataServiceHelper.loadSingle(getEntityName(invoiceType), selectFields, new QFilter[]{serialNoQf});
            if (invoiceInfo != null) {
                // Starts at index 0 for the top-level record. Entry rows get their own indexes in
                // the recursion.
                this.refreshInvoiceInfo(invoiceInfo, 0);
            }
        }
    }

    /**
     * Copies each property that the form also has, matching either its plain name or the owning
     * type's name joined with a dot. The dotted form lines up with getCurrentField's "entry.field"
     * entries when the row type name equals the entry key.
     */
    private void refreshInvoiceInfo(DynamicObject invoiceInfo, int index) {
        List<String> currentField = this.getCurrentField();
        DataEntityPropertyCollection props = invoiceInfo.getDynamicObjectType().getProperties();
        String pName = invoiceInfo.getDataEntityType().getName();
        for (IDataEntityProperty prop : props) {
            String name = prop.getName();
            if (!currentField.contains(name) && !currentField.contains(pName + "." + name)) {
                continue;
            }
            // For an entry property, one new form row is created per loaded row, and loaded row i
            // is written into the returned row indexs[i]. An empty collection creates no rows.
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = invoiceInfo.getDynamicObjectCollection(name);
                if (rows.size() > 0) {
                    int[] indexs = this.getModel().batchCreateNewEntryRow(name, rows.size());
                    for (int i = 0; i < rows.size(); i++) {
                        refreshInvoiceInfo(rows.get(i), indexs[i]);
                    }
                }
            } else {
                // Plain values are set at the given row index, so header fields use 0 and entry
                // fields use their new row.
                this.getModel().setValue(name, invoiceInfo.get(name), index);
            }
        }
    }

    /**
     * Lists every top-level property name of the form model. Each entry also adds "entry.column"
     * names for its row columns, skipping "id" and "seq".
     */
    private List<String> getCurrentField() {
        ArrayList<String> result = Lists.newArrayList();
        DataEntityPropertyCollection props = this.getModel().getDataEntity(true).getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : props) {
            String name = prop.getName();
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection rowProps = getModel().getDataEntity(true).getDynamicObjectCollection(name).getDynamicObjectType().getProperties();
                for (IDataEntityProperty rowProp : rowProps) {
                    String rowName = rowProp.getName();
                    if (StringUtils.equals("id", rowName) || StringUtils.equals("seq", rowName))
                        continue;
                    result.add(name + "." + rowName);
                }
            }
            // The entry's own name is added too, so refreshInvoiceInfo can match and descend into
            // it.
            result.add(name);
        }
        return result;
    }

    /**
     * Several type codes can share one entity.
     */
    private String getEntityName(String invoiceType) {
        String entityName;
        //发票类型
        switch (invoiceType) {
            case "1":
            case "3":
            case "5":
                entityName = "eafc_inv_ordinary";// 增值税普通发票
                break;
            case "2":
            case "4":
                entityName = "eafc_inv_special";// 增值税专用发票
                break;
            case "26":
            case "27":
                entityName = "eafc_inv_electric";// 电子发票
                break;
            case "15":
                entityName = "eafc_inv_toll";// 通行费电子普票
                break;
            case "7":
            case "23":
            case "17":
                entityName = "eafc_inv_general";// 通用发票
                break;
            case "12":
                entityName = "eafc_inv_motor";// 机动车销售统一发票
                break;
            case "13":
                entityName = "eafc_inv_usedcar";// 二手车销售统一发票
                break;
            case "9":
                entityName = "eafc_inv_train";// 电子发票（铁路电子客票）
                break;
            case "10":
                entityName = "eafc_inv_air";// 电子发票（航空运输电子客票行程单）
                break;
            case "16":
            case "20":
                entityName = "eafc_inv_transport";// 运输发票
                break;
            case "8":
                entityName = "eafc_inv_taxi";// 出租车发票
                break;
            case "14":
                entityName = "eafc_inv_quota";// 定额发票
                break;
            case "19":
                entityName = "eafc_inv_tax_proof";// 完税凭证
                break;
            case "21":
                entityName = "eafc_inv_custom";// 海关进口增值税专用缴款书
                break;
            case "24":
                entityName = "eafc_inv_train_refund";// 电子发票（铁路电子客票）-退票
                break;
            case "25":
                entityName = "eafc_inv_financial";// 财政电子票据
                break;
            // Any code not listed falls back to "eafc_inv_other".
            default:
                entityName = "eafc_inv_other";// 其他发票
        }
        return entityName;
    }

}
