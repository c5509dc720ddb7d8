/*
 * Runs saved JSON cases through the task-save and execution-user validators and checks three
 * things: which entity pks get errors, the exact message texts, and which entities are left over.
 * One test builds its own entities from the shared task case, with one fault per entity.
 */
package kd.fi.fcc.opplugin;

import static kd.fi.fcc.opplugin.Cases.entity;
import static kd.fi.fcc.opplugin.Cases.load;
import static kd.fi.fcc.opplugin.Cases.longs;
import static kd.fi.fcc.opplugin.Cases.messages;
import static kd.fi.fcc.opplugin.Cases.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class TaskValidatorsTest {
    @Test
    void taskValidatorRefusesDatesInWrongOrderAndServiceCycles() throws Exception {
        JSONObject out = run("task-save-validate");

        // Tasks 300 and 400 fail with one error each, and that error joins all of its lines. So
        // task 400's two cyclic services arrive as a single two-line message.
        assertEquals(Arrays.asList(300L, 400L), longs(out.getJSONArray("errors"), "pk"));
        assertEquals(Arrays.asList("计划开始日期应早于计划结束日期，请检查修改。\n",
                "结账集成服务“Revalue”与前置集成服务存在循环依赖，请检查修改。\n结账集成服务“Carry forward”与前置集成服务存在循环依赖，请检查修改。\n"), messages(out));
        // Only task 200 passes, so it is the only one left in the entities.
        assertEquals(Collections.singletonList(200L), longs(out.getJSONArray("entities"), "id"));
    }

    @Test
    void taskValidatorChecksTimesServicesAndTheTaskSet() throws Exception {
        JSONObject c = load("task-save-validate");
        JSONArray tasks = new JSONArray();
        // Five deep copies of the case's first task, with ids 201 to 205. Each gets one change
        // below, so each fault lands on its own pk in order.
        for (int i = 1; i <= 5; i++) {
            JSONObject task = JSONObject.parseObject(entity(c, 0).toJSONString());
            task.put("id", 200 + i);
            tasks.add(task);
        }
        // With end time 1800, task 201 draws the time-order message.
        tasks.getJSONObject(0).put("endtime", 1800);
        // Task type "2" makes task 202 draw the message that a program task's service detail must
        // not be empty.
        tasks.getJSONObject(1).put("tasktype", "2");
        // Two rows naming service 31 draw the duplicate-service message for task 203.
        tasks.getJSONObject(2).put("entryentity", JSONArray.parseArray("[{\"id\": 1, \"service\": {\"id\": 31, \"name\": \"Revalue\"}},"
                + " {\"id\": 2, \"service\": {\"id\": 31, \"name\": \"Revalue\"}}]"));
        // Without a task set, task 204 draws the subtask message.
        tasks.getJSONObject(3).remove("virtualtask");
        // Group 5 with no source system gives task 205 two lines: its source system and its
        // business application both differ from its task set's.
        tasks.getJSONObject(4).put("group", JSONObject.parseObject("{\"id\": 5}"));
        tasks.getJSONObject(4).remove("bizsystem");
        c.put("entities", tasks);

        JSONObject out = run(c);

        assertEquals(Arrays.asList(201L, 202L, 203L, 204L, 205L), longs(out.getJSONArray("errors"), "pk"));
        assertEquals(Arrays.asList("计划开始时间应早于计划结束时间，请检查修改。\n",
                "程序任务的“集成服务明细”不能为空，请检查。\n",
                "结账集成服务“Revalue”重复，请检查修改。\n",
                "子任务的任务集不可为空，请检查修改。\n",
                "当前任务的来源系统与所属任务集的来源系统不一致，请检查修改。\n当前任务的业务应用与所属任务集的业务应用不一致，请检查修改。\n"), messages(out));
    }

    @Test
    void executionUserValidatorWantsOrgsUsersAndAMainResponsiblePerson() throws Exception {
        JSONObject out = run("execution-user-validate");

        // Unlike the task validator, this one reports each organisation separately. Entity 2 lacks
        // an organisation, and entity 3 gets one error for each of two organisations, so pk 3
        // appears twice.
        assertEquals(Arrays.asList(2L, 3L, 3L), longs(out.getJSONArray("errors"), "pk"));
        assertEquals(Arrays.asList("请先选择“核算组织”。", "核算组织“Org 102”未添加执行人员。", "核算组织“Org 103”执行人员必须有主责人，请选择。"), messages(out));
        assertEquals(Collections.singletonList(1L), longs(out.getJSONArray("entities"), "id"));
    }
}
