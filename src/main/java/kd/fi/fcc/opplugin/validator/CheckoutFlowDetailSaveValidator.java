/*
 * Checks a checkout flow detail before save: the same task (its tasknumber) may stand on only one
 * task row, since the save counts the rows into tasknum and links pre-task records to them. Each
 * repeat adds a line, and one entity gets one Error-level message.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 结账流程明细-保存操作校验
 */
public class CheckoutFlowDetailSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            Set<Long> taskIds = new HashSet<>();
            DynamicObjectCollection taskEntries = dataEntity.getDataEntity().getDynamicObjectCollection("taskentry");
            for (DynamicObject taskEntry : taskEntries) {
                DynamicObject task = taskEntry.getDynamicObject("tasknumber");
                // 结账任务不能重复
                if (null != task && !taskIds.add(task.getLong("id"))) {
                    errorMsg.append(String.format(ResManager.loadKDString("结账任务“%s”重复，请检查修改。\n", "CheckoutFlowDetailSaveValidator_0", "fi-fcc-opplugin", new Object[0]), task.getString("name")));
                }
            }
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }
}
