/*
 * Holds ring effect flags for update, error, notify and download in static fields, so every
 * instance reads and writes the same four values. A value set through one instance is seen through
 * all the others.
 */
package com.alvavia.purifylcd.events;

public class RingEffect {
    private static boolean update;
    private static boolean error;
    private static boolean notify;
    private static boolean download;
    /**
     * The setters for download, update and error return this shared instance, while setNotify
     * returns the receiver; both carry the same static state.
     */
    private static RingEffect effect = new RingEffect();

    public RingEffect setNotify(boolean isNotify) {
        notify = isNotify;
        return this;
    }

    public RingEffect setDownload(boolean isDownload) {
        download = isDownload;
        return effect;
    }

    public RingEffect setUpdate(boolean isUpdate) {
        update = isUpdate;
        return effect;
    }

    public boolean isError() {
        return error;
    }

    public RingEffect setError(boolean isError) {
        error = isError;
        return effect;
    }

    public boolean isUpdate() {
        return update;
    }

    public boolean isDownload() {
        return download;
    }

    public boolean isNotify() {
        return notify;
    }
}
