/*
 * Polling task that fetches the current store's employee list through the activity's ServerClient
 * and passes each result to parseEmployees, which applies it and reschedules this task.
 * BaseActivity.RetryTask is an inner class of BaseActivity, so the constructor binds the task to
 * the activity as its enclosing instance with activity.super().
 */
package com.talratia.activities;

import android.os.SystemClock;

import com.library.android.common.data.ResultConsumer;

import com.talratia.model.Store;
import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONArray;

public final class EmployeeWaitCallback extends BaseActivity.RetryTask<JSONArray> {
    final CheckInStepActivity activity;

    EmployeeWaitCallback(final CheckInStepActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public long computeDelay(long minDelay) {
        final Store store = activity.getBrandingId();

        // On a -1 request, waits out the rest of the base interval since the last employee update:
        // a 30000 ms base with an update 12000 ms ago gives 18000 ms. Before any employees are
        // loaded, -1 is returned unchanged.
        if (minDelay == -1 && store != null && store.hasEmployees()) {
            minDelay = Math.min(CheckInStepActivity.getBaseDelay(),
                    CheckInStepActivity.getBaseDelay() - (SystemClock.uptimeMillis() - store.getLastEmployeesUpdate()));
        }

        return minDelay;
    }

    @Override
    protected void execute(ResultConsumer<JSONArray, Long> callback) {
        final Store store = activity.getBrandingId();

        if (store != null && callback != null) {
            CheckInStepActivity.getServerApi(activity).getEmployees(store.getId(), callback);
        }
    }

    @Override
    protected void onResultReceived(final JSONArray result, final long requestTime, final Runnable callback) {
        activity.parseEmployees(result != null ? result : new JSONArray(), requestTime, callback);
    }
}
