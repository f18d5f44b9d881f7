/*
 * Polling task that fetches the current store's wait and appointment info and passes it to
 * parseStoreInfo, which applies it and reschedules this task. It times its delay from when its own
 * last result arrived rather than from a Store field.
 */
package com.talratia.activities;

import android.os.SystemClock;
import android.util.Log;

import com.library.android.common.data.ResultConsumer;

import com.talratia.model.Store;
import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONObject;

public final class StoreInfoCallback extends BaseActivity.RetryTask<JSONObject> {
    final CheckInStepActivity activity;
    //uptime at which the last store info result arrived
    private  long lastRequestTime;
     StoreInfoCallback(final CheckInStepActivity activity) {
        activity.super();
        this.activity = activity;
    }
    @Override
    public long computeDelay(long minDelay) {
        // -1 always yields a derived delay, even before any result: while lastRequestTime is still
        // 0 the elapsed time is the whole uptime, so the value is usually negative. For example, a
        // 30000 ms base with the last result 5000 ms ago gives 25000 ms.
        if (minDelay == -1) {
            minDelay = Math.min(CheckInStepActivity.getBaseDelay(),
                    CheckInStepActivity.getBaseDelay() - (SystemClock.uptimeMillis() - lastRequestTime));
        } else {
            // An explicit delay is logged and returned unchanged.
            Log.v("ServerService", "minDelay: " + minDelay);
        }

        return minDelay;
    }

    @Override
    protected void execute(final ResultConsumer<JSONObject, Long> callback) {
        final Store store = activity.getBrandingId();

        if (store != null && callback != null) {
            CheckInStepActivity.getServerApi(activity).getWaitTime(store.getId(), callback);
        }
    }

    @Override
    protected void onResultReceived(final JSONObject result, final long resultRequestTime, final Runnable callback) {
        lastRequestTime = SystemClock.uptimeMillis();
        activity.parseStoreInfo((result == null) ? new JSONObject() : result, resultRequestTime, callback);
    }
}
