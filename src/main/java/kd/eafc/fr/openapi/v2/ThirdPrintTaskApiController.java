/*
 * Exposes two POST endpoints under /voucher for third-party printing: one returns the print task
 * list from ThirdPrintTaskService, the other forwards a task status update to it. Both log the
 * request, delegate to one static service instance shared across requests, and wrap the outcome in
 * a success result; neither catches exceptions thrown by the service.
 */
package kd.eafc.fr.openapi.v2;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.eafc.fr.openapi.v2.model.GetPrintTaskListReqModel;
import kd.eafc.fr.openapi.v2.model.PushPrintTaskStatusReqModel;
import kd.eafc.fr.service.ThirdPrintTaskService;

/**
 * 第三方打印任务接口
 */
@ApiController(value = "dev", desc = "第三方打印任务接口")
@ApiMapping("/voucher")
public class ThirdPrintTaskApiController implements Serializable {
    private static final Log logger = LogFactory.getLog(ThirdPrintTaskApiController.class);
    private static ThirdPrintTaskService service = new ThirdPrintTaskService();

    @ApiPostMapping(value = "getPrintTaskList", desc = "获取打印任务")
    public CustomApiResult<Object> getPrintTaskList(@ApiRequestBody(value = "获取打印任务参数", required = true) GetPrintTaskListReqModel reqModel) {
        // The request model is passed as a log argument rather than through toString, so a null
        // model is still logged.
        logger.info("ThirdPrintTaskApiController.getPrintTaskList,param:{}", reqModel);
        JSONArray printTasks =service.getPrintTasks(reqModel);
        // Only the number of tasks is logged, not their content, and the service must return a
        // non-null array for this size call.
        logger.info("ThirdPrintTaskApiController.getPrintTaskList end,return:"+printTasks.size());
        return CustomApiResult.success(printTasks);
    }

    @ApiPostMapping(value = "pushPrintTaskStatus", desc = "推送打印任务状态")
    public CustomApiResult<Object> pushPrintTaskStatus(@ApiRequestBody(value = "推送打印任务状态参数", required = true) PushPrintTaskStatusReqModel reqModel) {
        logger.info("ThirdPrintTaskApiController.pushPrintTaskStatus,param:{}", reqModel);
        service.pushPrintTaskStatus(reqModel);
        logger.info("ThirdPrintTaskApiController.pushPrintTaskStatus end");
        // A status push has no payload, so the success result carries null data.
        return CustomApiResult.success(null);
    }
}
