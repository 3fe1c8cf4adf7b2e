package io.elletec.app;

import android.util.Base64;
import android.webkit.JavascriptInterface;

/** What the page's script may ask of the app, as window.SuitesAndroid. */
final class Bridge {
    private final WebActivity activity;

    Bridge(WebActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void toast(String text) {
        activity.toast(text);
    }

    @JavascriptInterface
    public boolean copy(String text) {
        return activity.copy(text);
    }

    @JavascriptInterface
    public void setBars(String head, String bg, boolean light) {
        activity.setBars(head, bg, light);
    }

    /** A file the page hands over as base64, as saveBlob's script does. */
    @JavascriptInterface
    public void saveFile(String name, String mime, String base64) {
        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (RuntimeException e) {
            activity.toast("Could not save " + name);
            return;
        }
        activity.saveBytes(name, mime, data);
    }
}
