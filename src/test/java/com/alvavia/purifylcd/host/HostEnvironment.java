package com.alvavia.purifylcd.host;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Robolectric's Environment, plus the device's download cache partition (/cache), which the host
 * keeps in a temporary directory.
 */
@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File getDownloadCacheDirectory() {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("cache").toFile();
    }
}
