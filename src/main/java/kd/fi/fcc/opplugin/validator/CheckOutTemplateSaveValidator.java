/*
 * Checks a checkout template's task entries before save and reports every problem found in one
 * entity as a single Error-level message. For each entity, checkRepeatTask and checkPreTask append
 * their findings to a shared StringBuilder, and checkPreTask also returns a map from each non-set
 * task id to the ids of its pre-tasks found in the same template. checkIsHasCycle runs on that map
 * only when the first two checks added nothing. A template with no task entries passes, because
 * every check returns early on an empty collection.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * 结账模板-保存操作校验
 */
public class CheckOutTemplateSaveValidator extends AbstractValidator{
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // A new builder per entity keeps one template's messages out of the next one's report.
            StringBuilder errorMsg = new StringBuilder();
            // 校验结账任务是否重复
            checkRepeatTask(dataEntity, errorMsg);

            // 校验结账任务的前置任务相关信息
            Map<Long, List<Long>> taskMap = checkPreTask(dataEntity, errorMsg);

            // The dependency check only runs on otherwise valid data; when there are no entries
            // taskMap is null, and checkIsHasCycle returns on null.
            if (StringUtils.isBlank(errorMsg)) {
                // 校验前置任务是否存在循环依赖
                checkIsHasCycle(dataEntity, taskMap, errorMsg);
            }
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 结账任务不能重复
     */
    private void checkRepeatTask(ExtendedDataEntity dataEntity, StringBuilder errorMsg){
        // Ids seen in earlier rows, searched linearly; it is only used for the duplicate test
        // below.
        List<Long> taskIdList = new ArrayList<>();
        DynamicObjectCollection taskEntries = (DynamicObjectCollection) dataEntity.getValue("taskentry");
        if (null == taskEntries || taskEntries.size() == 0) return;
        for (DynamicObject taskEntry : taskEntries) {
            DynamicObject task = (DynamicObject) taskEntry.get("task");
            if (null == task) continue;
            String taskName = task.getString("name");
            Long pid = taskEntry.getLong("pid");
            Long taskId = task.getLong("id");
            String taskType = task.getString("tasktype");
            // The first occurrence is never flagged because its id is added only after this test;
            // for task ids 5, 7, 5 only the third row gives a message.
            if (taskIdList.contains(taskId)) {
                errorMsg.append(String.format(ResManager.loadKDString("结账任务“%s”重复，请检查修改。\n","CheckOutTemplateSaveValidator_11", "fi-fcc-opplugin", new Object[0]),taskName));
            }
            // A pid of 0 is read here as a row with no parent task set, which only a task of
            // task-set type may be.
            if (pid == 0L && !StringUtils.equals(TaskTypeEnum.TASK_SET.getType(),taskType)){
                errorMsg.append(String.format(ResManager.loadKDString("结账任务“%s”的任务集不存在，请检查修改。\n","CheckOutTemplateSaveValidator_12", "fi-fcc-opplugin", new Object[0]),taskName));
            }
            taskIdList.add(taskId);
        }
    }

    /**
     * 校验结账任务的前置任务相关信息
     */
    private Map<Long, List<Long>> checkPreTask(ExtendedDataEntity dataEntity, StringBuilder errorMsg){
        // 1、要求计划开始时间早于计划结束时间，且晚于任何前置任务的计划结束时间
        String checkoutType = (String) dataEntity.getValue("checkouttype");
        DynamicObjectCollection taskEntries = (DynamicObjectCollection) dataEntity.getValue("taskentry");
        // Lookup from task id to its entry row, used to read pre-task end dates; if an id appears
        // twice, the later row overwrites the earlier.
        Map<Long, DynamicObject> taskDetailsMap = new HashMap<>(2);
        Map<Long, List<Long>> taskMap = new HashMap<>();
        // Returns null rather than an empty map when there are no entries.
        if (null == taskEntries || taskEntries.size() == 0) return null;
        for (DynamicObject taskEntry : taskEntries) {
            DynamicObject task = (DynamicObject) taskEntry.get("task");
            if (null == task) continue;
            Long taskId = task.getLong("id");
            taskDetailsMap.put(taskId, taskEntry);
        }
        for (int i = 0; i < taskEntries.size(); i++) {
            DynamicObject taskEntry = taskEntries.get(i);
            DynamicObject task = (DynamicObject) taskEntry.get("task");
            if (null == task) continue;
            String taskType = task.getString("tasktype");
            Long taskId = task.getLong("id");
            String taskName = task.getString("name");
            // Task sets skip all date checks and never enter taskMap, so the cycle check sees no
            // pre-task edges for them.
            if (taskType.equals(TaskTypeEnum.TASK_SET.getType())) {
                // 任务集 不处理数据
                continue;
            }
            Integer startDate = (Integer) taskEntry.get("startdate");
            Object startTime = taskEntry.get("starttime");
            Integer endDate = (Integer) taskEntry.get("enddate");
            Object endTime = taskEntry.get("endtime");
            // The row number i + 1 is the 1-based position in the whole entry collection, counting
            // rows skipped for having no task.
            if (null == startDate){
                errorMsg.append(String.format(ResManager.loadKDString("任务明细第%s行计划开始日期不可为空。\n","CheckOutTemplateSaveValidator_13", "fi-fcc-opplugin", new Object[]{Integer.valueOf(i + 1)})));
            }
            // -1 表示空
            if(startTime instanceof Integer && (Integer)startTime == -1){
                errorMsg.append(String.format(ResManager.loadKDString("任务明细第%s行计划开始时间不可为空。\n","CheckOutTemplateSaveValidator_14","fi-fcc-opplugin", new Object[]{Integer.valueOf(i + 1)})));
            }
            if (null == endDate){
                errorMsg.append(String.format(ResManager.loadKDString("任务明细第%s行计划结束日期不可为空。\n","CheckOutTemplateSaveValidator_15", "fi-fcc-opplugin", new Object[]{Integer.valueOf(i + 1)})));
            }
            // -1 表示空
            if(endTime instanceof Integer && (Integer)endTime == -1){
                errorMsg.append(String.format(ResManager.loadKDString("任务明细第%s行计划结束时间不可为空。\n","CheckOutTemplateSaveValidator_16","fi-fcc-opplugin",new Object[]{Integer.valueOf(i + 1)})));
            }
            // 当前行的前置任务信息
            MulBasedataDynamicObjectCollection preTasks = (MulBasedataDynamicObjectCollection) taskEntry.get("pretasks");
            // For day-end checkout both days become 0, so only the times of day are compared and
            // the date-order message cannot fire.
            if (StringUtils.equals(checkoutType, CheckoutCycleEnum.DAY_END.getValue())) {
                // 日结 忽略计划开始和结束日期
                startDate = Integer.valueOf(0);
                endDate = Integer.valueOf(0);
            }

            // A missing date counts as day 0 after its message is added; start = date × 86,400,000
            // ms + time × 1000, e.g. date 2 and time 3600 give 172,800,000 + 3,600,000 =
            // 176,400,000 ms.
            Long dayMillis = 24 * 60 * 60 * 1000L;
            startDate = null != startDate ? startDate : 0;
            Long startTimeMillis = Long.valueOf(startDate) * dayMillis;
            if(startTime instanceof Integer && (Integer)startTime != -1){ // -1 表示空
                Integer startTimeInt = (Integer)startTime;
                startTimeMillis += startTimeInt * 1000L;
            }

            endDate = null != endDate ? endDate : 0;
            Long endTimeMillis = Long.valueOf(endDate) * dayMillis;
            if(endTime instanceof Integer && (Integer)endTime != -1){
                // -1 表示空
                Integer endTimeInt = (Integer)endTime;
                endTimeMillis += endTimeInt * 1000L;
            }

            // Days are compared first and full milliseconds only when the days are in order, so a
            // row gets at most one of these two messages.
            if (startDate > endDate) {
                errorMsg.append(String.format(ResManager.loadKDString("结账任务“%s”的计划开始日期应早于计划结束日期，请检查修改。\n","CheckOutTemplateSaveValidator_17", "fi-fcc-opplugin", new Object[]{taskName})));
            } else if (startTimeMillis > endTimeMillis) {
                errorMsg.append(String.format(ResManager.loadKDString("结账任务“%s”的计划开始时间应早于计划结束时间，请检查修改。\n","CheckOutTemplateSaveValidator_18", "fi-fcc-opplugin", new Object[]{taskName})));
            }
            // The pre-task with the latest end time, kept for the comparison and for naming it in
            // the message.
            Long latestTimeMillis = 0L;
            Long latestPreTaskId = null;
            List<Long> preIdList = new ArrayList<>(2);
            // Rows without pre-tasks are left out of taskMap entirely.
            if (null == preTasks || preTasks.size() == 0) continue;
            for (DynamicObject preTask : preTasks) {
                Long preTaskId = preTask.getLong("fbasedataid.id");
                DynamicObject preTaskEntry = taskDetailsMap.get(preTaskId);
                // A pre-task that is not a row of this template is ignored and not added to the id
                // list.
                if (null == preTaskEntry) continue;
                // 前置任务的计划结束日期，如果未输入日期，默认为0
                Integer preEndDate = preTaskEntry.get("enddate") != null ? (Integer) preTaskEntry.get("enddate") : Integer.valueOf(0);
                // 前置任务的计划结束时间
                // 如果 end_time == -1, 表示空，结束时间默认为 0
                Object preEndTime = preTaskEntry.get("endtime") != null ? preTaskEntry.get("endtime") : Integer.valueOf(0);
                Long preEndTimeMillis = Long.valueOf(preEndDate) * dayMillis;
                if(preEndTime instanceof Integer && (Integer)preEndTime != -1){
                    Integer preEndTimeInt = (Integer)preEndTime;
                    preEndTimeMillis += preEndTimeInt * 1000L;
                }
                // The null check makes the first found pre-task the starting candidate even when
                // its end is 0 ms; with >=, a later pre-task with the same end replaces an earlier
                // one.
                if (preEndTimeMillis >= latestTimeMillis || null == latestPreTaskId) {
                    latestTimeMillis = preEndTimeMillis;
                    latestPreTaskId = preTaskId;
                }
                preIdList.add(preTaskId);
            }
            // E.g. a pre-task ending day 1 at 36000 s gives 122,400,000 ms; a start on day 1 at
            // 32400 s gives 118,800,000 ms, which is earlier, so the message is added.
            if (startTimeMillis < latestTimeMillis) {
                DynamicObject preTaskEntry = taskDetailsMap.get(latestPreTaskId);
                DynamicObject preTask = (DynamicObject) preTaskEntry.get("task");
                String preTaskName = preTask.getString("name");
                errorMsg.append(String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间应晚于前置任务“%2$s”的计划结束时间，请检查修改。\n","CheckOutTemplateSaveValidator_19", "fi-fcc-opplugin", new Object[0]), taskName, preTaskName));
            }
            // Only pre-task ids that matched a template row are recorded as edges.
            taskMap.put(taskId, preIdList);
        }
        return taskMap;
    }

    /**
     * 2、不允许存在循环依赖
     */
    private void checkIsHasCycle(ExtendedDataEntity dataEntity, Map<Long, List<Long>> taskMap, StringBuilder errorMsg){
        if (null == taskMap) return;
        DynamicObjectCollection taskEntries = (DynamicObjectCollection) dataEntity.getValue("taskentry");
        // Each row's task is tested against the whole map on its own, so one message is added for
        // every row whose test reports a cycle.
        for (DynamicObject taskEntry : taskEntries) {
            DynamicObject task = (DynamicObject) taskEntry.get("task");
            if (null == task) continue;
            Long taskId = task.getLong("id");
            String taskName = task.getString("name");
            Boolean hasCycle = HasCycleUtils.hasCycle(taskId, taskMap);
            if (hasCycle) {
                errorMsg.append(String.format( ResManager.loadKDString("结账任务“%s”与前置任务存在循环依赖，请检查修改。\n","CheckOutTemplateSaveValidator_20", "fi-fcc-opplugin", new Object[0]), taskName));
            }
        }
    }
}
