/*
 * Queues a realtime background job that runs VoucherViewExportTask to export the selected voucher
 * view nodes, and returns whatever ScheduleServiceHelper.dispatch gives back.
 */
package kd.eafc.fr.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.task.VoucherViewExportTask;

public class FormViewExportService {


    public String createExportFileTask(TreeNode rootNode, JSONArray checkedNodes, Integer exportType) {
        Map<String, Object> taskParams = new HashMap<>();
        RequestContext context = RequestContext.get();
        taskParams.put(VoucherViewExportTask.PARAM_OPTUSERID, context.getUserId());
        // The whole tree is converted to JSON so it can travel in the job's parameter map,
        // alongside the checked nodes, the current user, the org and the export type.
        JSONObject rootObject = TreeNodeUtil.convertToJsonObject(rootNode);
        taskParams.put(VoucherViewExportTask.ALL_NODES, rootObject);
        taskParams.put(VoucherViewExportTask.CHECK_NODES, checkedNodes);
        taskParams.put(VoucherViewExportTask.PARAM_ORG_ID, context.getOrgId());
        taskParams.put("exportType", exportType);
        String routeAppId = "eafc_fr";
        JobInfo jobInfo = new JobInfo();
        // The current user id is parsed as a long, so a non-numeric id throws
        // NumberFormatException before anything is dispatched.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("voucher_view_download_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherViewExportTask.class.getName());
        // Concurrent runs let several exports with the same job number proceed at once.
        jobInfo.setRunConcurrently(true);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

}
