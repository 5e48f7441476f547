/*
 * Exposes a POST endpoint under /detailview that takes a request model of bill ids, passes it to a
 * shared DetailViewApiService, and turns the returned map into an API result: the map's data entry
 * on success, otherwise a failure built from its code and name entries.
 */
package kd.eafc.fr.openapi.v2;

import java.io.Serializable;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.eafc.fr.openapi.v2.model.DetailViewByBillIdReqModel;
import kd.eafc.fr.service.DetailViewApiService;

@ApiController(value = "dev", desc = "批量调阅API")
@ApiMapping("/detailview")
public class DetailViewApiController implements Serializable {
    private static final Log logger = LogFactory.getLog(DetailViewApiController.class);
    /**
     * One service instance, created when the class loads, is shared by every request this
     * controller handles.
     */
    private static DetailViewApiService service = new DetailViewApiService();

    @ApiPostMapping(value = "accessUrlByBillIds", desc = "通过单据id获得批量调阅的url")
    public CustomApiResult<@ApiResponseBody(value = "返回map参数,{url:调阅链接 文本型,timestamp :时间戳 文本型 }") Map<String, String>> accessUrlByBillIds(@ApiRequestBody(value = "批量调阅单据id调用请求体", required = true) DetailViewByBillIdReqModel model) {
        logger.info("DetailViewApiController.accessUrlByBillIds,param:{}", model.toString());
        Map<String, Object> result = service.accessUrlByBillIds(model);
        // Success depends only on a non-null data entry; every other result falls through to the
        // failure branch.
        if (result.get("data") != null) {
            return CustomApiResult.success((Map<String, String>) result.get("data"));
        }
        // The failure path needs the map to hold code and name entries, each turned into text for
        // the error result.
        return CustomApiResult.fail(result.get("code").toString(), result.get("name").toString());
    }
}
