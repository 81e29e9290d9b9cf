package org.renranor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The launcher screen as its page sees it: the bridge that the page calls, and its replies. */
final class Page {
    final Activity activity;
    final WebView webView;
    final UpdateApplication.UpdateBridge bridge;

    Page(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        bridge = (UpdateApplication.UpdateBridge) shadowOf(webView)
                .getJavascriptInterface("ShitiUpdate");
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    static Page launch() throws ReflectiveOperationException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return new Page(activity, (WebView) content.getChildAt(0));
    }

    /**
     * The device's reading of the downloaded archive, which Robolectric can't give, for both
     * files that UpdateInstaller reads it from.
     */
    static void answerArchive(PackageInfo archive) {
        Context app = RuntimeEnvironment.getApplication();
        File updates = new File(app.getCacheDir(), "app-update");
        for (String name : new String[] {"download-part.apk", "ready.apk"}) {
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                    new File(updates, name).getAbsolutePath(), archive);
        }
    }

    List<String> replies() {
        return ((RecordingWebView) Shadow.extract(webView)).evaluated;
    }

    /**
     * Runs the main looper, as the UI thread would, until the page hears a reply holding one of
     * the texts; the network work runs on a real thread meanwhile.
     */
    String await(String... texts) throws InterruptedException {
        for (int wait = 0; wait < 1000; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String reply : replies()) {
                for (String text : texts) {
                    if (reply.contains(text)) return reply;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The page never heard " + List.of(texts) + ": " + replies());
    }

    /** Waits until the one network thread has done its work, by a check queued after it. */
    void awaitNetwork() throws InterruptedException {
        bridge.checkForUpdate(-1);
        replies().remove(await("receiveShitiUpdate?.(-1,"));
    }
}
