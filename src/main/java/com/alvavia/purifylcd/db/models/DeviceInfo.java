/*
 * Single-row Realm record of device identity and versions. It holds the strings wm, n and bt; STM
 * hardware and firmware numbers; CO module hardware, board, firmware and calibration numbers; the
 * app version; and aFwv and aHwv. Both constructors set id to 1, so every instance refers to the
 * same row, and values are read back only through getters.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DeviceInfo extends RealmObject {

    @PrimaryKey
    long id;
    private String wm;
    private String n;
    private String bt;
    /**
     * Unlike the private fields around them, these STM and CO values are package-private.
     */
    int stmHwv;
    int stmFwMajor;
    int stmFwMinor;
    int coHwConf;
    int coPcbVers;
    int coFwMajor;
    int coFwMinor;
    int coCalib;
    private String appVersion;
    private String aFwv;
    private int aHwv;

    public DeviceInfo() {
        this.id = 1;
    }

    /**
     * Nine of the fourteen arguments are int and five are String, so a swapped pair of either type
     * still compiles. Callers must keep the same order as the parameters.
     */
    public DeviceInfo(String wm, String n, String bt, int stmHwv, int stmFwMajor, int stmFwMinor, int coHwConf, int coPcbVers, int coFwMajor, int coFwMinor, int coCalib, String appVersion, String aFwv, int aHwv) {
        this.id = 1;
        this.wm = wm;
        this.n = n;
        this.bt = bt;
        this.stmHwv = stmHwv;
        this.stmFwMajor = stmFwMajor;
        this.stmFwMinor = stmFwMinor;
        this.coHwConf = coHwConf;
        this.coPcbVers = coPcbVers;
        this.coFwMajor = coFwMajor;
        this.coFwMinor = coFwMinor;
        this.coCalib = coCalib;
        this.appVersion = appVersion;
        this.aFwv = aFwv;
        this.aHwv = aHwv;
    }

    public String getWm() {
        return wm;
    }

    public String getN() {
        return n;
    }

    public String getBt() {
        return bt;
    }

    public int getStmHwv() {
        return stmHwv;
    }

    public int getStmFwMajor() {
        return stmFwMajor;
    }

    public int getStmFwMinor() {
        return stmFwMinor;
    }

    public int getCoHwConf() {
        return coHwConf;
    }

    public int getCoPcbVers() {
        return coPcbVers;
    }

    public int getCoFwMajor() {
        return coFwMajor;
    }

    public int getCoFwMinor() {
        return coFwMinor;
    }

    public int getCoCalib() {
        return coCalib;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getaFwv() {
        return aFwv;
    }

    public int getaHwv() {
        return aHwv;
    }
}
