/*
 * Stand-in of the host platform: the values of the entry row about to be exported.
 */
package kd.bos.form.plugin;

import java.util.List;

public class BeforeExportEntryEvent {
    private final List<Object> rowData;

    public BeforeExportEntryEvent(List<Object> rowData) {
        this.rowData = rowData;
    }

    public List<Object> getRowData() {
        return rowData;
    }
}
