package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

/**
 * The update channel (release, beta or alpha) in ch; see PurifyApp.getDownloadChannel and
 * setChannel. ch stays null until set.
 */
public class ChannelRequest extends MessageSuperObject {
    private String ch;

    public ChannelRequest() {

    }

    public String getCh() {
        return ch;
    }

    public void setCh(String ch) {
        this.ch = ch;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.CHANNEL;
    }
}
