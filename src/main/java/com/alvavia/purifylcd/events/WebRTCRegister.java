/*
 * A register message: action is fixed to "register", and macs starts as a new list holding only
 * the one mac passed in. adoptionKey and type are stored as given.
 */
package com.alvavia.purifylcd.events;

import java.util.ArrayList;
import java.util.List;

public class WebRTCRegister {

    public final String action;

    public List<String> macs;

    public String adoptionKey;

    public String type;

    public WebRTCRegister(String mac, String adoptionKey, String type) {
        this.action = "register";
        macs = new ArrayList<>();
        macs.add(mac);
        this.adoptionKey = adoptionKey;
        this.type = type;
    }
}
