/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.context;

/** The current user's context: one per process, set by the runner. */
public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long userId;
    private long orgId;
    private String accountId;
    private String tenantId;
    private String tenantCode;
    private String clientFullContextPath;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
