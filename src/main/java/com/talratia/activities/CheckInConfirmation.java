/*
 * Shows the result of a check in, with the estimated wait or the appointment time, and lets the
 * guest cancel it. While the screen is resumed, requestCallback polls the server: onResume
 * schedules it, onPause cancels it, and each result comes back through handleRequestResult, which
 * updates the guest state and the wait text. Cancelling runs from onButton2's confirmation dialog
 * through cancelCheckIn to onCancelResponse, which opens Cancelled or shows a toast. The cancel
 * button is hidden unless the intent carries CancelMode true, and it stays disabled while its
 * dialog or request is pending.
 */
package com.talratia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.library.android.common.data.AsyncResult;
import com.library.android.common.data.ResultConsumer;

import com.talratia.model.BrandingConfig;
import com.talratia.model.BrandingConfig2;
import com.talratia.model.CheckInState;
import com.talratia.model.DataUtils;
import com.talratia.model.MessageTemplate;
import com.talratia.model.Store;
import com.talratia.services.HttpStatusException;
import com.talratia.services.ServerClient;
import com.talratia.valleymedlabs.R;
import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown once the customer has checked in. It shows the estimated
 * wait and lets the customer cancel the check in.
 */
public final class CheckInConfirmation extends BrandedActivity {
    /**
     * Built with the activity, but first scheduled in onResume, which runs after onCreate has set
     * checkInService for it to use.
     */
    private final BaseActivity.RetryTask<JSONObject> requestCallback = new CheckInRequestCallback(this);

    private Button cancelButton;
    /**
     * Read from the CancelMode intent extra; false hides the cancel button and allows the review
     * prompt.
     */
    private boolean cancelMode;
    private ServerClient checkInService;
    /**
     * Kept so that onCancelResponse can dismiss the dialog shown by cancelCheckIn.
     */
    private AlertDialog progressDialog;

    /**
     * The poller uses this as its interval between wait requests.
     */
    public static final long getCancelTimeout() {
        return BaseActivity.getDefaultTimeout();
    }

    /**
     * Lets CheckInRequestCallback reach the private client when it sends a poll.
     */
    public static final ServerClient getCheckInService(CheckInConfirmation activity) {
        return activity.checkInService;
    }

    /**
     * Dismissing the dialog without an answer makes the cancel button usable again.
     */
    private static final void onDialogCancelled(CheckInConfirmation checkInConfirmation, DialogInterface dialogInterface) {
        Button button = checkInConfirmation.cancelButton;
        if (button != null) {
            button.setEnabled(true);
        }
    }

    /**
     * Answering No has the same effect as dismissing the dialog.
     */
    private static final void onNoClicked(CheckInConfirmation checkInConfirmation, DialogInterface dialogInterface, int which) {
        Button button = checkInConfirmation.cancelButton;
        if (button != null) {
            button.setEnabled(true);
        }
    }

    /**
     * The guest state is reset and saved before Cancelled opens, so the app no longer holds the
     * cancelled check in. Result code 2 tells the caller that the check in ended;
     * CheckInRequestCallback sets the same code when the ticket disappears.
     */
    private static final void openCancelledScreen(CheckInConfirmation checkInConfirmation) {
        checkInConfirmation.getApp().getGuest().reset();
        checkInConfirmation.getApp().saveGuestState();
        checkInConfirmation.getApp().refreshGeofence(true);
        checkInConfirmation.startActivityForResult(new Intent(checkInConfirmation, Cancelled.class), 1);
        checkInConfirmation.setResult(2);
        checkInConfirmation.finish();
    }

    private static final void onYesClicked(CheckInConfirmation checkInConfirmation, DialogInterface dialogInterface, int which) {
        checkInConfirmation.cancelCheckIn();
    }

    /**
     * Cancel responses arrive from a network callback, so the screen change is moved to the UI
     * thread.
     */
    private final void showCancelled() {
        runOnUiThread(() -> openCancelledScreen(this));
    }

    private static final void refreshWaitTime(CheckInConfirmation checkInConfirmation) {
        checkInConfirmation.updateWaitTime();
    }

    /**
     * Only non-null results reach onCancelResponse; a null result is ignored here.
     */
    private static final void handleCancelResult(CheckInConfirmation checkInConfirmation, AsyncResult result) {
        if (result != null) {
            checkInConfirmation.onCancelResponse(result);
        }
    }

    private static final void enableControls(CheckInConfirmation checkInConfirmation) {
        checkInConfirmation.setControlsEnabled(true);
    }

    private final void showStoreInfo() {
        startActivity(new Intent(this, StoreInfo.class));
    }

    /**
     * Builds the wait text. It is null when the guest is not identified. For appointment stores it
     * is the formatted timestamp; otherwise it is the position used directly as minutes. For
     * example, position 12 gives "12 " plus the Min string, and a negative position gives null,
     * which becomes Not_Available.
     */
    private final void updateWaitTime() {
        String string;
        CheckInState s = getApp().getGuest();
        if (!s.isIdentified()) {
            string = null;
        } else {
            Store store = getBrandingId();
            if (store != null && store.isAppointmentBased()) {
                string = DataUtils.formatTime(s.getTimestamp());
            } else {
                int position = s.getPosition();
                if (position < 0) {
                    string = null;
                } else {
                    string = position + " " + getString(R.string.Min);
                }
            }
        }
        TextView textView = (TextView) findViewById(R.id.wait_estwaitmin);
        BrandingConfig2 brandingStore = getBrandingStore();
        if (string == null) {
            string = getString(R.string.Not_Available);
        }
        textView.setText(brandingStore.resolveString(string));
        // The refresh keeps posting itself every 30 seconds and stops once the guest is no longer
        // identified.
        if (s.isIdentified()) {
            // refresh the shown wait every 30 seconds
            postDelayedIfReady(() -> updateWaitTimeDelayed(this), 30000L);
        }
    }

    private static final void updateWaitTimeDelayed(CheckInConfirmation checkInConfirmation) {
        checkInConfirmation.updateWaitTime();
    }

    /**
     * The button and controls are disabled before the request goes out, so a second cancel can't
     * be sent while one is pending. Cancelling the progress dialog re-enables only the button,
     * through cancelListener.
     */
    protected final void cancelCheckIn() {
        Button button = this.cancelButton;
        if (button != null) {
            button.setEnabled(false);
        }
        setControlsEnabled(false);
        this.progressDialog = ProgressDialog.show(this, getString(R.string.Cancelling_Check_In), getString(R.string.Please_wait_for_confirmation));
        AlertDialog alertDialog = this.progressDialog;
        if (alertDialog != null) {
            alertDialog.setOnCancelListener(this.cancelListener);
        }
        CheckInState s = getApp().getGuest();
        ResultConsumer callback = result -> handleCancelResult(this, result);
        // The ticket id and the guest's map go to voidInvoice, and the reply comes back through
        // handleCancelResult.
        this.checkInService.voidInvoice(s.getTicketId(), s.toMap(), callback);
    }

    /**
     * The dialog is dismissed and the controls re-enabled before any branching, so every outcome
     * leaves the screen usable. A 404 counts as already cancelled and opens Cancelled. Other HTTP
     * errors show the exception message, and any other failure shows the generic message.
     */
    protected final void onCancelResponse(AsyncResult<JSONObject, Long> result) {
        AlertDialog alertDialog = this.progressDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        enableOnUiThread(this.cancelButton);
        runOnUiThread(() -> enableControls(this));
        if (result.isFailed()) {
            Throwable error = result.getError();
            BaseActivity.Companion.logAsyncException(error, result.getCallingStack(), result.getContext());
            String message;
            if (error instanceof HttpStatusException) {
                HttpStatusException httpStatusException = (HttpStatusException) error;
                if (httpStatusException.getStatusCode() == 404) {
                    showCancelled();
                    return;
                }
                message = httpStatusException.getMessage();
            } else {
                message = getString(R.string.Your_request_could_not_be_completed_);
            }
            toastOnUiThread(message);
            return;
        }
        try {
            JSONObject object = result.getResult();
            if (object == null) {
                return;
            }
            // Success needs the id at objectId.idSnapshot to equal the guest's ticket id. A
            // response id of 1234 with ticket 1234 opens Cancelled, while a different id or a
            // missing key ends in the generic toast.
            if (DataUtils.INSTANCE.getNestedJson(object, "objectId.idSnapshot").getLong("id") == getApp().getGuest().getTicketId()) {
                showCancelled();
                return;
            }
        } catch (JSONException e) {
            if (Log.isLoggable("CheckInConfirmation", Log.WARN)) {
                Log.w("CheckInConfirmation", e);
            }
        }
        toastOnUiThread(getString(R.string.Your_request_could_not_be_completed_));
    }

    /**
     * Called by the poller with each result. When applyGuestStatus reports a JSONException, the
     * poller's runnable runs on the UI thread. Either way the wait text is refreshed and the
     * poller is rescheduled with -1, which its computeDelay turns into a time-based delay.
     */
    protected final void handleRequestResult(JSONObject object, long args, Runnable runnable) {
        JSONException error = getApp().applyGuestStatus(object);
        if (error != null) {
            if (Log.isLoggable("CheckInConfirmation", Log.WARN)) {
                Log.w("CheckInConfirmation", error);
            }
            runOnUiThread(runnable);
        }
        runOnUiThread(() -> refreshWaitTime(this));
        this.requestCallback.scheduleIfNotScheduled(-1L);
    }

    @Override
    public void goNext(View view) {
        // The title bar's next button opens StoreInfo.
        showStoreInfo();
    }

    /**
     * The review prompt is never offered in cancel mode.
     */
    public final void onButton1(View view) {
        // Besides cancel mode being off, the review prompt needs the app to report that a review
        // is due.
        setResult(RESULT_OK);
        finish();
        if (!this.cancelMode && getApp().isReviewDue()) {
            startActivity(new Intent(getApplicationContext(), ReviewPrompt.class));
        }
    }

    /**
     * The cancel button stays disabled while the confirmation is open. Yes leads to cancelCheckIn,
     * and No or dismissing re-enables the button. The message comes from the appointment or plain
     * cancel template, and falls back to an empty spanned when the template is missing or gives
     * null.
     */
    public final void onButton2(View view) {
        Button button = this.cancelButton;
        if (button != null) {
            button.setEnabled(false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Spanned spanned = null;
        Store store = getBrandingId();
        if (store != null && store.isAppointmentBased()) {
            MessageTemplate cancelApptTemplate = getBrandingStore().getCancelApptTemplate();
            if (cancelApptTemplate != null) {
                spanned = cancelApptTemplate.toSpanned(getBrandingId());
            }
            if (spanned == null) {
                spanned = Html.fromHtml("", 0);
            }
        } else {
            MessageTemplate cancelTemplate = getBrandingStore().getCancelTemplate();
            if (cancelTemplate != null) {
                spanned = cancelTemplate.toSpanned(getBrandingId());
            }
            if (spanned == null) {
                spanned = Html.fromHtml("", 0);
            }
        }
        builder.setTitle(R.string.Cancel_Check_In);
        builder.setMessage(spanned);
        builder.setNegativeButton(R.string.No, this.noListener);
        builder.setPositiveButton(R.string.Yes, this.yesListener);
        builder.setOnCancelListener(this.cancelListener);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.checkinconfirmation);
        // Created first, because both cancelling and polling go through this client.
        this.checkInService = getApp().createServerClient();
        setViewTextResource(R.id.button1, R.string.donebtn_text);
        this.cancelButton = (Button) findViewById(R.id.button2);
        Button button = this.cancelButton;
        if (button != null) {
            button.setText(R.string.cancelbtn_text);
        }
        TextView textView = (TextView) findViewById(R.id.confirmation_template);
        this.cancelMode = getIntent().getBooleanExtra("CancelMode", false);
        getTitleBackButton().setVisibility(View.GONE);
        getTitleNextButton().setVisibility(View.VISIBLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        Store store = getBrandingId();
        boolean appointmentBased = store != null && store.isAppointmentBased();
        BrandingConfig2 brandingStore = getBrandingStore();
        // Appointment stores get the appointment variant of the checked-in template.
        MessageTemplate checkedInApptTemplate = appointmentBased ? brandingStore.getCheckedInApptTemplate() : brandingStore.getCheckedInTemplate();
        textView.setText(checkedInApptTemplate == null ? null : checkedInApptTemplate.toSpanned(getBrandingId()));
        // Outside cancel mode the guest has no cancel control on this screen.
        if (!this.cancelMode) {
            if (this.cancelButton != null) {
                this.cancelButton.setVisibility(View.GONE);
            }
        }
        // Shows the first wait text and starts the 30-second refresh.
        updateWaitTime();
        String nciTitle = getBrandingStore().getNciTitle();
        if (nciTitle != null) {
            setTitle(nciTitle);
        }
    }

    @Override
    protected void onPause() {
        // Polling stops while the screen is not in front; onResume schedules it again.
        this.requestCallback.cancel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BrandingConfig branding = getBrandingStore().resolver;
        // Same accent fallback as Cancelled: blue unless branding sets accentColor.
        int color = Color.BLUE;
        if (branding != null) {
            Integer accentColor = branding.accentColor;
            if (accentColor != null) {
                color = accentColor;
            }
        }
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        Button button = this.cancelButton;
        if (button != null) {
            button.setTextColor(DataUtils.toColorStateList(color));
        }
        Drawable background;
        if (this.cancelButton == null) {
            background = null;
        } else {
            background = this.cancelButton.getBackground();
        }
        if (background != null) {
            background.setColorFilter(porterDuffColorFilter);
        }
        Button doneButton = (Button) findViewById(R.id.button1);
        doneButton.getBackground().setColorFilter(porterDuffColorFilter);
        ((TextView) findViewById(R.id.wait_estwaitmin)).setTextColor(color);
        ((TextView) findViewById(R.id.confirmation_title)).setTextColor(color);
        BrandingConfig2 brandingStore = getBrandingStore();
        // Button labels are passed through branding on every resume, so the current branding rules
        // apply.
        doneButton.setText(brandingStore.resolveString(doneButton.getText().toString()));
        if (this.cancelButton != null) {
            this.cancelButton.setText(getBrandingStore().resolveString(String.valueOf(this.cancelButton.getText())));
        }
        TextView textView = (TextView) findViewById(R.id.wait_estwaittime);
        BrandingConfig2 waitLabelBranding = getBrandingStore();
        Store store = getBrandingId();
        // The label depends on whether the store is appointment based, with a colon appended before
        // resolving.
        textView.setText(waitLabelBranding.resolveString(getString((store != null && store.isAppointmentBased()) ? R.string.Appointment_time : R.string.Estimated_wait_time) + ":"));
        // Restarts polling (stopped in onPause), then refreshes the text at once.
        this.requestCallback.scheduleIfNotScheduled(-1L);
        updateWaitTime();
    }

    /**
     * Held as fields so that onButton2's dialog and cancelCheckIn's progress dialog share the same
     * listener instances.
     */
    private final DialogInterface.OnClickListener yesListener = (dialog, which) -> onYesClicked(this, dialog, which);

    private final DialogInterface.OnClickListener noListener = (dialog, which) -> onNoClicked(this, dialog, which);

    private final DialogInterface.OnCancelListener cancelListener = dialog -> onDialogCancelled(this, dialog);
}
