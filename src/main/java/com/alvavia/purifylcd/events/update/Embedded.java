package com.alvavia.purifylcd.events.update;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the HAL "_embedded" object; with ?embed=next it holds the next build under "next".
 */
public class Embedded {
    @SerializedName("next")
    private UpdateObject next;

    public UpdateObject getNext() {
        return next;
    }
}
