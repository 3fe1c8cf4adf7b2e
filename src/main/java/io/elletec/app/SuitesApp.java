package io.elletec.app;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * The app: starts the local server once, at app start, for every suite's
 * Activity to use. When it cannot start, server() is null and startError()
 * tells why.
 */
public class SuitesApp extends Application {
    /** Fixed, because the pages' storage is tied to the origin and so to the port. */
    static final int PORT = 47615;
    static final int KEEP = 20;
    private static final String TAG = "Suites";

    private String token;
    private LocalServer server;
    private String startError;

    @Override
    public void onCreate() {
        super.onCreate();
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) hex.append(String.format("%02x", b & 0xFF));
        token = hex.toString();

        LocalServer s = new LocalServer(PORT, token, new AssetSource() {
            @Override public byte[] read(String path) {
                try (InputStream in = getAssets().open(path)) {
                    return BackupStore.readAll(in);
                } catch (IOException e) {
                    return null;
                }
            }
        }, new BackupStore(new File(getFilesDir(), "backups"), KEEP), LocalServer.DEFAULT_RELAY,
                new LocalServer.Log() {
                    @Override public void log(String line) { Log.i(TAG, line); }
                });
        try {
            s.start();
            server = s;
            for (String line : s.describe()) Log.i(TAG, line);
        } catch (IOException e) {
            startError = e.getMessage();
            Log.e(TAG, "server did not start", e);
        }
    }

    LocalServer server() { return server; }

    String token() { return token; }

    String startError() { return startError; }
}
