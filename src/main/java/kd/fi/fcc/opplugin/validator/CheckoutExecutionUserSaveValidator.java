/*
 * Checks, for every entity being saved, that at least one accounting organization row exists and
 * that each organization row has execution users of which at least one is marked as main duty.
 * Every failure is added at once as its own error message, so one entity can collect several.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 结账执行人员校验：每个核算组织须添加执行人员，且执行人员中存在主责人
 */
public class CheckoutExecutionUserSaveValidator extends AbstractValidator{

    /**
     * Entry and field keys read from the entity: the organization entry, its organization field,
     * the nested user entry and the main-duty flag.
     */
    private static final String  Account_org_entity = "account_org_entity";
    private static final String  Account_Org = "accountorg";
    private static final String  Execution_user_entity = "execu_user_entity";
    private static final String  Main_Duty = "mainduty";

    @Override
    public void validate() {
        // 遍历核算组织，获取执行人员
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection orgEntity = dataEntity.getDataEntity().getDynamicObjectCollection(Account_org_entity);
            // With no organization rows only this one message is added and no per-organization
            // check runs.
            if (orgEntity.size() == 0) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("请先选择“核算组织”。", "CheckoutExecutionUserSaveValidator_0", "fi-fcc-opplugin", new Object[0]));
            }
            else{
                for (DynamicObject orgRowObject : orgEntity) {
                    DynamicObject org = orgRowObject.getDynamicObject(Account_Org);
                    DynamicObjectCollection userEntity = orgRowObject.getDynamicObjectCollection(Execution_user_entity);
                    // The continue after the message below skips the main-duty test, so an
                    // organization without users gets a single message.
                    if (userEntity.size() == 0) {
                        // The organization's name field fills the placeholder so the user can see
                        // which row failed.
                        String errorTip = String.format(ResManager.loadKDString("核算组织“%1$s”未添加执行人员。", "CheckoutExecutionUserSaveValidator_1", "fi-fcc-opplugin", new Object[0]), org.getString("name"));
                        this.addErrorMessage(dataEntity,errorTip);
                        continue;
                    }
                    // One flagged user is enough to pass; the check does not limit how many users
                    // are flagged.
                    boolean hasMainDuty = userEntity.stream().anyMatch(o -> o.getBoolean(Main_Duty));
                    if (!hasMainDuty) {
                        String errorTip = String.format(ResManager.loadKDString("核算组织“%1$s”执行人员必须有主责人，请选择。", "CheckoutExecutionUserSaveValidator_2", "fi-fcc-opplugin", new Object[0]), org.getString("name"));
                        this.addErrorMessage(dataEntity,errorTip);
                    }
                }
            }
        }

    }
}
