/*
 * Turns a request for bill ids into a link to the detail view form. accessUrlByBillIds builds a
 * filter from the ids and the business type and checks that matching rows exist. It then collects
 * their primary keys and the permission flags into a DetailViewDto, stores its JSON in the EAFC
 * cache under a random md5-based key, and returns a url that carries that key. Results are maps
 * with code and name, plus a data entry holding the url and timestamp on success.
 */
package kd.eafc.fr.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.dto.formrep.DetailViewDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.EncryptUtil;
import kd.eafc.fr.constant.ErrorType;
import kd.eafc.fr.openapi.v2.model.DetailViewByBillIdReqModel;

public class DetailViewApiService {
    private static final Log logger = LogFactory.getLog(DetailViewApiService.class);
    /**
     * 参数类型对应的档案实体
     */
    private static final Map<String, String> BUSINESS_TYPE_ENTITY = new HashMap<>();

    static {
        // The flat array is read in pairs: the even index is the code and the next index is its
        // entity, so for example i = 2 stores "3" -> "eafc_bill".
        String[] pairs = {"1", "eafc_voucher", "3", "eafc_bill", "7", "eafc_assetscard", "8", "eafc_ledger", "9", "eafc_subledger",
                "10", "eafc_report_month", "11", "eafc_report_quarter", "12", "eafc_report_year", "13", "eafc_bank_receipt",
                "14", "eafc_report_half_year", "16", "eafc_tax_declaration", "17", "eafc_journal_deposit", "18", "eafc_journal_cash",
                "19", "eafc_bank_reconciliatio", "20", "eafc_bank_receipt"};
        for (int i = 0; i < pairs.length; i += 2) {
            BUSINESS_TYPE_ENTITY.put(pairs[i], pairs[i + 1]);
        }
    }

    public Map<String, Object> accessUrlByBillIds(DetailViewByBillIdReqModel model) {
        Map<String, String> respMap = new HashMap<>();
        // The millisecond timestamp is taken before any query, so it marks when the request
        // arrived rather than when the link was built.
        respMap.put("timestamp", new Date().getTime() + "");
        Map<String, Object> resultMap = new HashMap<>();
        String businessType = model.getBusinessType();
        List<String> reqIds = model.getBillIds();

        // Rows whose data status equals DataStauts.VAR_9 are left out of both the existence check
        // and the key query.
        QFilter reqQf = new QFilter("eafc_uniqueid", "in", reqIds)
                .and("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_9.getValue());
        String formId = null;
        if ("99".equals(businessType)) {
            formId = "eafc_invoice";
        } else {
            formId = "eafc_base_bill";
            // A mapped code is matched on the business bill id. An unmapped one, for example "PZ",
            // is compared with the business number exactly as given.
            String entity = BUSINESS_TYPE_ENTITY.get(businessType);
            if (entity != null) {
                reqQf.and("eafc_business.eafc_billid", "=", entity);
            } else {
                reqQf.and("eafc_business.number", "=", businessType);
            }
        }
        RequestContext context = RequestContext.get();
        String clientPath = context.getClientFullContextPath();
        String accountId = context.getAccountId();
        long userId = context.getCurrUserId();
        String detailViewFormId = "eafc_voucher_details";
        // When no row passes the filter, the caller gets code DEAL_SERVER_1002 and no data entry.
        if (!QueryServiceHelper.exists(formId, reqQf.toArray())) {
            resultMap.put("code", ErrorType.DEAL_SERVER_1002.getCode());
            resultMap.put("name", ErrorType.DEAL_SERVER_1002.getName());
            logger.error("根据reqid未获取到数据，reqId={}", reqIds);
            return resultMap;
        }
        DetailViewDto detailViewDto = new DetailViewDto();
        // Primary keys are capped at 100000 and turned into strings, so the cached list holds
        // stored ids, not the eafc_uniqueid values sent in.
        List<String> billIds = QueryServiceHelper.queryPrimaryKeys(formId, reqQf.toArray(), null, 100000).stream().map(item -> item.toString()).collect(Collectors.toList());
        detailViewDto.setBusinessType(businessType);
        detailViewDto.setBillIds(billIds);
        detailViewDto.setAllowExport(model.isAllowExport());
        detailViewDto.setAllowPrint(model.isAllowPrint());
        detailViewDto.setAllowAssociativeQuery(model.isAllowAssociativeQuery());
        String jsonString = JSONObject.toJSONString(detailViewDto);

        // The random UUID makes each call produce a new key, even for the same account and user.
        // The same md5 string is both the cache-key suffix and the eafcdetailviewId url parameter.
        String md5Str = EncryptUtil.accessMd5(accountId + "_" + userId + "_" + UUID.randomUUID());
        String cacheKey = CacheTypeConstant.CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY + "_" + md5Str;
        CacheHelper.put(CacheDbEnum.EAFC, cacheKey, jsonString, 60 * 60);

        String url = String.format("%s?formId=%s&accountId=%s&userId=%s&eafcdetailviewId=%s", clientPath, detailViewFormId, accountId, userId, md5Str);
        respMap.put("url", url);
        resultMap.put("code", ErrorType.SUCCESS.getCode());
        resultMap.put("name", ErrorType.SUCCESS.getName());
        resultMap.put("data", respMap);
        return resultMap;
    }
}
