/*
 * Tests the app's WebView screens under Robolectric: link routing, new intents to an open screen,
 * back navigation, recreation, renderer loss, file choosers, page dialogs and popups. Each test
 * calls the callbacks of the WebViewClient and WebChromeClient that a screen installed, reached
 * through its ShadowWebView, exactly as the WebView would. It then reads the effects from
 * ShadowWebView, ShadowActivity and ShadowAlertDialog. AppCase's open, web, loaded, origin and
 * idle supply the screens, the app's origin and the URL a screen loaded.
 */
package io.elletec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class WebActivityTest extends AppCase {
    /**
     * A main-frame GET with a user gesture, no redirect and no headers; only the URL varies
     * between calls.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** A link the page follows: true when the app took it over. */
    private static boolean link(WebView web, String url) {
        // True means the screen handled the URL itself; false means the WebView loads it in place.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url));
    }

    /**
     * The token is checked against app().token(), so passing "wrong" tests the refusal path.
     */
    private static Intent asking(Class<?> screen, String url, String token) {
        return new Intent(app(), screen).putExtra(WebActivity.EXTRA_URL, url)
                .putExtra(WebActivity.EXTRA_TOKEN, token);
    }

    @Test
    public void linksOpenTheirSuiteLoadInPlaceOpenOutsideOrAreBlocked() {
        Activity center = open(ControlCenterActivity.class, null).get();
        WebView web = web(center);
        String paper = origin() + "/paper-kit.html#draft";
        // A suite page with a fragment opens its own screen in a new task, carrying the token, and
        // that screen loads the full URL with the fragment.
        assertTrue(link(web, paper));
        Intent next = shadowOf(center).getNextStartedActivity();
        assertEquals(PaperKitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app().token(), next.getStringExtra(WebActivity.EXTRA_TOKEN));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(paper, loaded(open(PaperKitActivity.class, next).get()));
        String start = origin() + "/paper-kit.html";
        // A wrong token, or a URL from another origin even with the right token, makes the suite
        // load its start page without a fragment.
        assertEquals(start, loaded(open(PaperKitActivity.class,
                asking(PaperKitActivity.class, paper, "wrong")).get()));
        assertEquals(start, loaded(open(PaperKitActivity.class,
                asking(PaperKitActivity.class, "http://localhost:1/paper-kit.html", app().token())).get()));

        // Same-origin pages that belong to no other suite, plus about:, data:, blob: and
        // javascript: URLs, all stay in this WebView.
        for (String inPlace : new String[] {origin() + "/index.html", origin() + "/data/table.json",
                "about:blank", "data:text/plain,hi", "blob:" + origin() + "/1", "javascript:void(0)"}) {
            assertFalse(inPlace, link(web, inPlace));
        }
        for (String outside : new String[] {"https://example.org/a", "http://example.org/",
                "mailto:someone@example.org", "tel:+123"}) {
            // Outside web, mail and phone links are handed to an ACTION_VIEW intent carrying the
            // same URL.
            assertTrue(link(web, outside));
            Intent view = shadowOf(center).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        // intent: and file: URLs are consumed, yet the null below shows neither started anything;
        // the loop above had already taken every earlier intent.
        assertTrue(link(web, "intent://scan#Intent;end"));
        assertTrue(link(web, "file:///sdcard/secret.txt"));
        assertNull(shadowOf(center).getNextStartedActivity());
    }

    @Test
    public void aNewRequestToAnOpenSuiteMovesItsPage() {
        ActivityController<LiteratureHubActivity> hub = open(LiteratureHubActivity.class, null);
        ShadowWebView web = shadowOf(web(hub.get()));
        String page = origin() + "/literature-hub.html";
        // A change of fragment only is applied by script, so the last loaded URL stays the bare
        // page.
        hub.newIntent(asking(LiteratureHubActivity.class, page + "#paper-7", app().token()));
        assertEquals("location.hash=\"#paper-7\";", web.getLastEvaluatedJavascript());
        assertEquals(page, web.getLastLoadedUrl());
        // A new query string makes a real load; a different page of the same origin also loads in
        // this screen, while a wrong token leaves shelf.html in place.
        hub.newIntent(asking(LiteratureHubActivity.class, page + "?q=1", app().token()));
        assertEquals(page + "?q=1", web.getLastLoadedUrl());
        hub.newIntent(asking(LiteratureHubActivity.class, origin() + "/shelf.html", app().token()));
        assertEquals(origin() + "/shelf.html", web.getLastLoadedUrl());
        hub.newIntent(asking(LiteratureHubActivity.class, page, "wrong"));
        assertEquals(origin() + "/shelf.html", web.getLastLoadedUrl());
    }

    @Test
    public void backGoesToTheNearestOtherPageThenMovesTheTaskBack() {
        Activity screen = open(LabNotebookActivity.class, null).get();
        ShadowWebView web = shadowOf(web(screen));
        String page = origin() + "/lab-notebook.html";
        // The history is page, page#entry, page#entry. On the first back the current entry and the
        // previous one share a URL, so the screen skips past both to page, which is the nearest
        // entry that differs.
        web.pushEntryToHistory(page);
        web.pushEntryToHistory(page + "#entry");
        web.pushEntryToHistory(page + "#entry");
        screen.onBackPressed();
        // Each back press first runs script in the page; whether the callback gets "false" or
        // "null", the screen then does its own back step.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(page, web(screen).copyBackForwardList().getCurrentItem().getUrl());
        assertFalse(shadowOf(screen).isTaskMovedToBack());
        screen.onBackPressed();
        // Page is now the oldest entry, with nothing earlier to go to, so this second back moves
        // the task to the background instead.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(screen).isTaskMovedToBack());
    }

    @Test
    public void aRecreatedScreenReopensThePageItShowed() {
        ActivityController<StructureStudioActivity> studio = open(StructureStudioActivity.class, null);
        String shown = origin() + "/structure-studio.html#model-4";
        web(studio.get()).loadUrl(shown);
        studio.recreate();
        idle();
        // The fragment survives recreation, so the screen reopens the exact URL it showed rather
        // than its start page.
        assertEquals(shown, loaded(studio.get()));
    }

    @Test
    public void rendererLossRebuildsThenStartsOverThenExplains() {
        ActivityController<HpcWorkbenchActivity> hpc = open(HpcWorkbenchActivity.class, null);
        String shown = origin() + "/hpc-workbench.html#queue";
        web(hpc.get()).loadUrl(shown);
        // The first loss rebuilds at the URL that was shown, the second starts over at the suite's
        // start page, and the third replaces the WebView with an explanation.
        lose(web(hpc.get()));
        assertEquals(shown, loaded(hpc.get()));
        lose(web(hpc.get()));
        assertEquals(origin() + "/hpc-workbench.html", loaded(hpc.get()));
        lose(web(hpc.get()));
        // The TextView is now the first child of the content view, in place of the WebView.
        TextView told = (TextView) ((ViewGroup) hpc.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(told.getText().toString().startsWith("This page stopped working several times"));
    }

    private static void lose(WebView web) {
        // Returning true tells the WebView the app handled the renderer's loss; the lost view must
        // also have been destroyed.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        assertTrue(shadowOf(web).wasDestroyCalled());
        idle();
    }

    /**
     * Only the mode varies. createIntent returns null, so the ACTION_OPEN_DOCUMENT intent the test
     * sees is built by the screen.
     */
    private static WebChromeClient.FileChooserParams params(final int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserHandsThePickedFilesToThePage() {
        Activity screen = open(LiteratureHubActivity.class, null).get();
        WebView web = web(screen);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override public void onReceiveValue(Uri[] value) { answers.add(value); }
        };
        Uri a = Uri.parse("content://docs/a.pdf");
        Uri b = Uri.parse("content://docs/b.pdf");

        // In multiple mode the request allows several documents, and a result delivered as
        // ClipData reaches the page as [a, b], in order.
        chrome.onShowFileChooser(web, page, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertTrue(asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {a, b}, answers.get(0));

        // In single mode no EXTRA_ALLOW_MULTIPLE is set, and a result delivered through setData
        // reaches the page as [b].
        chrome.onShowFileChooser(web, page, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        asked = shadowOf(screen).getNextStartedActivityForResult();
        assertFalse(asked.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(b));
        assertArrayEquals(new Uri[] {b}, answers.get(1));

        // Opening a second chooser while one is pending answers the first with null, which is the
        // third answer; a cancelled result then gives the second chooser null too.
        chrome.onShowFileChooser(web, page, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        chrome.onShowFileChooser(web, page, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
    }

    @Test
    public void pageDialogsAskNativelyInThePagesLookAndAnswerThePage() {
        Activity screen = open(ControlCenterActivity.class, null).get();
        WebView web = web(screen);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final List<String> answers = new ArrayList<>();
        JsResult.ResultReceiver page = new JsResult.ResultReceiver() {
            @Override public void onJsResultComplete(JsResult r) {
                answers.add(r instanceof JsPromptResult
                        ? ((JsPromptResult) r).getStringResult() : String.valueOf(r.getResult()));
            }
        };

        // Returning true means the screen shows its own dialog. Before any setBars call that
        // dialog is not light, and confirming it answers the page with "true".
        assertTrue(chrome.onJsAlert(web, origin(), "Saved.", new JsResult(page)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved.", shadowOf(alert).getMessage().toString());
        assertFalse(light(alert));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ((Bridge) shadowOf(web).getJavascriptInterface("SuitesAndroid")).setBars("#ffffff", "#ffffff", true);
        idle();
        JsResult declined = new JsResult(page);
        chrome.onJsConfirm(web, origin(), "Delete?", declined);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(light(confirm));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The prompt's field starts with the page's default text, and its answer is whatever the
        // field holds when OK is pressed.
        chrome.onJsPrompt(web, origin(), "Name?", "draft", new JsPromptResult(page));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0);
        assertEquals("draft", input.getText().toString());
        input.setText("final");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(declined).wasCancelled());
        // The declined confirm appears only through wasCancelled, so the answers hold just the
        // alert's "true" and the prompt's "final".
        assertEquals(List.of("true", "final"), answers);
    }

    /**
     * The attribute is resolved in the dialog's own theme; when it does not resolve, data stays 0
     * and the dialog counts as dark.
     */
    private static boolean light(AlertDialog dialog) {
        TypedValue v = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, v, true);
        return v.data != 0;
    }

    /**
     * The transport travels in a Message bound to the main looper, and onCreateWindow must return
     * true. The WebView the screen puts into the transport is the popup the tests then drive.
     */
    private static WebView popup(WebView web) {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
        return transport.getWebView();
    }

    /** The popup's first navigation, routed; then the popup is gone. */
    private static void first(WebView popup, String url) {
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url)));
        idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void popupsRouteTheirFirstNavigationAndAreDestroyed() {
        Activity center = open(ControlCenterActivity.class, null).get();
        WebView web = web(center);
        // A popup's first navigation is routed like a link and the popup is then destroyed: a
        // suite page starts its screen, and a same-origin page loads in the opener.
        first(popup(web), origin() + "/lab-notebook.html");
        assertEquals(LabNotebookActivity.class.getName(),
                shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        first(popup(web), origin() + "/index.html#news");
        assertEquals(origin() + "/index.html#news", loaded(center));
        // An outside URL goes to an ACTION_VIEW intent, while a blob: URL makes the opener run
        // script that calls SuitesAndroid.saveFile.
        first(popup(web), "https://example.org/");
        assertEquals("https://example.org/", shadowOf(center).getNextStartedActivity().getDataString());
        first(popup(web), "blob:" + origin() + "/42");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("SuitesAndroid.saveFile("));

        WebView idle = popup(web);
        // A popup that never navigates is destroyed once 15 s of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shadowOf(idle).wasDestroyCalled());
        WebView lost = popup(web);
        shadowOf(lost).getWebViewClient().onRenderProcessGone(lost, null);
        idle();
        assertTrue(shadowOf(lost).wasDestroyCalled());
        // Losing a popup's renderer destroys only the popup; the opener keeps the very same
        // WebView instance.
        assertSame(web, web(center));
    }
}
