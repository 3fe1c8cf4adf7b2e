package io.elletec.app;

public class StructureStudioActivity extends WebActivity {
    @Override protected String startPage() { return "structure-studio.html"; }
}
