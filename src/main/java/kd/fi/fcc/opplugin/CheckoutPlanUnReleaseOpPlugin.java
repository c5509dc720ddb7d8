/*
 * Operation plugin for unreleasing checkout plans. Inside the transaction it checks, for each
 * plan, whether flow details are still active, and deletes the plan's org structure when none are.
 * It then sets the plan status, the unpublisher and the unrelease time, and saves all plans. After
 * the transaction it clears the task-set times, sets the flows' unreleased status and creates
 * flows again for the orgs of the plan's view. Month-end plans read the flows being unreleased
 * from the option variable flowIds, a JSON array of Long; day-end plans work on the plan's latest
 * flow date.
 */
package kd.fi.fcc.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.CheckoutFlowFormUtil;
import kd.fi.fcc.common.utils.FccUtil;

public class CheckoutPlanUnReleaseOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载单据上所有的属性
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the base class validators are added.
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 待取消发布的结账计划
        DynamicObject[] dataEntities = e.getDataEntities();

        // Any other operation key leaves the plans untouched and skips the save below.
        if (!"unrelease".equals(operationKey)) {
            return;
        }
        for (DynamicObject plan : dataEntities) {
            // Every check starts from this plan's flow details, and the branches below narrow it.
            QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
            String method = plan.getString("method");
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) { // 取消发布月结计划时，月结方案仅查其余结账组织
                String json = getOption().getVariableValue("flowIds");
                // Excluding flowIds leaves only the plan's other released flows; e.g. released
                // flows 1, 2 and 3 with flowIds [1, 2] still find flow 3.
                List<Long> flowIds = JSON.parseArray(json, Long.class);
                qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
                qFilter.and("id", "not in", flowIds);
            } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) { // 取消发布日结计划时，日结方案仅查当前日期的结账组织
                // 获取结账计划下最新流程的日期
                Date latestFlowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
                // Flows on the latest date count as active once any task row has left the
                // not-started status; for any other method, every flow detail of the plan counts.
                qFilter.and("flowdate", "=", latestFlowDate);
                qFilter.and("taskentry.taskstatus", "!=", TaskStatusEnum.NOT_START.getType());
            }
            // 是否存在其余已发布或已开始执行的结账流程明细
            boolean exists = QueryServiceHelper.exists("fcc_checkout_flow_detail", new QFilter[]{qFilter});
            if (!exists) {
                // 已取消发布方案的组织架构删除
                OperationResult operationResult = CheckOutViewUtil.deleteFccOrgStrcuture(plan);
                // 若删除组织架构方案不成功，返回失败信息
                if (!operationResult.isSuccess()) {
                    ValidationErrorInfo info = new ValidationErrorInfo("", plan.getPkValue(), 0, 0,
                            "errorcode_002", "", operationResult.getMessage(), ErrorLevel.Error);
                    this.operationResult.addErrorInfo(info);
                    // Returning here skips the save at the end, so changes made to earlier plans
                    // in the loop are not saved by this method.
                    e.setCancelOperation(true);
                    return;
                }
            }
            // Only a month-end plan that still has other released flows becomes partially
            // released; a day-end plan becomes unreleased even when a started flow exists.
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method) && exists) {
                // 取消发布月结计划，更新方案状态为部分发布
                plan.set("planstatus", CheckoutPlanStatusEnum.PARTRELEASE.getType());
            } else {
                // 其余则更改为取消发布状态
                plan.set("planstatus", CheckoutPlanStatusEnum.UNRELEASE.getType());
            }
            // 取消发布人
            plan.set("unpublisher", getCurrentUser());
            // 取消发布时间
            plan.set("unreleasetime", new Date());
        }
        // All plans are saved in one call, reached only when no org structure delete failed.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject plan : dataEntities) {
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
                // Month-end flows are matched by the plan's month value as their flow date, and
                // their task-set start and end times are set to null.
                setStartAndEndTime(plan, plan.getDate("month"), "starttime", "endtime");
                String json = getOption().getVariableValue("flowIds");
                List<Long> flowIds = JSON.parseArray(json, Long.class);
                // Receives the same flowIds variable that beginOperationTransaction used to
                // exclude flows.
                CheckoutFlowFormUtil.setUnReleaseFlowStatus(flowIds);
            } else {
                Date latestFlowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
                // A plan without any flow has no latest date, so the time reset is skipped, but
                // the status call below still runs.
                if (latestFlowDate != null) {
                    setStartAndEndTime(plan, latestFlowDate, "startdaytime", "enddaytime");
                }
                CheckoutFlowFormUtil.setUnReleaseFlowStatus(plan);
            }
            //重新生成结账流程
            long view = CheckOutViewUtil.getView(plan.getLong("id"));
            List<Long> orgIdsByCurrView = CheckOutViewUtil.getAllLeaveOrgs(view);
            // Flows are created for every org getAllLeaveOrgs returns for the plan's view, after
            // the status changes above.
            CheckOutViewUtil.createFlows(plan, orgIdsByCurrView);
        }
    }

    /**
     * 设置流程下任务集合的时间为空或-1
     *
     * @param plan      当前结账方案
     * @param flowdate  结账日期
     * @param starttime 开始时间
     * @param endtime   结束时间
     */
    private void setStartAndEndTime(DynamicObject plan, Date flowdate, String starttime, String endtime) {
        QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
        qFilter.and("flowdate", "=", flowdate);
        DynamicObject[] flows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
                "id,plan,org,flowstatus,flowdate,taskentry.tasknumber,taskentry.pid,taskentry.starttime,taskentry.endtime,taskentry.startdaytime,taskentry.enddaytime",
                new QFilter[]{qFilter});
        if (flows.length > 0) {
            for (DynamicObject flow : flows) {
                DynamicObjectCollection taskentry = flow.getDynamicObjectCollection("taskentry");
                if (taskentry.size() > 0) {
                    for (DynamicObject task : taskentry) {
                        DynamicObject checkoutTask = task.getDynamicObject("tasknumber");
                        if (TaskTypeEnum.TASK_SET.getType().equals(checkoutTask.getString("tasktype"))) {
                            // The field names pick the empty value: the month-end pair
                            // starttime/endtime becomes null, and any other pair, such as
                            // startdaytime/enddaytime, becomes -1.
                            if ("starttime".equals(starttime) && "endtime".equals(endtime)) {
                                task.set(starttime, null);
                                task.set(endtime, null);
                            } else {
                                task.set(starttime, -1);
                                task.set(endtime, -1);
                            }
                        }
                    }
                }
            }
        }
        // Saves every loaded flow, including those without task-set rows.
        SaveServiceHelper.save(flows);
    }

    /** 获取当前登录用户 **/
    private DynamicObject getCurrentUser() {
        // Loads the full bos_user record so it can be stored in the unpublisher field.
        long currUserId = UserServiceHelper.getCurrentUserId();
        return BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
    }
}
