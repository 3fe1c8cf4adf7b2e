package io.elletec.app;

public class PaperKitActivity extends WebActivity {
    @Override protected String startPage() { return "paper-kit.html"; }
}
