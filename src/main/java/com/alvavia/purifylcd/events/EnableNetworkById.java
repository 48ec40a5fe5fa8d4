/*
 * Holds an int network id together with a SetWifiRequest; both are set only in the constructor and
 * are read through getters afterwards.
 */
package com.alvavia.purifylcd.events;

import com.alvavia.models.api.requests.SetWifiRequest;

public class EnableNetworkById {
    private int netId;
    private SetWifiRequest request;

    public EnableNetworkById(int netId, SetWifiRequest request){
        this.netId = netId;
        this.request = request;
    }

    public int getNetId() {
        return netId;
    }

    public SetWifiRequest getRequest() {
        return request;
    }
}
