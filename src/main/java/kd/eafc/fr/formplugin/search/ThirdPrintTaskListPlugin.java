/*
 * After a successful "reprint" operation on the list, this code reloads each print task that the
 * operation reported as successful. It resets the task's status, progress and description, and it
 * resets the status and description of every file row. It then writes all the tasks back in one
 * save. It runs in afterDoOperation, so the reset happens only after the platform operation has
 * finished.
 */
package kd.eafc.fr.formplugin.search;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.util.EafcUtil;

public class ThirdPrintTaskListPlugin extends LicenseListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("reprint".equals(operateKey)) {// 重新打印
            // 重置任务及文件的打印状态
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            QFilter qFilter = new QFilter("id", "in", successPkIds);
            // All fields of the task entity are loaded, so the saved records are complete,
            // including their entryentity file rows.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpy_third_print_task", EafcUtil.getAllFieldSql("fpy_third_print_task", new String[0]), qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                // This is the same initial status value that the view plugin writes when it first
                // creates a task.
                dynamicObject.set("fpy_status", "0");
                dynamicObject.set("fpy_process", "0%");
                dynamicObject.set("fpy_desc", "");
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject entity : entryentity) {
                    entity.set("fpy_filestatus", "0");
                    entity.set("fpy_filedesc", "");
                }
            }
            // A single batch save is used for every task changed in the loop.
            SaveServiceHelper.save(dynamicObjects);
        }
    }
}
