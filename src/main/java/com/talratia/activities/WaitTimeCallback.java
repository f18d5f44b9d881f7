/*
 * Polling task that fetches per-employee wait times for the current store and passes them to
 * parseEmployeeWaitTimes, which stores them and reschedules this task. onResume starts it only for
 * walk-in stores where an employee is chosen.
 */
package com.talratia.activities;

import android.os.SystemClock;

import com.library.android.common.data.ResultConsumer;

import com.talratia.model.Store;
import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONObject;

public final class WaitTimeCallback extends BaseActivity.RetryTask<JSONObject> {
    final CheckInStepActivity activity;

    WaitTimeCallback(final CheckInStepActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public long computeDelay(long minDelay) {
        final Store store = activity.getBrandingId();

        // Only once every wait time is known does -1 become the rest of the base interval since
        // the last wait update; otherwise -1 is returned unchanged.
        if (minDelay == -1 && store != null && store.hasAllWaitTimes()) {
            minDelay = Math.min(CheckInStepActivity.getBaseDelay(),
                    CheckInStepActivity.getBaseDelay() - (SystemClock.uptimeMillis() - store.getLastWaitUpdate()));
        }

        return minDelay;
    }

    @Override
    protected void execute(final ResultConsumer<JSONObject, Long> callback) {
        final Store store = activity.getBrandingId();

        if (store != null && callback != null) {
            CheckInStepActivity.getServerApi(activity).getEmployeeWaitTimes(store.getId(), callback);
        }
    }

    @Override
    protected void onResultReceived(final JSONObject result, final long resultRequestTime,
                                    final Runnable callback) {
        // A null response becomes an empty object, which yields an empty map when applied.
        activity.parseEmployeeWaitTimes(result != null ? result : new JSONObject(),
                resultRequestTime, callback);
    }
}
