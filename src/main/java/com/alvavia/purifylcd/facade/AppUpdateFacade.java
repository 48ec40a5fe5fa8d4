/*
 * Checks an update server for a newer build on the device's channel, downloads it with the system
 * DownloadManager, reports progress and installs it, rebooting after a successful install.
 * checkVersion runs an asynchronous HTTP query and hands the UpdateRequest to the caller's
 * callback, with Na set only when a newer build was found; it also records the next build's link,
 * which update() later downloads. update() enqueues the download and starts a polling thread,
 * while a broadcast receiver registered at construction handles completion and calls install. The
 * poller, the receiver and update() share downloadID, isDownloading and one DownloadProgress
 * object across threads.
 */
package com.alvavia.purifylcd.facade;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.alvavia.models.api.requests.UpdateRequest;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.DownloadInstallError;
import com.alvavia.purifylcd.events.UpdateCheckFailed;
import com.alvavia.purifylcd.events.update.DownloadProgress;
import com.alvavia.purifylcd.events.update.Embedded;
import com.alvavia.purifylcd.events.update.UpdateObject;
import com.alvavia.purifylcd.installer.ApplicationManager;
import com.alvavia.purifylcd.installer.OnInstalledPackaged;
import com.alvavia.purifylcd.logger.Logger;

import java.io.File;
import java.io.IOException;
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

public class AppUpdateFacade {

    private static final String TAG = AppUpdateFacade.class.getSimpleName();
    /**
     * Used by install for the package manager, alarm service and launch intent, while the other
     * system services come from PurifyApp.getContext().
     */
    private Context context;
    /**
     * The version check splits this on "-" and parses the first two parts as integers, so it is
     * expected in a form such as "3-12".
     */
    public String appVersionName;
    /**
     * Written by a version check that found a next entry and read by update() as the download URL,
     * so such a check must run before update().
     */
    public String mNextVersionUpdateLink;
    public String mNextBuildVersion;
    private String mChannel;
    private String mNextId;
    /**
     * Set by update() and cleared by the completion receiver, so a download can be enqueued again
     * only after the previous one has finished or failed.
     */
    public boolean isDownloading;
    private DownloadManager mDownloadManager;


    public static final String APP_VERSION_ID = "YOUR_APP_VERSION_ID";
    private OkHttpClient client = new OkHttpClient();
    /**
     * Setting (system property) with the base URL of the update server, for both facades.
     */
    public static final String UPDATE_SERVER_SETTING = "persist.sys.plcd.update.server";
    /**
     * Read once per instance; the version id is appended directly, so the base URL must end with a
     * path separator, as the default does.
     */
    private final String UPDATE_SERVER = SystemProperties.get(UPDATE_SERVER_SETTING, "https://updates.example/api/firmware/");
    private final String nextQuery = "?embed=next";
    private DownloadProgress progress = new DownloadProgress();
    public static final String FILE_NAME = "purifi_app";
    /**
     * Must name the same directory that setDestinationInExternalFilesDir(context, null, ...)
     * writes to, so that deleteFile and install both reach the downloaded file.
     */
    protected String PATH_TO_DOWNLOAD = PurifyApp.getContext().getExternalFilesDir(null) + "/";
    /**
     * Stays -1 until update() enqueues a download; the receiver ignores any completion whose id
     * differs.
     */
    private long downloadID = -1;
    static final long PROGRESS_POLL_MS = 250;

    public AppUpdateFacade(String appVersionName, Context c) {
        // Field initializers run before the constructor body, so the receiver and filter declared
        // further down already exist here.
        PurifyApp.getContext().registerReceiver(downloadCompleteReceiver, downloadCompleteIntentFilter);

        this.context = c;
        if (appVersionName != null) {
            this.appVersionName = appVersionName;
            Log.e(TAG, appVersionName);
            // Keeps the stored app id in step with APP_VERSION_ID, which is also the id
            // checkVersion queries first.
            if( !APP_VERSION_ID.equals(PurifyApp.getAppId()) ){
                Logger.LogMsg("SET NEW APP ID CURR-"+PurifyApp.getAppId() + " NEW-"+APP_VERSION_ID);
                PurifyApp.setAppId(APP_VERSION_ID);
            }
        }
    }

    public void checkVersion(UpdateRequest request, Action1<UpdateRequest> callback) {
        String id = APP_VERSION_ID;

        // Passing true allows exactly one follow-up query when the server's next build equals the
        // running one.
        checkVersionByVersionID(request, id, callback, true);
    }

    protected void checkVersionByVersionID(UpdateRequest request, String queryVersionID, Action1<UpdateRequest> callback, final boolean retryIfEqual) {

        // The URL is base + version id + "?embed=next".
        Request version = new Request.Builder().url(UPDATE_SERVER + queryVersionID + nextQuery).build();
        Logger.LogMsg("APP UPDATE URL @ " + UPDATE_SERVER + queryVersionID + nextQuery);
        // OkHttp runs these callbacks on a background thread, so the caller's callback runs there
        // too.
        client.newCall(version).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.LogMsg("APP UPDATE FAIL-" + e.getMessage());
                // On a network failure the callback is not called; only UpdateCheckFailed is
                // posted.
                EventBus.getDefault().post(new UpdateCheckFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = null;
                try {
                    body = response.body().string();
                    UpdateObject updateObject = PurifyApp.gson.fromJson(body, UpdateObject.class);

                    // Ca is set before every path that reaches the callback, so the caller always
                    // gets the current version back.
                    request.setCa(appVersionName);
                    if (updateObject == null) {
                        callback.call(request);
                    } else {
                        Embedded embedded = updateObject.getEmbedded();
                        if (embedded == null) {
                            callback.call(request);
                        } else {
                            // Kept in fields: mNextId feeds the follow-up query and
                            // mNextVersionUpdateLink feeds update().
                            mNextId = embedded.getNext().getId();

                            mChannel = embedded.getNext().getChannel();
                            mNextBuildVersion = embedded.getNext().getCurrentBuild();

                            mNextVersionUpdateLink = embedded.getNext().getLinks().getData().getHref();
                            Logger.LogMsg("APP UPDATE CHECK CURR-"+appVersionName+" NEXT-"+ mNextBuildVersion + " CURR CH-" + PurifyApp.getDownloadChannel() + " NEXT CH-" +mChannel);

                            // An update is considered only when the next build differs from the
                            // current one and its channel equals the stored download channel.
                            if (mNextBuildVersion != null && !appVersionName.equals(mNextBuildVersion) && mChannel != null && mChannel.equals(PurifyApp.getDownloadChannel())) {
                                // Compare the first two dash-separated parts of the version names
                                String[] splitedCurrent = appVersionName.split("-");
                                String[] splitedNext = mNextBuildVersion.split("-");
                                // Trace: current "3-12", next "3-15" gives equal majors and 12 <
                                // 15, so Na is set; next "4-0" sets Na by major; next "2-20" sets
                                // nothing but the callback still runs. A version without a dash
                                // throws here and ends in the catch below.
                                if (Integer.valueOf(splitedCurrent[0]) < Integer.valueOf(splitedNext[0])) {
                                    request.setNa(mNextBuildVersion);
                                } else if (Integer.valueOf(splitedCurrent[0]).equals(Integer.valueOf(splitedNext[0])) && Integer.valueOf(splitedCurrent[1]) < Integer.valueOf(splitedNext[1])) {
                                    request.setNa(mNextBuildVersion);
                                }

                                callback.call(request);
                            } else if (appVersionName.equals(mNextBuildVersion) && retryIfEqual) {
                                // Already on the next build; look one step further using its id
                                checkVersionByVersionID(request, mNextId, callback, false);
                            } else {
                                // Reached when there is no next build, the channel differs, or the
                                // versions are equal on the follow-up pass; the request then
                                // carries only Ca.
                                callback.call(request);
                            }

                        }

                    }

                } catch (Exception e) {
                    // the body can be read only once: the one read above goes with the report
                    if (body != null) {
                        // The raw response body is appended to the message of the logged
                        // exception.
                        e = new Exception(e.getMessage() + body);
                    }
                    Crashlytics.logException(e);
                    // Any exception, including a version part that does not parse as an integer,
                    // ends here without calling the callback.
                    EventBus.getDefault().post(new UpdateCheckFailed());
                }


            }
        });
    }


    /**
     * Downloads the build found by the last check; does nothing while a download is in progress.
     */
    public void update() {

        if (!isDownloading) {
            // set here, not in the background task, so that a second call right after this one
            // enqueues no second download
            isDownloading = true;
            // Resetting and sticky-posting progress lets subscribers that register later see the
            // new download start at 0.
            progress.setProgress(0);
            progress.setDone(false);
            PurifyApp.mCashBus.postSticky(progress);
            // The enqueue runs on PurifyApp.sScheduler; subscribe() is given no handlers, so the
            // result and any error are not observed.
            Observable obs = Observable.fromCallable(new Callable() {
                @Override
                public Object call() throws Exception {
                    // Removes a previous download at the same fixed name before enqueuing the new
                    // one; the return value is not used.
                    deleteFile();
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mNextVersionUpdateLink));
                    // Downloads only over Wi-Fi, with no notification and no entry in the
                    // downloads UI.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    request.setVisibleInDownloadsUi(false);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    request.setDestinationInExternalFilesDir(PurifyApp.getContext(), null, FILE_NAME);
                    mDownloadManager = (DownloadManager) PurifyApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    // downloadID is stored before the poller starts, because the poller and the
                    // receiver both filter by it.
                    downloadID = mDownloadManager.enqueue(request);
                    setupProgress();
                    return null;
                }
            });
            obs.subscribeOn(PurifyApp.sScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

    }

    /**
     * Polls DownloadManager on a new thread and posts percentage changes until the download
     * succeeds or fails.
     */
    public void setupProgress() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                boolean downloading = true;

                while (downloading) {
                    // The thread sleeps before each query, so the first query comes 250 ms after
                    // it starts.
                    SystemClock.sleep(PROGRESS_POLL_MS);
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadID);

                    Cursor cursor = mDownloadManager.query(q);
                    cursor.moveToFirst();
                    int bytes_downloaded = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Only the successful and failed states end the loop; pending, running and
                    // paused downloads keep being polled.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // Total size is unknown (-1) until the download has started
                    if (bytes_total > 0) {
                        // Multiplying by a long avoids int overflow: 30,000,000 bytes * 100
                        // exceeds the int range. Example: 5,000,000 of 20,000,000 bytes gives 25.
                        final int dlProgress = (int) ((bytes_downloaded * 100l) / bytes_total);
                        // Posting happens only when the percentage changes; the starting value 101
                        // is never a real percentage, so the first one is always posted.
                        if (mlastDownloadProgress != dlProgress) {
                            mlastDownloadProgress = dlProgress ;
                            progress.setProgress(dlProgress);

                            EventBus.getDefault().post(progress);
                            // The plain EventBus reaches current subscribers, and the sticky post
                            // keeps the latest value for subscribers that register later.
                            PurifyApp.mCashBus.postSticky(progress);
                        }
                    }

                    // The cursor is closed on every pass, so each poll opens and releases its own
                    // cursor.
                    cursor.close();
                }

            }
        }).start();

    }

    protected boolean deleteFile() {
        File file = new File(PATH_TO_DOWNLOAD + FILE_NAME);
        return file.delete();
    }

    private String downloadCompleteIntentName = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    private IntentFilter downloadCompleteIntentFilter = new IntentFilter(downloadCompleteIntentName);
    /**
     * 101 lies outside 0–100, so the receiver's first computed percentage always counts as a
     * change; the poller keeps its own separate counter.
     */
    private int mLastUpdateProgress = 101;
    private int mlastDownloadProgress = 101;
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is missing, which never matches an enqueued id or the
            // initial -1.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadId != downloadID) {
                Logger.LogMsg("APP UPDATE ID MISMATCH-"+downloadId + "DL ID-" + downloadID);

            } else {
                DownloadManager.Query query = null;
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long size = c.getInt(sizeIndex);
                    long downloaded = c.getInt(downloadedIndex);
                    // The total is -1 while the size is unknown; the percentage is then skipped,
                    // but the status is still checked.
                    if (size != -1) {

                        // Example: 20,000,000 of 20,000,000 bytes gives 100.0, cast to 100.
                        int progress2 = (int) ((downloaded * 100.0) / size);


                        if (progress2 != mLastUpdateProgress) {
                            mLastUpdateProgress = progress2;
                            progress.setProgress(mLastUpdateProgress);
                            // Unlike the poller, the receiver posts only to EventBus and not to
                            // the sticky bus.
                            EventBus.getDefault().post(progress);
                        }
                    }
                    int status = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Any status other than successful is reported as a failure; isDownloading is
                    // cleared on both branches, so update() can be called again.
                    if (DownloadManager.STATUS_SUCCESSFUL != c.getInt(status)) {
                        isDownloading = false;
                        EventBus.getDefault().post(new DownloadInstallError("Download Failed"));
                        Logger.LogMsg("APP UPDATE DOWNLOAD FAILED");
                    } else {
                        //install
                        isDownloading = false;
                        Logger.LogMsg("APP UPDATE DOWNLOAD SUCCESS");
                        // Installs from the same path that deleteFile clears and the download
                        // request targets.
                        install(new File(PATH_TO_DOWNLOAD + FILE_NAME));

                    }
                }
                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }
    };


    /**
     * Sets an install listener, schedules relaunch alarms, marks the update and starts the package
     * install.
     */
    protected void install(File file) {
        Logger.LogMsg("APP UPDATE INSTALL START");
        try {
            ApplicationManager am = new ApplicationManager(PurifyApp.getContext());
            am.setOnInstalledPackaged(new OnInstalledPackaged() {
                @Override
                public void packageInstalled(String packageName, int returnCode) {
                    // A successful install reboots the device; any other return code is posted as
                    // an error with that code.
                    if (returnCode == ApplicationManager.INSTALL_SUCCEEDED) {
                        Logger.LogMsg("APP UPDATE INSTALL SUCCESS");
                        PowerManager pm = (PowerManager) PurifyApp.getContext().getSystemService(Context.POWER_SERVICE);
                        pm.reboot(null);
                    } else {
                        EventBus.getDefault().post(new DownloadInstallError("Install failed: "+ returnCode));
                        Logger.LogMsg("APP UPDATE INSTALL FAILED-"+returnCode);
                    }
                }
            });

            // The alarms reopen this package's own launch activity.
            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            int mPendingIntentId = 0;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // each alarm has its own request code: an alarm set with the same PendingIntent
            // replaces the one before
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The three RTC alarms use wall-clock time, do not wake the device, and fire at 20, 40
            // and 60 seconds.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 20000, mPendingIntent);
            AlarmManager mgr2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr2.set(AlarmManager.RTC, System.currentTimeMillis() + 40000, PendingIntent.getActivity(context,
                    mPendingIntentId + 1, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT));
            AlarmManager mgr3 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr3.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, PendingIntent.getActivity(context,
                    mPendingIntentId + 2, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT));
            // The flag is set before installPackage is called.
            PurifyApp.setWasUpdate(true);
            am.installPackage(Uri.fromFile(file));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // This catch covers exceptions from the setup or from installPackage itself; install
            // results arrive through packageInstalled instead.
            EventBus.getDefault().post(new DownloadInstallError("Install failed: "+e.getMessage()));
            Logger.LogMsg("APP UPDATE INSTALL FAILED-"+e.getMessage());
        }
    }


}
