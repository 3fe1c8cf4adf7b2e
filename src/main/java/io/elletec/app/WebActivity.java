package io.elletec.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A full-screen page of the app's local server, shown in a WebView. Each
 * suite's Activity extends this class and names its page in startPage().
 *
 * The server's session token reaches the WebView only as an HttpOnly cookie
 * (Path=/; SameSite=Strict), set before the first page loads, so page URLs
 * never carry it. Intents between the suites' Activities carry the token as
 * an extra, and a requested URL is only believed when that token matches.
 *
 * Renderer loss is contained per view: a popup is simply destroyed, while a
 * lost main page is rebuilt a bounded number of times before a native
 * explanation is shown instead.
 */
public abstract class WebActivity extends Activity {
    static final int MAX_COPY = 200000;
    static final String EXTRA_URL = "io.elletec.app.URL";
    static final String EXTRA_TOKEN = "io.elletec.app.TOKEN";

    // Used until the page reports its own colours; after that the reported
    // colours are kept in SharedPreferences.
    private static final int DEFAULT_HEAD = 0xFF5A4360;
    private static final int DEFAULT_BG = 0xFF000000;
    private static final String LOOK = "look";

    /**
     * The script reports true whenever it finds a visible open dialog, even if the page cancels
     * the cancel event and the dialog stays open; Back then does nothing more. It searches
     * same-document iframes recursively, and frames it cannot read are skipped by the catch.
     */
    private static final String CLOSE_DIALOG =
            "(function(){function vis(e){var s=e.ownerDocument.defaultView.getComputedStyle(e);" +
            "return s.visibility!=='hidden'&&s.display!=='none'&&" +
            "!!(e.offsetWidth||e.offsetHeight||e.getClientRects().length)}" +
            "function shut(d){try{var o=d.querySelectorAll('dialog[open]');" +
            // Top of the stack first: the most recently opened dialog closes.
            "for(var i=o.length-1;i>=0;i--){if(vis(o[i])){" +
            "var ev=new Event('cancel',{cancelable:true});" +
            "if(o[i].dispatchEvent(ev))o[i].close();return true}}" +
            "var f=d.querySelectorAll('iframe');" +
            "for(var j=0;j<f.length;j++){if(vis(f[j])&&" +
            "f[j].contentDocument&&shut(f[j].contentDocument))return true}" +
            "}catch(e){}return false}" +
            "return shut(document)})()";

    private static final int PICK_FILES = 4101;
    private static final long POPUP_LIFETIME_MS = 15000;
    private static final long GONE_WINDOW_MS = 60000;
    /**
     * Maps an Activity class name to {window start, losses}.
     */
    private static final Map<String, long[]> GONE = new HashMap<>();
    /**
     * Class names whose next rebuild starts at startPage().
     */
    private static final Set<String> FRESH = new HashSet<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<WebView> popups = new ArrayList<>();

    private WebView web;
    private String origin;
    private String token;
    private String pendingUrl;   // requested before the cookie is safely in place
    private String lastUrl;      // last known own-origin URL for rebuild recovery
    private boolean ready;       // cookie stored; loading has started
    private boolean started;
    private boolean rebuildOnStart;
    private boolean resumed;
    private boolean light;
    private ValueCallback<Uri[]> picking;

    /** The page this Activity shows. */
    protected abstract String startPage();

    /**
     * The Activity that owns a suites URL, or null if it is not one of ours.
     * Works on the last path segment alone.
     */
    static Class<? extends WebActivity> ownerOf(String url) {
        // Only the last segment counts. "/a/b/paper-kit.html" maps to PaperKitActivity, while
        // null, "" and paths ending in "/" map to the control center.
        String p = url == null ? "" : url;
        int s = p.lastIndexOf('/');
        if (s >= 0) p = p.substring(s + 1);
        if (p.isEmpty() || p.equals("index.html") || p.equals("control-center.html")) {
            return ControlCenterActivity.class;
        }
        if (p.equals("lab-notebook.html")) return LabNotebookActivity.class;
        if (p.equals("literature-hub.html")) return LiteratureHubActivity.class;
        if (p.equals("hpc-workbench.html")) return HpcWorkbenchActivity.class;
        if (p.equals("structure-studio.html")) return StructureStudioActivity.class;
        if (p.equals("paper-kit.html")) return PaperKitActivity.class;
        return null;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The saved look is read before any view exists, so the bars are coloured from the first
        // frame.
        SharedPreferences look = getSharedPreferences(LOOK, MODE_PRIVATE);
        int head = look.getInt("head", DEFAULT_HEAD);
        int bg = look.getInt("bg", DEFAULT_BG);
        light = look.getBoolean("light", false);
        applyBars(head, bg);

        SuitesApp app = (SuitesApp) getApplication();
        LocalServer server = app.server();
        if (server != null) {
            origin = server.origin();
            token = app.token();
        }
        WebView wv;
        CookieManager cookies;
        try {
            wv = new WebView(this);
            cookies = CookieManager.getInstance();
        } catch (RuntimeException e) {
            // A missing or updating WebView provider ends in a readable
            // sentence instead of a crash.
            web = null;
            // web stays null, and every later lifecycle step checks it.
            showNativeError("Scienista needs Android System WebView, which is "
                    + "missing or being updated. Install or update it from the "
                    + "Play Store (or wait for the update to finish), then open "
                    + "the app again.");
            return;
        }
        web = wv;
        // Cover the window in the page's own colour while it loads, so there
        // is no white flash between launch and first paint.
        wv.setBackgroundColor(bg);
        setContentView(wv);
        configure(wv);

        if (server == null) {
            showError(app.startError());
            return;
        }

        // A page rebuilt after repeated renderer loss starts over at its start page.
        String target = null;
        // remove() consumes the mark, so only the one rebuild after it starts fresh.
        boolean fresh = FRESH.remove(getClass().getName());
        if (!fresh) {
            target = state != null ? state.getString("url") : null;
        }
        // A saved URL is used only if it is own-origin; otherwise the launch intent decides, and a
        // fresh rebuild ignores the intent too.
        if (!ours(target)) target = fresh ? null : target(getIntent());
        pendingUrl = target != null ? target : origin + "/" + startPage();
        // The page loads only once the cookie is stored, so it never races
        // its own authentication.
        cookies.setAcceptCookie(true);
        cookies.setCookie(origin,
                "suites_token=" + token + "; Path=/; HttpOnly; SameSite=Strict",
                new ValueCallback<Boolean>() {
                    // This runs once the store attempt ends. ok is not checked, so loading starts
                    // either way. Clearing pendingUrl makes later onNewIntent calls load directly.
                    @Override public void onReceiveValue(Boolean ok) {
                        ready = true;
                        // web can already be null here if the Activity was destroyed before the
                        // cookie call returned.
                        if (web != null && pendingUrl != null) web.loadUrl(pendingUrl);
                        pendingUrl = null;
                    }
                });
    }

    private void configure(WebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);      // pages come from the local server, never file://
        s.setGeolocationEnabled(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        // Pinch-zoom stays on; the on-screen +/- controls stay hidden.
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setSupportMultipleWindows(true);        // target=_blank links and window.open
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        // If versionName is empty, the suffix reads just "Scienista/".
        s.setUserAgentString(s.getUserAgentString() + " Scienista/" + versionName());
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote debugging is limited to debuggable builds.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The page script calls this name, as saveBlob does.
        wv.addJavascriptInterface(new Bridge(this), "SuitesAndroid");
        wv.setWebViewClient(new Client());
        wv.setWebChromeClient(new Chrome());
        wv.setDownloadListener(new Downloads());
    }

    String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private boolean ours(String url) {
        return url != null && origin != null
                && (url.equals(origin) || url.startsWith(origin + "/"));
    }

    /**
     * The URL a launch was asked to open, or null for the start page. Only an
     * own-origin URL that comes with the live token is believed; anything else
     * must not choose the page that receives the token.
     */
    private String target(Intent intent) {
        try {
            // token is null when the server did not start; no URL is believed then.
            if (intent == null || token == null) return null;
            String u = intent.getStringExtra(EXTRA_URL);
            if (!ours(u)) return null;
            // A missing extra compares as not equal, so a URL sent without the token falls back to
            // the start page.
            if (!token.equals(intent.getStringExtra(EXTRA_TOKEN))) return null;
            return u;
        } catch (RuntimeException e) {
            return null;   // corrupt extras: open the start page instead
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept so getIntent() matches the latest request after a recreate.
        setIntent(intent);
        String u = target(intent);
        if (u == null) return;
        if (web == null || !ready) {
            // Not loading yet: remember the request until the cookie is in place.
            pendingUrl = u;
            return;
        }
        // A request for the page already shown is not reloaded; only a
        // different fragment is applied, so the page keeps its state.
        String current = web.getUrl();
        Uri want = Uri.parse(u);
        Uri have = current != null ? Uri.parse(current) : null;
        // The same path with no query only updates the fragment; any query forces a full load.
        if (have != null && same(want.getPath(), have.getPath())
                && want.getQuery() == null) {
            String frag = want.getFragment();
            if (frag != null && !frag.isEmpty() && !frag.equals(have.getFragment())) {
                web.evaluateJavascript("location.hash=" + MiniJson.stringify("#" + frag) + ";", null);
            }
            return;
        }
        web.loadUrl(u);
    }

    private static boolean same(String a, String b) {
        if (a == null || a.isEmpty()) a = "/";
        if (b == null || b.isEmpty()) b = "/";
        return a.equals(b);
    }

    /** One link action, shared by shouldOverrideUrlLoading and popup capture. */
    boolean route(String url) {
        // A null URL is reported as handled, so nothing loads.
        if (url == null) return true;
        if (ours(url)) {
            Class<? extends WebActivity> owner = ownerOf(Uri.parse(url).getPath());
            // Returning false lets this WebView load the page itself.
            if (owner == null || owner == getClass()) return false;  // load it here
            Intent next = new Intent(this, owner);
            next.putExtra(EXTRA_URL, url);
            // The token goes with the URL, so target() in the receiving Activity believes it.
            next.putExtra(EXTRA_TOKEN, token);
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(next);
            } catch (RuntimeException e) {
                toast("Could not open " + url);
            }
            return true;
        }
        String scheme = Uri.parse(url).getScheme();
        scheme = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
        if (scheme.equals("http") || scheme.equals("https")
                || scheme.equals("mailto") || scheme.equals("tel")) {
            openOutside(url);
            return true;
        }
        // about:, data:, blob: and javascript: load in place; any other
        // scheme is blocked.
        return !scheme.equals("about") && !scheme.equals("data")
                && !scheme.equals("blob") && !scheme.equals("javascript");
    }

    private void openOutside(String url) {
        try {
            Intent v = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            v.addCategory(Intent.CATEGORY_BROWSABLE);
            v.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(v);
        } catch (ActivityNotFoundException e) {
            toast("No app on this phone can open " + url);
        } catch (RuntimeException e) {
            toast("Could not open " + url);
        }
    }

    @Override
    public void onBackPressed() {
        if (web == null || !ready) {
            // Before loading starts, Back sends the task to the background instead of finishing.
            moveTaskToBack(true);
            return;
        }
        // Close the page's own open dialog first. Only when there is nothing
        // to close does Back walk the page history and then leave the app.
        web.evaluateJavascript(CLOSE_DIALOG,
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String closed) {
                        // evaluateJavascript hands back the JSON form of the result, so a returned
                        // true arrives as the string "true".
                        if ("true".equals(closed)) return;
                        if (backToOtherPage()) return;
                        moveTaskToBack(true);
                    }
                });
    }

    /**
     * Goes back to the nearest earlier history entry whose URL differs from
     * the current one. False when there is none.
     */
    private boolean backToOtherPage() {
        if (web == null) return false;
        WebBackForwardList list = web.copyBackForwardList();
        int i = list.getCurrentIndex();
        // Index 0 or below means there is no earlier entry.
        if (i <= 0 || list.getCurrentItem() == null) return false;
        String current = list.getCurrentItem().getUrl();
        for (int j = i - 1; j >= 0; j--) {
            String u = list.getItemAtIndex(j).getUrl();
            // Entries with the current URL are skipped. For history A, B, B at index 2, this goes
            // to index 0 with an offset of -2.
            if (u == null || u.equals(current)) continue;
            web.goBackOrForward(j - i);
            return true;
        }
        return false;
    }

    @Override protected void onStart() {
        super.onStart();
        started = true;
        if (rebuildOnStart) {
            rebuildOnStart = false;
            recreate();
        }
    }

    @Override protected void onStop() {
        started = false;
        super.onStop();
    }

    @Override protected void onPause() {
        resumed = false;
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (web != null) web.onResume();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // getUrl() is consulted only after loading began; before that, pendingUrl or lastUrl stand
        // in.
        String u = web != null && ready ? web.getUrl() : null;
        // getUrl() may not yet report an own page; fall back to the pending
        // or last known one.
        if (!ours(u)) u = ours(pendingUrl) ? pendingUrl : lastUrl;
        if (ours(u)) state.putString("url", u);
    }

    @Override protected void onDestroy() {
        dropWebView();
        super.onDestroy();
    }

    private void dropWebView() {
        // The list is copied because destroyPopup removes entries while this loop walks it.
        for (WebView p : new ArrayList<>(popups)) destroyPopup(p);
        if (web != null) {
            String current = web.getUrl();
            // The URL is kept before destroy so onSaveInstanceState can still save it during a
            // rebuild.
            if (ours(current)) lastUrl = current;
            ViewGroup parent = (ViewGroup) web.getParent();
            if (parent != null) parent.removeView(web);
            web.stopLoading();
            web.destroy();
            web = null;
            ready = false;
        }
    }

    private void destroyPopup(final WebView p) {
        // remove() returning false means the popup was already destroyed. The timer, take() and
        // onCloseWindow may each call this for the same view.
        if (!popups.remove(p)) return;
        // Destroyed on a later loop turn, not inside the current callback.
        main.post(new Runnable() {
            @Override public void run() {
                p.stopLoading();
                p.destroy();
            }
        });
    }

    // --- file picker ---

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != PICK_FILES) {
            super.onActivityResult(request, result, data);
            return;
        }
        // picking is cleared before answering, so a callback is never answered twice.
        ValueCallback<Uri[]> cb = picking;
        picking = null;
        if (cb == null) return;
        Uri[] uris = null;
        if (result == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                Uri[] all = new Uri[clip.getItemCount()];
                int n = 0;
                // Null URIs are dropped and the array is packed. For example, 3 items with one
                // null yield an array of 2.
                for (int i = 0; i < all.length; i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    if (u != null) all[n++] = u;
                }
                uris = new Uri[n];
                System.arraycopy(all, 0, uris, 0, n);
            } else if (data.getData() != null) {
                uris = new Uri[] { data.getData() };
            }
        }
        // null also results when the result holds neither clip items nor data.
        cb.onReceiveValue(uris);  // null = the picker was cancelled
    }

    // --- bridge helpers ---

    void toast(final String message) {
        // Toasts are posted to the UI thread because the save threads call this too.
        final String m = message == null ? "" : message;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG).show();
            }
        });
    }

    boolean copy(String text) {
        final String t = text == null ? "" : text;
        // The limit counts UTF-16 chars. true only means the copy was queued on the UI thread.
        if (t.length() > MAX_COPY) {
            toast("Too long to copy (" + t.length() + " characters). Save it as a file instead.");
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Scienista", t));
                } catch (RuntimeException e) {
                    toast("Could not copy: " + e.getMessage());
                }
            }
        });
        return true;
    }

    // --- theme ---

    /** The page reports its bar colours and light or dark look; they are kept for the next launch. */
    void setBars(String head, String bg, final boolean lightMode) {
        final int h = color(head, DEFAULT_HEAD);
        final int b = color(bg, DEFAULT_BG);
        runOnUiThread(new Runnable() {
            @Override public void run() {
                light = lightMode;
                applyBars(h, b);
                if (web != null) web.setBackgroundColor(b);
                // Stored so the next onCreate paints the same bars and background before the page
                // loads.
                getSharedPreferences(LOOK, MODE_PRIVATE).edit()
                        .putInt("head", h).putInt("bg", b)
                        .putBoolean("light", lightMode).apply();
            }
        });
    }

    private static int color(String css, int fallback) {
        try {
            String s = css == null ? "" : css.trim();
            // The alpha is forced to opaque, so "#80112233" becomes 0xFF112233. An empty, null or
            // unknown name throws and falls back.
            return 0xFF000000 | Color.parseColor(s);   // themes carry no alpha
        } catch (RuntimeException e) {
            return fallback;                 // anything unparseable keeps the fallback
        }
    }

    /** True when a colour needs dark icons, WCAG-style. */
    private static boolean bright(int c) {
        double l = 0.2126 * lin(Color.red(c))
                 + 0.7152 * lin(Color.green(c))
                 + 0.0722 * lin(Color.blue(c));
        // Dark icons are chosen when contrast against black beats contrast against white. White (l
        // = 1) gives 21 against 1, so it counts as bright; black (l = 0) gives 1 against 21. The
        // two sides meet near l = 0.179.
        return (l + 0.05) / 0.05 > 1.05 / (l + 0.05);
    }

    private static double lin(int channel) {
        double v = channel / 255.0;
        // This converts an sRGB channel to linear light. For example, 128 becomes 0.502, and
        // ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216.
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private void applyBars(int head, int bg) {
        Window w = getWindow();
        // Bar colours only apply with the translucent flags cleared and the
        // system bar backgrounds drawn by the window.
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(head);
        w.setNavigationBarColor(bg);
        // The window itself carries the page colour, so nothing else shows
        // through before the WebView covers it.
        w.setBackgroundDrawable(new ColorDrawable(bg));
        View decor = w.getDecorView();
        // Both light flags are cleared first, so changing from a bright to a dark colour drops the
        // stale flag.
        int flags = decor.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (bright(head)) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (bright(bg)) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(flags);
        // The recents entry takes the header colour.
        setTaskDescription(new ActivityManager.TaskDescription(
                String.valueOf(getTitle()), null, head));
    }

    private AlertDialog.Builder dialog() {
        // Dialogs follow the page's light or dark look.
        return new AlertDialog.Builder(this, light ? android.R.style.Theme_Material_Light_Dialog_Alert
                : android.R.style.Theme_Material_Dialog_Alert);
    }

    /** A visible explanation for when the server could not start. */
    private void showError(String cause) {
        String html = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<body style='font:16px/1.5 sans-serif;background:#000;color:#ddd;padding:24px'>"
                + "<h2 style='color:#fff'>Scienista could not start</h2>"
                + "<p>The app's built-in server did not start"
                + (cause == null ? "" : " (" + escape(cause) + ")") + ".</p>"
                + "<p>Close the app from the recent apps screen and open it again. "
                + "If this keeps happening, restart the phone. Your data is not affected.</p>";
        // Only reached after web is set. cause is escaped because it is inserted into markup.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private void showNativeError(String message) {
        TextView t = new TextView(this);
        // 24 dp, e.g. 48 px at density 2.0.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setTextColor(0xFFDDDDDD);
        t.setBackgroundColor(0xFF000000);
        t.setText(message);
        setContentView(t);
    }

    /**
     * & is replaced first, so "<" becomes "&lt;" and not "&amp;lt;".
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }

    // --- downloads ---

    void saveBytes(final String name, final String mime, final byte[] data) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String where = new DownloadsMirror(WebActivity.this, "").save(name, mime, data);
                    toast("Saved to " + where);
                } catch (Exception e) {
                    toast("Could not save " + name + ": " + e.getMessage());
                }
            }
        }, "save").start();
    }

    /** blob: URLs cannot leave the WebView except through the page's own JS. */
    private void saveBlob(final String blobUrl, final String name) {
        if (web == null) return;
        String js = "(function(u,n){fetch(u).then(function(r){return r.blob()})"
                + ".then(function(b){var f=new FileReader();"
                + "f.onload=function(){var s=String(f.result);"
                + "SuitesAndroid.saveFile(n,b.type||'application/octet-stream',s.slice(s.indexOf(',')+1))};"
                + "f.readAsDataURL(b)}).catch(function(){"
                + "SuitesAndroid.toast('Could not save '+n)})})("
                + MiniJson.stringify(blobUrl) + "," + MiniJson.stringify(name) + ")";
        web.evaluateJavascript(js, null);
    }

    /** A whole data: URL, decoded and saved off the UI thread. */
    private void saveData(final String url, final String name, final String mime) {
        new Thread(new Runnable() {
            @Override public void run() {
                int comma = url.indexOf(',');
                if (comma < 0) return;
                // Callers pass only URLs starting with "data:". "data:text/csv;base64,QQ==" gives
                // header "text/csv;base64" and type "text/csv". A URL with no comma is dropped
                // silently.
                String header = url.substring("data:".length(), comma);
                String payload = url.substring(comma + 1);
                byte[] data;
                try {
                    data = header.endsWith(";base64")
                            ? Base64.decode(payload, Base64.DEFAULT)
                            : Uri.decode(payload).getBytes("UTF-8");
                } catch (Exception e) {
                    toast("Could not save " + name);
                    return;
                }
                String type = header.contains(";") ? header.substring(0, header.indexOf(';'))
                        : header;
                try {
                    String where = new DownloadsMirror(WebActivity.this, "")
                            .save(name, type.isEmpty() ? mime : type, data);
                    toast("Saved to " + where);
                } catch (Exception e) {
                    toast("Could not save " + name + ": " + e.getMessage());
                }
            }
        }, "save").start();
    }

    /** Any URL on our own origin, fetched directly from the local server. */
    private void saveOwn(final String url, final String name, final String mime) {
        // The token is read on the UI thread before the worker starts.
        final String cookie = "suites_token=" + token;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // This fetch must reach the local server rather than a system proxy.
                    HttpURLConnection c = (HttpURLConnection) new URL(url)
                            .openConnection(Proxy.NO_PROXY);
                    // The WebView's cookie is not shared with this connection,
                    // so the header is sent by hand.
                    c.setRequestProperty("Cookie", cookie);
                    // Connecting gets 10 s; each read gets 60 s.
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(60000);
                    // HttpURLConnection throws here on an error status, which ends in the catch
                    // below once the connection is released.
                    final InputStream in;
                    try {
                        in = c.getInputStream();
                    } catch (IOException e) {
                        c.disconnect();
                        throw e;
                    }
                    String type = c.getContentType();
                    // "text/csv; charset=utf-8" is reduced to "text/csv".
                    if (type != null && type.contains(";")) {
                        type = type.substring(0, type.indexOf(';'));
                    }
                    byte[] data;
                    try {
                        data = BackupStore.readAll(in);
                    } finally {
                        in.close();
                        c.disconnect();
                    }
                    saveBytes(name, type != null ? type : mime, data);
                } catch (Exception e) {
                    toast("Could not save " + name + ": " + e.getMessage());
                }
            }
        }, "download").start();
    }

    // --- crash containment ---

    private void pageGone() {
        String key = getClass().getName();
        long now = SystemClock.elapsedRealtime();
        long[] count = GONE.get(key);
        // count holds {start of window, losses}. The window resets once its first loss is more
        // than 60 s old, so only losses close together add up. GONE is static, so the tally
        // survives recreate() within the process, and it is kept separately for each suite
        // Activity class.
        if (count == null || now - count[0] > GONE_WINDOW_MS) {
            count = new long[] { now, 0 };
            GONE.put(key, count);
        }
        count[1]++;
        dropWebView();
        // The third loss within the window replaces the page with native text; the WebView is
        // already dropped at this point, so nothing else shows.
        if (count[1] >= 3) {
            showNativeError("This page stopped working several times in a row. "
                    + "Close this window from the recent apps screen and open "
                    + "it again. Your data is not affected.");
            return;
        }
        if (isFinishing() || isDestroyed()) return;
        // The second loss marks the class, so onCreate ignores both the saved URL and the intent
        // and opens startPage().
        if (count[1] == 2) FRESH.add(key);  // the next rebuild starts at the start page
        if (started) {
            recreate();
        } else {
            // recreate() waits for onStart when the Activity is stopped; onStart performs it then.
            rebuildOnStart = true;
        }
    }

    // --- WebView callbacks ---

    private final class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            return route(r.getUrl().toString());
        }

        @Override public void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
            if (ours(url)) lastUrl = url;
        }

        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            if (v == web) pageGone(); else v.destroy();
            return true;  // the app process must survive its renderer
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                FileChooserParams p) {
            // An earlier chooser that is still waiting is answered with null, because the WebView
            // expects every callback to be answered.
            if (picking != null) picking.onReceiveValue(null);
            picking = cb;
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Any type; the page decides what it accepts.
            i.setType("*/*");
            if (p != null && p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            try {
                startActivityForResult(i, PICK_FILES);
            } catch (ActivityNotFoundException e) {
                picking = null;
                cb.onReceiveValue(null);
                toast("No app on this phone can pick files");
            }
            // true means this class now owns cb and must answer it.
            return true;
        }

        @Override public boolean onJsAlert(WebView v, String url, String message,
                final JsResult result) {
            // Dialogs cannot be shown on a finishing Activity. Cancelling keeps the page's script
            // from waiting.
            if (isFinishing() || isDestroyed()) { result.cancel(); return true; }
            dialog().setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            result.confirm();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // An alert has one outcome, so dismissing it confirms.
                        @Override public void onCancel(DialogInterface d) { result.confirm(); }
                    }).show();
            return true;
        }

        @Override public boolean onJsConfirm(WebView v, String url, String message,
                final JsResult result) {
            if (isFinishing() || isDestroyed()) { result.cancel(); return true; }
            dialog().setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { result.cancel(); }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface d) { result.cancel(); }
                    }).show();
            return true;
        }

        @Override public boolean onJsPrompt(WebView v, String url, String message,
                String defaultValue, final JsPromptResult result) {
            if (isFinishing() || isDestroyed()) { result.cancel(); return true; }
            final EditText input = new EditText(WebActivity.this);
            input.setSingleLine(true);
            input.setText(defaultValue == null ? "" : defaultValue);
            input.selectAll();
            // Padded frame so the field lines up with the dialog's message.
            FrameLayout box = new FrameLayout(WebActivity.this);
            int pad = Math.round(20 * getResources().getDisplayMetrics().density);
            box.setPadding(pad, pad / 2, pad, 0);
            box.addView(input);
            AlertDialog d = dialog().setMessage(message).setView(box)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int w) {
                            result.confirm(input.getText().toString());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int w) { result.cancel(); }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) { result.cancel(); }
                    })
                    .create();
            Window win = d.getWindow();
            if (win != null) {
                // The keyboard opens together with the prompt.
                win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            d.show();
            input.requestFocus();
            return true;
        }

        @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean user,
                Message msg) {
            // Popups are only taken while this page is in front; they are
            // never shown, only used to capture their first navigation.
            if (web == null || !resumed) {
                // Returning false makes the page's window.open get no window.
                return false;
            }
            final WebView popup;
            try {
                popup = new WebView(WebActivity.this);
            } catch (RuntimeException e) {
                return false;
            }
            popups.add(popup);
            popup.setWebViewClient(new PopupClient(popup));
            ((WebView.WebViewTransport) msg.obj).setWebView(popup);
            msg.sendToTarget();
            // A popup that never navigates is destroyed after 15 s.
            main.postDelayed(new Runnable() {
                @Override public void run() { destroyPopup(popup); }
            }, POPUP_LIFETIME_MS);
            return true;
        }

        @Override public void onCloseWindow(WebView v) {
            // Only popups may close themselves, never the main view.
            if (v != web) destroyPopup(v);
        }
    }

    /** Captures the first navigation out of a popup and never shows the window. */
    private final class PopupClient extends WebViewClient {
        private final WebView popup;
        private boolean done;

        PopupClient(WebView popup) {
            this.popup = popup;
        }

        private void take(String url) {
            // Popups usually start at about:blank, so it is ignored. done lets only the first real
            // URL count, even though shouldOverrideUrlLoading and onPageStarted both report it.
            if (done || url == null || url.isEmpty() || url.equals("about:blank")) return;
            done = true;
            if (url.startsWith("blob:")) {
                saveBlob(url, "download");
            } else if (!route(url) && web != null && ours(url)) {
                // An own-origin page this Activity owns opens in the real page.
                web.loadUrl(url);
            }
            destroyPopup(popup);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            take(r.getUrl().toString());
            // The popup itself never loads anything.
            return true;
        }

        @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
            take(url);
        }

        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            done = true;
            destroyPopup(popup);
            return true;
        }
    }

    private final class Downloads implements DownloadListener {
        @Override public void onDownloadStart(String url, String ua, String disposition,
                String mime, long length) {
            String name = URLUtil.guessFileName(url, disposition, mime);
            if (url.startsWith("blob:")) {
                saveBlob(url, name);
            } else if (url.startsWith("data:")) {
                saveData(url, name, mime);
            } else if (ours(url)) {
                saveOwn(url, name, mime);
            } else {
                // Anything else is handed to another app.
                openOutside(url);
            }
        }
    }
}
