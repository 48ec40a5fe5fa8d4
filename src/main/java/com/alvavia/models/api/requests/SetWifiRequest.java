/*
 * Message tagged SET_WIFI_REQUEST carrying Wi-Fi credentials, a hidden-network flag and three
 * optional Integer values, l, c and s.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class SetWifiRequest extends MessageSuperObject {
    /**
     * Sentinel SSID text that setSsid turns into null.
     */
    public static final String NONE = "<unknown ssid>";

    private String ssid;
    private String psw;
    /**
     * 1 when hidden and 0 otherwise; getHid returns the raw int and isHid the boolean.
     */
    private int hid;
    private Integer l;
    private Integer c;
    private Integer s;

    /**
     * Stores ssid as given, without the quote stripping and sentinel check that setSsid applies.
     */
    public SetWifiRequest(String ssid, String psw, boolean hid) {
        this.ssid = ssid;
        this.psw = psw;
        this.hid = hid ? 1 : 0;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPsw() {
        return psw;
    }

    public boolean isHid() {
        return hid == 1;
    }

    // Strips quotes; placeholder SSIDs are stored as null.
    public void setSsid(String ssid) {
        if (ssid != null)
            ssid = ssid.replace("\"", "");
        // The check runs after quotes are removed, so "\"0x\"" also becomes null, while "\"Home\""
        // is kept as Home.
        this.ssid = ssid != null && (ssid.equals("0x") || ssid.equals(NONE)) ? null : ssid;
    }

    public void setL(Integer l) {
        this.l = l;
    }

    public void setC(Integer c) {
        this.c = c;
    }

    public int getHid() {
        return hid;
    }

    public Integer getL() {
        return l;
    }

    public Integer getC() {
        return c;
    }

    /**
     * Field s is exposed under the name encryption type by this getter and by setEncryptionType.
     */
    public Integer getEncryptionType() {
        return s;
    }

    public void setEncryptionType(Integer s) {
        this.s = s;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.SET_WIFI_REQUEST;
    }
}
