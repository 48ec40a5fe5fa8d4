/*
 * Each step starts a fetch thread for every download still at status 0 or pending, and finishes
 * every install session that HostInstallSession has marked committed. The fetch thread writes
 * status, total size and bytes so far into the request's shadow, and HostDownloadManager's query
 * reads those same fields back to the app. A session counts as committed once its statusReceiver
 * field is set; it is then abandoned and sent a success result.
 */
package com.alvavia.purifylcd.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * The device's part of the update jobs that Robolectric's download manager and package installer
 * leave out: a download the app enqueued is fetched (from the update-server stand-in) into its
 * destination with its progress, then ACTION_DOWNLOAD_COMPLETE is broadcast; a committed install
 * session is finished and reported as installed. PanelHost calls {@link #step} in its loop; tests
 * call it while they wait.
 */
public final class UpdateHost {

    private UpdateHost() {
    }

    public static void step(Context anyContext) {
        // The fetch threads and broadcasts hold the application context, not whatever activity or
        // service the caller passed in.
        Context context = anyContext.getApplicationContext();
        for (Map.Entry<Long, DownloadManager.Request> entry : enqueued().entrySet()) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(entry.getValue());
            long id = entry.getKey();
            // Status 0 or pending means no fetch has begun for this id. Setting it to running
            // before the thread starts keeps the next step from starting a second fetch.
            if (request.getStatus() == 0 || request.getStatus() == DownloadManager.STATUS_PENDING) {
                request.setStatus(DownloadManager.STATUS_RUNNING);
                new Thread(() -> fetch(context, id, request), "host-download-" + id).start();
            }
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo info : installer.getAllSessions()) {
            try {
                // Only HostInstallSession.commit sets this field, so a non-null value marks a
                // committed session that has not yet been reported.
                IntentSender committed = ReflectionHelpers.getField(
                        Shadow.extract(installer.openSession(info.getSessionId())), "statusReceiver");
                if (committed != null) {
                    // The session is abandoned before its result is sent, so later steps, which
                    // list every session, should not report it a second time.
                    installer.abandonSession(info.getSessionId());
                    committed.sendIntent(context, 0, new Intent()
                            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, context.getPackageName()), null, null);
                    System.out.println("host: package installed from session " + info.getSessionId());
                }
            } catch (Exception e) {
                System.out.println("host: install session " + info.getSessionId() + " failed: " + e);
            }
        }
    }

    /** The downloads the app enqueued, by id (a copy). */
    static Map<Long, DownloadManager.Request> enqueued() {
        // The TreeMap copy lets callers iterate in id order over a snapshot while the app may
        // still enqueue into the live map.
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        synchronized (ShadowDownloadManager.class) {
            return new TreeMap<>(requests);
        }
    }

    private static void fetch(Context context, long id, ShadowDownloadManager.ShadowRequest request) {
        // The status stays failed unless the whole body is copied. A non-200 reply or any
        // exception still ends in a completion broadcast.
        int status = DownloadManager.STATUS_FAILED;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // This is -1 when the server sends no length.
                request.setTotalSize(connection.getContentLengthLong());
                File to = new File(request.getDestination().getPath());
                to.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        // Progress is updated after each chunk. For example, a 20000-byte file
                        // with full reads reports 8192, then 16384, then 20000.
                        request.setBytesSoFar(done += n);
                    }
                }
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception e) {
            System.out.println("host: download " + request.getUri() + " failed: " + e);
        }
        request.setStatus(status);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // The broadcast is posted to the main looper, so receivers run only when the looper is
        // idled, as PanelHost's loop does.
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(complete));
    }
}
