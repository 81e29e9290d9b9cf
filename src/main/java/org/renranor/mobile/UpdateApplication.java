/*
 * Wires an update flow into the app's web page: at startup the application watches every activity,
 * finds each WebView in its view tree and exposes an UpdateBridge object to page scripts. The page
 * asks the bridge to fetch a manifest, download an APK and install it, and receives each answer
 * through a window callback that the bridge evaluates. Network work runs on one shared background
 * thread, while the flags `downloading`, `installing`, `readyApk` and `readyVersion` live on the
 * application and are changed only on the main thread. Installation finishes asynchronously in
 * InstallReceiver, which reads the session result and reports back through the bridge that started
 * it.
 */
package org.renranor.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateApplication extends Application
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Base for both the manifest request and the APK downloads; UpdateInstaller appends the
     * validated asset name to it.
     */
    private static final String UPDATE_SITE = "https://app-releases.example/";

    private static final int MAX_MANIFEST_BYTES = 16 * 1024;

    /**
     * Reads the whole manifest body as UTF-8 text and returns it unparsed, so the page does the
     * parsing. Any non-200 status, an oversized body or a network error ends in an IOException.
     */
    private static String fetchManifest() throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                UPDATE_SITE + "update.json"
        ).openConnection();
        // With redirects off, a 3xx reply is not followed; its status is not 200, so it is
        // rejected below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept", "application/json");
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(8_000);
        try {
            // An unknown length is reported as -1, which passes this check; the read loop below
            // still enforces the cap.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > MAX_MANIFEST_BYTES) {
                throw new IOException("Invalid update response");
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The body may fill the limit exactly: eight full 2048-byte reads make 16384
                    // bytes and pass, but any later byte throws.
                    if (out.size() + read > MAX_MANIFEST_BYTES) {
                        throw new IOException("Update response too large");
                    }
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs manifest fetches, downloads and install writes one at a time, in the order they are
     * submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final UpdateInstaller installer = new UpdateInstaller(this);
    /**
     * Set when an install starts so InstallReceiver can reach the requesting page; the weak
     * reference keeps a finished activity from being held here.
     */
    private WeakReference<UpdateBridge> installBridge = new WeakReference<>(null);
    /**
     * Verified APK and the request id it was downloaded for; installUpdate accepts only that same
     * id.
     */
    private File readyApk;
    private int readyVersion;
    /**
     * Application-wide busy flags, shared by every bridge, so a second page cannot start a
     * competing download or install.
     */
    private boolean downloading;
    private boolean installing;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
        // The content view may not hold the WebView yet; the listeners set by attachBridge pick up
        // views added later.
        View content = activity.findViewById(android.R.id.content);
        if (content instanceof ViewGroup) attachBridge(activity, content);
    }

    private void attachBridge(Activity activity, View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            // Page scripts reach the bridge under this name; each WebView gets its own bridge
            // bound to its activity.
            webView.addJavascriptInterface(new UpdateBridge(activity, webView),
                    "ShitiUpdate");
            return;
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) view;
        // WebViews may be added after the activity is created, so watch each group.
        parent.setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View ignoredParent, View child) {
                        attachBridge(activity, child);
                    }
                    @Override
                    public void onChildViewRemoved(View ignoredParent, View child) { }
                });
        // Walks children already present, so a WebView added before the listener was set is still
        // found.
        for (int i = 0; i < parent.getChildCount(); i++) {
            attachBridge(activity, parent.getChildAt(i));
        }
    }

    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityDestroyed(Activity activity) { }

    /**
     * Object exposed to page scripts. Its methods are called off the main thread, so each one hops
     * to the UI thread before reading the WebView or the shared flags.
     */
    public final class UpdateBridge {
        private final Activity activity;
        private final WebView webView;
        private boolean checking;

        UpdateBridge(Activity activity, WebView webView) {
            this.activity = activity;
            this.webView = webView;
        }

        /**
         * Replies and actions happen only while the activity is alive, the WebView is attached and
         * the page is `/app/index.html` over https at the fixed asset host; any other page gets no
         * answer.
         */
        private boolean isAppPage() {
            if (activity.isDestroyed() || !webView.isAttachedToWindow()) return false;
            String current = webView.getUrl();
            if (current == null) return false;
            Uri uri = Uri.parse(current);
            return "https".equals(uri.getScheme())
                    && "appassets.androidplatform.net".equals(uri.getAuthority())
                    && "/app/index.html".equals(uri.getPath());
        }

        @JavascriptInterface
        public void checkForUpdate(int requestId) {
            activity.runOnUiThread(() -> {
                if (!isAppPage()) return;
                // A request that arrives while this bridge is already checking is answered right
                // away with null instead of starting a second fetch.
                if (checking) {
                    sendResult(requestId, null);
                    return;
                }
                checking = true;
                network.execute(() -> {
                    String manifest = null;
                    try {
                        manifest = fetchManifest();
                    } catch (IOException ignored) {
                        // A failed check is reported to the page as no manifest.
                    }
                    String result = manifest;
                    activity.runOnUiThread(() -> {
                        checking = false;
                        sendResult(requestId, result);
                    });
                });
            });
        }

        private void sendResult(int requestId, String manifest) {
            if (!isAppPage()) return;
            // `JSONObject.quote` turns the manifest into a quoted, escaped string literal, so it
            // can be placed straight into the script; a failed check becomes the literal `null`.
            String json = manifest == null ? "null" : JSONObject.quote(manifest);
            webView.evaluateJavascript(
                    "window.receiveShitiUpdate?.(" + requestId + "," + json + ")", null);
        }

        @JavascriptInterface
        public void downloadUpdate(int requestId, String fileName, long size,
                String sha256) {
            activity.runOnUiThread(() -> {
                if (!isAppPage()) return;
                if (downloading || installing) {
                    sendDownloadStatus(requestId, "failed", 0);
                    return;
                }
                // Clearing the earlier APK first means an install request made during this
                // download sees nothing ready and gets "missing".
                downloading = true;
                readyApk = null;
                network.execute(() -> {
                    File result;
                    try {
                        // The request id is passed as the version code, so the downloaded package
                        // must carry exactly that version. Progress reports come from the network
                        // thread and are posted to the UI thread.
                        result = installer.download(UPDATE_SITE, fileName, requestId,
                                size, sha256, percent -> activity.runOnUiThread(() ->
                                        sendDownloadStatus(requestId, "progress", percent)));
                    } catch (IOException | PackageManager.NameNotFoundException
                            | SecurityException ignored) {
                        result = null;
                    }
                    File finished = result;
                    activity.runOnUiThread(() -> {
                        downloading = false;
                        readyApk = finished;
                        // A failed download leaves version 0, which with a null file makes
                        // installUpdate answer "missing".
                        readyVersion = finished == null ? 0 : requestId;
                        sendDownloadStatus(requestId, finished == null ? "failed" : "ready",
                                finished == null ? 0 : 100);
                    });
                });
            });
        }

        private void sendDownloadStatus(int requestId, String status, int percent) {
            if (!isAppPage()) return;
            webView.evaluateJavascript("window.receiveShitiDownload?.(" + requestId + ","
                    + JSONObject.quote(status) + "," + percent + ")", null);
        }

        @JavascriptInterface
        public void installUpdate(int requestId) {
            activity.runOnUiThread(() -> {
                if (!isAppPage()) return;
                // Installs only the APK downloaded for this same id and only if the file still
                // exists in the cache.
                if (readyVersion != requestId || readyApk == null || !readyApk.isFile()) {
                    sendInstallStatus("missing");
                    return;
                }
                if (installing) return;
                // Without permission to install packages, the user is sent to the system setting
                // and the page is told "permission"; the page must call again after the user
                // grants it.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                        sendInstallStatus("permission");
                    } catch (ActivityNotFoundException ignored) {
                        sendInstallStatus("failed");
                    }
                    return;
                }
                File apk = readyApk;
                installing = true;
                // On success no reply is sent from here; `installing` stays true until
                // InstallReceiver gets the session result.
                installBridge = new WeakReference<>(this);
                network.execute(() -> {
                    try {
                        installer.install(apk);
                    } catch (IOException | RuntimeException ignored) {
                        activity.runOnUiThread(() -> {
                            installing = false;
                            sendInstallStatus("failed");
                        });
                    }
                });
            });
        }

        private void sendInstallStatus(String status) {
            if (!isAppPage()) return;
            webView.evaluateJavascript(
                    "window.receiveShitiInstall?.(" + JSONObject.quote(status) + ")", null);
        }
    }

    /**
     * Receives the PackageInstaller result broadcast for a committed session.
     */
    public static final class InstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!UpdateInstaller.RESULT_ACTION.equals(intent.getAction())) return;
            UpdateApplication app = (UpdateApplication) context.getApplicationContext();
            UpdateBridge bridge = app.installBridge.get();
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // When the system needs the user to confirm, the confirm screen is launched from the
            // bridge's activity and `installing` stays set, because the final status arrives in a
            // later broadcast.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && bridge != null
                    && bridge.isAppPage()) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    try {
                        bridge.activity.startActivity(confirm);
                        bridge.sendInstallStatus("confirm");
                        return;
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                    }
                }
            }
            // Reached for any final status, or when a confirm request cannot be shown, so a new
            // install can start.
            app.installing = false;
            // Success sends nothing, since the app is being replaced; an aborted session reports
            // "cancelled" and every other failure reports "failed".
            if (bridge != null && status != PackageInstaller.STATUS_SUCCESS) {
                bridge.sendInstallStatus(status == PackageInstaller.STATUS_FAILURE_ABORTED
                        ? "cancelled" : "failed");
            }
        }
    }

}
