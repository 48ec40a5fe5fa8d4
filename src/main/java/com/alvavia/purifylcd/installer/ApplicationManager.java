package com.alvavia.purifylcd.installer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK through the platform PackageInstaller: the file is copied into an install
 * session, which is committed; the result comes back as a broadcast to a receiver registered for
 * this session, and is passed to OnInstalledPackaged.packageInstalled with the package manager's
 * install codes: INSTALL_SUCCEEDED (1) on success, a negative INSTALL_FAILED_* code otherwise.
 */
public class ApplicationManager {

    /**
     * Install result code for success, as the callback's callers expect.
     */
    public static final int INSTALL_SUCCEEDED = 1;

    /**
     * Code for a failure that carries no package manager code.
     */
    public static final int INSTALL_FAILED_UNKNOWN = -110;

    /**
     * The package manager's own (legacy) install code, added to the session result.
     */
    private static final String EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";

    private static final String ACTION_INSTALL_COMPLETE = ".INSTALL_COMPLETE_";

    private final Context mContext;
    private OnInstalledPackaged onInstalledPackaged;

    public ApplicationManager(Context context) {
        this.mContext = context;
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
        this.onInstalledPackaged = onInstalledPackaged;
    }

    /**
     * Starts the install of the APK at apkUri (file or content uri). Returns once the session is
     * committed; the result arrives later through OnInstalledPackaged.
     */
    public void installPackage(Uri apkUri) throws IOException {
        PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

        long length = -1;
        if ("file".equals(apkUri.getScheme())) {
            length = new File(apkUri.getPath()).length();
        }

        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            InputStream in = mContext.getContentResolver().openInputStream(apkUri);
            if (in == null) {
                throw new IOException("Cannot open " + apkUri);
            }
            try {
                OutputStream out = session.openWrite("package.apk", 0, length);
                try {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    session.fsync(out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            String action = mContext.getPackageName() + ACTION_INSTALL_COMPLETE + sessionId;
            registerResultReceiver(action);

            Intent intent = new Intent(action);
            intent.setPackage(mContext.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The installer adds the result extras, so the intent must stay mutable.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, sessionId, intent, flags);
            session.commit(pendingIntent.getIntentSender());
        } catch (IOException | RuntimeException e) {
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    private void registerResultReceiver(String action) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // Not allowed to install silently: the system asks the user; the final result
                    // comes to this receiver afterwards.
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirm);
                        return;
                    }
                }

                context.unregisterReceiver(this);

                int code;
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    code = INSTALL_SUCCEEDED;
                } else {
                    code = intent.getIntExtra(EXTRA_LEGACY_STATUS, INSTALL_FAILED_UNKNOWN);
                    if (code == INSTALL_SUCCEEDED) {
                        code = INSTALL_FAILED_UNKNOWN;
                    }
                }

                if (onInstalledPackaged != null) {
                    onInstalledPackaged.packageInstalled(
                            intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME), code);
                }
            }
        };

        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }
}
