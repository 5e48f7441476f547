/*
 * Sets up a batch file-viewing form before its data is bound. The "viewbill" custom parameter is
 * resolved through FileViewTreeEnum to a table name, and that name finds the business type record.
 * The archive metadata rows of that type then decide which children of the "fs_baseinfo" container
 * stay visible. A fixed set of attachment, title and advanced-container controls is then hidden.
 * When the parameter is absent, the form keeps its designed layout.
 */
package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonBillPlugin;
import kd.eafc.fr.common.constant.FileViewTreeEnum;

/**
 * 档案文件批量查看
 */
public class BatchViewPlugin extends AbstractCommonBillPlugin {

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object viewbill = formShowParameter.getCustomParam("viewbill");
        if (null == viewbill){
            return;
        }


        // The parameter must be a String, since any other type fails this cast.
        String name = (String) viewbill;
        FileViewTreeEnum byName = FileViewTreeEnum.getByName(name);

        Container fsBaseinfo = this.getControl("fs_baseinfo");
        List<Control> fsBaseinfoItems = fsBaseinfo.getItems();
        List<String> itemKeys = fsBaseinfoItems.stream().map(item -> item.getKey()).collect(Collectors.toList());

        QFilter archiveFilter = new QFilter("eafc_billid","=",byName.getTableName());
        // Finds the single business type whose eafc_billid equals the enum's table name. Its id is
        // the only link from the view name to the metadata rows.
        DynamicObject businessType = BusinessDataServiceHelper.loadSingle("eafc_business_type","id", new QFilter[]{archiveFilter});
        Object pkId = businessType.get("id");

        QFilter businessFilter = new QFilter("eafc_business_type","=",pkId);
        DynamicObject[] metadataRows = BusinessDataServiceHelper.load("eafc_archive_metadata", "eafc_sign", new QFilter[]{businessFilter});

        List<String> keys = new ArrayList<>();
        for (DynamicObject object : metadataRows) {
            keys.add(object.getString("eafc_sign"));
        }

        // Visibility is set item by item, so a key with no matching eafc_sign is hidden. If no
        // metadata rows come back, every base-info item ends up hidden.
        for (String item : itemKeys) {
            this.getView().setVisible(keys.contains(item), new String[]{item});
        }

        String[] hiddenKeys = {
                "attachmentpanel",
                "eafc_file",
                "eafc_eafc_advconap",
                "titlepanelflex",
                "eafc_advconap",
                "eafc_eafc_advconap1"};
        // This runs after the per-item loop, so these keys stay hidden even when the metadata
        // lists one of them as a sign.
        this.getView().setVisible(false, hiddenKeys);
    }

    /**
     * Returns a new empty list on each call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }
}
