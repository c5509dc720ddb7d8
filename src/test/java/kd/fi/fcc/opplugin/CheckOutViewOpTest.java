/*
 * Runs checkout view delete and save cases from the examples folder through the host runner and
 * checks what the store holds afterwards: the views, their org view schemas, the org structure
 * rows and the flow details of plans. Some tests load a case, edit its entities, store or
 * variables in place, and then run it. The failure tests compare the output store with the case's
 * own input store, so an equal table shows that the save changed nothing there. Validation
 * messages are expected in the same order as the entities that raise them.
 */
package kd.fi.fcc.opplugin;

import static kd.fi.fcc.opplugin.Cases.entity;
import static kd.fi.fcc.opplugin.Cases.load;
import static kd.fi.fcc.opplugin.Cases.messages;
import static kd.fi.fcc.opplugin.Cases.rows;
import static kd.fi.fcc.opplugin.Cases.run;
import static kd.fi.fcc.opplugin.Cases.longs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class CheckOutViewOpTest {
    @Test
    void deleteRemovesTheDeletedViewsSchemaAndStructureOnly() throws Exception {
        JSONObject out = run("view-delete");

        assertTrue(out.getBooleanValue("success"));
        // Each table keeps only the rows of view 2. The deleted view's view row, schema row and
        // structure rows are gone, and view 2's rows are untouched.
        assertEquals(Collections.singletonList(2L), longs(rows(out, "fcc_checkout_view"), "id"));
        assertEquals(Collections.singletonList(2L), longs(rows(out, "bos_org_viewschema"), "id"));
        assertEquals(Collections.singletonList(21L), longs(rows(out, "bos_org_structure"), "id"));
    }

    @Test
    void saveOfEnabledViewSyncsTheTreeAndCreatesFlowsForNewLeafOrgs() throws Exception {
        JSONObject out = run("view-save");

        assertTrue(out.getBooleanValue("success"));
        // After the sync, the structure holds orgs 100, 101 and 102 in this order.
        assertEquals(Arrays.asList(100L, 101L, 102L), longs(rows(out, "bos_org_structure"), "org"));
        JSONArray flows = rows(out, "fcc_checkout_flow_detail");
        assertEquals(2, flows.size());
        // Index 1 is the row the save added after the flow the store already held. It is plan 5's
        // flow for leaf org 102, and "A" is CheckoutFlowStatusEnum.unconfirm, the status
        // createFlows gives new flows.
        JSONObject created = flows.getJSONObject(1);
        assertEquals(5L, created.getLongValue("plan"));
        assertEquals(102L, created.getLongValue("org"));
        assertEquals("2026-12-01", created.getString("flowdate"));
        assertEquals("A", created.getString("flowstatus"));
    }

    @Test
    void saveCreatesFlowsForAViewAfterADisabledOrNewViewInTheBatch() throws Exception {
        JSONObject c = load("view-save");
        // View 2 is first stored as a disabled view, so the batch below updates an existing
        // disabled view rather than adding one.
        c.getJSONObject("store").getJSONArray("fcc_checkout_view").add(JSONObject.parseObject("{\"id\": 2, \"number\": \"V02\", \"name\": \"West\", \"enable\": \"0\"}"));
        // The batch holds disabled view 2, then a new view with id 0, then enabled view 1. View 1
        // is placed last to show that the views before it do not stop its flows from being made.
        c.put("entities", JSONArray.parseArray("[{\"id\": 2, \"number\": \"V02\", \"name\": \"West\", \"enable\": \"0\"},"
                + " {\"id\": 0, \"number\": \"V03\", \"name\": \"North\", \"enable\": \"1\"}, {\"id\": 1, \"number\": \"V01\", \"name\": \"East\", \"enable\": \"1\"}]"));

        JSONObject out = run(c);

        assertTrue(out.getBooleanValue("success"));
        // Org 102 gets a flow next to the existing 101, so view 1 was still handled after the
        // other two views.
        assertEquals(Arrays.asList(101L, 102L), longs(rows(out, "fcc_checkout_flow_detail"), "org"));
    }

    @Test
    void saveOfNewViewGetsItsIdSchemaAndDutyTree() throws Exception {
        JSONObject c = load("view-save");
        // A lone new view (id 0, disabled). The savenode variable makes org 105 a child of org
        // 100, and deletenode is dropped so no node removal runs.
        c.put("entities", JSONArray.parseArray("[{\"id\": 0, \"number\": \"V03\", \"name\": \"North\", \"enable\": \"0\"}]"));
        c.getJSONObject("variables").put("savenode", JSONObject.parseObject("{\"105\": \"100\"}"));
        c.getJSONObject("variables").remove("deletenode");

        JSONObject out = run(c);

        assertTrue(out.getBooleanValue("success"));
        long id = entity(out, 0).getLongValue("id");
        // A nonzero id means the save gave the new view its id.
        assertTrue(id != 0L);
        JSONObject schema = Cases.row(rows(out, "bos_org_viewschema"), id);
        assertEquals("V03", schema.getString("number"));
        // The schema's customid equals the view id and its number equals the view number, which
        // ties the two rows together.
        assertEquals(id, schema.getLongValue("customid"));
        JSONArray tree = new JSONArray();
        rows(out, "bos_org_structure").stream().filter(row -> ((JSONObject) row).getLongValue("view") == id).forEach(tree::add);
        assertEquals(Arrays.asList(100L, 105L), longs(tree, "org"));
        // Root 100 has parent 0 and node 105 hangs under 100.
        assertEquals(Arrays.asList(0L, 100L), longs(tree, "parent"));
    }

    @Test
    void failingOrgCallRollsTheSaveBackWithItsMessage() throws Exception {
        JSONObject unknownParent = load("view-save");
        // Org 104 is given parent 999, which the org call cannot place.
        unknownParent.getJSONObject("variables").put("savenode", JSONObject.parseObject("{\"104\": \"999\"}"));
        JSONObject noRoot = load("view-save");
        noRoot.getJSONObject("variables").remove("rootnode");
        // The rename means a committed save would change the stored view row, so the equality
        // check below would catch it.
        entity(noRoot, 0).put("name", "Renamed");

        for (JSONObject c : Arrays.asList(unknownParent, noRoot)) {
            JSONObject out = run(c);

            assertFalse(out.getBooleanValue("success"));
            assertFalse(out.getString("message").isEmpty());
            // Both tables equal their input rows and the flow count stays at 1, so nothing from
            // the failed save remains.
            assertEquals(c.getJSONObject("store").getJSONArray("bos_org_structure"), rows(out, "bos_org_structure"));
            assertEquals(c.getJSONObject("store").getJSONArray("fcc_checkout_view"), rows(out, "fcc_checkout_view"));
            assertEquals(1, rows(out, "fcc_checkout_flow_detail").size());
        }
        assertEquals("rootnode is null", run(noRoot).getString("message"));
    }

    @Test
    void validatorRefusesBlankNumberAndNumberOfAnotherSchema() throws Exception {
        JSONObject c = load("view-save");
        // View 1 asks for number V02, which another schema holds; the validator's query excludes
        // only the view's own id. The second number is a single space, which StringUtils.isBlank
        // treats as blank.
        c.put("entities", JSONArray.parseArray("[{\"id\": 1, \"number\": \"V02\", \"name\": \"East\", \"enable\": \"1\"},"
                + " {\"id\": 0, \"number\": \" \", \"name\": \"North\", \"enable\": \"0\"}]"));

        JSONObject out = run(c);

        assertFalse(out.getBooleanValue("success"));
        // The messages follow entity order: the taken number first, then the blank one.
        assertEquals(Arrays.asList("视图编码“V02”已被其他视图方案使用，请检查修改。", "视图编码不可为空，请检查修改。"), messages(out));
        assertEquals(c.getJSONObject("store").getJSONArray("bos_org_structure"), rows(out, "bos_org_structure"));
    }
}
