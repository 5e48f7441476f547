/*
 * Wraps the ids of the permitted organisations.
 */
package kd.eafc.common.dto.perm;

import java.util.ArrayList;
import java.util.List;

/**
 * 有权限的组织
 */
public class HasEafcPermOrgResult {

    private final List<Long> hasPermOrgs;

    public HasEafcPermOrgResult(List<Long> hasPermOrgs) {
        // A null list becomes an empty one; a given list is kept by reference, not copied.
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
