/*
 * Stand-in for com.github.pwittchen.reactivenetwork.library.ReactiveNetwork (ReactiveNetwork for
 * RxJava 1, not served by any registry). A plain stand-in written for this project: emits the
 * current connectivity on subscription, then again on every CONNECTIVITY_ACTION broadcast, until
 * unsubscribed.
 */
package com.github.pwittchen.reactivenetwork.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Cancellable;

/**
 * Each subscription registers its own receiver, emits the current state, then one per broadcast,
 * and unregisters on unsubscribe; LATEST backpressure keeps only the newest unread value.
 */
public final class ReactiveNetwork {

    private ReactiveNetwork() {
    }

    public static Observable<Connectivity> observeNetworkConnectivity(final Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return Observable.create(new Action1<Emitter<Connectivity>>() {
            @Override
            public void call(final Emitter<Connectivity> emitter) {
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        emitter.onNext(Connectivity.create(manager));
                    }
                };
                context.registerReceiver(receiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                emitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() {
                        context.unregisterReceiver(receiver);
                    }
                });
                emitter.onNext(Connectivity.create(manager));
            }
        }, Emitter.BackpressureMode.LATEST);
    }
}
