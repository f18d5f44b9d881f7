/*
 * Polling task that fetches the current store's products and passes them to parseProducts, which
 * applies them and reschedules this task. Like the other retry tasks, it is bound to its activity
 * as enclosing instance through activity.super().
 */
package com.talratia.activities;

import android.os.SystemClock;

import com.library.android.common.data.ResultConsumer;

import com.talratia.model.Store;
import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONArray;

public final class ProductWaitCallback extends BaseActivity.RetryTask<JSONArray> {
    final CheckInStepActivity activity;


    ProductWaitCallback(final CheckInStepActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public long computeDelay(long minDelay) {
        final Store store = activity.getBrandingId();

        // On -1, once products are known, the delay is the rest of the base interval since the
        // last product update; a 30000 ms base with an update 40000 ms ago gives -10000.
        if (minDelay == -1 && store != null && store.hasProducts()) {
            minDelay = Math.min(CheckInStepActivity.getBaseDelay(),
                    CheckInStepActivity.getBaseDelay() - (SystemClock.uptimeMillis() - store.getLastProductsUpdate()));
        }

        return minDelay;
    }

    @Override
    protected void execute(ResultConsumer<JSONArray, Long> callback) {
        final Store store = activity.getBrandingId();

        if (store != null && callback != null) {
            CheckInStepActivity.getServerApi(activity).getProducts(store.getId(), callback);
        }
    }

    @Override
    protected void onResultReceived(final JSONArray result, final long requestTime, final Runnable callback) {
        // A null response is passed on as an empty array, which clears the product list when
        // applied.
        activity.parseProducts(result != null ? result : new JSONArray(), requestTime, callback);
    }
}
