/*
 * Stand-in of the host platform: the permission service, answered from the user's bos_user row in
 * the store: "allorgperm" (true for every org) and "permorgs" (the permitted org ids).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        List<Long> orgIds = new ArrayList<>();
        if (user == null) {
            return new HasPermOrgResult(false, orgIds);
        }
        Object permOrgs = user.get("permorgs");
        if (permOrgs instanceof Collection) {
            for (Object orgId : (Collection<?>) permOrgs) {
                orgIds.add(Long.valueOf(orgId.toString()));
            }
        }
        return new HasPermOrgResult(user.getBoolean("allorgperm"), orgIds);
    }
}
