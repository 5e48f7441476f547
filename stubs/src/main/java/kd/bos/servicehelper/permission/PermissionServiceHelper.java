/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Permitted organisations per user: as granted by the runner (context perm-orgs=..., for every permission item, and
 * perm=APP/ENTITY/ITEM:orgs, for one permission item), else none.
 */
public class PermissionServiceHelper {

    private static final Map<Long, List<Long>> GRANTED = new HashMap<>();
    private static final Map<String, List<Long>> ITEM_GRANTED = new HashMap<>();

    /** Grants a user these organisations (the runner's context command: perm-orgs=1,2). */
    public static void grant(long userId, List<Long> orgIds) {
        GRANTED.put(userId, new ArrayList<>(orgIds));
    }

    /** Grants a user these organisations for one permission item (APP/ENTITY/ITEM). */
    public static void grant(long userId, String permItem, List<Long> orgIds) {
        ITEM_GRANTED.put(userId + "/" + permItem, new ArrayList<>(orgIds));
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgs = GRANTED.get(userId);
        return new HasPermOrgResult(orgs == null ? new ArrayList<>() : orgs);
    }

    /** The organisations where the user holds this permission item: its own grant, else the user's general one. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = ITEM_GRANTED.get(userId + "/" + appId + "/" + entityNum + "/" + permItemId);
        return orgs == null ? getUserHasPermOrgs(userId) : new HasPermOrgResult(orgs);
    }
}
