package com.alvavia.purifylcd.host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric's download manager, except that a query answers a cursor whose columns read as the
 * device's do (Robolectric's reads only the status with getInt; sizes come back 0). UpdateHost
 * does the downloads themselves.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_LOCAL_URI});
        for (Map.Entry<Long, DownloadManager.Request> entry : UpdateHost.enqueued().entrySet()) {
            if (ids == null || java.util.Arrays.stream(ids).anyMatch(id -> id == entry.getKey())) {
                ShadowRequest request = Shadow.extract(entry.getValue());
                cursor.addRow(new Object[] {entry.getKey(), request.getStatus(), request.getTotalSize(),
                        request.getBytesSoFar(), String.valueOf(request.getDestination())});
            }
        }
        return cursor;
    }
}
