/*
 * Lets the user turn a per-store reminder on or off and pick how many minutes ahead it fires,
 * keeping it in step with a server. The local copy, saved under the store id, decides the path:
 * with none, the screen starts at 15 minutes and the first switch-on creates the reminder on the
 * server; with one, the controls hide behind a progress bar while the server copy is fetched and
 * applied. Every later change to the switch or spinner goes through refreshControls, which updates
 * or creates the server entry, and each server reply is saved locally by storeReminder. The
 * loading flag makes the change listeners ignore events while values are being set from a fetch.
 */
package com.talratia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.library.android.common.data.AsyncResult;
import com.library.android.common.data.ResultConsumer;

import com.talratia.model.BrandingConfig;
import com.talratia.model.Store;
import com.talratia.services.ServerClient;
import com.talratia.valleymedlabs.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemindersActivity extends BrandedActivity {
    // Bit 0 follows the reminder switch.
    private int alertMask = 2;
    /**
     * Set from spinner position i as (i + 1) * 5 minutes, or from a server reply; the default 15
     * matches position 2.
     */
    private int alertThresholdMinutes = 15;
    /**
     * Filled in onCreate with the Android ID and the package name, and sent only when a new
     * reminder is created.
     */
    private String deviceToken = "";
    private String bundleId = "";
    private String[] waitOptions = new String[0];
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * True from the start of a fetch in onCreate until showControls runs; while true, the switch
     * and spinner listeners return without changing anything.
     */
    private boolean loading;
    private ServerClient serverClient;
    private SwitchCompat reminderSwitch;
    private Spinner waitSpinner;
    private TextView waitSpinnerText;
    private ProgressBar progressBar;

    private static final void onReminderFetched(RemindersActivity activity, AsyncResult result) {
        if (result != null) {
            activity.applyReminder(result);
        }
    }

    /**
     * Each character comes from index (int) (61 * Math.random()), which lies in 0..60 and so
     * covers the 61-character alphabet; used for new reminder names.
     */
    private final String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        int count = 0;
        while (count < length) {
            count++;
            sb.append("abcdefghijklmnopqrstuvxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt((int) (61 * Math.random())));
        }
        String strVal = sb.toString();
        return strVal;
    }

    /**
     * Reminders are stored per store, keyed by the decimal string of getId(), or "0"
     * when there is no store. Returns null when there is no entry. Otherwise the stored value's
     * string form is parsed back into a map.
     */
    private final Map<String, Object> loadLocalReminder() {
        Map<String, Object> reminders = getApp().loadGuestFormValues("Reminders");
        Store store = getBrandingId();
        Object reminder = reminders.get(String.valueOf(store == null ? 0L : store.getId()));
        if (reminder == null)
            return null;
        return getApp().parseMapOrDefault(reminder.toString(), null);
    }

    private static final void onSwitchChanged(RemindersActivity activity, CompoundButton button, boolean isChecked) {
        if (activity.loading)
            return;
        // Adding or taking away 1 flips bit 0 while it matches the switch's last state; from the
        // default mask 2, switching on gives 3 and switching off gives 2 again.
        activity.alertMask += isChecked ? 1 : -1;
        Spinner spinner = activity.waitSpinner;
        if (spinner != null)
            spinner.setEnabled(isChecked);
        activity.refreshControls();
    }

    /**
     * Reads each expected field only so that a missing one is logged; nothing is returned or
     * stored, and callers carry on with their own reads either way.
     */
    private final void validateReminder(JSONObject result) {
        try {
            result.getJSONObject("objectId").getJSONObject("idSnapshot").getInt("id");
            result.getString("name");
            result.getInt("alertMask");
            result.getInt("alertThresholdMinutes");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With a saved reminder every change is sent to the server; without one, a reminder is created
     * only when alertMask exceeds 2, e.g. 3 after switching on from the default, so a spinner
     * change with the switch off sends nothing.
     */
    private final void refreshControls() {
        Map<String, Object> m = loadLocalReminder();
        if (m == null) {
            if (alertMask > 2) createReminder();
        } else {
            updateRemoteReminder(m);
        }
    }

    private final void applyReminder(AsyncResult<JSONObject, Long> result) {
        JSONObject remote = result.getResult();
        if (remote == null) return;
        validateReminder(remote);
        // The fields are set here, while the views are touched only inside the runOnUiThread call;
        // if either read fails, the exception is logged and updateControls is not posted.
        try {
            alertMask = remote.getInt("alertMask");
            alertThresholdMinutes = remote.getInt("alertThresholdMinutes");
            RemindersActivity activity = this;
            runOnUiThread(() -> updateControls(activity));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private static final void updateControls(RemindersActivity activity) {
        // Inverse of the spinner mapping: 15 minutes gives 15 / 5 - 1 = 2, the "15 min" entry;
        // integer division drops any remainder.
        int threshold = activity.alertThresholdMinutes / 5 - 1;
        Spinner spinner = activity.waitSpinner;
        if (spinner != null)
            spinner.setSelection(threshold, false);
        // The switch and spinner change only when bit 0 is set; otherwise both keep the state
        // onCreate gave them.
        if ((activity.alertMask & 1) != 0) {
            SwitchCompat switchCompat = activity.reminderSwitch;
            if (switchCompat != null)
                switchCompat.setChecked(true);
            if (activity.reminderSwitch != null)
                activity.reminderSwitch.jumpDrawablesToCurrentState();
            if (activity.waitSpinner != null)
                activity.waitSpinner.setEnabled(true);
        }
        // showControls, which clears loading, runs in a later message on this thread, so the
        // switch listener that setChecked triggers at once still sees loading true and sends
        // nothing.
        new Handler().postDelayed(() -> showControls(activity), 0);
    }

    private static final void showControls(RemindersActivity activity) {
        activity.loading = false;
        // The progress bar keeps its space, while the three controls become visible.
        if (activity.progressBar != null)
            activity.progressBar.setVisibility(View.INVISIBLE);
        CompoundButton compoundButton = activity.reminderSwitch;
        if (compoundButton != null)
            compoundButton.setVisibility(View.VISIBLE);
        Spinner spinner = activity.waitSpinner;
        if (spinner != null)
            spinner.setVisibility(View.VISIBLE);
        TextView textView = activity.waitSpinnerText;
        if (textView != null)
            textView.setVisibility(View.VISIBLE);
    }

    /**
     * Flattens the server reply into id, name, alertMask and alertThresholdMinutes and saves it
     * under the store id key that loadLocalReminder reads, so later changes take the update path
     * instead of creating again.
     */
    private final void storeReminder(AsyncResult<JSONObject, Long> result) {
        JSONObject remote = result.getResult();
        if (remote == null) return;
        validateReminder(remote);
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("id", remote.getJSONObject("objectId").getJSONObject("idSnapshot").getInt("id"));
            String str = remote.getString("name");
            data.put("name", str);
            data.put("alertMask", remote.getInt("alertMask"));
            data.put("alertThresholdMinutes", remote.getInt("alertThresholdMinutes"));
            Map<String, Object> map = new HashMap<>();
            Store store = getBrandingId();
            map.put(String.valueOf(store == null ? 0L : store.getId()), data);
            getApp().saveReminders(map);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private final void openStoreInfo(View v) {
        startActivity(new Intent(this, StoreInfo.class));
    }

    /**
     * Sends the saved name with the current mask and threshold; the id is parsed from its string
     * form, so a stored Integer 42 becomes 42L.
     */
    private final void updateRemoteReminder(Map<String, ?> local) {
        JSONObject data = new JSONObject();
        String name = (String) local.get("name");
        try {
            data.put("namePlain", name);
            data.put("alertMask", alertMask);
            data.put("alertThresholdMinutes", alertThresholdMinutes);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        long id = Long.parseLong(String.valueOf(local.get("id")));
        RemindersActivity activity = this;
        ResultConsumer callback = result -> onReminderUpdated(activity, result);
        serverClient.postCustomerAlertEntity(id, data, callback);
    }

    private static final void onReminderUpdated(RemindersActivity activity, AsyncResult result) {
        if (result != null) activity.storeReminder(result);
    }

    private final void createReminder() {
        JSONObject data = new JSONObject();
        try {
            JSONObject idSnapshot = new JSONObject();
            Store store = getBrandingId();
            // The store reference nests as store.objectId.idSnapshot.id, with entityName "Store".
            // The id is getId(), or 0 when there is no store.
            idSnapshot.put("id", store == null ? 0L : store.getId());
            JSONObject obj = new JSONObject();
            obj.put("entityName", "Store");
            obj.put("idSnapshot", idSnapshot);
            JSONObject storeRef = new JSONObject();
            storeRef.put("objectId", obj);
            // The name is "Reminder " plus 10 random characters; the device fields carry the
            // Android ID and package name from onCreate under the iosDeviceToken and iosBundleId
            // keys.
            data.put("namePlain", "Reminder " + randomString(10));
            data.put("iosDeviceToken", deviceToken);
            data.put("iosBundleId", bundleId);
            data.put("alertMask", alertMask);
            data.put("alertThresholdMinutes", alertThresholdMinutes);
            data.put("store", storeRef);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        RemindersActivity activity = this;
        ResultConsumer callback = result -> onReminderCreated(activity, result);
        serverClient.postAlert(data, callback);
    }

    private static final void onReminderCreated(RemindersActivity activity, AsyncResult result) {
        if (result != null) activity.storeReminder(result);
    }

    /**
     * Fetches the server copy by the saved id, sending only the saved name; the reply goes through
     * onReminderFetched to applyReminder.
     */
    private final void loadReminder(Map<String, ?> local) {
        JSONObject params = new JSONObject();
        String name = (String) local.get("name");
        try {
            params.put("namePlain", name);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        long id = Long.parseLong(String.valueOf(local.get("id")));
        RemindersActivity activity = this;
        ResultConsumer callback = result -> onReminderFetched(activity, result);
        serverClient.postCustomerAlert(id, params, callback);
    }

    public final boolean isLoading() {
        return loading;
    }

    public final void setAlertThresholdMinutes(int alertThresholdMinutes) {
        this.alertThresholdMinutes = alertThresholdMinutes;
    }

    /**
     * Opens StoreInfo without finishing, so this screen stays on the back stack.
     */
    @Override
    public void goNext(View v) {
        openStoreInfo(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminders);
        getTitleNextButton().setVisibility(View.VISIBLE);
        TextView titleView = (TextView) findViewById(R.id.reminders_title);
        Store store = getBrandingId();
        titleView.setText(store == null ? null : store.getName());
        BrandingConfig it = getBrandingStore().resolver;
        Integer num = -16776961;
        if (it != null) {
            Integer accentColor = it.accentColor;
            if (accentColor != null) {
                num = accentColor;
            }
        }
        int accent = num.intValue();
        titleView.setTextColor(accent);
        // The Android ID serves as the device token sent with new reminders.
        String string = Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id");
        deviceToken = string;
        String packageName = getApplicationContext().getPackageName();
        bundleId = packageName;
        serverClient = getApp().createServerClient();
        reminderSwitch = (SwitchCompat) findViewById(R.id.reminders_switch);
        waitSpinner = (Spinner) findViewById(R.id.wait_spinner);
        waitSpinnerText = (TextView) findViewById(R.id.wait_spinner_text);
        progressBar = (ProgressBar) findViewById(R.id.fetchingIndicator);
        // Six entries where position i shows (i + 1) * 5 minutes, covering 5 to 30.
        waitOptions = new String[]{"5 min", "10 min", "15 min", "20 min", "25 min", "30 min"};
        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, waitOptions);
        Spinner spinner = waitSpinner;
        if (spinner != null) {
            // The spinner starts disabled and is enabled when the switch turns on or a fetched
            // mask has bit 0 set.
            spinner.setEnabled(false);
        }
        if (waitSpinner != null) {
            waitSpinner.setAdapter(spinnerAdapter);
        }
        SwitchCompat switchCompat = reminderSwitch;
        if (switchCompat != null) {
            RemindersActivity activity = this;
            switchCompat.setOnCheckedChangeListener((button, isChecked) -> onSwitchChanged(activity, button, isChecked));
        }
        if (waitSpinner != null) {
            waitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                    if (isLoading())
                        return;
                    // Position 3 gives (3 + 1) * 5 = 20 minutes; refreshControls then decides
                    // whether to update or create the server entry.
                    setAlertThresholdMinutes((position + 1) * 5);
                    refreshReminder(RemindersActivity.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        Map<String, Object> reminderLocal = loadLocalReminder();
        if (reminderLocal == null) {
            if (waitSpinner != null) {
                // Without a saved reminder the spinner shows position 2, the "15 min" entry that
                // matches the default alertThresholdMinutes.
                waitSpinner.setSelection(2, false);
            }
        } else {
            // Until the fetched reminder is applied, loading stays true and the controls stay
            // hidden behind the progress bar.
            loading = true;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (reminderSwitch != null) {
                reminderSwitch.setVisibility(View.GONE);
            }
            if (waitSpinner != null) {
                waitSpinner.setVisibility(View.GONE);
            }
            TextView textView = waitSpinnerText;
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            loadReminder(reminderLocal);
        }
    }

    /**
     * Static entry point for the spinner listener's anonymous class; it runs refreshControls on
     * the given activity.
     */
    public static final void refreshReminder(RemindersActivity activity) {
        activity.refreshControls();
    }
}
