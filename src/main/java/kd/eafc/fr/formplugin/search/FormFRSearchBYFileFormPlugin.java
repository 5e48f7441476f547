/*
 * Previews one archived file in a custom control on this form. afterCreateNewData finds the source
 * from one of three launch parameters, in this order: a bill id, a bill uuid, or a raw file path.
 * For a bill it queries the linked business bill's entry file. If the global unified-access switch
 * is 1 it uses the document file field, otherwise it uses the file URL. showFile(String) may swap
 * the URL for a watermarked copy; showUrlFile then works out the file type and preview entry, and
 * showFile(List, String) chooses a display mode and sends the JSON to the control.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.service.impl.WaterCallRecordServiceImpl;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.fr.formplugin.report.OrdinaryDetailFormPlugin;

import org.apache.commons.lang.StringUtils;

public class FormFRSearchBYFileFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(OrdinaryDetailFormPlugin.class);

    /**
     * 文件预览，通过单据id、uuid或文件路径找到url
     * @param event 事件
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        // 找到url路径，回显到附件组件中
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object baseBillId = formShowParameter.getCustomParam("rowId");
        Object baseBillUuid = formShowParameter.getCustomParam("uuid");
        String file = (String)formShowParameter.getCustomParam("file");
        log.info("【单文件查看】，baseBillId：{}，baseBillUuid：{}，file：{}", baseBillId, baseBillUuid, file);
        DynamicObject baseBill = null;
        DynamicObject bussinessBill;
        String selectField = "eafc_business,eafc_uniqueid";
        if (null != baseBillId) {
            baseBill = BusinessDataServiceHelper.loadSingle(baseBillId, "eafc_base_bill", selectField);
        } else if (null != baseBillUuid) {
            QFilter uuidQf = new QFilter("eafc_uniqueid", "=", baseBillUuid);
            baseBill = BusinessDataServiceHelper.loadSingle("eafc_base_bill", selectField, new QFilter[]{uuidQf});
            // The id is taken from the bill found by uuid so the id filter below works on both
            // paths.
            baseBillId = baseBill.getPkValue();
        } else if (StringUtils.isNotBlank(file)) {
            // A raw path skips the bill lookup and the unified-access switch altogether.
            this.showFile(file);
            return;
        } else {
            this.getView().showTipNotification("传输数据有误");
            return;
        }
        // The business type's eafc_billid names the entity to query, and the query uses the base
        // bill's id, so it expects the business bill to share that id.
        String bussinessEntity = baseBill.getString("eafc_business.eafc_billid");
        QFilter[] qFilter = {new QFilter("id", "=", Long.valueOf(baseBillId.toString()))};
        bussinessBill = QueryServiceHelper.queryOne(bussinessEntity, "eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd", qFilter);
        // 判断是否使用了统一接入
        if (StringUtils.equals(this.getUnifiedAccessSwitch(), "1")) {
            this.showUnifiedAccessFile(bussinessBill.getString("eafc_entryfile.eafc_doc_filefd"));
        } else {
            if (StringUtils.isNotBlank(bussinessBill.getString("eafc_entryfile.eafc_fileurl"))) {
                this.showFile(bussinessBill.getString("eafc_entryfile.eafc_fileurl"));
            } else  {
                this.getView().showErrorNotification("查看文件异常。");
            }
        }
    }

    /**
     * 文件预览
     * @param url
     */
    private void showFile(String url) {
        WaterCallRecordServiceImpl waterCallRecordService = new WaterCallRecordServiceImpl();
        RequestContext.get();
        WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
        Long waterMarkUserId = (Long) this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
        if (null != waterMarkUserId && waterMarkUserId != 0 && waterMark != null) {
            String waterMarkRemark = (String) this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
            Map<String, String> waterRelMap = waterCallRecordService.getFileByDbCache(waterMarkUserId, waterMarkRemark, JSON.toJSONString(waterMark), Arrays.asList(new String[]{url}));
            if (!waterRelMap.isEmpty()) {
                url = waterRelMap.values().stream().findFirst().get();
            }
        }
        this.showUrlFile(url);
    }

    /**
     * 统一接入后，不用再从附件组件找了
     * @param url
     */
    private void showUnifiedAccessFile(String url) {
        this.showUrlFile(url);
    }

    /**
     * Read from cache with the key unified_access_switch; returns 2 when no row exists.
     */
    private String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        return null != dynamicObject ? dynamicObject.getString("eafc_configvalue") : "2";
    }

    /**
     * Returns null when no unified_access_url row exists.
     */
    private String getUnifiedAccessUrl() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_url");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        return null != dynamicObject ? dynamicObject.getString("eafc_configvalue") : null;
    }

    /**
     * 文件和url组装
     * @param url
     * @return
     */
    private List<Map<String, Object>> getUrlList(String url) {
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        // OFD文件取转换后的地址
        url = FileUtils.getOfdToPdfUrl(url);
        Map<String, Object> urlMap = new HashMap<>(4);
        String fileType = FileUtils.getFileTypeByUrl(url);
        Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null, null);
        urlMap.putAll(map);
        urlList.add(urlMap);
        return urlList;
    }

    private void showUrlFile(String url) {
        // The display type comes from the real path of the unconverted URL, so an OFD source still
        // reports ofd here even though getUrlList previews the PDF.
        String realPath = FileUtils.getRealPath(url);
        String fileType = StringUtils.substringAfterLast(realPath, ".");
        List<Map<String, Object>> urlList = this.getUrlList(url);
        this.showFile(urlList, fileType);
    }

    /**
     * png, jpg and jpeg (any case) give showImage, and everything else gives showOther. markImage
     * replaces either only when the list holds more than one entry and the type is neither pdf nor
     * ofd.
     */
    private void showFile(List<Map<String, Object>> urlList, String fileType) {
        String displayFlag;
        if (!"png".equalsIgnoreCase(fileType) && !"jpg".equalsIgnoreCase(fileType) && !"jpeg".equalsIgnoreCase(fileType)) {
            displayFlag = "showOther";
        } else {
            displayFlag = "showImage";
        }
        if (urlList != null && urlList.size() > 1 && !"pdf".equalsIgnoreCase(fileType) && !"ofd".equalsIgnoreCase(fileType)) {
            displayFlag = "markImage";
        }
        CustomControl customControl = this.getControl("eafc_customcontrolap");
        JSONObject customControlMap = new JSONObject();
        customControlMap.put("pageId", this.getView().getPageId());
        customControlMap.put("list", urlList);
        customControlMap.put("flexKey", "#eafc_image_view_flex");
        customControlMap.put("displayFlag", "showImage");
        if (StringUtils.isNotEmpty(displayFlag)) {
            customControlMap.put("displayFlag", displayFlag);
        }
        // The current time is set on each call, so every push to the control carries a distinct
        // value.
        customControlMap.put("time", System.currentTimeMillis());
        customControl.setData(customControlMap);
    }

}
