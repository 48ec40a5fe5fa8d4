package com.alvavia.purifylcd.util;

import android.content.Context;

import com.facebook.stetho.InspectorModulesProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

/**
 * Stetho inspector modules for the debug inspector: Stetho's default modules. The builder keeps
 * the settings for showing database rows: the row limit and whether rows are listed in
 * descending order.
 */
public class RealmInspectorModulesProvider implements InspectorModulesProvider {

    private final Context mContext;
    private final long mLimit;
    private final boolean mDescendingOrder;

    private RealmInspectorModulesProvider(Context context, long limit, boolean descendingOrder) {
        this.mContext = context;
        this.mLimit = limit;
        this.mDescendingOrder = descendingOrder;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public Iterable<ChromeDevtoolsDomain> get() {
        return Stetho.defaultInspectorModulesProvider(mContext).get();
    }

    public static class Builder {
        private final Context mContext;
        private long mLimit = Long.MAX_VALUE;
        private boolean mDescendingOrder = false;

        private Builder(Context context) {
            this.mContext = context;
        }

        /**
         * Most rows shown per table.
         */
        public Builder withLimit(long limit) {
            this.mLimit = limit;
            return this;
        }

        /**
         * Lists rows from the last to the first.
         */
        public Builder withDescendingOrder() {
            this.mDescendingOrder = true;
            return this;
        }

        public RealmInspectorModulesProvider build() {
            return new RealmInspectorModulesProvider(mContext, mLimit, mDescendingOrder);
        }
    }
}
