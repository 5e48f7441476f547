/*
 * Thin wrappers over two platform calls: the current user's permitted organisations for an app,
 * entity and permission item, and a list view refresh.
 */
package kd.eafc.common.util;

import kd.bos.context.RequestContext;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

public class PageUtils {

    /**
     * 当前用户有权限的组织（应用、实体、权限项）
     */
    public static HasEafcPermOrgResult hasPermOrgIds(String appId, String entityNum, String permItemId) {
        // The context holds the user id as a string; a non-numeric value makes parseLong throw.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return new HasEafcPermOrgResult(PermissionServiceHelper.getUserHasPermOrgs(userId, appId, entityNum, permItemId).getHasPermOrgs());
    }

    /**
     * 刷新列表
     */
    public static void refreshList(IListView listView) {
        listView.refresh();
    }
}
