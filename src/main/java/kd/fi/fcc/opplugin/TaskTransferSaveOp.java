/*
 * Operation plugin that validates task transfers on save. A transfer needs at least one detail row
 * and must have been created today. When a recipient is set, it must also hold view permission on
 * every row's org. Org permissions are fetched once per transfer, and each transfer reports at
 * most one error.
 */
package kd.fi.fcc.opplugin;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.FccUtil;

public class TaskTransferSaveOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        keys.add("createtime");
        keys.add("transferentity");
        keys.add("transferentity.eorg");
        keys.add("transferentity.recipient");

    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntitys = this.getDataEntities();

                for (ExtendedDataEntity dataEntity : dataEntitys) {
                    DynamicObject taskTransfer = dataEntity.getDataEntity();
                    DynamicObjectCollection entry = taskTransfer.getDynamicObjectCollection("transferentity");
                    // A null or empty detail collection gives one error and skips the date and
                    // permission checks.
                    if (entry == null || entry.size() == 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请先维护任务转交明细。", "TaskTransferSaveOp_0", "fi-fcc-opplugin", new Object[0]));
                    } else {
                        Date createTime = taskTransfer.getDate("createtime");
                        // A transfer not created today falls to the else branch and gets the
                        // same-day error.
                        if (FccUtil.today(createTime)) {
                            // Permissions are fetched once for this recipient, with the fixed
                            // arguments shown and the view permission value, and reused for every
                            // row.
                            DynamicObject recipient = taskTransfer.getDynamicObject("recipient");
                            // 未指定承接人时不做组织权限校验
                            HasPermOrgResult permOrg = recipient == null ? null : PermissionServiceHelper.getAllPermOrgs(recipient.getLong("id"), "10", "44W6RTUA4SKG", "fcc_task_transfer", OrgPermissionEnum.VIEW.getValue());
                            Iterator iterator = entry.iterator();

                            // 承接人需有每一行核算组织的权限，遇到第一个无权限的组织即报错
                            while (iterator.hasNext()) {
                                DynamicObject row = (DynamicObject) iterator.next();
                                DynamicObject org = row.getDynamicObject("eorg");
                                // recipient is tested before permOrg is used, since permOrg is
                                // null exactly when recipient is null; rows without an org, and
                                // recipients with all-org permission, skip the lookup.
                                if (org != null && recipient != null && !permOrg.hasAllOrgPerm()) {
                                    List<Long> orgs = permOrg.getHasPermOrgs();
                                    // E.g. permitted orgs [1, 2] and rows with orgs 1, 3 and 4
                                    // give one error naming org 3, and row 4 is never checked.
                                    if (!orgs.contains(org.getLong("id"))) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("任务承接人“%1$s”没有核算组织“%2$s”的权限，请检查。", "FCC-E-418605", "fi-fcc-opplugin", new Object[0]), recipient.getString("name"), org.getString("name")));
                                        break;
                                    }
                                }
                            }
                        } else {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("仅允许转交当天的结账任务。", "FCC-W-856370", "fi-fcc-opplugin", new Object[0]));
                        }
                    }
                }

            }
        });
    }
}
