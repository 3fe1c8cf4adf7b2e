/*
 * A WebActivity whose start page is literature-hub.html; nothing else differs.
 */
package io.elletec.app;

public class LiteratureHubActivity extends WebActivity {
    @Override protected String startPage() { return "literature-hub.html"; }
}
