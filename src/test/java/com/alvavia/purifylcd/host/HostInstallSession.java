package com.alvavia.purifylcd.host;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's install session, except that committing only hands the session to the package
 * manager: Robolectric reports it finished at once, with none of the result extras (status,
 * package) the platform sends. UpdateHost finishes committed sessions with those extras.
 */
@Implements(PackageInstaller.Session.class)
public class HostInstallSession extends ShadowPackageInstaller.ShadowSession {

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        if (ReflectionHelpers.<Boolean>getField(this, "outputStreamOpen")) {
            throw new SecurityException("OutputStream still open");
        }
        ReflectionHelpers.setField(this, "statusReceiver", statusReceiver);
    }
}
