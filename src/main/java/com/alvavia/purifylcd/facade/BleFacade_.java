/*
 * Subclass of BleFacade that each getInstance_ call creates afresh around the given context,
 * keeping it in appContext; rebind replaces that stored context and runs init again.
 */
package com.alvavia.purifylcd.facade;

import android.content.Context;

public final class BleFacade_ extends BleFacade {
    private Context appContext;

    private BleFacade_(Context context) {
        super(context);
        this.appContext = context;
        init();
    }

    public static BleFacade_ getInstance_(Context context) {
        return new BleFacade_(context);
    }

    private void init() {

    }

    public void rebind(Context context) {
        this.appContext = context;
        init();
    }

}
