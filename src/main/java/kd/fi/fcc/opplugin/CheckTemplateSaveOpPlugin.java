/*
 * Normalises the task entries of a checkout template before it is saved. While validators are
 * being added, each entry's pid is pointed at the entry that holds its task's virtual task, so the
 * validator sees those parent links. Just before the transaction, three cleanups run in order.
 * Predecessors that refer to tasks absent from the entry are dropped, top-level task sets lose
 * their predecessors and start and end dates and times, and task sets with no descendant that is
 * an ordinary task are removed from the entry. All work edits the in-memory entities; nothing is
 * queried or saved here.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.opplugin.validator.CheckOutTemplateSaveValidator;

public class CheckTemplateSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Every field of the entity type is loaded so that the task, virtualtask, pretasks and
        // date properties read below are available.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // buildTaskEntry runs before the validator is registered, so validation checks the rebuilt
        // pid links.
        buildTaskEntry(e.getDataEntities());
        e.addValidator(new CheckOutTemplateSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //解决所添加或修改的任务分录的前置任务删除后，还存在于前置任务分录、无法移除问题
        clearNotExitsPreTask(dataEntities);
        //清除顶层任务集的前置任务、开始/结束日期和时间
        clearVirtualTaskInfo(dataEntities);
        //移除不含非任务集子任务的任务集
        clearNotExitsChildTask(dataEntities);
    }

    /**
     * 清除不存在的前置任务
     */
    private void clearNotExitsPreTask(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntry : dataEntities) {
            Map<Long, DynamicObject> taskDetailsMap = new HashMap<>(2);
            DynamicObjectCollection taskEntry = dataEntry.getDynamicObjectCollection("taskentry");
            if (null == taskEntry) continue;
            for (DynamicObject taskEn : taskEntry) {
                DynamicObject task = (DynamicObject) taskEn.get("task");
                if (null == task) continue;
                Long taskId = task.getLong("id");
                taskDetailsMap.put(taskId, taskEn);
            }
            for (DynamicObject taskEn : taskEntry) {
                MulBasedataDynamicObjectCollection preTasks = (MulBasedataDynamicObjectCollection) taskEn.get("pretasks");
                if(null == preTasks || preTasks.size() == 0) continue;
                List<DynamicObject> removePreTasks = new ArrayList<>(2);
                for (DynamicObject preTask : preTasks) {
                    // A predecessor is kept only if its task appears in this entry; for example,
                    // with tasks 1 and 2 present, a predecessor list [2, 9] shrinks to [2].
                    Long preTaskId = preTask.getLong("fbasedataid.id");
                    DynamicObject preTaskEntry = taskDetailsMap.get(preTaskId);
                    if (null == preTaskEntry) {
                        removePreTasks.add(preTask);
                    }
                }
                if (null != removePreTasks && removePreTasks.size() > 0) {
                    preTasks.removeAll(removePreTasks);
                    taskEn.set("pretasks", preTasks);
                }
            }
        }
    }

    /**
     * 清除顶层任务集的前置任务、开始/结束日期和时间
     */
    private void clearVirtualTaskInfo(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection taskEntry = dataEntity.getDynamicObjectCollection("taskentry");
            if (null == taskEntry) continue;
            for (DynamicObject taskEn : taskEntry) {
                DynamicObject task = (DynamicObject) taskEn.get("task");
                if (null == task) continue;
                Long pid = taskEn.getLong("pid");
                String taskType = task.getString("tasktype");
                // Only task sets with pid 0, the ones not linked under another entry, are cleared,
                // and -1 is written to both time fields.
                if (StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType) && pid == 0) {
                    taskEn.set("pretasks", null);
                    taskEn.set("startdate", null);
                    taskEn.set("starttime", -1);
                    taskEn.set("enddate", null);
                    taskEn.set("endtime", -1);
                }
            }
        }
    }

    /**
     * 根据任务的虚拟任务，为任务分录设置父分录id
     */
    private void buildTaskEntry(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // taskIdMap is built for each data entity and maps a task id to the id of the entry
            // holding it.
            Map<Long, Long> taskIdMap = new HashMap<>(1);
            DynamicObjectCollection taskEntry = dataEntity.getDynamicObjectCollection("taskentry");
            if (null == taskEntry) continue;
            for (DynamicObject taskEn : taskEntry) {
                DynamicObject task = (DynamicObject) taskEn.get("task");
                if (null == task) continue;
                Long id = taskEn.getLong("id");
                Long taskId = task.getLong("id");
                taskIdMap.put(taskId, id);
            }
            for (DynamicObject taskEn : taskEntry) {
                DynamicObject task = (DynamicObject) taskEn.get("task");
                if (null == task) continue;
                DynamicObject virtualTask = task.getDynamicObject("virtualtask");
                if (null == virtualTask) continue;
                Long virtualTaskId = virtualTask.getLong("id");
                // For example, if entry 11 holds task 100 and entry 12 holds task 200 whose
                // virtual task is 100, entry 12 gets pid 11; when the virtual task has no entry,
                // pid is left as it was.
                Long taskEnId = taskIdMap.get(virtualTaskId);
                if (null == taskEnId) continue;
                taskEn.set("pid", taskEnId);
            }

        }
    }

    /**
     * 移除分录中不含非任务集子任务的任务集
     */
    private void clearNotExitsChildTask(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntry : dataEntities) {
            Map<Long, DynamicObject> taskIdMap = new HashMap<>(1);
            List<DynamicObject> removeObj = new ArrayList<>(1);
            DynamicObjectCollection taskEntry = dataEntry.getDynamicObjectCollection("taskentry");
            if (null == taskEntry) continue;

            for (DynamicObject taskEn : taskEntry) {
                DynamicObject task = (DynamicObject) taskEn.get("task");
                if (null == task) continue;
                Long taskId = task.getLong("id");
                taskIdMap.put(taskId, task);
            }

            // Tasks are grouped by their virtual task id, so taskMap gives the direct children of
            // any task.
            Map<Long, List<DynamicObject>> taskMap = taskIdMap.values().stream().collect(Collectors.groupingBy(t -> t.getLong("virtualtask.id")));

            for (DynamicObject taskEn : taskEntry) {
                Boolean isExist = false;
                DynamicObject task = (DynamicObject) taskEn.get("task");
                if (null == task) continue;
                Long id = task.getLong("id");
                String taskType = task.getString("tasktype");
                // Only task sets are candidates for removal; ordinary tasks are always kept.
                if (StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
                    Boolean existChildTask = isExistChildTask(taskMap, id, isExist);
                    if(!existChildTask) {
                        removeObj.add(taskEn);
                    }
                }
            }
            // Removal happens after the loop, so the collection is not changed while it is being
            // iterated.
            taskEntry.removeAll(removeObj);
        }
    }

    /**
     * 递归判断任务下是否存在非任务集的子任务
     */
    private Boolean isExistChildTask(Map<Long, List<DynamicObject>> taskMap, Long id, Boolean isExist) {
        // Returns true when any direct child is not a task set or any child's subtree contains
        // one, and isExist carries a found result down the recursion. For example, set S has child
        // set T, whose child is task X: S's own children give false, T returns true, so S is kept.
        // A set with no children returns the passed isExist, which is false at the top.
        List<DynamicObject> childTasks = taskMap.get(id);
        boolean childIsExist = false;
        if (null == childTasks || childTasks.size() <= 0) return isExist || childIsExist;
        for (DynamicObject childTask : childTasks) {
            String taskType = childTask.getString("tasktype");
            if (!StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
                isExist = true;
            }
            Long childId = childTask.getLong("id");
            childIsExist = isExistChildTask(taskMap, childId, isExist) || childIsExist;
        }
        return isExist || childIsExist;
    }
}
