/*
 * Downloads, checks and installs an app update. `download` first validates the request, reuses a
 * cached `ready.apk` that still matches, and otherwise streams the APK to a part file while
 * hashing it. It then checks size, SHA-256, package name, version and signing certificates before
 * renaming the part to `ready.apk`. `install` copies a verified file into a PackageInstaller
 * session and commits it with a broadcast PendingIntent aimed at
 * UpdateApplication.InstallReceiver. `download` must have returned the file before `install` is
 * called with it.
 */
package org.renranor.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

final class UpdateInstaller {
    /**
     * Hard cap of 25 MiB for any update APK; it also keeps `read * 100` well inside a long.
     */
    private static final long MAX_BYTES = 25L * 1024 * 1024;
    private static final int BUFFER_BYTES = 64 * 1024;
    /**
     * Action on the result intent, checked by InstallReceiver before it acts.
     */
    static final String RESULT_ACTION = "org.renranor.mobile.UPDATE_INSTALL_RESULT";

    /**
     * Receives whole-number percentages; this code calls it on the download thread.
     */
    interface Progress {
        void report(int percent);
    }

    private final Context context;

    UpdateInstaller(Context context) {
        this.context = context;
    }

    /**
     * Returns the verified `ready.apk` in the cache or throws; `versionCode` must be higher than
     * the installed version and must equal the version in the APK.
     */
    File download(String baseUrl, String assetName, int versionCode, long size,
            String sha256, Progress progress) throws IOException,
            PackageManager.NameNotFoundException {
        PackageManager packages = context.getPackageManager();
        PackageInfo current = packages.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        // The name pattern allows only a fixed prefix, dotted numbers and `.apk`, for example
        // "Shiti-Android-v1.2.apk", and no slashes, so the URL names one file under baseUrl. If
        // the installed version is 41, a request for 41 is rejected.
        if (size <= 0 || size > MAX_BYTES || versionCode <= versionOf(current)
                || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")
                || assetName == null || !assetName.matches(
                        "Shiti-Android-v[0-9]{1,5}(?:\\.[0-9]{1,5}){1,3}\\.apk")) {
            throw new IOException("Invalid update");
        }

        File parent = new File(context.getCacheDir(), "app-update");
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create update cache");
        }
        // A copy left from an earlier call is returned only if its size, hash, package and
        // signatures all still match, which avoids downloading it again.
        File ready = new File(parent, "ready.apk");
        // Reuse an earlier download that still passes every check.
        if (ready.isFile() && ready.length() == size && matchesFileDigest(ready, sha256)
                && matchesPackage(packages, ready, current, versionCode)) {
            progress.report(100);
            return ready;
        }

        // Bytes go to a separate part file so `ready.apk` is never a half-written or unverified
        // file.
        File part = new File(parent, "download-part.apk");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                baseUrl + assetName).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        // Asking for an uncompressed body keeps the bytes read equal to the declared size and
        // hash.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // A missing length (-1) is allowed; a stated length must equal the expected size.
            long declared = connection.getContentLengthLong();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || (declared >= 0 && declared != size)) {
                throw new IOException("Unexpected APK response");
            }

            MessageDigest digest = newDigest();
            long read = 0;
            int lastPercent = 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[BUFFER_BYTES];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    read += count;
                    if (read > size) throw new IOException("APK exceeds the declared size");
                    digest.update(buffer, 0, count);
                    out.write(buffer, 0, count);
                    // Reports every 2 points or more: with size 1000, 15 bytes gives 1% and no
                    // report, 25 bytes gives 2% and reports; the final 100 comes from the caller.
                    int percent = (int) (read * 100 / size);
                    if (percent >= lastPercent + 2) {
                        lastPercent = percent;
                        progress.report(percent);
                    }
                }
            }
            // A short body still fails here, even if the stream ended cleanly.
            if (read != size || !matchesDigest(digest, sha256)) {
                throw new IOException("APK checksum mismatch");
            }
            if (!matchesPackage(packages, part, current, versionCode)) {
                throw new IOException("Invalid update signature or version");
            }
            // After a successful rename the part file is gone, so the cleanup below only removes
            // failed downloads.
            if (!part.renameTo(ready)) throw new IOException("Cannot save verified update");
            return ready;
        } finally {
            connection.disconnect();
            if (part.isFile()) part.delete();
        }
    }

    /**
     * Reads the long version code from Android 9 onward and the older int field before that.
     */
    private static long versionOf(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Parses the APK file and requires the same package name, exactly the expected version and
     * signing certificates equal element by element to a non-empty installed set.
     */
    private static boolean matchesPackage(PackageManager packages, File apk,
            PackageInfo current, int expectedVersion) {
        PackageInfo update = packages.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        return update != null && current.packageName.equals(update.packageName)
                && versionOf(update) == expectedVersion
                && current.signatures != null && current.signatures.length > 0
                && Arrays.equals(current.signatures, update.signatures);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Builds lowercase hex two digits per byte: 0xAB gives "a" then "b"; the mask drops sign bits
     * of negative bytes, and the ignore-case compare accepts uppercase input.
     */
    private static boolean matchesDigest(MessageDigest digest, String expectedHex) {
        StringBuilder actual = new StringBuilder(64);
        for (byte b : digest.digest()) {
            actual.append(Character.forDigit((b >> 4) & 0xF, 16));
            actual.append(Character.forDigit(b & 0xF, 16));
        }
        return expectedHex.equalsIgnoreCase(actual.toString());
    }

    private static boolean matchesFileDigest(File file, String expectedHex) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_BYTES];
            int count;
            while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return matchesDigest(digest, expectedHex);
    }

    /**
     * Creates a full-install session for this app, writes the APK as `base.apk` and commits it;
     * the result arrives later as a broadcast.
     */
    void install(File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        // From Android 12 the session always asks the user to confirm, even when the system could
        // install without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }

        int sessionId = installer.createSession(params);
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The written streams must be closed before the session is committed.
            try (InputStream in = new FileInputStream(apk);
                    OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[BUFFER_BYTES];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(out);
            }

            Intent result = new Intent(context, UpdateApplication.InstallReceiver.class)
                    .setAction(RESULT_ACTION);
            // The installer adds status extras to this intent, so from Android 12 it must be
            // mutable.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(
                    context, sessionId, result, flags);
            session.commit(pending.getIntentSender());
            committed = true;
        } finally {
            // A session that was never committed is abandoned so it does not linger after a write
            // or commit failure.
            if (!committed) installer.abandonSession(sessionId);
        }
    }
}
