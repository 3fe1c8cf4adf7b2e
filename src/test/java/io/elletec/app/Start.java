/*
 * Launches the app the way its launcher does, resolving the activity from a MAIN/LAUNCHER intent
 * limited to the app's package and driving it through Robolectric's setup. If the app's server is
 * null, it prints the start error and returns; otherwise it prints the server's description, the
 * URL the screen loaded and that page's title, fetched again through Http. With -Dstart.seconds=N
 * it keeps the screen and server up for N seconds and prints the origin and cookie so an outside
 * client can reach the server. It asserts nothing; its output is its result.
 */
package io.elletec.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its users do, with Robolectric as its host:
 * mvn -q test -Dtest=Start [-Dstart.seconds=N]
 */
public class Start extends AppCase {
    @Test
    public void start() throws Exception {
        SuitesApp app = app();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first activity matching the launcher intent is taken; if none matches, get(0)
        // throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, info.activityInfo.name);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup();
        idle();
        LocalServer server = app.server();
        if (server == null) {
            System.out.println("could not start: " + app.startError());
            return;
        }
        try {
            for (String line : server.describe()) System.out.println(line);
            String url = loaded(screen.get());
            System.out.println("loaded " + url);
            // The loaded URL minus the server's origin is a path that Http can send, because Http
            // always connects to the same host and port; for example origin + "/index.html" gives
            // "/index.html".
            String page = Http.get(url.substring(server.origin().length()), Http.HOST).text();
            // The non-greedy match takes the first title only, and since DOTALL is not set, a
            // title that spans lines is not found and "(none)" is printed.
            Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
            System.out.println("title " + (title.find() ? title.group(1) : "(none)"));

            long seconds = Long.getLong("start.seconds", 0);
            if (seconds > 0) {
                System.out.println("origin " + server.origin());
                System.out.println(Http.cookie().trim());
                System.out.println("up for " + seconds + " s");
                // Until the deadline, idle() alternates with 100 ms sleeps, so the test thread
                // keeps returning to idle() while the server stays up.
                for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
                    idle();
                    Thread.sleep(100);
                }
            }
        } finally {
            // The server is stopped after this, by AppCase.
            screen.pause().stop().destroy();
        }
    }
}
