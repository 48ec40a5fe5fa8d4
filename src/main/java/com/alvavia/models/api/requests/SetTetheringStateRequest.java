/*
 * Message tagged SET_TETHERING_STATE_REQUEST carrying a network name, a password and an on/off
 * flag.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class SetTetheringStateRequest extends MessageSuperObject {
    private String ssid;
    private String psw;
    /**
     * Stored as 1 or 0: both constructors and setOn map true to 1, and isOn tests for exactly 1.
     */
    private int on;

    public SetTetheringStateRequest(String ssid, String psw, boolean on) {
        this.ssid = ssid;
        this.psw = psw;
        this.on = on ? 1 : 0;
    }

    /**
     * Sets only the flag, leaving ssid and psw null until their setters are called.
     */
    public SetTetheringStateRequest(boolean on) {
        this.on = on ? 1 : 0;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPsw() {
        return psw;
    }

    public boolean isOn() {
        return on == 1;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }


    public void setOn(boolean on) {
        this.on = on ? 1 : 0;
    }


    @Override
    protected JsonType setObjectType() {
        return JsonType.SET_TETHERING_STATE_REQUEST;
    }
}
