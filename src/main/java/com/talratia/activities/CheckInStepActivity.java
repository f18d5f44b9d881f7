/*
 * Base screen for one step of a multi-step store check-in: subclasses supply the step number,
 * title and readiness check, and this class draws the store name, step label, wait or appointment
 * text and check-in button, then sends the check-in. While resumed, four retry tasks poll the
 * server for products, employees, per-employee waits and store wait info. Their results are parsed
 * off the UI thread, copied into the current Store on the UI thread, and the task is rescheduled.
 * A check-in runs checkMeIn, proceedCheckIn, an optional background-location disclosure,
 * startCheckIn, processCheckInResult and openConfirmation. setContentView must be given a layout
 * with the bound view ids, and onCreate creates the ServerClient that the tasks and requests use.
 */
package com.talratia.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.library.android.common.data.AsyncResult;
import com.library.android.common.data.ChangeListener;

import com.talratia.model.BrandingConfig;
import com.talratia.model.Customer;
import com.talratia.model.DataUtils;
import com.talratia.model.Product;
import com.talratia.model.Store;
import com.talratia.services.HttpStatusException;
import com.talratia.services.ServerClient;
import com.talratia.valleymedlabs.R;
import com.talratia.views.BackgroundLocationDisclosureDialog;
import com.mellania.android.shared.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kotlin.text.StringsKt;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckInStepActivity extends BrandedActivity {
    /**
     * Request code sent with the background-location permission request;
     * onRequestPermissionsResult continues the check-in for any request code.
     */
    private static int PERMISSION_REQUEST_CODE = 3;
    /**
     * Set in onCreate; the polling tasks reach it through getServerApi and are started in
     * onResume, after it exists.
     */
    private ServerClient serverApi;
    /**
     * Holds whichever blocking dialog is open for the appointment-times or check-in request; each
     * new request replaces it.
     */
    private ProgressDialog progressDialog;

    private TextView storeNameView;
    private TextView stepLabelView;
    private TextView waitEstimateView;
    private TextView waitMinutesView;

    private Button checkInButton;

    /**
     * Polling interval the retry tasks' computeDelay methods work from, taken from the shared
     * default timeout.
     */
    public static final long getBaseDelay() {
        return BaseActivity.getDefaultTimeout();
    }

    /**
     * Static accessor so the separate retry-task classes in this package can send requests through
     * the private client.
     */
    public static final ServerClient getServerApi(final CheckInStepActivity activity) {
        return activity.serverApi;
    }

    protected abstract int getCurrentStep();

    protected abstract String getStepTitle();

    protected abstract String getLogTag();

    /**
     * checkMeIn asks with showToast true when the user taps; canCheckIn asks with false to decide
     * whether the button is enabled.
     */
    protected abstract boolean isReadyToCheckIn(boolean showToast);

    private void openStoreInfo(final View v) {
        startActivity(new Intent(this, StoreInfo.class));
    }

    /*
     * Shows the appointment time, or the closed / not available text when there is none.
     */
    protected final void showAppointmentDate(Date date) {
        final Store store = getBrandingId();

        final String time;
        if (date != null) {
            time = DataUtils.formatTime(date);
        } else {
            // a current wait of -2 marks a closed store
            time = getString(store != null && store.getCurrentWait() == -2 ?
                    R.string.Closed :
                    R.string.Not_Available);
        }

        if (waitMinutesView != null) {
            // The text goes through the branding resolver before display; nothing is shown when
            // the layout lacks the wait view.
            waitMinutesView.setText(getBrandingStore().resolveString(time));
        }
    }
    
    /**
     * Chooses the display by store kind: appointment stores show the next appointment date and
     * others the store-wide wait, while a missing store leaves the view unchanged. Runs as the
     * hours listener and on resume.
     */
    protected void refreshWaitDisplay() {
        final Store store = getBrandingId();

        if (store != null && store.isAppointmentBased()) {
            showAppointmentDate(store.getDate());
        } else if (store != null) {
            showWaitMinutes(store.getCurrentWait());
        }
    }

    protected final void showWaitMinutes(final int waitTime) {
        String time;
        // -2 marks a closed store, negative values an unknown wait
        if (waitTime == -2) {
            time = getString(R.string.Closed);
        } else if (waitTime >= 0) {
            // Capped for display as the store's own wait text is, e.g. "60+".
            final Store store = getBrandingId();
            // Without a store the limit equals the wait, so no cap applies. Example: a wait of 75
            // with a limit of 60 gives "60+" plus the Min text, and a wait of 45 gives "45" plus
            // Min.
            final int limit = store != null ? store.getMaxWaitLimit() : waitTime;
            time = (waitTime > limit ? limit + "+" : String.valueOf(waitTime)) + ' ' + getString(R.string.Min);
        } else {
            time = getString(R.string.Not_Available);
        }

        if (waitMinutesView != null) {
            waitMinutesView.setText(getBrandingStore().resolveString(time));
        }
    }

    /**
     * Makes the same choice as refreshWaitDisplay, but walk-in stores show the given employee's
     * own wait; employee must be non-null in that case because its id is read.
     */
    protected final void showEmployeeWait(final Customer employee) {
        final Store store = getBrandingId();

        if (store != null && store.isAppointmentBased()) {
            showAppointmentDate(store.getDate());
        } else if (store != null) {
            showWaitMinutes(store.getWaitTime(employee.getId()));
        }
    }

    protected void refreshUi() {
        updateCheckInButton();
        updateCheckInButtonText();
    }

    /**
     * Geofence state is cleared before each attempt. The disclosure dialog appears only when the
     * app says background location should be requested for this store's walk-in setting, and the
     * check-in then continues from didTapProminentDisclosureIndicator.
     */
    protected void proceedCheckIn() {
        final Store store = getBrandingId();

        getApp().clearGeofenceState();
        if (store != null && getApp().shouldRequestBackgroundLocation(this, store.isWalkInEnabled())) {
            showProminentDisclosure();
        } else {
            startCheckIn();
        }
    }

    /**
     * A null employee or a missing store is sent as id 0; the callback ignores a null result.
     */
    protected final void fetchAppointmentTimes(final Long employee, final List<Long> products) {
        progressDialog = ProgressDialog.show(this,
                getString(R.string.Please_Wait),
                getString(R.string.Fetching_appointment_times)
        );

        final Store store = getBrandingId();
        final HttpPost getTimes = serverApi.getAvailableTimes(
                store == null ? 0L : store.getId(),
                employee != null ? employee : 0L,
                products,
                result -> {
                    if (result != null) {
                        processAppointmentTimes(result);
                    }
                }
        );

        if (progressDialog != null) {
            // Cancelling the dialog aborts the HTTP request and recomputes the button state,
            // undoing the disable below.
            progressDialog.setOnCancelListener(dlg -> {
                getTimes.abort();

                refreshUi();
            });
        }

        if (checkInButton != null) {
            // The button stays disabled while the request is pending; refreshUi, run on cancel or
            // after the result, restores it.
            checkInButton.setEnabled(false);
        }
    }

    protected void updateCheckInButton() {
        if (checkInButton != null) {
            // Enabled only when the base class allows controls and the subclass reports it is
            // ready, without toasts.
            checkInButton.setEnabled(isControlsEnabled() && canCheckIn());
        }
    }

    protected final void updateCheckInButtonText() {
        // Picks the label by position: Continue before the last step, Check_In for a one-step
        // flow, and Finish for the last of several steps. Example: step 2 of 3 gives Continue and
        // step 3 of 3 gives Finish. A branding string, when set, replaces the resource text.
        final int step = getCurrentStep();
        final int count = getStepCount();

        final String appTitle;
        final int defaultResId;
        if (step < count) {
            appTitle = getBrandingStore().getCheckinContinue();
            defaultResId = R.string.Continue_Check_In;
        } else if (count == 1) {
            appTitle = getBrandingStore().getCheckin();
            defaultResId = R.string.Check_In;
        } else {
            appTitle = getBrandingStore().getCheckinFinish();
            defaultResId = R.string.Finish_Check_In;
        }

        String title = stringOrResource(appTitle, defaultResId);

        if (checkInButton != null) {
            checkInButton.setText(getBrandingStore().resolveString(title));
        }
    }

    protected void updateStepLabel() {
        final int step = getCurrentStep();
        final int count = getStepCount();

        // A one-step flow shows only the title; otherwise the step_d_of_d string, formatted with
        // step and count, is put in front of it.
        final String counted = step == count && step == 1
            ? getStepTitle()
            : getString(R.string.step_d_of_d, step, count) + " - " + getStepTitle();

        if (stepLabelView != null) {
            stepLabelView.setText(counted);
        }
    }

    protected final Button getCheckInButton() {
        return checkInButton;
    }

    protected final TextView getStepLabel() {
        return stepLabelView;
    }

    protected final boolean canCheckIn() {
        return isReadyToCheckIn(false);
    }

    /**
     * Counts the steps this store needs: one base step, two more when an employee is chosen,
     * otherwise one more when there are several products, plus one for appointment stores.
     * Example: choose-employee and appointment-based gives 1+2+1 = 4, and a walk-in store with two
     * products gives 2.
     */
    protected final int getStepCount() {
        int stepCount = 1;
        final Store store = getBrandingId();

        if (store != null) {
            if (store.isChooseEmployee()) {
                stepCount += 2;
            } else if (store.getProducts().size() > 1) {
                stepCount++;
            }

            if (store.isAppointmentBased()) {
                stepCount++;
            }
        }

        return stepCount;
    }

    /**
     * Click handler: hides the keyboard, then lets the subclass stop the flow with a toast before
     * the check-in starts.
     */
    public void checkMeIn(final View v) {
        dismissKeyboard(v);

        if (isReadyToCheckIn(true)) {
            proceedCheckIn();
        }
    }

    protected final void processAppointmentTimes(final AsyncResult<JSONArray, Object> result) {
        // The progress dialog is dismissed first in every outcome; the rest may run off the UI
        // thread, so UI work is posted.
        dismissProgressOnUi();

        if (!result.isFailed()) {
            // A null array counts as empty, which leads to the No_appointments_available toast.
            final JSONArray timesArray = result.getResult() != null ? result.getResult() : new JSONArray();
            final ArrayList<String> timesList = new ArrayList<>(timesArray.length());

            try {
                for (int i=0,len=timesArray.length(); i<len; i++) {
                    timesList.add(timesArray.getString(i));
                }

                runOnUiThread(() -> showAppointmentTimes(timesList));
                // Returning here skips the generic failure toast below; a JSONException falls
                // through to it instead.
                return;
            } catch (final JSONException e) {
                if (Log.isLoggable(getLogTag(), Log.WARN)) {
                    Log.w(getLogTag(), e);
                }
            }
        } else {
            final Throwable e = result.getError();

            BaseActivity.Companion.logAsyncException(e, result.getCallingStack(), result.getContext());

            // Server status errors show their own message; every other failure reaches the generic
            // toast.
            if (e instanceof HttpStatusException) {
                toastOnUiThread(((HttpStatusException)e).getMessage());
                runOnUiThread(finishRefreshAction);
                return;
            }
        }

        toastOnUiThread(getString(R.string.Your_request_could_not_be_completed_));
        // finishRefreshAction recomputes the button state after the failure.
        runOnUiThread(finishRefreshAction);
    }

    protected final void showAppointmentTimes(final ArrayList<String> times) {
        // An empty list only shows a toast; otherwise SelectAppointment opens with request code 1,
        // so its RESULT_OK finishes this step through onActivityResult.
        if (times.isEmpty()) {
            toastOnUiThread(getString(R.string.No_appointments_available));
        } else {
            final Intent selectAppointmentTimeIntent = new Intent(this, SelectAppointment.class);
            selectAppointmentTimeIntent.putStringArrayListExtra("rawAppointmentTimes", times);
            startActivityForResult(selectAppointmentTimeIntent, 1);
        }

        refreshUi();
    }

    protected final void openConfirmation(final long storeId,
                                          final long checkInId,
                                          final int estimatedWaitMinutes,
                                          final Date appointmentDate,
                                          final String requestedEmployee) {
        // Records the check-in on the guest first, so saveGuestState below includes it.
        getApp().getGuest().update(storeId,
                                          checkInId,
                                          estimatedWaitMinutes,
                                          appointmentDate,
                                          requestedEmployee);

        final Store store = getBrandingId();
        //Geofence
        if (store != null && store.getId() == storeId) {
            // A geofence is added only when the check-in was for the store on screen; storeId
            // comes from the request context in processCheckInResult.
            getApp().setGuestStoreLatLng(store.getLocation());
            getApp().maybeAddGeofence(serverApi, getBrandingId());
        }

        //Record the selected address, if any
        String address = getApp().getSelectedAddress();

        if (address != null && address.length() > 0) {
            getApp().getGuest().setNote(address);
            getApp().getGuest().setWaitMinutes(System.currentTimeMillis());
        }
        // Saved after the optional note is set, so the note is included.
        getApp().saveGuestState();   
        getApp().setCheckInCountInternal(getApp().getCheckInCount() + 1);

        final Intent openConfirmationScreenIntent = new Intent(this, CheckInConfirmation.class);
        startActivityForResult(openConfirmationScreenIntent, 1);
        // Setting RESULT_OK before finishing lets a previous step that opened this one with
        // request code 1 also finish through onActivityResult, closing the chain of steps.
        setResult(RESULT_OK, openConfirmationScreenIntent); // save activity's result
        finish();
    }

    @Override
    public void goNext(View v) {
        openStoreInfo(v);
    }

    @Override
    public void onPoweredByClick(final View v) {
        final Intent storeIntent = new Intent(this, LicensePreview.class);
        startActivity(storeIntent);
    }

    private void requestBackgroundLocation() {
        ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                PERMISSION_REQUEST_CODE
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The check-in continues whether or not the permission was granted.
        startCheckIn();
    }

    /*
     * Finishes this step once a screen started with request code 1 returns RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Runs off the UI thread from ProductWaitCallback; one malformed entry discards the whole
     * list, and callback is posted instead of anything being applied.
     */
    protected final void parseProducts(
            final JSONArray result, final long storeId, final Runnable callback) {
        try {
            final int len = result.length();
            final List<Product> products = new ArrayList<>(len);

            for (int i = 0; i < len; i++) {
                products.add(Product.Companion.parseProduct(result.getJSONObject(i)));
            }

            runOnUiThread(() -> applyProducts(products, storeId));
        } catch (final JSONException jsonEx) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), jsonEx);
            }

            runOnUiThread(callback);
        }
    }

    protected final void applyProducts(final List<Product> newProducts, final long storeId) {
        final Store store = getBrandingId();

        // Results are applied only when storeId matches the store on screen, so an answer for
        // another store is dropped; the task is rescheduled and the UI refreshed either way.
        if (store != null && storeId == store.getId()) {
            store.setProducts(newProducts);
        }

        // -1 asks computeDelay to work out the next delay from the last update time.
        productWaitCallback.scheduleIfNotScheduled(-1L);

        refreshUi();
    }

    /**
     * Works like parseProducts, but builds a Customer from each entry for applyEmployees.
     */
    protected final void parseEmployees(
            final JSONArray result, final long storeId, final Runnable callback) {
        try {
            final int len = result.length();
            final List<Customer> employees = new ArrayList<>(len);

            for (int i = 0; i < len; i++) {
                employees.add(Customer.FACTORY.fromJson(result.getJSONObject(i)));
            }

            runOnUiThread(() -> applyEmployees(employees, storeId));
        } catch (final JSONException jsonEx) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), jsonEx);
            }

            runOnUiThread(callback);
        }
    }

    protected final void applyEmployees(final List<Customer> newEmployees, final long storeId) {
        final Store store = getBrandingId();

        if (store != null && storeId == store.getId()) {
            store.setEmployees(newEmployees);
        }

        employeeWaitCallback.scheduleIfNotScheduled(-1L);

        refreshUi();
    }

    /**
     * Keys are employee ids as decimal strings and values are wait minutes, so {"17": 12} becomes
     * 17 → 12. A bad key or a non-integer value drops the whole map with only a log entry, and
     * callback is not run.
     */
    protected final void parseEmployeeWaitTimes(
            final JSONObject result, final long storeId, final Runnable callback) {
        try {
            final LongSparseArray<Integer> map = new LongSparseArray<>(result.length());

            for (final Iterator<String> i = result.keys(); i.hasNext(); ) {
                final String keyStr = i.next();
                final int value = result.getInt(keyStr);
                final long key = Long.parseLong(keyStr);

                map.put(key, value);
            }

            runOnUiThread(() -> applyEmployeeWaitTimes(map, storeId));
        } catch (final JSONException | NumberFormatException ex) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), ex);
            }
        }
    }

    protected final void applyEmployeeWaitTimes(final LongSparseArray<Integer> empWaitTimes, final long storeId) {
        final Store store = getBrandingId();

        if (store != null && storeId == store.getId()) {
            store.setEmployeeWaitTimes(empWaitTimes);
        }

        waitTimeCallback.scheduleIfNotScheduled(-1L);

        refreshUi();
    }

    /**
     * Builds a fresh Store copied from the current one, with the polled wait and appointment date,
     * so the live store changes only in applyStoreInfo on the UI thread. "wait" is required, and a
     * missing "appt" is read as an empty string. With no store nothing happens and callback is not
     * run.
     */
    protected final void parseStoreInfo(
            final JSONObject result, final long storeId, final Runnable callback) {
        try {
            final Store store = getBrandingId();

            if (store == null) {
                return;
            }

            final Store updateStore = new Store();
            updateStore.update(store);
            updateStore.setCurrentWait(result.getInt("wait"));
            updateStore.setDate(DataUtils.parseDateTime(result.optString("appt")));

            runOnUiThread(() -> applyStoreInfo(updateStore, storeId));
        } catch (final JSONException jex) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), jex);
            }
        }
    }

    protected final void applyStoreInfo(final Store storeInfo, final long storeId) {
        final Store store = getBrandingId();

        if (store != null && storeId == store.getId()) {
            store.update(storeInfo);
        }

        // Store info polling is rescheduled whether or not the result matched; this method does
        // not refresh the UI.
        storeInfoCallback.scheduleIfNotScheduled(-1L);
    }

    /**
     * Follows the same pattern as fetchAppointmentTimes: a blocking dialog, a PUT whose non-null
     * result goes to processCheckInResult, an abort on cancel, and the button disabled meanwhile.
     * The payload includes whether notifications can be shown.
     */
    protected final void startCheckIn() {
        progressDialog = ProgressDialog.show(this, getString(R.string.Checking_In),
                getString(R.string.Please_wait_for_confirmation));
        final Store store = getBrandingId();
        final HttpPut checkIn = serverApi.putCheckIn(
                store == null ? 0L : store.getId(),
                getApp().buildRequestPayload(NciFirebaseMessagingService.helper.canShowNotifications(this)),
                result -> {
                    if (result != null) {
                        processCheckInResult(result);
                    }
                }
        );

        if (progressDialog != null) {
            progressDialog.setOnCancelListener(dlg -> {
                checkIn.abort();

                refreshUi();
            });
        }

        if (checkInButton != null) {
            checkInButton.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final BrandingConfig config = getBrandingStore().resolver;
        // Uses the branding accent color, or Color.BLUE when the branding or its accent is
        // missing.
        final int color = config != null && config.accentColor != null ? config.accentColor : Color.BLUE;
        final Store store = getBrandingId();

        //apply the branding accent color

        if (storeNameView != null) {
            storeNameView.setTextColor(color);
        }

        if (waitMinutesView != null) {
            waitMinutesView.setTextColor(color);
        }

        // Set the button background color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (checkInButton != null) {
                checkInButton.setBackgroundTintList(DataUtils.toColorStateList(color));
            }
        } else {
            if (checkInButton != null) {
                Drawable button = checkInButton.getBackground();
                if (button != null) {
                    button.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        
        if (waitEstimateView != null) {
            // The heading follows refreshWaitDisplay's choice: appointment stores label an
            // appointment time, and others an estimated wait.
            waitEstimateView.setText(getBrandingStore().resolveString(getString(store != null && store.isAppointmentBased()
                    ? R.string.Appointment_time
                    : R.string.Estimated_wait_time) + ':'));
        }

        if (store != null) {
            // Paired with removeHoursListener in onPause, so the store stops calling back into a
            // paused screen.
            store.addHoursListener(refreshAction);
        }

        // Called once directly so the wait text is correct before the first change arrives.
        refreshAction.onChanged();
        // Products and store info are polled for every store; employee lists only when employees
        // are chosen, and per-employee waits only for such stores that are not appointment-based.
        productWaitCallback.scheduleIfNotScheduled(-1L);
        storeInfoCallback.scheduleIfNotScheduled(-1L);

        if (store != null && store.isChooseEmployee()) {
            employeeWaitCallback.scheduleIfNotScheduled(-1L);
            if (!store.isAppointmentBased()) {
                waitTimeCallback.scheduleIfNotScheduled(-1L);
            }
        }

        if (storeNameView != null) {
            storeNameView.setText(store == null ? null : store.getName());
        }

        updateStepLabel();
    }

    /**
     * Polling tasks bound to this activity; each apply method reschedules its own task, and
     * onPause cancels all four.
     */
    private final RetryTask<JSONObject> storeInfoCallback = new StoreInfoCallback(this);

    private final RetryTask<JSONObject> waitTimeCallback = new WaitTimeCallback(this);

    private final RetryTask<JSONArray> employeeWaitCallback = new EmployeeWaitCallback(this);

    private final RetryTask<JSONArray> productWaitCallback = new ProductWaitCallback(this);

    /**
     * Posted after failed requests so the button state is recomputed.
     */
    private final Runnable finishRefreshAction = () -> {
        refreshUi();
    };

    @Override
    protected void onPause() {
        // Stops all polling while paused; onResume schedules the tasks again.
        productWaitCallback.cancel();
        employeeWaitCallback.cancel();
        waitTimeCallback.cancel();
        storeInfoCallback.cancel();

        final Store store = getBrandingId();

        if (store != null) {
            store.removeHoursListener(refreshAction);
        }

        super.onPause();
    }

    private final ChangeListener refreshAction = () -> {
        refreshWaitDisplay();
    };

    @Override
    public void setControlsEnabled(final boolean enabled) {
        // Re-evaluates the button whenever the base class turns controls on or off.
        super.setControlsEnabled(enabled);

        updateCheckInButton();
    }

    @Override
    public void setContentView(final int layoutId) {
        super.setContentView(layoutId);

        // Views are looked up after the layout is set; an id missing from a subclass layout leaves
        // its field null, and every use checks for that.
        storeNameView = findViewById(R.id.step_storename);
        stepLabelView = findViewById(R.id.step_label);
        waitEstimateView = findViewById(R.id.wait_estwaittime);
        waitMinutesView = findViewById(R.id.wait_estwaitmin);
        checkInButton = findViewById(R.id.checkin_button);

        final String appTitle = getBrandingStore().getNciTitle();
        // A branding title, when present, replaces the activity title.
        if (appTitle != null) {
            setTitle(appTitle);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate and before onResume starts the polling that needs it.
        serverApi = getApp().createServerClient();
    }

    private String stringOrResource(String appString, final int defaultResId) {
        return appString != null ? appString : getString(defaultResId);
    }

    private void dismissProgressDialog() {
        // A showing dialog is dismissed and the field cleared; one that is no longer showing is
        // cancelled and the field kept.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            } else {
                progressDialog.cancel();
            }
        }
    }

    protected final void processCheckInResult(final AsyncResult<JSONObject, Long> result) {
        // Like processAppointmentTimes, this may run off the UI thread, so the dialog and UI steps
        // are posted.
        dismissProgressOnUi();

        String message;

        if (!result.isFailed()) {

            // The request context becomes openConfirmation's store id; null maps to 0.
            final Long requestId = result.getContext();
            final long checkInId;
            final int estimatedWaitMinutes;
            final Date appointmentDate;
            final String empName;

            try {
                final JSONObject check = result.getResult();

                if (check == null) {
                    return;
                }

                // The check-in id sits inside objectId.idSnapshot, and estimatedWaitMinutes is
                // required, so a missing wait goes to the JSONException branch; appointmentTime
                // and requestedEmployee are optional.
                checkInId = DataUtils.INSTANCE.getNestedJson(check, "objectId.idSnapshot").getLong("id");
                estimatedWaitMinutes = check.getInt("estimatedWaitMinutes");
                appointmentDate = DataUtils.parseDateTime(check.optString("appointmentTime"));

                final JSONObject requestedEmployee = check.optJSONObject("requestedEmployee");
                empName = requestedEmployee != null
                        ? Customer.FACTORY.fromJson(requestedEmployee).getFullName()
                        : null;
            } catch (final JSONException jsonEx) {
                if (Log.isLoggable(getLogTag(), Log.WARN)) {
                    Log.w(getLogTag(), jsonEx);
                }

                toastOnUiThread(getString(R.string.Your_request_could_not_be_completed_));
                runOnUiThread(finishRefreshAction);
                return;
            }

            runOnUiThread(() -> openConfirmation(requestId == null ? 0L : requestId, checkInId,
                        estimatedWaitMinutes, appointmentDate, empName));
            return;
        }

        final Throwable error = result.getError();

        BaseActivity.Companion.logAsyncException(error, result.getCallingStack(), result.getContext());

        // Server status errors show their message, or an empty one when it has none; other errors
        // show the generic text.
        if (error instanceof HttpStatusException) {
            message = ((HttpStatusException) error).getMessage();
            if (message == null) {
                message = "";
            }
            StringsKt.contains(message, "(4)", false);
        } else {
            message = getString(R.string.Your_request_could_not_be_completed_);
        }

        toastOnUiThread(message);
        runOnUiThread(finishRefreshAction);
    }

    /**
     * Called by the disclosure dialog, through ProminentDisclosureHandler, with the user's choice.
     */
    public final void didTapProminentDisclosureIndicator(final boolean accepted) {
        if (accepted) {
            // The check-in goes on from the permission result.
            requestBackgroundLocation();
        } else {
            // A refusal is remembered, so the disclosure is not shown again, and the check-in goes
            // on without background location.
            getApp().getGuest().setLocked(true);
            getApp().saveGuestState();
            startCheckIn();
        }
    }

    private void showProminentDisclosure() {

       BackgroundLocationDisclosureDialog bg =
               new BackgroundLocationDisclosureDialog(this, new ProminentDisclosureHandler(this));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The dialog fills 95% of each screen dimension; for example, 1080x2340 pixels gives
        // 1026x2223.
        int width = (int) (dm.widthPixels * 0.95); // Set width
        int height = (int) (dm.heightPixels * 0.95); // Set height
        // Sized after show(); the transparent window background leaves only the dialog's own
        // layout visible.
        bg.show();
        Window window = bg.getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
        Window backgroundWindow = bg.getWindow();
        if (backgroundWindow != null) {
            backgroundWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    /**
     * Posts the dismissal so callbacks on other threads can call it.
     */
    protected final void dismissProgressOnUi() {
        runOnUiThread(this::dismissProgressDialog);
    }

}
