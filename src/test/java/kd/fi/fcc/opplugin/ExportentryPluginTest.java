/*
 * Runs the export-entry case and expects the output rows, with an integer first value raised by
 * one and the other rows as listed.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

class ExportentryPluginTest {
    @Test
    void raisesAnIntegerFirstValueByOneAndLeavesOtherRows() throws Exception {
        JSONArray rows = Cases.run("export-entry").getJSONArray("rows");

        assertEquals(JSONArray.parseArray("[[1, \"Close ledger\"], [], [\"x\", 1], [42]]"), rows);
    }
}
