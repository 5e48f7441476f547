/*
 * This form lists the files that the caller passes in and, when the print toolbar button is
 * clicked, saves them as one print task keyed by the caller's job id. Both steps read the same
 * "fileInfoArray" custom parameter, whose elements are objects with fileSign, name, ext and
 * cacheUrl. The saved task gets one entry row per file, numbered from 1. If a task with that job
 * id already exists, the click only repeats the notice, so this path stores each job at most once.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ThirdPrintTaskListViewPlugin extends AbstractFormPlugin {
    private final static String KEY_TOOLBARAP = "fpy_toolbarap";// 工具栏容器

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Toolbar)this.getView().getControl(KEY_TOOLBARAP)).addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 传递需要额外打印的内容
        JSONArray fileInfoArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("fileInfoArray");
        // The call returns the indexes of the new rows, and index[i] pairs the i-th file with the
        // i-th row; for example, three files give three indexes.
        int[] index = this.getModel().batchCreateNewEntryRow("fpy_entryentity", fileInfoArray.size());
        int i = 0;
        for (Object obj : fileInfoArray) {
            JSONObject fileInfo = (JSONObject) obj;
            // Only the sign, name and type are shown here; cacheUrl is read only when the task is
            // saved.
            this.getModel().setValue("fpy_filesign", fileInfo.get("fileSign"), index[i]);
            this.getModel().setValue("fpy_filename", fileInfo.get("name"), index[i]);
            this.getModel().setValue("fpy_filetype", fileInfo.get("ext"), index[i]);
            i++;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("fpy_bar_print".equals(key)) {
            String jobID = (String) this.getView().getFormShowParameter().getCustomParam("jobID");
            // Tasks are matched by billno equal to the job id, so a repeated click creates no
            // second task.
            if (QueryServiceHelper.exists("fpy_third_print_task", new QFilter[]{new QFilter("billno", "=", jobID)})) {
                this.getView().showTipNotification("已开始打印，请前往电子档案云>档案管理>打印管理，查看打印记录和进度");
                return;
            }
            // 传递需要额外打印的内容
            JSONArray fileInfoArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("fileInfoArray");
            // 自动保存
            DynamicObject printTaskObj = BusinessDataServiceHelper.newDynamicObject("fpy_third_print_task");
            printTaskObj.set("billno", jobID);
            printTaskObj.set("fpy_status", "0");
            // A new task gets "-" as its progress, while a reprint resets progress to "0%".
            printTaskObj.set("fpy_process", "-");
            // The creator and org come from the current request context.
            printTaskObj.set("creator", RequestContext.get().getUserId());
            printTaskObj.set("org", RequestContext.get().getOrgId());
            DynamicObjectCollection printTaskItems = printTaskObj.getDynamicObjectCollection("entryentity");
            DynamicObjectType objectType = printTaskItems.getDynamicObjectType();
            for (int i = 0; i < fileInfoArray.size(); i++) {
                JSONObject fileInfo = (JSONObject) fileInfoArray.get(i);
                DynamicObject printTaskItem = new DynamicObject(objectType);
                printTaskItem.set("fpy_filesign", fileInfo.get("fileSign"));
                printTaskItem.set("fpy_filename", fileInfo.get("name"));
                printTaskItem.set("fpy_fileurl", fileInfo.get("cacheUrl"));
                printTaskItem.set("fpy_filetype", fileInfo.get("ext"));
                printTaskItem.set("fpy_filestatus", "0");
                // Sequence numbers are 1-based, so the file at array index 0 gets seq 1.
                printTaskItem.set("seq", i + 1);
                printTaskItems.add(printTaskItem);
            }
            // The notice is shown only after the task and its rows have been saved.
            SaveServiceHelper.save(new DynamicObject[]{printTaskObj});
            this.getView().showTipNotification("已开始打印，请前往电子档案云>档案管理>打印管理，查看打印记录和进度");
        }
    }
}
