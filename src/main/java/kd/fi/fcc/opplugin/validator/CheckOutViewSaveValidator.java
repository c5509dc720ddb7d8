/*
 * Checks a checkout view before save. Its number keys the org view schema and every duty node
 * that the save writes, so a blank number, or one that another view schema already holds, stops
 * the entity with one Error-level message.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账视图-保存操作校验
 */
public class CheckOutViewSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject view = dataEntity.getDataEntity();
            String number = view.getString("number");
            if (StringUtils.isBlank(number)) {
                addMessage(dataEntity, ResManager.loadKDString("视图编码不可为空，请检查修改。", "CheckOutViewSaveValidator_0", "fi-fcc-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            // 视图方案编码不能被其他视图方案占用
            QFilter filter = new QFilter("number", "=", number).and("id", "!=", view.getLong("id"));
            if (QueryServiceHelper.exists("bos_org_viewschema", filter.toArray())) {
                addMessage(dataEntity, ResManager.loadKDString("视图编码“%s”已被其他视图方案使用，请检查修改。", "CheckOutViewSaveValidator_1", "fi-fcc-opplugin", number), ErrorLevel.Error);
            }
        }
    }
}
