/*
 * An authenticate message with public fields: action is final and fixed to "authenticate", while
 * deviceId, license, name, challenge and type come from the constructor and stay mutable.
 */
package com.alvavia.purifylcd.events;

public class WebRTCAuthenticate {
    public final String action;

    public String deviceId;

    public String license;

    public String name;

    public String challenge;

    public String type;

    public WebRTCAuthenticate(String deviceId, String license, String name, String challenge, String type) {
        this.action = "authenticate";
        this.deviceId = deviceId;
        this.license = license;
        this.name = name;
        this.challenge = challenge;
        this.type = type;
    }
}
