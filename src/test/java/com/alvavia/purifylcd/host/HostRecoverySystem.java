package com.alvavia.purifylcd.host;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Recovery is the device's (Robolectric has no shadow of RecoverySystem): a package is checked to
 * be a whole update archive (the host holds no OTA keys to check its signature), and installing
 * records the package and reboots into recovery.
 */
@Implements(RecoverySystem.class)
public class HostRecoverySystem {

    /** Packages handed to recovery, in order. */
    public static final List<File> installed = new ArrayList<>();

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
            File deviceCertsZipFile) throws IOException, GeneralSecurityException {
        try (ZipFile zip = new ZipFile(packageFile)) {
            if (zip.size() == 0) {
                throw new SignatureException("empty update package");
            }
        } catch (ZipException e) {
            throw new SignatureException("not an update package: " + e.getMessage());
        }
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        installed.add(packageFile);
        System.out.println("host: recovery installs " + packageFile);
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
    }
}
