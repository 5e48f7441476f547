package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TimeLineStyle;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineContentOption;
import kd.bos.form.control.TimelineLabelOption;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TimelineText;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.util.BigDecimalUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import org.apache.commons.lang3.StringUtils;

/**
 * 凭证详情界面
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin
    implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener {

  private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);

  private void showBehavior(Object pkValue) {
    Timeline timeline = this.getView().getControl("eafc_timeline_behavior");
    QFilter idFilter = new QFilter("eafc_bill_relationid", "=", pkValue);
    DynamicObject[] behaviors = BusinessDataServiceHelper.load(
        "fpy_behavior_log",
        "id,eafc_behavior_time,eafc_user_name,eafc_behavior,eafc_behavior_source", new QFilter[] {idFilter},
        "eafc_behavior_time,eafc_behavior");
    if(behaviors.length==0){
      this.getView().setVisible(false,new String[] {"eafc_tab_beh"});
      return;
    }else {
      this.getView().setVisible(true,new String[] {"eafc_tab_beh"});
    }

    List<TimelineOption> timelineOptions = new ArrayList<>();
    for (DynamicObject behavior : behaviors) {
      TimelineOption timelineOption = new TimelineOption();
      List<TimelineText> descriptions = new ArrayList<>();
      if (null != behavior.getDate("eafc_behavior_time")) {
        String date = DateUtils.formatDate(behavior.getDate("eafc_behavior_time"), "yyyy-MM-dd HH:mm:ss");
        descriptions.add(new TimelineText(new LocaleString("行为时间：" + date), new TimeLineStyle("#999999")));
      }
      String behaviorSource = behavior.getString("eafc_behavior_source") == null ? "" :
          behavior.getString("eafc_behavior_source");
      String userName = behavior.getString("eafc_user_name") == null ? "" :
          behavior.getString("eafc_user_name");
      descriptions.add(new TimelineText(new LocaleString("行为来源：" + behaviorSource), new TimeLineStyle("#999999")));
      TimelineText title = new TimelineText(new LocaleString("执行人：" + userName), new TimeLineStyle("#999999"));
      timelineOption.setContent(new TimelineContentOption(title, descriptions));
      timelineOption.setLabel(new TimelineLabelOption(new TimelineText(new LocaleString(
          FpyBehaviorLogConstant.Behavior.getEnumByValue(behavior.getString("eafc_behavior")).getName()),
          new TimeLineStyle("#212121")), new TimelineText(new LocaleString(""), new TimeLineStyle("#999999"))));
      timelineOption.setStatus(TimelineOption.Status.FINISH.getValue());
      timelineOption.setDotDisplay(TimelineOption.DotDisplay.DEFAULT.getValue());
      timelineOptions.add(timelineOption);
    }

    timeline.setClientTimelineOptions(timelineOptions);
  }

  /**
   * 赋值 状态/组织/账簿类型
   * @param dynamicObject
   */
  private void setohterInfo(DynamicObject dynamicObject) {
    getModel().setValue("eafc_eafc_entity_status1",dynamicObject.getInt("eafc_entity_status"));
    getModel().setValue("eafc_org",dynamicObject.getDynamicObject("org").getPkValue());
    getModel().setValue("eafc_eafc_book_type",dynamicObject.getDynamicObject("eafc_book_type").getString("name"));

  }

  private void showBankReceiptInfo(Object pkValue,FileViewTreeEnum byTableName) {
      Long bankReceiptId ;
      CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
      this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
      int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");
      if (pkValue.toString() == null || "".equals(pkValue.toString()) || "null".equals(pkValue.toString())) {
        bankReceiptId = null;
      } else {
        bankReceiptId = Long.valueOf(pkValue.toString());
      }
      JSONObject fileJson = new JSONObject();
      if (bankReceiptId == null || bankReceiptId == 0 ) {

      } else {
        String entityName = byTableName.getTableName();
        String property = getProperty(entityName);
        QFilter[] bankFileFilter = new QFilter[1];
        bankFileFilter[0] = new QFilter("id", "=", bankReceiptId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, property, bankFileFilter);
        if (dynamicObject == null) {
          logger.info("回单查询结果为空");
        } else {
          DataEntityPropertyCollection properties1 = dynamicObject.getDynamicObjectType().getProperties();

          JSONObject finalFileJson = fileJson;
          properties1.forEach(prop -> {
            finalFileJson.put(prop.getName(), dynamicObject.get(prop));
          });
        }

      }

      //设置卡片默认都隐藏
      invoiceCardEntry.setChildVisible(Boolean.FALSE, index, new String[] {"eafc_invoice_card"});

      //设置文件类型
      getModel().setValue("eafc_combofield", byTableName.getType(), index);
      if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
        getModel().setValue("eafc_eafc_entity_status", fileJson.getIntValue("eafc_entity_status"), index);
      }

      getModel().setValue("eafc_eafc_tradetype", fileJson.getString("eafc_tradetype"), index);
      getModel().setValue("eafc_eafc_tradeid", fileJson.getString("eafc_tradeid"), index);
      getModel().setValue("eafc_eafc_amount", fileJson.getString("eafc_amount"), index);
      getModel().setValue("eafc_eafc_tradedate", fileJson.getString("eafc_tradedate"), index);
      getModel().setValue("eafc_eafc_paymentbank", fileJson.getString("eafc_paymentbank"), index);
      getModel().setValue("eafc_eafc_paymentname", fileJson.getString("eafc_paymentname"), index);
      getModel().setValue("eafc_eafc_paymentaccount", fileJson.getString("eafc_paymentaccount"), index);
      getModel().setValue("eafc_eafc_payeebank", fileJson.getString("eafc_payeebank"), index);
      getModel().setValue("eafc_eafc_payeename", fileJson.getString("eafc_payeename"), index);
      getModel().setValue("eafc_eafc_payeeaccount", fileJson.getString("eafc_payeeaccount"), index);
      getModel().setValue("eafc_bank_no", fileJson.getString("eafc_bank_no"), index);

  }

  private void showInvoiceInfo(Object pkValue,FileViewTreeEnum byTableName) {
    Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
    CardEntry invoiceCardEntry = this.getControl("eafc_eafc_entryentity");
    this.getView().getModel().deleteEntryData("eafc_eafc_entryentity");
    int index = this.getView().getModel().createNewEntryRow("eafc_eafc_entryentity");
    JSONArray fileJsonArray = new JSONArray();
    this.getView().getModel().setEntryCurrentRowIndex("eafc_eafc_entryentity", index);
    //设置卡片默认都隐藏
    invoiceCardEntry.setChildVisible(Boolean.FALSE, index, allInvoiceField.toArray(new String[allInvoiceField.size()]));
    invoiceCardEntry.setChildVisible(Boolean.FALSE, index, new String[] {"eafc_bank_receipt_card"});
    invoiceCardEntry.setChildVisible(Boolean.FALSE, index,
        new String[] {"fpy_labelap_26", "fpy_labelap_27", "fpy_labelap_28", "fpy_labelap_29"});

    Long invoiceFid = Long.valueOf(pkValue.toString());

    JSONObject fileJson = new JSONObject();
    if (invoiceFid == null || invoiceFid == 0 || "null".equals(invoiceFid)) {

    } else {
      //发票识别信息 包括发票类型，识别的数据
      RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
      fileJson = recognitionQueryService.queryInvoiceById(invoiceFid);
    }

    Long invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
    if (fileJson == null || fileJson.getLong("invoice_type") == null) {
      if (fileJson == null) {
        fileJson = new JSONObject();
      }
      fileJson.put("invoice_type", invoiceType);
    } else {
      invoiceType = fileJson.getLong("invoice_type");
    }
    fileJsonArray.add(fileJson);

    //设置文件类型
    getModel().setValue("eafc_combofield",byTableName.getType(),index);

    getModel().setValue("eafc_invoice_type_combo", invoiceType,index);

    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileJson.getString("eafc_entity_status"))) {
      getModel().setValue("eafc_eafc_entity_status", fileJson.getString("eafc_entity_status"),index);
    }

    //根据发票类型获取需要展示的发票字段映射
    Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
    Boolean editAllowFlag = Boolean.FALSE;
    if (invoiceFieldMap != null) {
      List<String> amountField = InvoiceCollectField.getAmountField();
      for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
        if (null == this.getControl(invoiceField.getValue())) {
          continue;
        }
        //设置发票对应字段可见
        invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {invoiceField.getValue()});
        //字段是否需要加密显示
        Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
        if (invoiceField.getKey().contains(",")) {
          String[] valueKeys = invoiceField.getKey().split(",");
          //将多个key次的值加载到一个组件里
          for (String valueKey : valueKeys) {
            String fieldValue = fileJson.getString(valueKey);
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue)) {
              //金额字段按两位小数转换
              if (amountField.contains(valueKey)) {
                fieldValue = BigDecimalUtil.transToPoint(fieldValue,2);
              }
              getModel().setValue(invoiceField.getValue(),
                  encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue,index);
            }
          }
        } else {
          String fieldValue = fileJson.getString(invoiceField.getKey());
          if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
            //金额字段按两位小数转换
            fieldValue = BigDecimalUtil.transToPoint(fieldValue,2);
          }
          //设置字段的值
          Control control = this.getControl(invoiceField.getValue());
          if (control instanceof DateEdit) {
            getModel().setValue(invoiceField.getValue(),fileJson.getDate(invoiceField.getKey()),index);
            continue;
          }
          getModel().setValue(invoiceField.getValue(),
              encrypt ? InvoiceCollectField.encrypt(fieldValue) : fieldValue,index);
        }
      }
    }

    //根据发票类型判断是哪种电子发票，设置对应的信息可见
    if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
      invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {"fpy_labelap_26"});
    } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
      invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {"fpy_labelap_27"});
    } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
      invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {"fpy_labelap_28"});
    } else if (InputInvoiceTypeEnum.RAILWAY_ELE_INVOICE.getCode().equals(invoiceType)) {
      invoiceCardEntry.setChildVisible(Boolean.TRUE, index, new String[] {"fpy_labelap_29"});
    }

  }

  private String getProperty(String entityName) {
    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
    ArrayList<Object> objects = new ArrayList<>();
    DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
    for (IMetadata metadata : properties) {
      if(StringUtils.isEmpty(metadata.getAlias())){
        continue;
      }
      objects.add(metadata.getName());
    }

    return StringUtils.join(objects, ",");
  }

  private void showRelation(Object pkValue,FileViewTreeEnum byTableName) {
    Map<String, DynamicObject> relation = getRelation(Long.valueOf(pkValue.toString()), byTableName.getTableName());
    this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap3","eafc_flexpanelap4");
    DynamicObject upper = relation.get("upper");
    DynamicObject down = relation.get("down");
    if(null!= upper){
      this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap3");
      Label label = this.getControl("eafc_labelap6");
      String  text = (String)upper.getDynamicObjectCollection("eafc_entryfile")
          .stream()
          .filter(file -> file.getInt("eafc_filetype") == 1)
          .findFirst()
          .map(file -> file.getString("eafc_sign"))
          .orElse(null);
      this.getModel().setValue("eafc_upper_fid",  upper.getLong("id"));
      label.setText(text);
    }

    if(null!= down){
      this.getView().setVisible(Boolean.TRUE, "eafc_flexpanelap4","eafc_eafc_labelap5");
      Label label = this.getControl("eafc_labelap7");
      String  text = (String)down.getDynamicObjectCollection("eafc_entryfile")
          .stream()
          .filter(file -> file.getInt("eafc_filetype") == 1)
          .findFirst()
          .map(file -> file.getString("eafc_sign"))
          .orElse(null);
      this.getModel().setValue("eafc_down_fid",  down.getLong("id"));
      label.setText(text);
    }

  }

  private Map<String, DynamicObject>  getRelation(Long billid,String  tableName) {
    Map<String, DynamicObject> res = new HashMap<>();
    QFilter qFilter = new QFilter("eafc_billid", "=", billid).or("eafc_upper_billid", "=", billid);
    DynamicObject[] billRelations = BusinessDataServiceHelper.load("eafc_bill_relation",
        "id,eafc_billid,eafc_upper_billid,eafc_uniqueid,eafc_upper_uniqueid", qFilter.toArray());
    if(billRelations.length>0){
      for (DynamicObject billRelation : billRelations) {
          if(billid.equals(billRelation.getLong("eafc_billid") )&& 0 !=billRelation.getLong("eafc_upper_billid") ){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_upper_billid"),tableName);
            if(null !=dynamicObject){
              res.put("upper",dynamicObject);
            }
          }else if(billid.equals(billRelation.getLong("eafc_upper_billid") )&&0 !=billRelation.getLong("eafc_billid")){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billRelation.getLong("eafc_billid"),tableName);
            if(null !=dynamicObject){
              res.put("down",dynamicObject);
            }
          }
      }
    }
    return res;
  }
}
