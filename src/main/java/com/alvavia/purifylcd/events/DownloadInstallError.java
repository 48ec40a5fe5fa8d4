/*
 * An error event for download or install failures that passes its text unchanged to ErrorMessage.
 */
package com.alvavia.purifylcd.events;

public class DownloadInstallError extends ErrorMessage {
    public DownloadInstallError(String msg) {
        super(msg);
    }
}
