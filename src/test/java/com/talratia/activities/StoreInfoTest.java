/*
 * Checks the StoreInfo details screen and the reminders screen it leads to, using stores fetched
 * from a stub server the way the locator fetches them. storeFromServer asks the app's client for
 * nearby stores, parses the reply with StoreParser and picks one by id. openStoreInfo puts that
 * store on the app and builds StoreInfo, which reads it from there. The tests read labels, hours,
 * messages and visibility, tap buttons and check the started intents; the reminder test also
 * follows each change to both the stub server's record and the copy stored in the app's prefs.
 */
package com.talratia.activities;

import static com.talratia.AppRun.app;
import static com.talratia.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.model.LatLng;
import com.library.android.common.data.AsyncResult;
import com.talratia.AppRun;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.valleymedlabs.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubserver.StubServer;

/** Job 4 (store details) and job 11 (reminders, reached from the details' title-bar Next). */
@RunWith(RobolectricTestRunner.class)
public class StoreInfoTest {
    /**
     * Started before and stopped after every test, so each test has its own server.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.startServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The store as the locator gets it: `/store/public` through the app's client, parsed by StoreParser. */
    static Store storeFromServer(long id) throws Exception {
        // A one-element array lets the callback lambda store the reply, since a lambda can only
        // capture effectively final locals.
        AsyncResult<JSONArray, Object>[] reply = new AsyncResult[1];
        // The category from the branding config is passed, as the locator passes it.
        app().createServerClient().getNearbyStores(new LatLng(45.51, -73.57), 0, app().getConfig().getCategory(), null,
                r -> reply[0] = r, null);
        waitFor("stores", () -> reply[0] != null);
        // Only a store with the exact id is returned; if none matches, the AssertionError below
        // fails the test instead of returning null.
        for (Store store : new StoreParser().parseStores(reply[0].getResult())) {
            if (store.getId() == id) return store;
        }
        throw new AssertionError("no store " + id);
    }

    private static StoreInfo openStoreInfo(long id) throws Exception {
        // StoreInfo reads the current store from the app, not from its intent, so the store must
        // be set before the activity is built.
        app().setStore(storeFromServer(id));
        return Robolectric.buildActivity(StoreInfo.class,
                new Intent(app(), StoreInfo.class).putExtra("BackButtonTextKey", "Map")).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAWeekOfHoursAndOpensDirectionsAndTheDialer() throws Exception {
        StoreInfo info = openStoreInfo(102);
        assertEquals("Lakeview Labs", text(info, R.id.CustomTitleText));
        assertEquals("Map", text(info, R.id.CustomTitleBack));
        assertEquals("Plateau", text(info, R.id.info_storename));
        // The distance depends on where the device is, so only its shape is matched: kilometres
        // with one decimal in parentheses, then street, then city, province and postal code, each
        // on its own line.
        assertTrue(text(info, R.id.info_address), text(info, R.id.info_address).matches("(?s)\\(\\d+\\.\\d km\\)\n4400 Park Avenue\nMontreal, QC H2V 4E9"));
        // Hours are laid out as parallel columns, day labels, opening times, dashes and closing
        // times, with one line per day starting Sunday.
        String[] days = text(info, R.id.info_hourslabels).split("\n");
        assertEquals(7, days.length);
        assertEquals("Sunday:", days[0]);
        // repeat(7).trim() builds seven lines without the trailing newline the column lacks.
        assertEquals("8:00 a.m.\n".repeat(7).trim(), text(info, R.id.info_openhours));
        assertEquals(" - \n".repeat(7).trim(), text(info, R.id.info_dashhours).trim());
        assertEquals("8:00 p.m.\n".repeat(7).trim(), text(info, R.id.info_closehours));
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_hours_layout).getVisibility());
        assertEquals("By appointment only.", text(info, R.id.info_message));
        assertEquals("(514) 555-0102", text(info, R.id.button2));

        info.findViewById(R.id.button1).performClick();
        Intent maps = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The maps uri carries the one-line address, the store name in parentheses and the
        // coordinates after the @.
        assertTrue(maps.getDataString(), maps.getDataString().contains("4400 Park Avenue, Montreal, QC H2V 4E9(Plateau)@45.5225,-73.58"));

        info.findViewById(R.id.button2).performClick();
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Formatting is dropped from the number: "(514) 555-0102" dials as tel:5145550102.
        assertEquals("tel:5145550102", dial.getDataString());
    }

    @Test
    public void aStoreClosedTodayShowsClosedDaysTheClosedMessageAndTheEmergencyText() throws Exception {
        StoreInfo info = openStoreInfo(103);
        // Store 103 is closed every day, so every close entry reads Closed and the open column is
        // blank.
        assertEquals("Closed\n".repeat(7).trim(), text(info, R.id.info_closehours));
        assertEquals("", text(info, R.id.info_openhours).trim());
        // The business-hours line shows the closed message string in place of hours.
        assertEquals(info.getString(R.string.ClosedMessageText), text(info, R.id.info_business_hours));
        // emergency text replaces the message and hides the hours and the footer
        assertEquals("In an emergency, call 911.", text(info, R.id.info_message));
        assertEquals(View.INVISIBLE, info.findViewById(R.id.info_hours_layout).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.info_footer).getVisibility());

        // With no store loaded the screen still opens, with an empty row for each day.
        app().setStore(null);
        // No store is set here, so the screen must cope with a null store.
        StoreInfo empty = Robolectric.buildActivity(StoreInfo.class).setup().get();
        // Six newlines separate seven empty day rows.
        assertEquals("\n".repeat(6), text(empty, R.id.info_closehours));
    }

    @Test
    public void anExtensionIsDialledAfterASemicolonAndANumberOfZerosHidesTheButton() throws Exception {
        Store store = storeFromServer(101);
        // The extension is moved after a semicolon: "(514) 555-0101 Ext. 42" dials as
        // tel:5145550101;42.
        store.setPhone("(514) 555-0101 Ext. 42");
        app().setStore(store);
        StoreInfo info = Robolectric.buildActivity(StoreInfo.class).setup().get();
        // Store 101 has a footer text; store 103's emergency text hides it.
        assertEquals("Walk-ins welcome every day.", text(info, R.id.info_footer));
        info.findViewById(R.id.button2).performClick();
        assertEquals("tel:5145550101;42", shadowOf(info).getNextStartedActivity().getDataString());

        // The phone is changed on the store object already set on the app, and a number made only
        // of zeros makes the next screen hide the dial button.
        store.setPhone("000-000-0000");
        StoreInfo noPhone = Robolectric.buildActivity(StoreInfo.class).setup().get();
        assertEquals(View.GONE, noPhone.findViewById(R.id.button2).getVisibility());
    }

    /** Job 11: title-bar Next on the details opens the reminder; each change reaches the server and prefs. */
    @Test
    public void aReminderIsSwitchedOnChangedFetchedAndSwitchedOff() throws Exception {
        StoreInfo info = openStoreInfo(101);
        TextView next = info.findViewById(R.id.CustomTitleNext);
        assertEquals(View.VISIBLE, next.getVisibility());
        // On the details, title-bar Next reads "Remind me".
        assertEquals("Remind me", next.getText().toString());
        next.performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(RemindersActivity.class.getName(), intent.getComponent().getClassName());

        RemindersActivity reminders = Robolectric.buildActivity(RemindersActivity.class, intent).setup().get();
        assertEquals("Downtown", text(reminders, R.id.reminders_title));
        Spinner spinner = reminders.findViewById(R.id.wait_spinner);
        // The threshold spinner stays disabled until a reminder exists.
        assertFalse(spinner.isEnabled());
        reminders.findViewById(R.id.reminders_switch).performClick();
        // Turning the switch on creates reminder 501; the wait needs both the server's copy and
        // the prefs copy, since neither is written before performClick returns.
        waitFor("reminder created", () -> server.reminder(501) != null && storedReminder() != null);
        // alertMask is 3 while the reminder is on and 2 after it is switched off below; the
        // threshold starts at 15 minutes.
        assertEquals(3, ((Number) server.reminder(501).get("alertMask")).intValue());
        assertEquals(15, ((Number) server.reminder(501).get("alertThresholdMinutes")).intValue());
        assertEquals(501, ((Number) storedReminder().get("id")).intValue());
        assertTrue(spinner.isEnabled());

        // Position 3 of the spinner is 20 minutes, and the change goes to both the server and
        // prefs.
        spinner.setSelection(3);
        waitFor("threshold 20 sent", () -> ((Number) server.reminder(501).get("alertThresholdMinutes")).intValue() == 20);
        waitFor("threshold 20 saved", () -> ((Number) storedReminder().get("alertThresholdMinutes")).intValue() == 20);

        // opening the screen again fetches the stored reminder (it starts switched off) and shows it
        RemindersActivity again = Robolectric.buildActivity(RemindersActivity.class, intent).setup().get();
        SwitchCompat onOff = again.findViewById(R.id.reminders_switch);
        // The switch is read only once it is visible and loading has ended, since until then it
        // shows the starting state, not the fetched one.
        waitFor("fetched", () -> onOff.getVisibility() == View.VISIBLE && !again.isLoading());
        assertTrue(onOff.isChecked());
        // The fetched threshold of 20 selects position 3 again.
        assertEquals(3, ((Spinner) again.findViewById(R.id.wait_spinner)).getSelectedItemPosition());

        // Switching off keeps the reminder: only alertMask drops to 2 while the threshold stays at
        // 20.
        onOff.performClick();
        waitFor("switched off", () -> ((Number) server.reminder(501).get("alertMask")).intValue() == 2);
        waitFor("off saved", () -> ((Number) storedReminder().get("alertMask")).intValue() == 2);
        assertEquals(20, ((Number) server.reminder(501).get("alertThresholdMinutes")).intValue());
        // The changes all went to reminder 501; no second reminder was created.
        assertEquals(null, server.reminder(502));
    }

    /** This store's entry in prefs, read back as the screen reads it. */
    private static Map<String, Object> storedReminder() {
        // Reminders are saved under the "Reminders" form values, keyed by store id as a string,
        // with each entry serialized; parseMapOrDefault turns it back into a map, and null means
        // nothing is saved for store 101.
        Object entry = app().loadGuestFormValues("Reminders").get("101");
        return entry == null ? null : app().parseMapOrDefault(entry.toString(), null);
    }
}
