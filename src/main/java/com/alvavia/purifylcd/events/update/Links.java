package com.alvavia.purifylcd.events.update;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the HAL "_links" object; "data" links to the update file.
 */
public class Links {
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }
}
