package com.alvavia.purifylcd.events.update;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a HAL link: its "href" is the download URL.
 */
public class Data {
    @SerializedName("href")
    private String href;

    public String getHref() {
        return href;
    }
}
