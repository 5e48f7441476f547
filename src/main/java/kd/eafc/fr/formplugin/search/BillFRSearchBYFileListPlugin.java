/*
 * List plugin for searching archive records, driven by custom parameters of the form show
 * parameter. With "menu" set to "FileListMode" it shows the records of one archive box, hides the
 * filter container and toolbar, and skips the org defaults. Otherwise it filters by data status,
 * business number, org, allowed orgs and storage status. afterCreateNewData copies "menu" into the
 * page cache, and setFilter reads it from there rather than from the parameter. A "parentViewId"
 * parameter turns the list into a picker that returns the selected primary keys to its parent and
 * closes. Hyperlinks on the file code and shelf location open a voucher, a single file, or the
 * shelf location form.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.service.OpenCommonFormService;
import kd.eafc.common.service.impl.OpenCommonFormServiceImpl;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.lang.StringUtils;

public class BillFRSearchBYFileListPlugin extends AbstractCommonListPlugin  {

    /**
     * Toolbar item hidden in picker mode and in FileListMode.
     */
    private static final String EXPORT = "eafc_baritemap";

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs evt) {
        super.filterContainerInit(evt);
        // 外部参数 如果传入了机构 给默认值
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        Object menu = this.getView().getFormShowParameter().getCustomParam("menu");
        // In FileListMode only the containers are hidden, and filterArcOrg is not called.
        if (StringUtil.isNotEmpty(menu) && "FileListMode".equals(menu.toString())){
            this.getView().setVisible(false,new String[]{"filtercontainerap","toolbarap"});
        }else{
            // Defaults apply only when both "selectdata" and "orgId" are passed. Every common
            // filter column whose field name contains "org" gets orgId as its default.
            if (null != selectdata && null != orgId) {
                List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
                for (FilterColumn cFilterColumn : commonFilterColumns) {
                    if (cFilterColumn.getFieldName().contains("org") || cFilterColumn.getFieldName().contains("eafc_org") ) {
                        cFilterColumn.setDefaultValue(String.valueOf(orgId));
                        if (cFilterColumn instanceof CommonFilterColumn) {
                            CommonFilterColumn common = (CommonFilterColumn) cFilterColumn;
                            List<ComboItem> comboItemList = common.getComboItems();
                            // An empty combo list keeps the default value but has no items to
                            // narrow.
                            if (comboItemList.isEmpty()) {
                                continue;
                            }
                            // Both values are compared as longs. For example, orgId 100 with items
                            // "100" and "200" leaves only "100". A combo value that does not parse
                            // as a long throws NumberFormatException.
                            List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                            common.setComboItems(filterItems);
                        }
                    }
                }
            }

            // Runs after the orgId pass, so a column matched by both gets the arcOrgId default
            // last. Its combo items are narrowed again from the already narrowed list. With orgId
            // 100 and arcOrgId 200, the list goes from [100] to [].
            filterArcOrg(evt);
        }

    }

    /**
     * Same defaulting and narrowing as the orgId pass, keyed by "arcOrgId" and still requiring
     * "selectdata". Columns are matched only on field names containing "org".
     */
    public void filterArcOrg(FilterContainerInitArgs contInitEvent){
        //     外部参数 如果传入了机构 给默认值
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");

        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            for (FilterColumn cFilterColumn : commonFilterColumns) {
                if (cFilterColumn.getFieldName().contains("org") ) {
                    cFilterColumn.setDefaultValue(String.valueOf(orgId));
                    if (cFilterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) cFilterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

    public void setFilter(SetFilterEvent e) {

        IPageCache page = this.getView().getPageCache();
        if (StringUtil.isNotEmpty(page.get("menu")) && "FileListMode".equals(page.get("menu"))){
            //查看盒子，带入查询条件
            Object archiveBoxId = this.getView().getFormShowParameter().getCustomParam("archiveBoxId");
            // Loads the box by the id passed in. Its business and archive-org numbers become
            // filters, so listed rows must sit in this box and match the box's business and org,
            // with entity status VAR_2.
            DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(archiveBoxId,"eafc_voucher_soft_box");

            e.addCustomQFilter(new QFilter("eafc_box","=",archiveBoxId));
            e.addCustomQFilter(new QFilter("eafc_business.number", "=", boxObj.getString("eafc_business.number")));
            e.addCustomQFilter(new QFilter("eafc_arcorg.number", "=", boxObj.getString("eafc_arcorg.number")));
            e.addCustomQFilter(new QFilter("eafc_entity_status", "=", EafcBaseBillConstant.EntityStatus.VAR_2.getValue()));


        }else{
            // Outside box mode, rows are limited to data status VAR_5, and the business numbers
            // DY, HD and FP are excluded.
            e.addCustomQFilter(new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue()));
            e.addCustomQFilter(new QFilter("eafc_business.number", "not in", new String[]{"DY", "HD","FP"}));

            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");

            // Needs the same parameter pair that sets the org filter default, so the list and the
            // filter panel agree on one org.
            if (null != selectdata && null != orgId) {

                e.addCustomQFilter(new QFilter("eafc_arcorg", "=", orgId));

            }

            // 档案归档机构限制
            JSONArray useOrgs = (JSONArray) this.getView().getFormShowParameter().getCustomParam("CUS_USE_ORGS");
            if (null != useOrgs && !useOrgs.isEmpty()) {
                QFilter qFilter = new QFilter("eafc_arcorg", "in", useOrgs.toJavaList(Long.class));
                e.addCustomQFilter(qFilter);
            }
            //只展示出库单外面业务单据的已归档记录
            Object isStorageOut = this.getView().getFormShowParameter().getCustomParam("isStorageOut");
            // Any non-null value is compared as a string with fpy_storage_status, and entity
            // status VAR_2 is required as well.
            if (null != isStorageOut){
                e.addCustomQFilter(new QFilter("fpy_storage_status", "=", isStorageOut.toString()));
                e.addCustomQFilter(new QFilter("eafc_entity_status", "=", EafcBaseBillConstant.EntityStatus.VAR_2.getValue()));
            }


        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

       Object menu = this.getView().getFormShowParameter().getCustomParam("menu");
        if (StringUtil.isNotEmpty("menu") && "FileListMode".equals((String)menu)) {
        }

        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
        }

    }



    @Override
    public void afterCreateNewData(EventObject e) {

        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        Object menu = this.getView().getFormShowParameter().getCustomParam("menu");
        // Stored even when null. setFilter then treats a missing value as normal mode.
        this.getView().getPageCache().put("menu",(String)menu);
        // Picker mode. Without "selectdata" the appraise button acts as the return action, and
        // with it the select-ok button does.
        if ( null != parentViewId) {
            this.getView().setVisible(false, new String[]{EXPORT});

            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if (null == selectdata) {
                this.getView().setVisible(true, new String[]{"eafc_appraise_but"});
                this.getView().setVisible(false, new String[]{"eafc_select_ok"});
            } else {
                this.getView().setVisible(false, new String[]{"eafc_appraise_but"});
                this.getView().setVisible(true, new String[]{"eafc_select_ok"});
            }
        }

        // Placed after the picker block, so in FileListMode the appraise button stays hidden
        // whatever that block chose.
        if ( StringUtil.isNotEmpty(menu) && "FileListMode".equals(menu)) {
            this.getView().setVisible(false,new String[]{EXPORT});
            this.getView().setVisible(false,new String[]{"eafc_appraise_but"});

        }


    }

    public void billListHyperLinkClick(HyperLinkClickArgs arg) {
        // Cancels the default hyperlink handling, so only the routing below can open a form.
        arg.setCancel(true);

        String name = arg.getFieldName();
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // In picker mode, links work only when "billstatus" is "3". Any other value, including
        // null, returns without opening anything.
        if (null != parentViewId) {
            String billstatus = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        if (StringUtils.equals(name, "eafc_file_code")) {
            BillList billList = (BillList) arg.getHyperLinkClickEvent().getSource();
            // Uses the currently selected row's primary key, which must parse as a long.
            String rowsbill = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue().toString();
            long billId = Long.parseLong(rowsbill);
            // A record whose business number is "PZ" opens as a voucher. Every other record opens
            // the single-file view of the base bill.
            if (QueryServiceHelper.exists("eafc_base_bill", new QFilter[]{new QFilter("id", "in", billId), new QFilter("eafc_business.number", "=", "PZ")})) {
                // 凭证类档案，打开凭证
                FormShowUtil.showVoucherOfId(rowsbill, this.getView());
            } else {
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", billId, this.getView());
            }

        } else if (StringUtils.equals(name, "eafc_shelf_location_obj_name")) {
            // Loads the base bill of the focused row. Without a shelf location object the click
            // does nothing.
            Object focusPkValue = this.getFocusRowPkId();
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(focusPkValue, "eafc_base_bill");
            DynamicObject eafcShelfLocationObj = baseBill.getDynamicObject("eafc_shelf_location_obj");
            if (eafcShelfLocationObj == null) {
                return;
            }
            // 查看，跳转到位置树管理页面
            OpenCommonFormService openCommonFormService = new OpenCommonFormServiceImpl();
            openCommonFormService.openShelfLocationForm(this, baseBill);

        } else {
            // Any other hyperlink field only shows a failure message.
            this.getView().showMessage("数据原因,跳转失败!");
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // The appraise button does nothing with an empty selection. In picker mode it returns the
        // selected keys, and otherwise it starts an appraisal.
        if (org.apache.commons.lang3.StringUtils.equals("eafc_appraise_but", evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();

            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }

            Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
            if (null != parentViewId) {
                // 从列表中选的,直接返回给母体
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                this.getView().returnDataToParent(primaryKeyValues);
                this.getView().close();
            } else {
                addAppraisal(evt);
            }

        } else if (StringUtils.equals("eafc_select_ok", evt.getItemKey())) {

            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();

            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }

            // The select-ok button acts only in picker mode. Outside it, the click has no effect.
            Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
            if (null != parentViewId) {
                // 从列表中选的,直接返回给母体
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                this.getView().returnDataToParent(primaryKeyValues);
                this.getView().close();
            }
        }

    }
    /**
     * Reached from itemClick only with a non-empty selection and no parentViewId, so its repeated
     * checks do not change the outcome on that path. It opens the appraise form in a new window
     * and passes the selected keys as "additems" with "eafc_dimension" set to "2".
     */
    private void addAppraisal(ItemClickEvent evt) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();

        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }

        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            // 从列表中选的,直接返回给母体
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            this.getView().returnDataToParent(primaryKeyValues);
            this.getView().close();
        } else {
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId("eafc_appraise_info");
            bsp.getOpenStyle().setShowType(ShowType.NewWindow);
            bsp.setCustomParam("additems", selectedRows.getPrimaryKeyValues());
            bsp.setShowTitle(true);
            bsp.setCustomParam("eafc_dimension", "2");
            this.getView().showForm(bsp);

        }
    }
}
