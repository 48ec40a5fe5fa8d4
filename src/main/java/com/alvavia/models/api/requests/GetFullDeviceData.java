/*
 * Gathers a device's identity, software and hardware versions, connection state and network
 * addresses in short-named fields, reported as JsonType.GET_DEVICE_FULL_DATA. The 24-argument
 * constructor copies each descriptive parameter into its short field, while the no-arg constructor
 * leaves strings and ud null, numbers 0 and flags false. Each field then has a read-only getter
 * and there are no setters.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class GetFullDeviceData extends MessageSuperObject {

    @Override
    protected JsonType setObjectType() {
        return JsonType.GET_DEVICE_FULL_DATA;
    }

    private String bn;
    private String mc;
    private String sn;
    private String uuid;
    private String mn;
    private String muuid;
    private String vn;
    private String bi;
    private long bd;
    private boolean so;
    /**
     * The only nullable flag: as a Boolean it can hold null, while so and pw are primitives that
     * default to false.
     */
    private Boolean ud;
    private boolean pw;
    private String wf;
    private String ip;
    private int cV;

    /**
     * These are signed Java bytes, so a value above 127 reads back negative, for example (byte)
     * 200 is -56; unsigned use needs & 0xFF.
     */
    private byte pId;
    private byte stmHwv;
    private byte stmFwMajor;
    private byte stmFwMinor;
    private byte coHwConf;
    private byte coPcbVers;
    private byte coFwMajor;
    private byte coFwMinor;
    private byte coCalib;

    /**
     * Parameter names differ from field names, for example systemVersion goes to bi,
     * webRtcConnected to so, colorId to cV and productId to pId, so keep arguments and assignments
     * in step when adding one.
     */
    public GetFullDeviceData(String deviceName, String macAddress, String serialNumber, String uuid,
                             String masterName, String muuid, String versionName, String systemVersion,
                             long buildDate, boolean webRtcConnected, Boolean updating, boolean passwordSet,
                             String wifiMac, String ipAddress, int colorId, byte productId,
                             byte stmHardwareVersion, byte stmFwMajor, byte stmFwMinor, byte coHwConf,
                             byte coPcbVers, byte coFwMajor, byte coFwMinor, byte coCalib) {
        this.bn = deviceName;
        this.mc = macAddress;
        this.sn = serialNumber;
        this.uuid = uuid;
        this.mn = masterName;
        this.muuid = muuid;
        this.vn = versionName;
        this.bi = systemVersion;
        this.bd = buildDate;
        this.so = webRtcConnected;
        this.ud = updating;
        this.pw = passwordSet;
        this.wf = wifiMac;
        this.ip = ipAddress;
        this.cV = colorId;
        this.pId = productId;
        this.stmHwv = stmHardwareVersion;
        this.stmFwMajor = stmFwMajor;
        this.stmFwMinor = stmFwMinor;
        this.coHwConf = coHwConf;
        this.coPcbVers = coPcbVers;
        this.coFwMajor = coFwMajor;
        this.coFwMinor = coFwMinor;
        this.coCalib = coCalib;
    }

    public GetFullDeviceData() {
    }

    public String getBn() {
        return bn;
    }

    public String getMc() {
        return mc;
    }

    public String getSn() {
        return sn;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMn() {
        return mn;
    }

    public String getMuuid() {
        return muuid;
    }

    public String getVn() {
        return vn;
    }

    public String getBi() {
        return bi;
    }

    public long getBd() {
        return bd;
    }

    public boolean isSo() {
        return so;
    }

    public Boolean isUd() {
        return ud;
    }

    public boolean isPw() {
        return pw;
    }

    public String getIp() {
        return ip;
    }

    public String getWf() {
        return wf;
    }

    public int getcV() {
        return cV;
    }

    /**
     * Returns the same ud as isUd, so both accessors see one value, null included.
     */
    public Boolean getUd() {
        return ud;
    }

    public byte getpId() {
        return pId;
    }

    public byte getStmHwv() {
        return stmHwv;
    }

    public byte getStmFwMajor() {
        return stmFwMajor;
    }

    public byte getStmFwMinor() {
        return stmFwMinor;
    }

    public byte getCoHwConf() {
        return coHwConf;
    }

    public byte getCoPcbVers() {
        return coPcbVers;
    }

    public byte getCoFwMajor() {
        return coFwMajor;
    }

    public byte getCoFwMinor() {
        return coFwMinor;
    }

    public byte getCoCalib() {
        return coCalib;
    }
}
