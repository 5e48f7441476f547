/*
 * Handles the "export" operation of a dialog opened over a form that holds a tree control. The
 * checked node ids are read from the parent's tree and resolved against a root node that the
 * parent cached as JSON. The matching nodes go into a realtime background job together with the
 * whole tree, user, org and chosen export type. The dispatched job id is appended to a JSON array
 * in this view's page cache. The dialog then returns "success" to the parent and closes; if
 * nothing matches, it shows a message and closes without dispatching.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.task.VoucherViewExportTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class FormViewExportFormPlugin extends AbstractFormPlugin {
	
	/**
	 * 日志组件
	 */
	private final static Log logger = LogFactory.getLog(FormViewExportFormPlugin.class);
	
	private final static String CACHE_DOWNLOAD_TASK_IDS = "CACHE_DOWNLOAD_TASK_IDS";
	
	private final static String KEY_TREECONTROL = "eafc_treeviewap";
	
	private final static String KEY_EXPORT_TYPE = "eafc_radiogroupfield";


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String opKey = evt.getOperateKey();
		switch (opKey) {
		case "export":
			// The tree control is looked up on the parent view, not on this dialog, so the dialog
			// only works when opened from a form holding that control.
			TreeView treeView = this.getView().getParentView().getControl(KEY_TREECONTROL);
			TreeView.TreeState treeState = treeView.getTreeState();
            // 选中的节点数据
            List<String> checkedNodeIds = treeState.getCheckedNodeIds();
            
            // 获取父页面缓存的根节点
            String rootNodeJson = this.getView().getParentView().getPageCache().get("eafc_voucher_view_root_node_key");
            // The parent must already have stored the serialized root node under this page-cache
            // key.
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
            // 过滤选择的节点集合
            List<TreeNode> checkNodes = TreeNodeUtil.getTreeNodeListWithParentIds(rootNode, checkedNodeIds, 5);
            // With no matching nodes the dialog closes without dispatching a job or returning data
            // to the parent.
            if (CollectionUtils.isEmpty(checkNodes)) {
            	this.getView().showMessage("没有选择要导出的数据，请先勾选要导出的文件!");
            	this.getView().close();
            	break;
            }
            // This value is later parsed with Integer.valueOf, so the radio group's value must be
            // an integer string such as "1".
            Object value = this.getModel().getValue(KEY_EXPORT_TYPE);
            logger.info("开始批量导出,方式->{}", value);
			// 需要导出的节点, 转化为JsonArray
            JSONArray checkedNodes = new JSONArray();
            JSONObject jsonObject = null;
            // Each node becomes a flat object with id, parentid, isParent and text, and isParent
            // is true when parentid is non-blank. Adding the object before filling it works
            // because the array holds the same reference.
            for (TreeNode tmpNode : checkNodes) {
				jsonObject = new JSONObject();
				checkedNodes.add(jsonObject);
            	jsonObject.put("id", tmpNode.getId());
            	jsonObject.put("parentid", tmpNode.getParentid());
            	jsonObject.put("isParent", !StringUtil.isBlank(tmpNode.getParentid()));
            	jsonObject.put("text", tmpNode.getText());
			}
            // 触发后台任务
            this.createExportFileTask(rootNode, checkedNodes, Integer.valueOf(value.toString()));
            // The parent is told "success" only after the dispatch call has returned.
            this.getView().returnDataToParent("success");
            this.getView().close();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 创建导出文件的后台任务，返回任务ID
	 */
	private String createExportFileTask(TreeNode rootNode, JSONArray checkedNodes, Integer exportType) {
		String taskId = "0";
		// These keys are the parameters handed to the task class set below.
		Map<String, Object> taskParams = new HashMap<String, Object>();
		RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        JSONObject rootObject = TreeNodeUtil.convertToJsonObject(rootNode);
        taskParams.put("all_nodes", rootObject);
        taskParams.put("check_nodes", checkedNodes);
        taskParams.put("PARAM_ORG_ID", context.getOrgId());
        taskParams.put("exportType", exportType);
        
        // 调度后台任务
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
        JobInfo jobInfo = new JobInfo();
        // The user id string from the request context is parsed as a long, so it must be numeric.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("voucher_view_download_task");
    	jobInfo.setJobType(JobType.REALTIME);
    	jobInfo.setParams(taskParams);
    	jobInfo.setTaskClassname(VoucherViewExportTask.class.getName());
    	// Concurrent runs are allowed, so each export click dispatches its own job.
    	jobInfo.setRunConcurrently(true);
    	taskId = ScheduleServiceHelper.dispatch(jobInfo);
    	
    	// 加入缓存集合
    	String cacheStr = this.getCache(CACHE_DOWNLOAD_TASK_IDS);
    	// Task ids accumulate across exports: a cached ["a"] plus dispatched "b" is written back
    	// as ["a","b"].
    	JSONArray jsonArray = StringUtils.isBlank(cacheStr) ? new JSONArray() : JSONArray.parseArray(cacheStr);
    	jsonArray.add(taskId);
    	this.putCache(CACHE_DOWNLOAD_TASK_IDS, jsonArray);
        return taskId;
	}
	
	
	/**
	 * A blank key returns "" instead of reading the cache.
	 */
	private String getCache(String key) {
		if(StringUtils.isBlank(key)){
			return "";
		}
		return getPageCache().get(key);
	}

	/**
	 * A blank key is ignored. A JSONArray is a List, not a Map, so it takes the last branch.
	 */
	private void putCache(String key, Object value) {
		if(StringUtils.isBlank(key)){
			return;
		}
		if(value instanceof String) {
			this.getPageCache().put(key, (String)value);
		} else if (value instanceof Map) {
			this.getPageCache().put(key, JSONObject.toJSONString(value));
		} else {
			this.getPageCache().put(key, SerializationUtils.toJsonString(value));
		}
	}

}
