/*
 * Validates checkout tasks before save and gathers every problem for one task into one message.
 * validate first runs the timing, duplicate-service and missing-service checks, which all append
 * to a shared StringBuilder. The cycle and task-set checks run only if those first checks leave
 * the builder blank. Before the cycle check, validate builds a map from each service to its
 * predecessor services. At the end the text, one line per problem, is added as a single error.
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
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * Desc : 结算任务保存校验器
 */
public class CheckoutTaskSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            // 1.校验计划开始、结束时间
            checkStartTime(dataEntity, errorMsg);
            // 2.校验子任务有无重复的结账集成服务
            checkRepeatService(dataEntity, errorMsg);
            // 3.校验是否存在结账集成服务
            checkExistsService(dataEntity, errorMsg);
            // The service map keys entries by service id, so a duplicate would overwrite one
            // entry. The cycle check therefore runs only after the duplicate check has found none.
            // The task-set check is skipped too when an earlier check has failed.
            if (StringUtils.isBlank(errorMsg)) {
                // 4.校验是否出现了依赖环
                Map<Long, List<Long>> serviceMap = getServiceMap(dataEntity);
                checkIsHasCycle(dataEntity, serviceMap, errorMsg);
                // 5.校验子任务的任务集字段是否与父级一致
                checkChildTaskColumns(dataEntity, errorMsg);
            }
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 校验计划开始、结束时间<br/>
     *
     * @param dataEntity 当前结账任务的单据数据包
     * @param errorMsg   错误信息
     */
    private void checkStartTime(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {
        // The dates are whole-day offsets and the times are seconds, where -1 adds no time.
        // Example: startdate 1 with starttime 3600 gives 86400000+3600000=90000000 ms. enddate 1
        // with endtime -1 gives 86400000 ms. The start is later, so the time error is added.
        Integer startDate = (Integer) dataEntity.getValue("startdate");
        Object startTime = dataEntity.getValue("starttime");
        Integer endDate = (Integer) dataEntity.getValue("enddate");
        Object endTime = dataEntity.getValue("endtime");

        Long dayMillis = 86400000L;
        // A missing day counts as day 0. A non-Integer value would fail the earlier cast.
        startDate = null != startDate ? startDate : 0;
        Long startTimeMillis = dayMillis * startDate;
        if (startTime instanceof Integer && ((Integer) startTime) != -1) {
            startTimeMillis = startTimeMillis + ((Integer) startTime) * 1000L;
        }

        endDate = null != endDate ? endDate : 0;
        Long endTimeMillis = dayMillis * endDate;
        if (endTime instanceof Integer && ((Integer) endTime) != -1) {
            endTimeMillis = endTimeMillis + ((Integer) endTime) * 1000L;
        }

        // The days are compared first. Because of the else, at most one of the two messages is
        // ever added.
        if (startDate > endDate) {
            errorMsg.append(String.format(ResManager.loadKDString("计划开始日期应早于计划结束日期，请检查修改。\n",
                    "CheckoutTaskSaveValidator_8", "fi-fcc-opplugin", new Object[0])));
        } else if (startTimeMillis > endTimeMillis) {
            errorMsg.append(String.format(ResManager.loadKDString("计划开始时间应早于计划结束时间，请检查修改。\n",
                    "CheckoutTaskSaveValidator_9", "fi-fcc-opplugin", new Object[0])));
        }
    }

    /**
     * 校验子任务有无重复的结账集成服务<br/>
     *
     * @param dataEntity 当前结账任务的单据数据包
     * @param errorMsg   错误信息
     */
    private void checkRepeatService(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {
        // Entries without a service are skipped. Each repeat adds its own message, so a service
        // listed three times gives two messages.
        List<Long> serviceIdList = new ArrayList<>();
        DynamicObjectCollection serviceEntries = (DynamicObjectCollection) dataEntity.getValue("entryentity");
        if (null == serviceEntries || serviceEntries.size() == 0) {
            return;
        }
        for (DynamicObject serviceEntry : serviceEntries) {
            DynamicObject service = (DynamicObject) serviceEntry.get("service");
            if (null == service) {
                continue;
            }
            Long serviceId = service.getLong("id");
            String serviceName = service.getString("name");
            if (serviceIdList.contains(serviceId)) {
                errorMsg.append(String.format(ResManager.loadKDString("结账集成服务“%s”重复，请检查修改。\n",
                        "CheckoutTaskSaveValidator_10", "fi-fcc-opplugin", new Object[0]), serviceName));
            }
            serviceIdList.add(serviceId);
        }
    }

    /**
     * 校验程序任务是否存在结账集成服务<br/>
     *
     * @param dataEntity 当前结账任务的单据数据包
     * @param errorMsg   错误信息
     */
    private void checkExistsService(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {
        // flag becomes true if any entry has a service. Only program tasks require one, so other
        // task types pass with empty entries.
        DynamicObjectCollection serviceEntries = (DynamicObjectCollection) dataEntity.getValue("entryentity");
        String taskType = (String) dataEntity.getValue("tasktype");
        boolean flag = false;
        if (null != serviceEntries && serviceEntries.size() > 0) {
            for (DynamicObject serviceEntry : serviceEntries) {
                DynamicObject service = (DynamicObject) serviceEntry.get("service");
                if (null != service) {
                    flag = true;
                }
            }
        }
        if (StringUtils.equals(TaskTypeEnum.PROGRAM_TASK.getType(), taskType) && !flag) {
            errorMsg.append(String.format(ResManager.loadKDString("程序任务的“集成服务明细”不能为空，请检查。\n",
                    "CheckoutTaskSaveValidator_15", "fi-fcc-opplugin", new Object[0])));
        }
    }

    /**
     * 获取单据数据包中的结账集成服务，形成前置树形结构<br/>
     *
     * @param dataEntity 当前结账任务的单据数据包
     * @return java.util.Map<java.lang.Long, java.util.List < java.lang.Long>>
     */
    private Map<Long, List<Long>> getServiceMap(ExtendedDataEntity dataEntity) {
        // Maps each service id to the ids of its predecessor services, read from fbasedataid_id in
        // the preservice multi-basedata field. Returns null when there are no entries, which
        // checkIsHasCycle treats as nothing to check. Entries missing a service or a preservice
        // collection are left out of the map.
        Map<Long, List<Long>> servicesMap = new HashMap<>(2);
        DynamicObjectCollection serviceEntries = (DynamicObjectCollection) dataEntity.getValue("entryentity");
        if (null == serviceEntries || serviceEntries.size() == 0) {
            return null;
        } else {
            for (DynamicObject serviceEntry : serviceEntries) {
                List<Long> preIdList = new ArrayList<>(2);
                MulBasedataDynamicObjectCollection preServices = (MulBasedataDynamicObjectCollection) serviceEntry.get("preservice");
                DynamicObject service = (DynamicObject) serviceEntry.get("service");
                if (null == service || null == preServices) {
                    continue;
                }
                Long serviceId = service.getLong("id");
                for (DynamicObject preService : preServices) {
                    preIdList.add(preService.getLong("fbasedataid_id"));
                }
                // put would replace an earlier list for the same id. validate calls this only
                // after checkRepeatService has found no duplicates.
                servicesMap.put(serviceId, preIdList);
            }
        }
        return servicesMap;
    }

    /**
     * 校验子任务的结账集成服务是否是依赖环<br/>
     *
     * @param dataEntity 当前结账任务的单据数据包
     * @param serviceMap 结账集成服务的前置树形结构
     * @param errorMsg   错误信息
     */
    private void checkIsHasCycle(ExtendedDataEntity dataEntity, Map<Long, List<Long>> serviceMap, StringBuilder errorMsg) {
        // Null means the task has no service entries.
        if (null == serviceMap) {
            return;
        }
        DynamicObjectCollection serviceEntries = (DynamicObjectCollection) dataEntity.getValue("entryentity");
        for (DynamicObject serviceEntry : serviceEntries) {
            DynamicObject service = (DynamicObject) serviceEntry.get("service");
            if (null == service) {
                continue;
            }
            Long id = service.getLong("id");
            String name = service.getString("name");
            // Each service is tested from its own id, and a message is added for every service
            // reported as cyclic.
            Boolean hasCycle = HasCycleUtils.hasCycle(id, serviceMap);
            if (hasCycle) {
                errorMsg.append(String.format(ResManager.loadKDString("结账集成服务“%s”与前置集成服务存在循环依赖，请检查修改。\n",
                        "CheckoutTaskSaveValidator_11", "fi-fcc-opplugin", new Object[0]), name));
            }
        }
    }

    /**
     * 校验子任务的任务集字段是否与父级一致<br/>
     *
     * @param dataEntity 当前结账任务的单据数据包
     * @param errorMsg   错误信息
     */
    private void checkChildTaskColumns(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {
        // Task sets are exempt. Every other task must belong to a virtualtask whose group and
        // bizsystem match its own.
        String taskType = (String) dataEntity.getValue("tasktype");
        if (StringUtils.equals(taskType, TaskTypeEnum.TASK_SET.getType())) {
            return;
        }
        DynamicObject virtualTask = (DynamicObject) dataEntity.getValue("virtualtask");
        if (null == virtualTask) {
            errorMsg.append(String.format(ResManager.loadKDString("子任务的任务集不可为空，请检查修改。\n",
                    "CheckoutTaskSaveValidator_12", "fi-fcc-opplugin", new Object[0])));
            return;
        }
        // Reads the parent task set's ids through property paths, without loading the referenced
        // objects separately.
        Long pGroupId = virtualTask.getLong("group.id");
        Long pBizSystemId = virtualTask.getLong("bizsystem.id");

        DynamicObject group = (DynamicObject) dataEntity.getValue("group");
        DynamicObject bizSystem = (DynamicObject) dataEntity.getValue("bizsystem");

        Long groupId = group == null ? null : group.getLong("id");
        Long bizSystemId = bizSystem == null ? null : bizSystem.getLong("id");

        // The comparison handles null: both null counts as equal, while only one null is a
        // mismatch. Example: parent group 100 and task group null gives a mismatch.
        boolean isEqualsGroup = pGroupId == null ? groupId == null : pGroupId.equals(groupId);
        boolean isEqualsBizSystem = pBizSystemId == null ? bizSystemId == null : pBizSystemId.equals(bizSystemId);

        // Both mismatches are checked on their own, so both messages can appear together.
        if (!isEqualsGroup) {
            errorMsg.append(String.format(ResManager.loadKDString("当前任务的来源系统与所属任务集的来源系统不一致，请检查修改。\n",
                    "CheckoutTaskSaveValidator_13", "fi-fcc-opplugin", new Object[0])));
        }
        if (!isEqualsBizSystem) {
            errorMsg.append(String.format(ResManager.loadKDString("当前任务的业务应用与所属任务集的业务应用不一致，请检查修改。\n",
                    "CheckoutTaskSaveValidator_14", "fi-fcc-opplugin", new Object[0])));
        }
    }
}
