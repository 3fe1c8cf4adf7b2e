/*
 * Checks the screen's download listener and the SuitesAndroid bridge against Robolectric shadows.
 * Data URLs and backups on the server's own origin land in Downloads, and blob URLs are handed to
 * page script. Any other URL goes to an outside viewer. toast, copy, saveFile and setBars must
 * reach the activity. The helpers read the latest toast and the last insert and update that the
 * shadow content resolver recorded.
 */
package io.elletec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class DownloadsBridgeTest extends AppCase {
    /** Waits for the save thread's toast. */
    private static String toast(int before) throws Exception {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so a
        // posted toast is shown. It returns the latest toast even when no new one came.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == before; i++) {
            Thread.sleep(20);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The bytes of the last file written to Downloads, once no longer pending. */
    private static byte[] lastDownload(String name) throws Exception {
        ShadowContentResolver downloads = shadowOf(app().getContentResolver());
        // Takes the newest insert, so the save under test must be the last Downloads entry made.
        ContentValues asked = downloads.getInsertStatements()
                .get(downloads.getInsertStatements().size() - 1).getContentValues();
        assertEquals(name, asked.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // A relative path of just Download means the mirror was built with an empty folder.
        assertEquals("Download", asked.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        ShadowContentResolver.UpdateStatement done = downloads.getUpdateStatements()
                .get(downloads.getUpdateStatements().size() - 1);
        // The last update must clear IS_PENDING, which the mirror does only after a complete
        // write.
        assertEquals(0, (int) done.getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
        try (InputStream in = app().getContentResolver().openInputStream(done.getUri())) {
            return BackupStore.readAll(in);
        }
    }

    @Test
    public void downloadsAreSavedOrHandedOn() throws Exception {
        Activity screen = open(ControlCenterActivity.class, null).get();
        DownloadListener listener = shadowOf(web(screen)).getDownloadListener();

        // The declared length 8 matches the CSV checked below; the file name comes from the
        // content disposition.
        listener.onDownloadStart("data:text/csv;base64,YSxiCjEsMgo=", "ua",
                "attachment; filename=table.csv", "text/csv", 8);
        // The argument is the toast count seen before the call, so toast() waits for the next
        // toast: 0 before this one, 1 before the next.
        assertEquals("Saved to Download/table.csv", toast(0));
        assertEquals("a,b\n1,2\n", new String(lastDownload("table.csv"), StandardCharsets.UTF_8));

        // A stored backup: the download must bring the cookie.
        String file = saved("s", "a", "");
        listener.onDownloadStart(origin() + "/" + file, "ua", "attachment; filename=copy.json",
                "application/json", 7);
        assertEquals("Saved to Download/copy.json", toast(1));
        // The bytes must be the saved payload, {"n":1}, as the backup file route serves it.
        assertEquals("{\"n\":1}", new String(lastDownload("copy.json"), StandardCharsets.UTF_8));

        listener.onDownloadStart("blob:" + origin() + "/1234", "ua", "attachment; filename=b.bin",
                "application/octet-stream", 3);
        // A blob URL is not fetched natively: the listener evaluates script that passes the blob
        // URL to SuitesAndroid.saveFile.
        String script = shadowOf(web(screen)).getLastEvaluatedJavascript();
        assertTrue(script.contains("SuitesAndroid.saveFile(") && script.contains("blob:" + origin() + "/1234"));

        listener.onDownloadStart("https://files.example.org/a.pdf", "ua", null, "application/pdf", 9);
        // Any other URL becomes an ACTION_VIEW intent for another app.
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://files.example.org/a.pdf", outside.getDataString());
    }

    @Test
    public void bridgeCallsReachTheApp() throws Exception {
        Activity screen = open(LabNotebookActivity.class, null).get();
        // The bridge is fetched by the name the activity registered on its WebView.
        Bridge bridge = (Bridge) shadowOf(web(screen)).getJavascriptInterface("SuitesAndroid");

        bridge.toast("hello");
        // The bridge's toast is posted, so the looper is idled before checking it.
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        assertTrue(bridge.copy("some text"));
        idle();
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("some text", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // One character over MAX_COPY is refused with a toast and leaves the earlier text on the
        // clipboard.
        assertFalse(bridge.copy(new String(new char[WebActivity.MAX_COPY + 1])));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too long to copy"));
        assertEquals("some text", clip.getPrimaryClip().getItemAt(0).getText().toString());

        int toasts = ShadowToast.shownToastCount();
        // Valid base64 goes through saveBytes to Downloads, and the stored bytes must read back as
        // hello.
        bridge.saveFile("note.txt", "text/plain", "aGVsbG8=");
        assertEquals("Saved to Download/note.txt", toast(toasts));
        assertEquals("hello", new String(lastDownload("note.txt"), StandardCharsets.UTF_8));
        // Invalid base64 never reaches saveBytes; Bridge.saveFile catches the decode error and
        // shows its own toast.
        bridge.saveFile("bad.txt", "text/plain", "not base64!");
        idle();
        assertEquals("Could not save bad.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barsFromThePageAreAppliedAndKeptForTheNextLaunch() {
        Activity screen = open(PaperKitActivity.class, null).get();
        Window window = screen.getWindow();
        // Before any setBars call, the status bar has the screen's starting color.
        assertEquals(0xFF5A4360, window.getStatusBarColor());
        ((Bridge) shadowOf(web(screen)).getJavascriptInterface("SuitesAndroid"))
                .setBars("#f0f0f0", "#102030", true);
        idle();
        assertEquals(0xFFF0F0F0, window.getStatusBarColor());
        assertEquals(0xFF102030, window.getNavigationBarColor());
        int flags = window.getDecorView().getSystemUiVisibility();
        assertNotEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // A new screen of another suite starts with the page's colors, so setBars must keep them
        // beyond one activity.
        Window next = open(LabNotebookActivity.class, null).get().getWindow();
        assertEquals(0xFFF0F0F0, next.getStatusBarColor());
        assertEquals(0xFF102030, next.getNavigationBarColor());
    }
}
