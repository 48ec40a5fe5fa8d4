package com.alvavia.purifylcd.events.update;

/**
 * Download progress of an update in percent (0-100), and whether the download is done.
 */
public class DownloadProgress {
    private long progress;
    private boolean done;

    public DownloadProgress() {
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
