/*
 * Runs checkout plan cases through the host runner: unrelease for month-end and day-end plans, and
 * the release, save and unrelease validators. It checks plan status, flow details and their task
 * rows, validator messages, and which entities pass. Plan status "A" is unreleased and "C" is
 * partly released. Flow status "A", "B" and "C" are unconfirmed, confirmed and released. Some
 * tests edit a loaded case before running it.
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class CheckoutPlanTest {
    /** The plan's flows were deleted and made again, unconfirmed, for the view's leaf orgs. */
    private static void assertOnlyNewUnconfirmedFlowsOnFirstOfDecember(JSONObject out) {
        // The three leaf orgs each have exactly one flow, and every flow is dated 2026-12-01 and
        // unconfirmed.
        JSONArray flows = rows(out, "fcc_checkout_flow_detail");
        assertEquals(Arrays.asList(101L, 102L, 103L), longs(flows, "org"));
        flows.forEach(flow -> assertEquals("2026-12-01", ((JSONObject) flow).getString("flowdate")));
        flows.forEach(flow -> assertEquals("A", ((JSONObject) flow).getString("flowstatus")));
    }

    @Test
    void monthEndUnreleaseWithOtherReleasedFlowsLeavesThePlanPartlyReleased() throws Exception {
        JSONObject out = run("plan-unrelease-month");

        JSONObject plan = rows(out, "fcc_checkout_plan").getJSONObject(0);
        // "C" is PARTRELEASE: at least one flow of the plan stays released.
        assertEquals("C", plan.getString("planstatus"));
        // The unrelease records user 9 as the unpublisher and sets an unrelease time.
        assertEquals(9L, plan.getJSONObject("unpublisher").getLongValue("id"));
        assertNotNull(plan.get("unreleasetime"));
        JSONArray flows = rows(out, "fcc_checkout_flow_detail");
        // Rows 52 and 51 keep their places and a third row follows them. That third row is a new
        // flow for org 103, and it is unconfirmed.
        assertEquals(Arrays.asList(102L, 101L, 103L), longs(flows, "org"));
        // Flow 52 stays released, while flow 51 goes back to confirmed "B", as
        // setUnReleaseFlowStatus does for the flows it is given.
        assertEquals("C", row(flows, 52).getString("flowstatus"));
        assertEquals("B", row(flows, 51).getString("flowstatus"));
        assertEquals("A", flows.getJSONObject(2).getString("flowstatus"));
        JSONArray tasks = row(flows, 51).getJSONArray("taskentry");
        // Inside flow 51, the first task row loses its start time and the second keeps 2026-12-01
        // 08:00:00.
        assertNull(tasks.getJSONObject(0).get("starttime"));
        assertEquals("2026-12-01 08:00:00", tasks.getJSONObject(1).getString("starttime"));
    }

    @Test
    void monthEndUnreleaseOfAllFlowsUnreleasesThePlanAndCreatesItsFlowsAgain() throws Exception {
        JSONObject c = load("plan-unrelease-month");
        // Naming both released flows 51 and 52 leaves none released. The plan then drops to "A",
        // and its flows are deleted and made again.
        c.getJSONObject("variables").put("flowIds", Arrays.asList(51, 52));

        JSONObject out = run(c);

        assertEquals("A", rows(out, "fcc_checkout_plan").getJSONObject(0).getString("planstatus"));
        assertOnlyNewUnconfirmedFlowsOnFirstOfDecember(out);
    }

    @Test
    void dayEndUnreleaseWorksOnTheLatestFlowDate() throws Exception {
        JSONObject out = run("plan-unrelease-day");

        assertEquals("A", rows(out, "fcc_checkout_plan").getJSONObject(0).getString("planstatus"));
        JSONArray flows = rows(out, "fcc_checkout_flow_detail");
        // Flow 60 stays released while 61 and 62 go back to confirmed.
        assertEquals("C", row(flows, 60).getString("flowstatus"));
        assertEquals("B", row(flows, 61).getString("flowstatus"));
        assertEquals("B", row(flows, 62).getString("flowstatus"));
        JSONArray tasks = row(flows, 61).getJSONArray("taskentry");
        // Flow 61's first task row gets -1 in both day-time fields, and the second row keeps 3600
        // and 5400.
        assertEquals(Arrays.asList(-1L, 3600L), longs(tasks, "startdaytime"));
        assertEquals(Arrays.asList(-1L, 5400L), longs(tasks, "enddaytime"));
        // The fourth row is a new flow for org 103, dated 2026-12-02, the same date as the other
        // flows the test expects.
        JSONObject created = flows.getJSONObject(3);
        assertEquals(103L, created.getLongValue("org"));
        assertEquals("2026-12-02", created.getString("flowdate"));
    }

    @Test
    void dayEndUnreleaseWithoutStartedTaskDeletesTheFlowsAndStartsAgainWithoutAny() throws Exception {
        JSONObject c = load("plan-unrelease-day");
        // Marking the third flow's first task "0" (TaskStatusEnum.NOT_START) makes the run take
        // the branch that deletes the flows and makes them again.
        c.getJSONObject("store").getJSONArray("fcc_checkout_flow_detail").getJSONObject(2)
                .getJSONArray("taskentry").getJSONObject(0).put("taskstatus", "0");

        JSONObject out = run(c);

        assertTrue(out.getBooleanValue("success"));
        assertOnlyNewUnconfirmedFlowsOnFirstOfDecember(out);
    }

    @Test
    void releaseValidatorWantsAllFlowsConfirmedForDayEndAndOneForMonthEnd() throws Exception {
        JSONObject out = run("plan-release-validate");

        // Plans 6 and 7 are refused. The day-end plan needs every flow confirmed, and the
        // month-end plan needs at least one confirmed flow.
        assertEquals(Arrays.asList(6L, 7L), longs(out.getJSONArray("errors"), "pk"));
        assertEquals(Arrays.asList("所有核算组织是“已确认”状态，才可以发布结账计划。", "“已确认”组织数量大于0才能发布计划。"), messages(out));
        // Only plan 8 passes validation.
        assertEquals(Collections.singletonList(8L), longs(out.getJSONArray("entities"), "id"));
    }

    @Test
    void saveValidatorRefusesASecondMonthEndPlanAndOverlappingDayEndPlans() throws Exception {
        JSONObject out = run("plan-save-validate");

        // One plan repeats an existing month-end month, and one day-end plan overlaps P02. Only
        // P05 passes.
        assertEquals(Arrays.asList("“2026年12月”已存在结账计划。", "日期范围与结账计划“P02-Early December”日期重叠，请调整日期范围。"), messages(out));
        assertEquals("P05", entity(out, 0).getString("number"));
        assertEquals(1, out.getJSONArray("entities").size());
    }

    @Test
    void saveValidatorCatchesABatchRepeatingItself() throws Exception {
        JSONObject c = load("plan-save-validate");
        // With an empty store, every conflict has to come from within the batch.
        c.getJSONObject("store").clear();
        c.put("entities", JSONArray.parseArray("["
                + "{\"id\": 0, \"number\": \"P06\", \"name\": \"February\", \"method\": \"1\", \"month\": \"2027-02-01\"},"
                + "{\"id\": 0, \"number\": \"P07\", \"name\": \"February again\", \"method\": \"1\", \"month\": \"2027-02-01\"},"
                + "{\"id\": 0, \"number\": \"P09\", \"name\": \"Late March\", \"method\": \"2\", \"startdate\": \"2027-03-05\", \"enddate\": \"2027-03-20\"},"
                + "{\"id\": 0, \"number\": \"P08\", \"name\": \"Early March\", \"method\": \"2\", \"startdate\": \"2027-03-01\", \"enddate\": \"2027-03-10\"},"
                + "{\"id\": 0, \"number\": \"P10\", \"name\": \"March 2-3\", \"method\": \"2\", \"startdate\": \"2027-03-02\", \"enddate\": \"2027-03-03\"}]"));

        JSONObject out = run(c);

        // P09 overlaps P08, not the short P10 sorted between them.
        String overlap = "日期范围与结账计划“P08-Early March”日期重叠，请调整日期范围。";
        // P07 repeats P06's month, and both P09 and P10 are reported against P08.
        assertEquals(Arrays.asList("“2027年02月”已存在结账计划。", overlap, overlap), messages(out));
        // P08 passes even though P09 comes before it in the batch. So the plan kept from an
        // overlap is the one with the earlier start date, not the one earlier in the batch.
        assertEquals(Arrays.asList("P06", "P08"), Arrays.asList(entity(out, 0).getString("number"), entity(out, 1).getString("number")));
        assertEquals(2, out.getJSONArray("entities").size());
    }

    @Test
    void unreleaseValidatorLetsEveryPlanPass() throws Exception {
        JSONObject out = run("plan-unrelease-validate");

        // No plan is refused and the entities list comes back non-empty.
        assertTrue(out.getBooleanValue("success"));
        assertFalse(out.getJSONArray("entities").isEmpty());
    }
}
