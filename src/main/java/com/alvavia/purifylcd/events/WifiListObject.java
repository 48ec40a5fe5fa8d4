/*
 * Pairs a list of Android ScanResult entries with a tag string. The list reference is stored as
 * given, so later changes to that list show up through getScanResults.
 */
package com.alvavia.purifylcd.events;

import android.net.wifi.ScanResult;

import java.util.List;

public class WifiListObject {
    List<ScanResult> mScanResults;
    String tag;

    public WifiListObject(List<ScanResult> mScanResults, String tag) {
        this.mScanResults = mScanResults;
        this.tag = tag;
    }

    public List<ScanResult> getScanResults() {
        return mScanResults;
    }

    public String getTag() {
        return tag;
    }
}
