/*
 * Drives the bridge that the launched page sees through check, download and install, against a
 * local HTTPS site serving target/site, with Robolectric as the device. Each test starts with a
 * fresh site holding a 100,000-byte pseudo-random APK and a manifest naming it as version 2. The
 * installed app is signed with SIGNED, installs from unknown sources are not allowed, and the
 * downloaded archive reads as version 2 signed with SIGNED. Replies are the scripts the page was
 * sent, recorded by RecordingWebView. WaitingSession keeps a committed session waiting until a
 * test sends the installer's result broadcast itself.
 */
package org.renranor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateSite;

/** The page's jobs through the bridge, against the update-site stand-in serving SITE. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBridgeTest {
    /**
     * The folder is both written here and served, so a file deleted by a test is gone from the
     * site at once.
     */
    private static final Path SITE = Paths.get("target/site").toAbsolutePath();
    private static final String APK = "Shiti-Android-v2.0.apk";
    /**
     * The manifest holds only versionCode and file; the size and digest that downloadUpdate needs
     * come from each test's own call.
     */
    private static final String MANIFEST = "{\"versionCode\": 2, \"file\": \"" + APK + "\"}";
    private static final Signature SIGNED = new Signature("0a0b0c");
    private HttpsServer site;

    /**
     * Filled from Random seed 7 in setUp, so the bytes and their SHA-256 are the same on every
     * run.
     */
    private final byte[] apk = new byte[100_000];
    private Context app;
    private PackageManager packages;
    private PackageInstaller installer;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // Started in the test's own set-up, so that it takes the same TLS provider as the app.
        Files.createDirectories(SITE);
        site = UpdateSite.start(SITE);
        new Random(7).nextBytes(apk);
        Files.write(SITE.resolve(APK), apk);
        Files.writeString(SITE.resolve("update.json"), MANIFEST);
        app = RuntimeEnvironment.getApplication();
        packages = app.getPackageManager();
        // Taken before the app's network thread first asks, which would cache another instance.
        installer = packages.getPackageInstaller();
        // The installed app's signatures, which a downloaded archive must match; an archive signed
        // otherwise fails.
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {SIGNED};
        // Robolectric keeps this answer from test to test; a device doesn't allow it by default.
        shadowOf(packages).setCanRequestPackageInstalls(false);
        // Default reading of the downloaded archive: this package, version 2, signed as the app,
        // matching MANIFEST.
        archive(2, SIGNED);
        page = Page.launch();
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    /**
     * Sets what the package manager reports for the downloaded archive under both file names the
     * installer reads; a later call replaces it for the rest of the test.
     */
    private void archive(int versionCode, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(versionCode);
        info.signatures = new Signature[] {signature};
        Page.answerArchive(info);
    }

    /**
     * Where a verified download ends up; tests check its bytes, or that it was never made.
     */
    private File readyApk() {
        return new File(new File(app.getCacheDir(), "app-update"), "ready.apk");
    }

    /**
     * Lower-case hex with two digits per byte, so byte 0x0f becomes 0f, the form handed to
     * downloadUpdate.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The script a download reply for version 2 must be, e.g. ("ready", 100) gives
     * window.receiveShitiDownload?.(2,"ready",100).
     */
    private static String downloadStatus(String status, int percent) {
        return "window.receiveShitiDownload?.(2,\"" + status + "\"," + percent + ")";
    }

    private static String installStatus(String status) {
        return "window.receiveShitiInstall?.(\"" + status + "\")";
    }

    /**
     * Clears earlier replies, asks for the asset as version 2 with the APK's real length, and
     * returns the first reply holding ready or failed; the progress replies stay listed before it.
     */
    private String download(String asset, String sha256) throws Exception {
        page.replies().clear();
        page.bridge.downloadUpdate(2, asset, apk.length, sha256);
        return page.await("\"ready\"", "\"failed\"");
    }

    @Test
    public void checkGivesThePageTheManifestTextOrNull() throws Exception {
        // The manifest reaches the page as a quoted JSON string, unparsed; once update.json is
        // deleted, the site answers 404 and the page gets null.
        page.bridge.checkForUpdate(1);
        assertEquals("window.receiveShitiUpdate?.(1," + JSONObject.quote(MANIFEST) + ")",
                page.await("?.(1,"));
        Files.delete(SITE.resolve("update.json"));
        page.bridge.checkForUpdate(2);
        assertEquals("window.receiveShitiUpdate?.(2,null)", page.await("?.(2,"));
    }

    @Test
    public void secondCheckWhileOneRunsIsAnsweredNullAtOnce() throws Exception {
        page.bridge.checkForUpdate(1);
        // This call comes while the first is still on the network thread, so its null is already
        // sent before any looper run, and the first still gets the manifest.
        page.bridge.checkForUpdate(2);
        assertEquals(List.of("window.receiveShitiUpdate?.(2,null)"), page.replies());
        assertTrue(page.await("?.(1,").contains("versionCode"));
    }

    @Test
    public void webViewOffTheAppPageHearsNothing() throws Exception {
        // A second WebView on another path also has the bridge, but its check and download must
        // send it nothing.
        WebView other = new WebView(page.activity);
        ((ViewGroup) page.activity.findViewById(android.R.id.content)).addView(other);
        other.loadUrl("https://appassets.androidplatform.net/other/index.html");
        Page otherPage = new Page(page.activity, other);
        otherPage.bridge.checkForUpdate(1);
        otherPage.bridge.downloadUpdate(2, APK, apk.length, sha256(apk));
        // The check that awaitNetwork queues runs after the other page's calls on the one network
        // thread, so when it returns they have finished.
        page.awaitNetwork();
        assertEquals(List.of(), otherPage.replies());
    }

    @Test
    public void downloadReportsProgressThenReadyWithTheServedApk() throws Exception {
        assertEquals(downloadStatus("ready", 100), download(APK, sha256(apk)));
        // Every reply before the final ready must be a progress report, and a 100,000-byte
        // download must give more than one.
        List<String> progress = page.replies().subList(0, page.replies().size() - 1);
        assertTrue(progress.size() > 1);
        for (String reply : progress) assertTrue(reply, reply.contains("\"progress\""));
        assertArrayEquals(apk, Files.readAllBytes(readyApk().toPath()));
    }

    @Test
    public void downloadFailsOnAnotherDigestOrAnAssetNameOutsideThePattern() throws Exception {
        // update.apk really exists on the site, so its failure below comes from the asset name,
        // not from a 404.
        Files.write(SITE.resolve("update.apk"), apk);
        // The digest of one zero byte differs from the APK's, so verification fails after the
        // download.
        assertEquals(downloadStatus("failed", 0), download(APK, sha256(new byte[1])));
        assertEquals(downloadStatus("failed", 0), download("update.apk", sha256(apk)));
        assertFalse(readyApk().exists());
    }

    @Test
    public void downloadOfTheSameVersionAgainIsAnsweredFromTheReadyApk() throws Exception {
        assertEquals(downloadStatus("ready", 100), download(APK, sha256(apk)));
        // With the APK gone from the site, a second download can only report ready from the
        // ready.apk kept earlier.
        Files.delete(SITE.resolve(APK));
        assertEquals(downloadStatus("ready", 100), download(APK, sha256(apk)));
    }

    @Test
    public void downloadFailsWhenTheArchiveVersionOrSignaturesDiffer() throws Exception {
        // First the archive reads as version 3 while version 2 is asked for, then as version 2
        // with another signature; both must fail and leave no ready.apk.
        archive(3, SIGNED);
        assertEquals(downloadStatus("failed", 0), download(APK, sha256(apk)));
        archive(2, new Signature("0d0e0f"));
        assertEquals(downloadStatus("failed", 0), download(APK, sha256(apk)));
        assertFalse(readyApk().exists());
    }

    @Test
    public void installOfAVersionWithNoReadyApkIsMissing() throws Exception {
        assertEquals(downloadStatus("ready", 100), download(APK, sha256(apk)));
        page.replies().clear();
        // Only version 2 is ready, so asking for version 3 is refused at once with missing.
        page.bridge.installUpdate(3);
        assertEquals(List.of(installStatus("missing")), page.replies());
    }

    @Test
    public void installNotAllowedOpensTheUnknownSourcesSettings() throws Exception {
        assertEquals(downloadStatus("ready", 100), download(APK, sha256(apk)));
        page.replies().clear();
        page.bridge.installUpdate(2);
        // With installs not allowed, the bridge opens the unknown-sources settings for this
        // package and tells the page permission.
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(List.of(installStatus("permission")), page.replies());
    }

    /** Downloads and installs with installs allowed; returns the committed session's id. */
    private int committedInstall() throws Exception {
        assertEquals(downloadStatus("ready", 100), download(APK, sha256(apk)));
        shadowOf(packages).setCanRequestPackageInstalls(true);
        page.bridge.installUpdate(2);
        // awaitNetwork makes sure the session was written and committed on the network thread
        // before the sessions are read; the last one listed is taken as the newest.
        page.awaitNetwork();
        page.replies().clear();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        return sessions.get(sessions.size() - 1).getSessionId();
    }

    private PendingIntent result(int sessionId) {
        // Finds the result PendingIntent registered for the session; with FLAG_NO_CREATE the
        // lookup gives null rather than creating one, which the test at 534 relies on.
        return PendingIntent.getBroadcast(app, sessionId,
                new Intent(app, UpdateApplication.InstallReceiver.class)
                        .setAction(UpdateInstaller.RESULT_ACTION),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    /** The installer's answer, sent as the system sends it. */
    private void answer(int sessionId, int status, Intent confirm) throws Exception {
        // The status and the confirm intent go in as fill-in extras merged into the registered
        // intent; idling the main looper delivers the broadcast to InstallReceiver.
        Intent fillIn = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        result(sessionId).send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allowedInstallCommitsASessionHoldingTheApk() throws Exception {
        int sessionId = committedInstall();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // WaitingSession keeps the declared length and all bytes written, so the session must get
        // the APK's exact size and content.
        assertEquals(apk.length, WaitingSession.declaredBytes);
        assertArrayEquals(apk, WaitingSession.written.toByteArray());
        assertNotNull(result(sessionId));
        // A commit alone sends the page nothing; replies come only with the installer's answer.
        assertEquals(List.of(), page.replies());
    }

    @Test
    public void installerAnswersReachThePage() throws Exception {
        int sessionId = committedInstall();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action must start the confirm intent from the activity and tell the page
        // confirm.
        answer(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(),
                shadowOf(page.activity).getNextStartedActivity().getAction());
        assertEquals(List.of(installStatus("confirm")), page.replies());
        // The install still runs, so a download is refused.
        assertEquals(downloadStatus("failed", 0), download(APK, sha256(apk)));
        page.replies().clear();
        // An aborted install is reported as cancelled.
        answer(sessionId, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(List.of(installStatus("cancelled")), page.replies());

        // A conflict is reported as failed, on a fresh committed session.
        answer(committedInstall(), PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        assertEquals(List.of(installStatus("failed")), page.replies());

        // Success sends no reply and leaves the bridge free, so the next download of version 2
        // reports ready again.
        answer(committedInstall(), PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(List.of(), page.replies());
        assertEquals(downloadStatus("ready", 100), download(APK, sha256(apk)));
    }
}
