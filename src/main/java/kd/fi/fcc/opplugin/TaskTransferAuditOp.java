/*
 * Operation plugin for auditing task transfers. A validator rejects transfers not created today.
 * After the transaction, each detail row adds a batch update that replaces the transferor with the
 * recipient among that task row's executors. When the row's first responsible person is the
 * transferor, it also adds a second update that makes the recipient the flow task row's main duty
 * person. Both parameter lists are flushed through updateFlow in batches and cleared after each
 * flush, then flushed once more at the end.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.utils.FccUtil;

public class TaskTransferAuditOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        // createtime feeds the validator; the other fields are read while building update
        // parameters.
        keys.add("createtime");
        keys.add("transferor");
        keys.add("recipient");
        keys.add("transferentity");
        keys.add("transferentity.flowid");
        keys.add("transferentity.flowentryid");
        keys.add("transferentity.planexecutiontor");

    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntitys = this.getDataEntities();

                for (ExtendedDataEntity dataEntity : dataEntitys) {
                    DynamicObject taskTransfer = dataEntity.getDataEntity();
                    Date createTime = taskTransfer.getDate("createtime");
                    // As the error message says, only transfers created on the current day pass;
                    // each failing transfer gets one error.
                    if (!FccUtil.today(createTime)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("仅允许转交当天的结账任务。", "FCC-W-856370", "fi-fcc-opplugin", new Object[0]));
                    }
                }

            }
        });
    }

    // 任务分录的执行人：转交人替换为承接人
    private String executorSql = "update t_fcc_planexecutionuserid set fbasedataid = ? where fentryid = ? and fbasedataid = ?";
    // 结账流程明细任务分录的主要责任人替换为承接人
    private String dutySql = "update t_fcc_checkflow_det_entry set fmaindutytor = ? where fid = ? and fentryid = ?";


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] transfers = e.getDataEntities();
        // 任务执行人更新数据
        List<Object[]> paramList = new ArrayList<>(transfers.length);
        // 任务主要责任人更新数据
        List<Object[]> dutyParamList = new ArrayList<>(transfers.length);
        // 遍历转交单
        for (DynamicObject transfer : transfers) {
            // The recipient id is read once per transfer and used for all of its rows in both
            // updates.
            long recipient = transfer.getLong(FCCField.id_("recipient"));
            // 转交明细分录
            DynamicObjectCollection entrys = transfer.getDynamicObjectCollection("transferentity");
             for (DynamicObject row : entrys) {
                 // 任务责任人分录
                 DynamicObjectCollection planExecutionTors = row.getDynamicObjectCollection("planexecutiontor");
                 // 如果任务责任人明细存在，则为任务主要责任人执行转交
                 if (planExecutionTors.size() > 0) {
                     // 转交人
                     long transferorId = transfer.getLong(FCCField.id_("transferor"));
                     // 任务主要责任人
                     DynamicObject mainDuty = planExecutionTors.get(0);
                     // The first planexecutiontor row is taken as the main duty person; only that
                     // row is compared with the transferor.
                     if (mainDuty != null) {
                         // The person id is read from the basedata primary key through its string
                         // form, so that key has to parse as a long.
                         long mainDutyTor = Long.parseLong(mainDuty.getDynamicObject("fbasedataid").getPkValue().toString());
                         // 如果结账流程明细的任务主要责任人是转交人，则需替换
                         if (mainDutyTor == transferorId) {
                             // 承接人 - 流程ID - 任务分录ID
                             dutyParamList.add(new Object[]{recipient, row.getLong("flowid"), row.getLong("flowentryid") });
                         }
                     }
                 }
                 // Every row gets an executor update whatever the duty check found; recipient,
                 // flowentryid and transferor fill the placeholders of executorSql in order, so
                 // fbasedataid changes only where it still holds the transferor.
                 paramList.add(new Object[]{recipient, row.getLong("flowentryid"), transfer.getLong(FCCField.id_("transferor"))});
             }

            // 如果任务执行人更换列表达到999个
            if (paramList.size() >= 999) {
                // The size is checked once per transfer, after all its rows, so a flushed batch
                // can hold more than 999 parameter sets.
                updateFlow(paramList, false);
            }
            // 如果主要责任人更换列表达到999个
            if (dutyParamList.size() >= 999) {
                // Duty parameters are recipient, flowid and flowentryid, in the order of the
                // placeholders of dutySql.
                updateFlow(dutyParamList, true);
            }
        }
        // 如果任务更换列表还有剩余
        if (paramList.size() > 0) {
            // Flushes whatever is left after the last transfer.
            updateFlow(paramList, false);
        }
        // 如果主要责任人更换列表还有剩余
        if (dutyParamList.size() > 0) {
            updateFlow(dutyParamList, true);
        }
    }

    /**
     * Runs one batch on the fi route, using executorSql for false and dutySql for true, then
     * clears the list so the caller can keep adding to the same list.
     */
    private void updateFlow(List<Object[]> paramList, Boolean isDuty) {
        if (!isDuty) {
            DB.executeBatch(DBRoute.of("fi"), executorSql, paramList);
            paramList.clear();
        } else {
            DB.executeBatch(DBRoute.of("fi"), dutySql, paramList);
            paramList.clear();
        }
    }
}
