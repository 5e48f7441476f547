/*
 * Serves a pull-and-report cycle for third-party print tasks, which are stored as
 * fpy_third_print_task bills with a file entry list. getPrintTasks hands out the pending tasks
 * (status "0") of a user and org and marks them "1" so they are not handed out again.
 * pushPrintTaskStatus later writes the status, message, progress and per-file results reported for
 * a job number.
 */
package kd.eafc.fr.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.fr.openapi.v2.model.GetPrintTaskListReqModel;
import kd.eafc.fr.openapi.v2.model.PushPrintTaskStatusReqModel;

/**
 * 第三方打印任务
 */
public class ThirdPrintTaskService {
    private static final Log logger = LogFactory.getLog(ThirdPrintTaskService.class);

    private static final String ENTITY_NAME = "fpy_third_print_task";
    private static final String ENTRY_ENTITY_NAME = "entryentity";

    /**
     * Each task becomes an object with jobId (the bill number), status, and a files array of name,
     * url and file status.
     */
    public JSONArray getPrintTasks(GetPrintTaskListReqModel reqModel) {
        JSONArray resultArray = new JSONArray();
        QFilter qFilter = new QFilter("fpy_status", "=", "0")
                .and("creator.id", "=", reqModel.getUserId())
                .and("org.id", "=", reqModel.getOrgId());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME),
                qFilter.toArray());
        // With no pending task, nothing is saved and an empty array is returned.
        if (dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                JSONObject resultObj = new JSONObject();
                resultObj.put("jobId", dynamicObject.getString("billno"));
                resultObj.put("status", dynamicObject.getString("fpy_status"));
                DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
                JSONArray fileArray = new JSONArray();
                for (DynamicObject file : objectCollection) {
                    JSONObject fileObj = new JSONObject();
                    fileObj.put("fileName", file.getString("fpy_filename"));
                    fileObj.put("fileUrl", file.getString("fpy_fileurl"));
                    fileObj.put("fileStatus", file.getString("fpy_filestatus"));
                    fileArray.add(fileObj);
                }
                resultObj.put("files", fileArray);
                resultArray.add(resultObj);
            }
            // Marking happens after the JSON is built, so the returned status is still "0". The
            // save covers all loaded tasks in one call.
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("fpy_status", "1");
            }
            SaveServiceHelper.save(dynamicObjects);
        }
        return resultArray;
    }

    public void pushPrintTaskStatus(PushPrintTaskStatusReqModel reqModel) {
        // An unknown job number loads null, and the call returns without changing anything.
        QFilter qFilter = new QFilter("billno", "=", reqModel.getJobId());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME),
                qFilter.toArray());
        if (null != dynamicObject) {
            dynamicObject.set("fpy_status", reqModel.getStatus());
            dynamicObject.set("fpy_desc", reqModel.getMessage());
            // Progress is reset to "0%" on every push and becomes "100%" only when the status is
            // "3".
            dynamicObject.set("fpy_process","0%");
            if("3".equals(reqModel.getStatus())){
                dynamicObject.set("fpy_process","100%");
            }
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
            // Files are matched by name, with each stored entry compared against every reported
            // file. A reported name that is not stored is ignored, and when a name is reported
            // twice the later entry wins.
            for (DynamicObject file : collection) {
                List<PushPrintTaskStatusReqModel.FileInfo> fileInfos = reqModel.getFiles();
                for (PushPrintTaskStatusReqModel.FileInfo fileInfo : fileInfos) {
                    if(file.getString("fpy_filename").equals(fileInfo.getName())){
                        file.set("fpy_filestatus",fileInfo.getStatus());
                        file.set("fpy_filedesc",fileInfo.getMessage());
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

    }
}
