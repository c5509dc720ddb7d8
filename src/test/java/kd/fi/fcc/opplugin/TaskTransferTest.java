/*
 * Runs task transfer save and audit cases through the host runner. Save checks cover a good
 * transfer and three refused ones. Audit checks look at the raw table rows that move tasks to the
 * recipient. Refusals are read from the returned messages, and a refused audit must leave the
 * case's tables as they were.
 */
package kd.fi.fcc.opplugin;

import static kd.fi.fcc.opplugin.Cases.entity;
import static kd.fi.fcc.opplugin.Cases.load;
import static kd.fi.fcc.opplugin.Cases.messages;
import static kd.fi.fcc.opplugin.Cases.rows;
import static kd.fi.fcc.opplugin.Cases.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class TaskTransferTest {
    @Test
    void saveStoresAGoodTransfer() throws Exception {
        JSONObject out = run("transfer-save");

        assertTrue(out.getBooleanValue("success"));
        JSONObject saved = rows(out, "fcc_task_transfer").getJSONObject(0);
        assertEquals("TT01", saved.getString("number"));
        assertTrue(saved.getLongValue("id") != 0L);
        // The stored transfer has a new nonzero id and keeps both of its transfer rows.
        assertEquals(2, saved.getJSONArray("transferentity").size());
    }

    @Test
    void saveRefusesNoRowsAnOldTransferAndAnOrgTheRecipientMayNotSee() throws Exception {
        JSONObject c = load("transfer-save");
        // Each variant is a deep copy made through a JSON round trip, so editing one does not
        // change the others.
        JSONObject noRows = JSONObject.parseObject(entity(c, 0).toJSONString());
        noRows.put("transferentity", new JSONArray());
        JSONObject old = JSONObject.parseObject(entity(c, 0).toJSONString());
        // A creation date other than today fails the same-day rule, the check FccUtil.today makes.
        old.put("createtime", "2026-01-01");
        JSONObject otherOrg = JSONObject.parseObject(entity(c, 0).toJSONString());
        // The first row is pointed at org 103, which the recipient may not view.
        otherOrg.getJSONArray("transferentity").getJSONObject(0).put("eorg", JSONObject.parseObject("{\"id\": 103, \"name\": \"Org 103\"}"));
        c.put("entities", Arrays.asList(noRows, old, otherOrg));

        JSONObject out = run(c);

        // There is one message per variant, in batch order, and none of the three is saved.
        assertEquals(Arrays.asList("请先维护任务转交明细。", "仅允许转交当天的结账任务。", "任务承接人“Wang Fang”没有核算组织“Org 103”的权限，请检查。"), messages(out));
        assertTrue(rows(out, "fcc_task_transfer").isEmpty());
    }

    @Test
    void auditHandsTheTasksToTheRecipient() throws Exception {
        JSONObject out = run("transfer-audit");

        assertTrue(out.getBooleanValue("success"));
        JSONObject tables = out.getJSONObject("tables");
        // After the audit, each task entry has its execution users and entry 512 lists user 9
        // before user 7.
        assertEquals(JSONArray.parseArray("[{\"fentryid\": 512, \"fbasedataid\": 9}, {\"fentryid\": 512, \"fbasedataid\": 7},"
                + " {\"fentryid\": 513, \"fbasedataid\": 9}, {\"fentryid\": 514, \"fbasedataid\": 8}]"), tables.getJSONArray("t_fcc_planexecutionuserid"));
        // The main duty person is 9 on entry 512, 7 on entry 513 and 8 on entry 514, all within
        // flow 51.
        assertEquals(JSONArray.parseArray("[{\"fid\": 51, \"fentryid\": 512, \"fmaindutytor\": 9}, {\"fid\": 51, \"fentryid\": 513, \"fmaindutytor\": 7},"
                + " {\"fid\": 51, \"fentryid\": 514, \"fmaindutytor\": 8}]"), tables.getJSONArray("t_fcc_checkflow_det_entry"));
    }

    @Test
    void auditRefusesATransferNotMadeToday() throws Exception {
        JSONObject c = load("transfer-audit");
        entity(c, 0).put("createtime", "2026-01-01");

        JSONObject out = run(c);

        assertFalse(out.getBooleanValue("success"));
        assertEquals(Collections.singletonList("仅允许转交当天的结账任务。"), messages(out));
        // Unchanged tables show that a refused audit writes nothing.
        assertEquals(c.getJSONObject("tables"), out.getJSONObject("tables"));
    }
}
