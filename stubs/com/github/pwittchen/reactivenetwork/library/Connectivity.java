/*
 * Stand-in for com.github.pwittchen.reactivenetwork.library.Connectivity (ReactiveNetwork, not
 * served by any registry). A plain stand-in written for this project: the state of the active
 * network at one moment.
 */
package com.github.pwittchen.reactivenetwork.library;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
    private final NetworkInfo.State state;

    private Connectivity(NetworkInfo.State state) {
        this.state = state;
    }

    /** Reads the active network now; no active network counts as DISCONNECTED. */
    static Connectivity create(ConnectivityManager manager) {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return new Connectivity(info == null ? NetworkInfo.State.DISCONNECTED : info.getState());
    }

    public NetworkInfo.State getState() {
        return state;
    }
}
