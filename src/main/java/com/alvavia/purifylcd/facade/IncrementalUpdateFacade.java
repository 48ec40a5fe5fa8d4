/*
 * Checks an update server for the next firmware build, downloads that package through the system
 * DownloadManager and hands it to RecoverySystem to verify and install. checkVersion builds the
 * query URL, and updateToNewest parses the reply, fills in the UpdateRequest's current and next
 * version and calls the callback. It starts a download itself only in always-update mode, where it
 * calls update() directly. update() enqueues the download on a background scheduler and starts a
 * polling thread that posts percent progress. The receiver registered in the constructor waits for
 * the completion broadcast of that same download id and passes the finished file to install(). The
 * next link, download id and isDownloading are shared between these paths, so
 * mNextVersionUpdateLink must be set before update() runs.
 */
package com.alvavia.purifylcd.facade;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.alvavia.models.api.requests.UpdateRequest;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.DownloadInstallError;
import com.alvavia.purifylcd.events.UpdateCheckFailed;
import com.alvavia.purifylcd.events.update.Data;
import com.alvavia.purifylcd.events.update.DownloadProgress;
import com.alvavia.purifylcd.events.update.Embedded;
import com.alvavia.purifylcd.events.update.Links;
import com.alvavia.purifylcd.events.update.UpdateObject;
import com.alvavia.purifylcd.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class IncrementalUpdateFacade {

    private static final String TAG = IncrementalUpdateFacade.class.getSimpleName();
    /**
     * The package is saved under this name in the app's external files dir; deleteFile and the
     * DownloadManager destination both use it, so both resolve to the same file under
     * PATH_TO_DOWNLOAD.
     */
    public static final String FILE_NAME = "purifi_android.zip";

    private OkHttpClient client = new OkHttpClient();
    /**
     * A system property can override the server base; checkVersionByVersionID appends the version
     * id and nextQuery to it.
     */
    private final String UPDATE_SERVER = SystemProperties.get(AppUpdateFacade.UPDATE_SERVER_SETTING, "https://fw-update.example/api/firmware/");
    private final String nextQuery = "?embed=next";
    private DownloadManager mDownloadManager;
    /**
     * Static, so every instance's receiver compares against the most recent enqueue; it stays -1
     * until update() enqueues, so no completion broadcast matches before that.
     */
    private static long downloadID = -1;

    public String mNextBuildVersion, mNextVersionUpdateLink;
    public boolean isDownloading;
    private DownloadProgress progress = new DownloadProgress();
    private String mChannel;
    private String downloadCompleteIntentName = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    private IntentFilter downloadCompleteIntentFilter = new IntentFilter(downloadCompleteIntentName);
    private String PATH_TO_DOWNLOAD = PurifyApp.getContext().getExternalFilesDir(null) + "/";

    /**
     * 101 lies outside the 0..100 range a percent can take, so the first computed value always
     * differs from it and gets posted.
     */
    private int mLastUpdateProgress = 101, mlastDownloadProgress = 101;

    public IncrementalUpdateFacade() {
        // The receiver is registered on the application context, so completion broadcasts reach it
        // whichever component created this object.
        PurifyApp.getContext().registerReceiver(downloadCompleteReceiver, downloadCompleteIntentFilter);
    }

    public void checkVersion(final UpdateRequest request, Action1<UpdateRequest> callback) {
        // getSystemId(true) gives only the default id; checkVersionByVersionID may still replace
        // it.
        String queryVersionID = PurifyApp.getSystemId(true);
        checkVersionByVersionID(request, queryVersionID, callback);
    }

    protected void checkVersionByVersionID(final UpdateRequest request, String queryVersionID, final Action1<UpdateRequest> callback) {
        // When the persist.sys.cst.id property is set, it wins over the id passed in, both for
        // checkVersion and for direct callers.
        queryVersionID = SystemProperties.get("persist.sys.cst.id", queryVersionID);
        // With version id X the URL is UPDATE_SERVER + X + "?embed=next", which asks the server to
        // embed the next build in its reply.
        String url = UPDATE_SERVER + queryVersionID + nextQuery;
        Logger.LogMsg("INCREMENTAL SYSTEM URL @ " + url);
        Request okHttpRequest = new Request.Builder().url(url).build();

        // enqueue runs the call on OkHttp's own threads, so the callback passed in runs off the
        // caller's thread, and only when a response arrives; network failures post
        // UpdateCheckFailed and never call it.
        client.newCall(okHttpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.LogMsg("INCREMENTAL ON FAIL-" + e.getMessage());
                EventBus.getDefault().post(new UpdateCheckFailed());
            }

            @Override
            public void onResponse(Call call, Response response) {
                updateToNewest(request, callback, response);
            }
        });
    }

    private void updateToNewest(final UpdateRequest request, final Action1<UpdateRequest> callback, Response response) {
        String body = null;
        try {
            // The body is kept in a local variable so the catch block can attach it to the report.
            body = response.body().string();
            UpdateObject updateObject = PurifyApp.gson.fromJson(body, UpdateObject.class);
            String currentVersion = PurifyApp.getSystemVersion();
            // The request always leaves with cs set to the running version and ns cleared; ns is
            // set again only when a newer build on the same channel is found, so callers read a
            // null ns as no update.
            request.setCs(currentVersion);
            request.setNs(null);

            // A null parse result, which Gson returns for an empty body, counts as no update
            // rather than as an error.
            if (updateObject == null) {
                callback.call(request);
                return;
            }

            Embedded embedded = updateObject.getEmbedded();
            // Without an embedded next build the reply describes the current build itself; in
            // always-update mode its own link is downloaded again, and the callback still reports
            // no next version.
            if (embedded == null) {

                if (PurifyApp.isAlwaysUpdatingEnabled()) {
                    updateToSelfAlways(updateObject);
                }
                callback.call(request);

                return;
            }

            mChannel = embedded.getNext().getChannel();
            mNextBuildVersion = embedded.getNext().getVersion();
            if (mNextBuildVersion != null) {
                // Removes every 'v', so "v1.2.3" is compared as "1.2.3" against the running
                // version string.
                mNextBuildVersion = mNextBuildVersion.replace("v", "");
            }
            mNextVersionUpdateLink = embedded.getNext().getLinks().getData().getHref();

            Logger.LogMsg("INCREMENTAL CHECK CURR-" + currentVersion + " NEXT-" + mNextBuildVersion + " CURR CH-" + PurifyApp.getDownloadChannel() + " NEXT CH-" + mChannel);

            // An update is offered only when the next version is present, differs from the current
            // one by plain string comparison (not by ordering), and is on the device's download
            // channel; e.g. current 1.2.3 and next 1.2.4 on the same channel give ns 1.2.4.
            if ((mNextBuildVersion != null)
                    && !currentVersion.equals(mNextBuildVersion)
                    && (mChannel != null)
                    && mChannel.equals(PurifyApp.getDownloadChannel())) {

                request.setNs(mNextBuildVersion);
                callback.call(request);
            } else {
                callback.call(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // the body can be read only once: the one read above goes with the report
            if (body != null) {
                // The rebuilt exception keeps the message and appends the raw body, but it carries
                // a new stack trace.
                e = new Exception(e.getMessage() + body);
            }
            Crashlytics.logException(e);
            // Parse and access failures, including a null next, links or data in the embedded
            // chain, end here rather than in the callback.
            EventBus.getDefault().post(new UpdateCheckFailed());
        }
    }

    private void updateToSelfAlways(UpdateObject updateObject) {
        Links links = updateObject.getLinks();
        Data data = links.getData();
        // A reply without a data link downloads nothing.
        if (data != null) {
            mNextVersionUpdateLink = data.getHref();
            update();
        }
    }

    public void update() {
        if (!isDownloading) {
            // set here, not in the background task, so that a second call right after this one
            // enqueues no second download
            isDownloading = true;
            // Progress is reset to 0 and not done, then posted sticky, so a screen that subscribes
            // later still sees that a download has begun.
            progress.setProgress(0L);
            progress.setDone(false);
            PurifyApp.mCashBus.postSticky(progress);
            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Removes a package left by an earlier download before the new one is saved
                    // under the same name.
                    deleteFile(FILE_NAME);

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mNextVersionUpdateLink));
                    // The download runs on Wi-Fi only and is hidden from notifications and the
                    // Downloads UI, so it may wait with no visible sign until Wi-Fi is available.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    request.setVisibleInDownloadsUi(false);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    request.setDestinationInExternalFilesDir(PurifyApp.getContext(), null, FILE_NAME);
                    request.allowScanningByMediaScanner();

                    mDownloadManager = (DownloadManager) PurifyApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    // The returned id goes into the static field that both the poller and the
                    // receiver filter on.
                    downloadID = mDownloadManager.enqueue(request);

                    // Polling starts only after downloadID is set, because the poll query filters
                    // by it.
                    setupProgress();
                    return null;
                }
            }).subscribeOn(PurifyApp.sScheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    /**
     * Also returns false when no file existed; update() ignores the result.
     */
    private boolean deleteFile(String filename) {
        File file = new File(PATH_TO_DOWNLOAD + filename);
        return file.delete();
    }

    /**
     * Polls the download every PROGRESS_POLL_MS on its own thread and posts the percent whenever
     * it changes; the loop ends after the poll that sees success or failure, and the receiver
     * handles the outcome.
     */
    public void setupProgress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                while (downloading) {
                    SystemClock.sleep(AppUpdateFacade.PROGRESS_POLL_MS);
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadID);

                    Cursor cursor = mDownloadManager.query(q);
                    cursor.moveToFirst();

                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // A total of 0 would divide by zero, so that poll posts nothing; the loop
                    // still ends if this poll saw a final status.
                    if (bytesTotal == 0) {
                        cursor.close();
                        continue;
                    }

                    // Multiplying as long keeps bytes*100 from overflowing int for packages above
                    // about 21 MB; e.g. 5,000,000 of 20,000,000 bytes gives 25.
                    final int dlProgress = (int) ((bytesDownloaded * 100L) / bytesTotal);

                    // Posts only on a change and not sticky; only the receiver's final update and
                    // update()'s reset are sticky.
                    if (dlProgress != mlastDownloadProgress) {
                        mlastDownloadProgress = dlProgress;
                        progress.setProgress(dlProgress);
                        EventBus.getDefault().post(progress);
                    }

                    cursor.close();
                }
            }
        }).start();
    }

    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields 0, which never equals the -1 held before the
            // first enqueue.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // Broadcasts for any other download id, or arriving before update() has set one, are
            // logged and ignored.
            if (downloadId != downloadID) {
                Logger.LogMsg("INCREMENTAL UPDATE ID MISMATCH-" + downloadId + "DL ID-" + downloadID);
                return;
            }

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor cursor = downloadManager.query(query);

            if (cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                long size = cursor.getInt(sizeIndex);
                long downloaded = cursor.getInt(downloadedIndex);

                // -1 marks an unknown size. Otherwise the final percent is posted both live and
                // sticky, e.g. 3,000 of 3,000 bytes gives 100.
                if (size != -1) {
                    int p = (int) (downloaded * 100.0 / size);

                    if (p != mLastUpdateProgress) {
                        mLastUpdateProgress = p;
                        progress.setProgress(p);
                        EventBus.getDefault().post(progress);
                        PurifyApp.mCashBus.postSticky(progress);
                    }
                }

                int statusIndex = cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS);

                // Any status other than success, not only STATUS_FAILED, is reported as a failed
                // download; both branches clear isDownloading so update() can run again.
                if (DownloadManager.STATUS_SUCCESSFUL != cursor.getInt(statusIndex)) {
                    isDownloading = false;
                    EventBus.getDefault().post(new DownloadInstallError("Download Failed"));
                    Log.w(TAG, "INCREMENTAL Download Failed");
                } else {
                    isDownloading = false;
                    String uriString = cursor
                            .getString(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Logger.LogMsg("INCREMENTAL PATH " + uriString);
                    // The local URI is a file URI, and its path is what install copies.
                    install(Uri.parse(uriString).getPath());
                }
            }
            cursor.close();
        }
    };

    /**
     * Copies the finished package into the download cache directory on an io thread and installs
     * it from there; a failed copy posts DownloadInstallError and installs nothing.
     */
    public void install(final String file) {
        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // This path must match the file copyFile writes, which uses the same last path
                // segment as its name.
                String to = Environment.getDownloadCacheDirectory() + "/" + new File(file).getName();
                if (copyFile(file, Environment.getDownloadCacheDirectory().getPath())) {
                    installFromCache(new File(to));
                } else {
                    EventBus.getDefault().post(new DownloadInstallError("Copy error"));
                    Logger.LogMsg("INCREMENTAL COPY ERROR", true);
                }

                return null;
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Copies from into the directory to and keeps the file name: from /a/b/x.zip and to /cache
     * give /cache/x.zip. Returns true without copying when source and target are the same file.
     * Returns false when external storage is not writable, the source is missing, or any step
     * throws.
     */
    public static boolean copyFile(String from, String to) {
        boolean result = false;

        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                int end = from.lastIndexOf("/");
                String fromPath = from.substring(0, end);
                String fromFilename = from.substring(end + 1, from.length());

                File sourceLocation = new File(fromPath, fromFilename);
                File targetLocation = new File(to, fromFilename);

                if (sourceLocation.equals(targetLocation)) {
                    result = true;
                } else if (sourceLocation.exists()) {
                    @SuppressWarnings("resource")
                    FileChannel src = new FileInputStream(sourceLocation).getChannel();
                    @SuppressWarnings("resource")
                    FileChannel dst = new FileOutputStream(targetLocation).getChannel();
                    // transferFrom writes the whole source size starting at position 0 of the
                    // target.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    result = true;
                }
            }
        } catch (Exception e) {
            Logger.LogMsg("INCREMENTAL EXCEPTION-" + e.getMessage(), true);
            result = false;
        }
        return result;
    }

    public void installFromCache(File cacheFile) {
        try {
            Logger.LogMsg("INCREMENTAL INSTALL STARTING..." + cacheFile.getPath(), true);
            // verifyPackage checks the package signature and throws GeneralSecurityException on a
            // mismatch, so nothing is installed from a file that fails it; the null listener and
            // null keystore mean no progress callbacks and the system's default certificates.
            RecoverySystem.verifyPackage(cacheFile, null, null);

            // The flag is set before installPackage, because that call reboots into recovery
            // rather than returning normally.
            PurifyApp.setWasUpdate(true);
            RecoverySystem.installPackage(PurifyApp.getContext(), cacheFile);

        } catch (IOException | GeneralSecurityException e) {
            // Verification and install failures reach listeners as DownloadInstallError carrying
            // the exception message.
            EventBus.getDefault().post(new DownloadInstallError(e.getMessage()));
            e.printStackTrace();
            Logger.LogMsg("INCREMENTAL EXCEPTION-" + e.getMessage(), true);
        }
    }
}
