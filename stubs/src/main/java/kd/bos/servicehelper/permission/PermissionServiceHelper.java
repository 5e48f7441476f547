/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.permission.api.HasPermOrgResult;

/** Permitted organisations per user: as granted by the runner (context perm-orgs=...), else none. */
public class PermissionServiceHelper {

    private static final Map<Long, List<Long>> GRANTED = new HashMap<>();

    /** Grants a user these organisations (the runner's context command: perm-orgs=1,2). */
    public static void grant(long userId, List<Long> orgIds) {
        GRANTED.put(userId, new ArrayList<>(orgIds));
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgs = GRANTED.get(userId);
        return new HasPermOrgResult(orgs == null ? new ArrayList<>() : orgs);
    }
}
