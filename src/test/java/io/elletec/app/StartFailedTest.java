package io.elletec.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartFailedTest extends AppCase {
    private static ServerSocket taken;

    @BeforeClass
    public static void takeThePort() throws Exception {
        taken = new ServerSocket();
        // Bound before any test opens a screen, so the port is already held when the app tries to
        // start.
        taken.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), SuitesApp.PORT));
    }

    @AfterClass
    public static void freeThePort() throws Exception {
        taken.close();
    }

    @Test
    public void takenPortShowsTheCouldNotStartPageWithItsCause() {
        Activity screen = open(ControlCenterActivity.class, null).get();
        assertNull(app().server());
        String page = shadowOf(web(screen)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("could not start"));
        // The page is passed as the message so a failure shows what was loaded.
        assertTrue(page, page.contains("(" + app().startError() + ")"));
    }
}
