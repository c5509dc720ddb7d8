/*
 * Runs the template-save and flow-save cases and checks the saved rows, the store and the
 * validator messages. Template rows are built as JSON text: one task-set row (id 11) followed by
 * task rows whose pid is 11 and whose task set is task 100. Each test either runs a case file as
 * it stands or loads it and alters it first, then asserts on the result's store rows and messages.
 */
package kd.fi.fcc.opplugin;

import static kd.fi.fcc.opplugin.Cases.entity;
import static kd.fi.fcc.opplugin.Cases.load;
import static kd.fi.fcc.opplugin.Cases.longs;
import static kd.fi.fcc.opplugin.Cases.messages;
import static kd.fi.fcc.opplugin.Cases.row;
import static kd.fi.fcc.opplugin.Cases.rows;
import static kd.fi.fcc.opplugin.Cases.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class TemplateAndFlowSaveTest {
    /**
     * The task-set row has pid 0 and holds task 100 of type "1". The task() rows name 100 as their
     * task set, which links them to this row.
     */
    private static final String TASK_SET = "{\"id\": 11, \"pid\": 0, \"task\": {\"id\": 100, \"name\": \"Close set\", \"tasktype\": \"1\"}, \"pretasks\": []}";

    /** A template row under the task set: task, its pre-tasks, start day and time, end day and time. */
    private static String task(long taskId, String name, String preTaskIds, String startDate, int startTime, int endDate, int endTime) {
        // Splitting with limit -1 keeps empty pieces, which are then skipped. So "" gives no
        // pre-tasks, and "200" gives [{"fbasedataid": {"id": 200}}].
        StringBuilder preTasks = new StringBuilder();
        for (String preTaskId : preTaskIds.split(",", -1)) {
            if (!preTaskId.isEmpty()) {
                preTasks.append(preTasks.length() > 0 ? ", " : "").append("{\"fbasedataid\": {\"id\": ").append(preTaskId).append("}}");
            }
        }
        // The row id is taskId + 1000, so task 200 sits in row 1200. startDate is inserted as raw
        // text, so "null" becomes a JSON null rather than a string.
        return String.format("{\"id\": %d, \"pid\": 11, \"task\": {\"id\": %d, \"name\": \"%s\", \"tasktype\": \"3\", \"virtualtask\": {\"id\": 100}},"
                        + " \"pretasks\": [%s], \"startdate\": %s, \"starttime\": %d, \"enddate\": %d, \"endtime\": %d}",
                taskId + 1000, taskId, name, preTasks, startDate, startTime, endDate, endTime);
    }

    private static String template(String... rows) {
        return "{\"id\": 1, \"number\": \"T01\", \"checkouttype\": \"1\", \"taskentry\": [" + TASK_SET + ", " + String.join(", ", rows) + "]}";
    }

    @Test
    void templateSaveLinksRowsToTheirSetAndCleansUpBeforeTheTransaction() throws Exception {
        JSONObject out = run("template-save");

        assertTrue(out.getBooleanValue("success"));
        // Rows 11, 12 and 13 have pids 0, 11 and 11, so both task rows point at the set row.
        JSONArray rows = rows(out, "fcc_checkout_template").getJSONObject(0).getJSONArray("taskentry");
        assertEquals(Arrays.asList(11L, 12L, 13L), longs(rows, "id"));
        assertEquals(Arrays.asList(0L, 11L, 11L), longs(rows, "pid"));
        // The set row ends with no pre-task entry and start time -1. The task rows keep theirs,
        // and row 13 still names pre-task 200.
        assertNull(rows.getJSONObject(0).get("pretasks"));
        assertEquals(-1, rows.getJSONObject(0).getIntValue("starttime"));
        assertTrue(rows.getJSONObject(1).getJSONArray("pretasks").isEmpty());
        assertEquals(200L, rows.getJSONObject(2).getJSONArray("pretasks").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
    }

    @Test
    void templateSaveLinksRowsOnlyToSetsOfTheirOwnTemplate() throws Exception {
        JSONObject c = load("template-save");
        // Template T02's only row names task set 100, which is a set row only in template T01. Its
        // pid stays 0, so the validator reports a missing task set and only template 1 is stored.
        c.getJSONArray("entities").add(JSONObject.parseObject("{\"id\": 2, \"number\": \"T02\", \"name\": \"Other\", \"checkouttype\": \"1\","
                + " \"taskentry\": [{\"id\": 21, \"pid\": 0, \"task\": {\"id\": 500, \"name\": \"Reconcile\", \"tasktype\": \"3\", \"virtualtask\": {\"id\": 100}},"
                + " \"pretasks\": [], \"startdate\": 1, \"starttime\": 3600, \"enddate\": 1, \"endtime\": 7200}]}"));

        JSONObject out = run(c);

        assertEquals(Collections.singletonList("结账任务“Reconcile”的任务集不存在，请检查修改。\n"), messages(out));
        assertEquals(Collections.singletonList(1L), longs(rows(out, "fcc_checkout_template"), "id"));
    }

    @Test
    void templateValidatorReportsEachFault() throws Exception {
        JSONObject c = load("template-save");
        // Five templates with one fault each, matching the five expected messages in order. 1:
        // Post twice, plus the orphan row below. 2: null start date and start time -1, both read
        // as empty in row 2, because the set row is row 1. 3: start day 2 after end day 1. 4:
        // Close starts at 32400, before its pre-task Post ends at 36000. 5: Post and Close are
        // each other's pre-task, a cycle.
        c.put("entities", JSONArray.parseArray("[" + String.join(", ",
                template(task(200, "Post", "", "1", 3600, 1, 7200), task(200, "Post", "", "1", 3600, 1, 7200)),
                template(task(200, "Post", "", "null", -1, 1, 7200)),
                template(task(200, "Post", "", "2", 3600, 1, 7200)),
                template(task(200, "Post", "", "1", 3600, 1, 36000), task(300, "Close", "200", "1", 32400, 1, 43200)),
                template(task(200, "Post", "300", "1", 3600, 1, 3600), task(300, "Close", "200", "1", 3600, 1, 3600))) + "]"));
        // A row whose task set is not in the template keeps its pid 0.
        JSONObject orphan = entity(c, 0).getJSONArray("taskentry").getJSONObject(2);
        orphan.put("pid", 0);
        // 999 matches no set row, so this row's task set is reported as missing.
        orphan.getJSONObject("task").getJSONObject("virtualtask").put("id", 999);

        JSONObject out = run(c);

        assertEquals(Arrays.asList(
                "结账任务“Post”重复，请检查修改。\n结账任务“Post”的任务集不存在，请检查修改。\n",
                "任务明细第2行计划开始日期不可为空。\n任务明细第2行计划开始时间不可为空。\n",
                "结账任务“Post”的计划开始日期应早于计划结束日期，请检查修改。\n",
                "结账任务“Close”的计划开始时间应晚于前置任务“Post”的计划结束时间，请检查修改。\n",
                "结账任务“Post”与前置任务存在循环依赖，请检查修改。\n结账任务“Close”与前置任务存在循环依赖，请检查修改。\n"), messages(out));
        // Every template fails, so no template row is saved.
        assertTrue(rows(out, "fcc_checkout_template").isEmpty());
    }

    @Test
    void flowSaveCountsTasksAndDropsPreTasksOfRemovedRows() throws Exception {
        JSONObject out = run("flow-save");

        assertTrue(out.getBooleanValue("success"));
        // The flow detail counts its tasks as 2.
        assertEquals(2, rows(out, "fcc_checkout_flow_detail").getJSONObject(0).getIntValue("tasknum"));
        JSONArray preTasks = rows(out, "fcc_checkout_pretasks");
        // Two pre-task rows remain, ids 3 and 1. Each keeps exactly one other task, 72 and 82
        // respectively.
        assertEquals(Arrays.asList(3L, 1L), longs(preTasks, "id"));
        assertEquals(Collections.singletonList(72L), longs(row(preTasks, 1).getJSONArray("entryentity"), "othertaskid"));
        assertEquals(Collections.singletonList(82L), longs(row(preTasks, 3).getJSONArray("entryentity"), "othertaskid"));
    }

    @Test
    void flowDetailValidatorRefusesARepeatedTask() throws Exception {
        JSONObject c = load("flow-save");
        // Pointing the third row at task 200 repeats the task named "Close ledger", so the
        // flow-detail validator refuses the whole save.
        entity(c, 0).getJSONArray("taskentry").getJSONObject(2).getJSONObject("tasknumber").put("id", 200);

        JSONObject out = run(c);

        assertFalse(out.getBooleanValue("success"));
        assertEquals(Collections.singletonList("结账任务“Close ledger”重复，请检查修改。\n"), messages(out));
        // The pre-task rows in the store equal the case's input, so nothing was changed or
        // dropped.
        assertEquals(c.getJSONObject("store").getJSONArray("fcc_checkout_pretasks"), rows(out, "fcc_checkout_pretasks"));
    }
}
