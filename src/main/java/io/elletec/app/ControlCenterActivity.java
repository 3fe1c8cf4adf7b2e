/*
 * A WebActivity whose start page is index.html; nothing else differs.
 */
package io.elletec.app;

public class ControlCenterActivity extends WebActivity {
    @Override protected String startPage() { return "index.html"; }
}
