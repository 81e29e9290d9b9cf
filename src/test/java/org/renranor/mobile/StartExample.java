package org.renranor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateSite;

/**
 * The start, not a test: the app as a user runs it, on Robolectric as the device, against the
 * update-site stand-in serving stubs/site. It does the page's part as its JavaScript would and
 * prints each reply the page gets. Run it with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        HttpsServer site = UpdateSite.start(Paths.get("stubs/site").toAbsolutePath());
        try {
            Context app = RuntimeEnvironment.getApplication();
            PackageManager packages = app.getPackageManager();
            PackageInstaller installer = packages.getPackageInstaller();
            Page page = Page.launch();
            System.out.println("Launched " + page.activity.getClass().getName()
                    + " showing " + page.webView.getUrl());
            System.out.println("Bridge ShitiUpdate attached: " + (page.bridge != null));

            page.bridge.checkForUpdate(1);
            String checked = page.await("receiveShitiUpdate?.(1,");
            System.out.println("Check: " + checked);
            JSONObject update = new JSONObject((String) new JSONTokener(checked.substring(
                    checked.indexOf(',') + 1, checked.length() - 1)).nextValue());

            // The device's part that Robolectric lacks: it reads the archive's package name and
            // version itself, and its signatures are taken as the installed app's.
            Signature[] signatures = {new Signature("0a0b0c")};
            shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    signatures;
            PackageInfo archive = packages.getPackageArchiveInfo(
                    "stubs/site/" + update.getString("file"), 0);
            archive.signatures = signatures;
            Page.answerArchive(archive);

            int versionCode = update.getInt("versionCode");
            page.replies().clear();
            page.bridge.downloadUpdate(versionCode, update.getString("file"),
                    update.getLong("size"), update.getString("sha256"));
            page.await("\"ready\"", "\"failed\"");
            for (String reply : page.replies()) System.out.println("Download: " + reply);

            page.replies().clear();
            page.bridge.installUpdate(versionCode);
            Intent settings = shadowOf(page.activity).getNextStartedActivity();
            System.out.println("Install: " + page.replies() + ", started "
                    + settings.getAction() + " for " + settings.getDataString());

            System.out.println("The user allows installs from this app.");
            shadowOf(packages).setCanRequestPackageInstalls(true);
            page.bridge.installUpdate(versionCode);
            page.awaitNetwork();
            for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
                System.out.println("Install: session " + session.getSessionId() + " for "
                        + session.getAppPackageName() + " committed with "
                        + WaitingSession.written.size() + " bytes written");
            }
        } finally {
            site.stop(0);
        }
    }
}
