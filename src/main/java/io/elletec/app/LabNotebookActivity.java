/*
 * A WebActivity whose start page is lab-notebook.html; nothing else differs.
 */
package io.elletec.app;

public class LabNotebookActivity extends WebActivity {
    @Override protected String startPage() { return "lab-notebook.html"; }
}
