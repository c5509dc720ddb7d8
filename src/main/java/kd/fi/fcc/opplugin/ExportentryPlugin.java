/*
 * Export hook for entry rows: before each row is written, an Integer in its first column is raised
 * by one, e.g. 0 is exported as 1.
 */
package kd.fi.fcc.opplugin;

import java.util.List;

import kd.bos.form.plugin.BeforeExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

public class ExportentryPlugin implements IExportEntryPlugin {
    @Override
    public void beforeExportEntry(BeforeExportEntryEvent beforeExportEntryEvent) {
        List<Object> rowData = beforeExportEntryEvent.getRowData();
        // Empty rows and first values that are not Integer pass through unchanged.
        if (!rowData.isEmpty() && rowData.get(0) instanceof Integer) {
            rowData.set(0, (Integer)rowData.get(0) + 1);
        }
    }
}
