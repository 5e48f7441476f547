/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
