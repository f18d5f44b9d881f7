/*
 * Polls the server for the current guest's wait on behalf of CheckInConfirmation. execute sends
 * the request through the activity's ServerClient. onResultReceived records when the result
 * arrived and hands it to handleRequestResult, which reschedules with a delay of -1. computeDelay
 * turns -1 into the rest of the cancel timeout since the last result, and a 404 ends the check in
 * when the ticket still matches.
 */
package com.talratia.activities;

import android.os.SystemClock;

import com.library.android.common.data.ResultConsumer;

import com.talratia.model.CheckInState;
import com.talratia.services.HttpStatusException;
import com.talratia.services.ServerClient;
import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONObject;

/**
 * Polls the server for the wait of the current check in.
 */
public final class CheckInRequestCallback extends BaseActivity.RetryTask<JSONObject> {
    /**
     * Uptime of the last received result; computeDelay measures the next interval from it.
     */
    private long startTime;
    final CheckInConfirmation activity;

    CheckInRequestCallback(CheckInConfirmation activity) {
        // Qualified super call, needed because RetryTask is an inner class of BaseActivity and the
        // activity is its enclosing instance.
        activity.super();
        this.activity = activity;
    }

    /**
     * Clears and saves the guest state only when the current ticket id equals args, so a different
     * ticket is left alone.
     */
    private static final void finishIfMatching(CheckInConfirmation activity, long ticketId) {
        CheckInState s = activity.getApp().getGuest();
        if (s.getTicketId() == ticketId) {
            s.reset();
            activity.getApp().saveGuestState();
            activity.setResult(2);
            activity.finish();
        }
    }

    @Override
    public long computeDelay(long delay) {
        if (delay == -1L) {
            // With a 30000 ms timeout, a result at uptime 100000 and now at 104000, this gives
            // min(30000, 26000) = 26000 ms.
            return Math.min(CheckInConfirmation.getCancelTimeout(), CheckInConfirmation.getCancelTimeout() - (SystemClock.uptimeMillis() - this.startTime));
        }
        return delay;
    }

    @Override
    protected void execute(ResultConsumer<JSONObject, Long> callback) {
        CheckInState s = this.activity.getApp().getGuest();
        // Without a callback no request is sent.
        if (callback == null) {
            return;
        }
        ServerClient serverClient = CheckInConfirmation.getCheckInService(this.activity);
        serverClient.getInvoiceWait(s.getTicketId(), s.toMap(), callback);
    }

    @Override
    protected boolean handleError(Throwable throwable, long args) {
        // Returning true marks a 404 as handled; every other error returns false to the base task.
        if (throwable instanceof HttpStatusException) {
            HttpStatusException httpStatusException = (HttpStatusException) throwable;
            if (httpStatusException.getStatusCode() == 404) {
                CheckInConfirmation checkInConfirmation = this.activity;
                checkInConfirmation.runOnUiThread(() -> finishIfMatching(checkInConfirmation, args));
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResultReceived(JSONObject jSONObject, long args, Runnable runnable) {
        // Recorded before the handoff, because handleRequestResult reschedules with -1 and
        // computeDelay measures from this time.
        this.startTime = SystemClock.uptimeMillis();
        this.activity.handleRequestResult(jSONObject, args, runnable);
    }
}
