/*
 * Robolectric tests of the app as it starts. They check that the launcher resolves to the control
 * center and that each suite screen loads its own page from the local server. They also check that
 * the server serves bundle files and refuses other methods, path escapes and foreign Host headers.
 */
package io.elletec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.CookieManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends AppCase {
    @Test
    public void launcherOpensTheControlCenterFromTheServer() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(launch, 0);
        // Assumes at least one launcher match; the first one must be the control center.
        assertEquals(ControlCenterActivity.class.getName(), found.get(0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(ControlCenterActivity.class,
                launch.setClassName(app(), found.get(0).activityInfo.name)).setup().get();
        // Runs work posted to the main looper before the cookie and the loaded URL are checked.
        idle();

        assertEquals("http://127.0.0.1:" + SuitesApp.PORT, origin());
        // The token cookie must already be set for the origin, since the backup API answers 403
        // without it.
        assertTrue(CookieManager.getInstance().getCookie(origin())
                .contains("suites_token=" + app().token()));
        assertEquals(origin() + "/index.html", loaded(screen));
        Http page = Http.get("/index.html", Http.HOST);
        assertEquals(200, page.status);
        assertTrue(page.text().contains("<title>Control Center</title>"));
    }

    @Test
    public void eachSuiteScreenOpensItsOwnPage() throws Exception {
        for (Class<? extends WebActivity> suite : Arrays.asList(LabNotebookActivity.class,
                LiteratureHubActivity.class, HpcWorkbenchActivity.class,
                StructureStudioActivity.class, PaperKitActivity.class)) {
            Activity screen = open(suite, null).get();
            String url = loaded(screen);
            // ownerOf must map each loaded URL back to the screen class that loaded it.
            assertEquals(suite, WebActivity.ownerOf(url));
            // Removing the origin leaves the path, which is fetched straight from the server.
            assertEquals(200, Http.get(url.substring(origin().length()), Http.HOST).status);
        }
    }

    @Test
    public void serverServesTheBundleAndRefusesTheRest() throws Exception {
        Http page = Http.get("/lab-notebook.html", Http.HOST);
        assertEquals("text/html; charset=utf-8", page.header("Content-Type"));
        assertTrue(page.text().contains("<title>Lab Notebook</title>"));
        assertTrue(Http.get("/", Http.HOST).text().contains("<title>Control Center</title>"));

        Http missing = Http.get("/missing.js", Http.HOST);
        assertEquals(404, missing.status);
        assertEquals("Not found: missing.js", missing.text());

        assertEquals(405, Http.call("DELETE", "/index.html", Http.HOST, new byte[0]).status);
        // Parent steps, backslashes and the percent-encoded parent step all give 404 instead of
        // reaching a file.
        for (String sneaky : new String[] {"/../index.html", "/a\\index.html", "/%2e%2e/index.html"}) {
            assertEquals(sneaky, 404, Http.get(sneaky, Http.HOST).status);
        }
        // The Host header must name this server: a foreign host is refused, while localhost with
        // the port is accepted.
        assertEquals(403, Http.get("/index.html", "Host: evil.example\r\n").status);
        assertEquals(200, Http.get("/index.html", "Host: localhost:" + SuitesApp.PORT + "\r\n").status);
    }
}
