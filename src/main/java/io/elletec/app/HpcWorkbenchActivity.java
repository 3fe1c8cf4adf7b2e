/*
 * A WebActivity whose start page is hpc-workbench.html; nothing else differs.
 */
package io.elletec.app;

public class HpcWorkbenchActivity extends WebActivity {
    @Override protected String startPage() { return "hpc-workbench.html"; }
}
