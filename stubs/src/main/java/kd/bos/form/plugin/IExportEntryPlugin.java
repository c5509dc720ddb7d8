/*
 * Stand-in of the host platform: a plug-in called before each entry row is exported.
 */
package kd.bos.form.plugin;

public interface IExportEntryPlugin {
    void beforeExportEntry(BeforeExportEntryEvent beforeExportEntryEvent);
}
