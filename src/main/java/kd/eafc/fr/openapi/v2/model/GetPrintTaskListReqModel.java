/*
 * Request body of the open API call that lists print tasks, with a user id and an org id, both
 * marked required; toString prints both values.
 */
package kd.eafc.fr.openapi.v2.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class GetPrintTaskListReqModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The required flag only describes the API; the setters accept and store null like any other
     * value.
     */
    @ApiParam(value = "用户id", required = true)
    private Long userId;

    @ApiParam(value = "组织id", required = true)
    private Long orgId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public String toString() {
        return "GetPrintTaskListReqModel{userId=" + userId + ", orgId=" + orgId + "}";
    }
}
