package org.renranor.mobile;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * A session as on a device: what is written to it is kept, and a committed session waits for the
 * system's answer, where Robolectric answers at once with no status.
 */
@Implements(PackageInstaller.Session.class)
public class WaitingSession extends ShadowPackageInstaller.ShadowSession {
    static long declaredBytes;
    static ByteArrayOutputStream written;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) {
        declaredBytes = length;
        written = new ByteArrayOutputStream();
        return written;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
    }
}
