/*
 * Operation plugin for saving checkout flow details. Before the transaction it counts each flow's
 * tasks into tasknum. After the transaction it brings the fcc_checkout_pretasks records of these
 * flows in line with the saved task rows. First, it drops pre-task entries that point at a row
 * that is no longer a non-top-level task row of the flow, and saves the records it changed. Then
 * it deletes records whose taskrowid matches no saved task row. Both passes run only when at least
 * one pre-task record is found.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.opplugin.validator.CheckoutFlowDetailSaveValidator;

public class CheckoutFlowSaveOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Pre-task records carry flowid and taskrowid plus an entryentity whose othertaskid points at
     * another task row.
     */
    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载单据上所有的属性
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Every field is requested so that taskentry rows, with their tasknumber, pid and id, are
        // available to the steps below.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckoutFlowDetailSaveValidator());
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 操作执行前，计算当前记录的任务数量
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject flow : dataEntities) {
            // The counter restarts for each flow, so tasknum reflects only that flow's rows; an
            // empty taskentry gives 0.
            int taskCount = 0;
            DynamicObjectCollection taskEntry = flow.getDynamicObjectCollection("taskentry");
            if (!taskEntry.isEmpty()) {
                for (DynamicObject task : taskEntry) {
                    // A row with no tasknumber is not counted, and the null check keeps getString
                    // from being called on it.
                    DynamicObject checkoutTask = task.getDynamicObject("tasknumber");
                    // 任务集合不计入总任务记录数
                    if (checkoutTask != null && !checkoutTask.getString("tasktype").equals(TaskTypeEnum.TASK_SET.getType())) {
                        taskCount++;
                    }
                }
            }
            // Set before the transaction so the count is saved with the flow; e.g. rows holding a
            // normal task, a task set and no task give tasknum 1.
            flow.set("tasknum", taskCount);
        }
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // ids: 结账流程明细的主键集合
        Set<Object> ids = Stream.of(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // 流程下任务的前置任务
        DynamicObject[] preTasks = BusinessDataServiceHelper.load(FCC_CHECKOUT_PRETASKS,
                "flowid,taskrowid,entryentity.tasknumber,entryentity.othertaskid",
                new QFilter("flowid", "in", ids).toArray());
        // With no matching pre-task record there is nothing to reconcile, and this return also
        // skips the delete pass below.
        if (preTasks == null || preTasks.length == 0) {
            return;
        }
        // 按结账流程分组的前置任务：flowId -> List<前置任务>
        Map<Long, List<DynamicObject>> preTaskGroup = new HashMap<>(dataEntities.length);
        for (DynamicObject preTask : preTasks) {
            // The lookup below uses the flow's primary key as this Long key.
            preTaskGroup.computeIfAbsent(preTask.getLong("flowid"), k -> new ArrayList<>()).add(preTask);
        }
        // 待执行前置任务更新的结账流程明细
        List<DynamicObject> toSaveDyo = new ArrayList<>();

        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection taskentry = dynamicObject.getDynamicObjectCollection("taskentry");
            if (!taskentry.isEmpty()) {
                // id - row
                // 当前流程非顶层任务的id-行映射
                Map<Long, DynamicObject> taskIdMap = new HashMap<>(taskentry.size());
                for (DynamicObject task : taskentry) {
                    long pid = task.getLong("pid");
                    // Top-level rows (pid 0) stay out of the map, so a pre-task entry pointing at
                    // a top-level row counts as missing and is removed.
                    if (pid == 0L) {
                        continue;
                    }
                    long id = task.getLong("id");
                    taskIdMap.put(id, task);
                }
                List<DynamicObject> flowPreTasks = preTaskGroup.get(dynamicObject.getPkValue());
                // 如果明细行存在前置任务数据
                if (flowPreTasks != null && flowPreTasks.size() > 0) {
                    // Tracks whether any entry of this flow's records was removed, so untouched
                    // records are not saved again.
                    boolean changed = false;
                    for (DynamicObject preTask : flowPreTasks) {
                        DynamicObjectCollection pretasks = preTask.getDynamicObjectCollection("entryentity");
                        if (pretasks == null || pretasks.size() == 0) {
                            // 没有前置任务分录，无需处理
                            continue;
                        }
                        Iterator<DynamicObject> iterator = pretasks.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject preTaskEntry = iterator.next();
                            // 前置任务对应的任务分录主键
                            long preTaskId = preTaskEntry.getLong("othertaskid");
                            // id不存在的，表示该前置任务在当前流程任务中已不存在
                            // 去除该前置任务
                            Object taskRow = taskIdMap.get(preTaskId);
                            if (taskRow == null) {
                                // Removing through the iterator edits the loaded record in place;
                                // e.g. entries for rows 11 and 99, where only 11 is a
                                // non-top-level row of the flow, leave just 11.
                                iterator.remove();
                                changed = true;
                            }
                        }
                    }
                    if (changed) {
                        // Once any record of the flow changed, all of that flow's pre-task records
                        // are saved, not only the changed ones.
                        toSaveDyo.addAll(flowPreTasks);
                    }
                }
            }
        }
        if (toSaveDyo.size() > 0) {
            SaveServiceHelper.save(toSaveDyo.toArray(new DynamicObject[0]));
        }
        // 处理完成提交的流程前置任务后，处理移除的流程前置任务
        // 将明细分录中没有的id拿出来，要删除
        List<Long> taskIds = Arrays.stream(preTasks).map(preTaskRow -> preTaskRow.getLong("taskrowid")).collect(Collectors.toList());
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection taskentry = dataEntity.getDynamicObjectCollection("taskentry");
            if (taskentry.size() > 0) {
                for (DynamicObject task : taskentry) {
                    long id = task.getLong("id");
                    // The long argument boxes to Long, so this calls remove(Object) and drops the
                    // first equal entry; it does not remove by index.
                    taskIds.remove(id);
                }
            }
        }
        if (taskIds.size() > 0) {
            // The delete filters only on taskrowid, so every pre-task record on a leftover row id
            // is removed.
            DeleteServiceHelper.delete(FCC_CHECKOUT_PRETASKS, new QFilter[]{new QFilter("taskrowid", "in", taskIds)});
        }
    }
}
