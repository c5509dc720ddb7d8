/*
 * Blocks the release of checkout plans whose organization flows are not in the required state. For
 * each entity it checks the rules only when the operation key is "release". Day-end plans fail if
 * any flow has the unconfirm status. Month-end plans fail unless at least one flow has the confirm
 * status. Plans with any other method pass without checks. Errors attach to the single entity, so
 * each plan in a batch passes or fails on its own.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.utils.CheckoutFlowFormUtil;

/**
 * Desc : 结算计划 发布校验器 (1)结算组织未处理，不让发布 (2)结算组织已确认数量>0，才能发布
 */
public class CheckoutPlanReleaseValidator extends AbstractValidator {
    @Override
    public void validate() {
        //获取所有调用插件操作的标识
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject plan = dataEntity.getDataEntity();
            //结算计划-发布
            if ("release".equals(operateKey)) {
                String method = plan.getString("method");
                //日结
                if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
                    // Day-end needs every flow confirmed, so a single unconfirmed flow is enough
                    // to reject the plan.
                    boolean hasUnConfirmFlow = CheckoutFlowFormUtil.existsFlow(plan, CheckoutFlowStatusEnum.unconfirm.getType());
                    if (hasUnConfirmFlow) {
                        addMessage(dataEntity, ResManager.loadKDString("所有核算组织是“已确认”状态，才可以发布结账计划。", "CheckoutPlanReleaseValidator_0", "fi-fcc-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                } else if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                    // Month-end is looser: one confirmed flow allows release even if other flows
                    // are still unconfirmed.
                    boolean hasConfirmFlow = CheckoutFlowFormUtil.existsFlow(plan, CheckoutFlowStatusEnum.confirm.getType());
                    if (!hasConfirmFlow) {
                        addMessage(dataEntity, ResManager.loadKDString("“已确认”组织数量大于0才能发布计划。", "FCC-W-275011", "fi-fcc-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                }

            }
        }

    }

}
