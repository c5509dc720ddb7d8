/*
 * Runs for the unrelease operation of checkout plans. It reads each entity and tests the operation
 * key, but adds no message, so every entity passes.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CheckoutPlanUnReleaseValidator extends AbstractValidator {
    @Override
    public void validate() {
        //获取所有调用插件操作的标识
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            dataEntity.getDataEntity();
            //结算计划-取消发布
            if ("unrelease".equals(operateKey)) {
            }
        }
    }
}
