package io.elletec.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A test of the app as it starts: each test stops the server that its app started. */
@RunWith(RobolectricTestRunner.class)
abstract class AppCase {
    static final String OWN = "Origin: http://127.0.0.1:" + SuitesApp.PORT + "\r\n";

    static SuitesApp app() {
        return (SuitesApp) RuntimeEnvironment.getApplication();
    }

    static String origin() {
        return app().server().origin();
    }

    static <T extends WebActivity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return c;
    }

    /** The screen's WebView, or null when it shows something else. */
    static WebView web(Activity screen) {
        View v = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return v instanceof WebView ? (WebView) v : null;
    }

    static String loaded(Activity screen) {
        return shadowOf(web(screen)).getLastLoadedUrl();
    }

    /** A backup of payload {"n":1}, saved as the page saves it; its file name. */
    static String saved(String suite, String app, String tag) throws Exception {
        Http r = Http.call("POST", "/api/backup/save", Http.HOST + Http.cookie() + OWN,
                ("{\"suite\":\"" + suite + "\",\"app\":\"" + app + "\",\"tag\":\"" + tag
                + "\",\"payload\":{\"n\":1}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(r.text(), 200, r.status);
        return (String) ((Map<?, ?>) MiniJson.parse(r.text())).get("file");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the app's server and waits until its port is free for the next start. */
    @After
    public void stopServer() throws Exception {
        if (app().server() == null) return;
        app().server().stop();
        for (int tries = 0; tries < 100; tries++) {
            try (Socket still = new Socket("127.0.0.1", SuitesApp.PORT)) {
                Thread.sleep(20);
            } catch (ConnectException free) {
                return;
            }
        }
    }
}
