package com.talratia.activities;

import static com.talratia.AppRun.app;
import static com.talratia.AppRun.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talratia.AppRun;
import com.talratia.model.BrandingConfig2;
import com.talratia.model.DataUtils;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.valleymedlabs.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 5 to 7: check in step by step, follow the wait on the confirmation, cancel. */
@RunWith(RobolectricTestRunner.class)
public class CheckInFlowTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.startServer(0);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void walkInGuestFillsTheFormPicksAProviderAndTwoServicesAndChecksIn() throws Exception {
        BrandingConfig2.setInstance(new BrandingConfig2(
                new JSONObject("{\"branding\": {\"servicemultiselect\": \"true\"}}"), BrandingConfig2.getInstance()));
        app().setCheckInCountInternal(2);
        // Three minutes into the seeded guests' services: Ann is free in 17 minutes, Ben in 7.
        server.advanceClock(Duration.ofMinutes(3));
        Store store = chooseStore(101);
        CheckIn checkIn = Robolectric.buildActivity(CheckIn.class, new Intent(app(), CheckIn.class)).setup().get();
        waitFor("products and providers", () -> store.getProducts().size() == 3 && store.getEmployees().size() == 2);
        assertEquals("Step 1 of 3", text(checkIn, R.id.step_label).split(" - ")[0]);

        type(checkIn, "firstName", "Ada");
        type(checkIn, "phone", "5145550199");
        assertFalse(checkIn.findViewById(R.id.checkin_button).isEnabled());
        checkIn.checkMeIn(checkIn.findViewById(R.id.checkin_button));
        assertEquals("Last name is required", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(checkIn).peekNextStartedActivity());
        type(checkIn, "lastName", "Lovelace");
        checkIn.findViewById(R.id.checkin_button).performClick();
        assertEquals("Lovelace", app().getGuest().getExtras().get("lastName"));
        // With no provider chosen, the service screen lists every service.
        assertEquals(3, ((ListView) Robolectric.buildActivity(SelectService.class).setup().get()
                .findViewById(R.id.selectservicelistview)).getAdapter().getCount());

        SelectEmployee providers = follow(checkIn, SelectEmployee.class);
        waitFor("providers' waits", () -> cellText(providers, R.id.selectemployeelistview, 1, R.id.empwait).equals("15-20 mins"));
        assertEquals("Next Available", cellText(providers, R.id.selectemployeelistview, 0, R.id.empname));
        assertEquals("Ben Roy", cellText(providers, R.id.selectemployeelistview, 2, R.id.empname));
        assertEquals("5-10 mins", cellText(providers, R.id.selectemployeelistview, 2, R.id.empwait));
        row(providers, R.id.selectemployeelistview, 1).performClick();
        providers.findViewById(R.id.checkin_button).performClick();

        SelectService services = follow(providers, SelectService.class);
        ListView serviceList = services.findViewById(R.id.selectservicelistview);
        assertEquals(2, serviceList.getAdapter().getCount()); // Ann offers 11 and 12 only
        assertTrue(store.getWaitTime(201) > store.getCurrentWait());
        assertEquals(store.getWaitTime(201) + " min", text(services, R.id.wait_estwaitmin)); // Ann's wait, not the store's
        row(services, R.id.selectservicelistview, 0).performClick();
        row(services, R.id.selectservicelistview, 1).performClick();
        // Back on the screen after leaving it, both picks are still there.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(services);
        SelectService again = Robolectric.buildActivity(SelectService.class).setup().get();
        assertTrue(checked(again, R.id.selectservicelistview, 0) && checked(again, R.id.selectservicelistview, 1));
        services.findViewById(R.id.checkin_button).performClick();

        // The walk-in store asks first; accepting asks for background location, and the answer checks in.
        ShadowDialog.getLatestDialog().findViewById(R.id.disclosure_accept).performClick();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(services).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(services).getNextStartedActivity(); // the system's permission screen
        assertEquals(3, server.queue(101).size());
        services.onRequestPermissionsResult(3, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                new int[] { PackageManager.PERMISSION_GRANTED });

        CheckInConfirmation confirmation = follow(services, CheckInConfirmation.class);
        StubServer.Ticket ticket = server.queue(101).get(3);
        assertEquals(201, ticket.employeeId);
        assertEquals(Set.of(11L, 12L), Set.copyOf(ticket.productIds));
        assertEquals(ticket.id, app().getGuest().getTicketId());
        assertTrue(services.isFinishing());
        shadowOf(checkIn).receiveResult(new Intent(checkIn, SelectEmployee.class), Activity.RESULT_OK, null);
        assertTrue(checkIn.isFinishing());
        waitFor("the server's wait", () -> text(confirmation, R.id.wait_estwaitmin).equals(waitOnServer(ticket.id) + " min"));
        assertEquals(View.GONE, confirmation.findViewById(R.id.button2).getVisibility());

        confirmation.findViewById(R.id.button1).performClick();
        assertTrue(confirmation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
        assertEquals(ReviewPrompt.class.getName(), shadowOf(confirmation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appointmentGuestPicksOneProviderOneServiceAndATimeThatIsStillFree() throws Exception {
        // The server's day is tomorrow from 9:00, so there are free times ahead whatever the hour of the run.
        server.advanceClock(Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atTime(9, 0)));
        Store store = chooseStore(102);
        CheckIn checkIn = Robolectric.buildActivity(CheckIn.class, new Intent(app(), CheckIn.class)).setup().get();
        waitFor("providers", () -> store.getEmployees().size() == 2);
        type(checkIn, "name", "Ada");
        type(checkIn, "lastName", "L");
        checkIn.findViewById(R.id.checkin_button).performClick();

        SelectEmployee providers = follow(checkIn, SelectEmployee.class);
        JSONObject chloe = new JSONArray(call("GET", "/emp/public?store=102", null)).getJSONObject(0);
        assertEquals(DataUtils.formatTime(DataUtils.parseDateTime(chloe.getString("nextAppointmentTime"))),
                cellText(providers, R.id.selectemployeelistview, 1, R.id.empwait));
        // Without the branding's multi-select, a second pick replaces the first.
        row(providers, R.id.selectemployeelistview, 2).performClick();
        row(providers, R.id.selectemployeelistview, 1).performClick();
        assertFalse(checked(providers, R.id.selectemployeelistview, 2));
        providers.findViewById(R.id.checkin_button).performClick();
        assertEquals(203, app().getEmployee().getId());

        SelectService services = follow(providers, SelectService.class);
        row(services, R.id.selectservicelistview, 1).performClick();
        row(services, R.id.selectservicelistview, 0).performClick();
        assertFalse(checked(services, R.id.selectservicelistview, 1));
        services.findViewById(R.id.checkin_button).performClick();

        SelectAppointment times = follow(services, SelectAppointment.class);
        long productId = app().getSelectedProducts().iterator().next().getId();
        JSONArray free = new JSONArray(call("POST", "/store/102/availabletimes/public?emp=203", "[" + productId + "]"));
        assertEquals(free.length(), ((ListView) times.findViewById(R.id.selectappointmentlistview)).getAdapter().getCount());
        assertEquals("Step 4 of 4", text(times, R.id.step_label).split(" - ")[0]);
        assertEquals(DataUtils.parseDateTime(free.getString(0)), app().getAppointmentTime());

        // Someone else books the first time meanwhile: the server's refusal is shown and the guest picks again.
        call("PUT", "/invoice/public?store=102", "{\"requestedEmployee\": 203, \"products\": [" + productId
                + "], \"appointmentTime\": \"" + free.getString(0) + "\"}");
        times.findViewById(R.id.checkin_button).performClick();
        waitFor("refusal", () -> "That appointment time is no longer available".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("button back", () -> times.findViewById(R.id.checkin_button).isEnabled());
        assertFalse(times.isFinishing());
        row(times, R.id.selectappointmentlistview, 0).performClick();
        row(times, R.id.selectappointmentlistview, 1).performClick();
        times.findViewById(R.id.checkin_button).performClick();

        CheckInConfirmation confirmation = follow(times, CheckInConfirmation.class);
        StubServer.Ticket ticket = server.queue(102).get(1);
        assertEquals(DataUtils.parseDateTime(free.getString(1)).getTime(), (long) ticket.appointmentTime);
        assertEquals(203, ticket.employeeId);
        assertEquals(DataUtils.formatTime(DataUtils.parseDateTime(free.getString(1))), text(confirmation, R.id.wait_estwaitmin));
    }

    @Test
    public void declinedDisclosureIsRememberedAndAOneStepStoreChecksInAtOnce() throws Exception {
        Store store = chooseStore(104);
        CheckIn checkIn = Robolectric.buildActivity(CheckIn.class, new Intent(app(), CheckIn.class)).setup().get();
        waitFor("products", () -> store.getProducts().size() == 1);
        assertEquals(getString(R.string.Check_In), ((TextView) checkIn.findViewById(R.id.checkin_button)).getText().toString());
        type(checkIn, "name", "Ada");
        type(checkIn, "lastName", "L");
        checkIn.findViewById(R.id.checkin_button).performClick();

        Dialog disclosure = ShadowDialog.getLatestDialog();
        disclosure.findViewById(R.id.disclosure_decline).performClick();
        assertFalse(disclosure.isShowing());
        follow(checkIn, CheckInConfirmation.class);
        assertEquals(3, server.queue(104).size());
        assertTrue(app().getGuest().isLocked());
        assertFalse(app().shouldRequestBackgroundLocation(checkIn, true));
        assertTrue(app().getSharedPreferences("NetCheckInSettings", 0).getBoolean("GuestDidDenyBackgroundKey", false));
    }

    @Test
    public void confirmationFollowsTheServersWaitUntilTheTicketIsGone() throws Exception {
        CheckInConfirmation confirmation = confirmationFor(104, false);
        long ticketId = app().getGuest().getTicketId();
        assertEquals("20 min", text(confirmation, R.id.wait_estwaitmin));

        server.advanceClock(Duration.ofMinutes(6));
        waitFor("the next poll", () -> !text(confirmation, R.id.wait_estwaitmin).equals("20 min"));
        assertEquals(waitOnServer(ticketId) + " min", text(confirmation, R.id.wait_estwaitmin));

        server.advanceClock(Duration.ofMinutes(60));
        waitFor("the end", confirmation::isFinishing);
        assertEquals(2, shadowOf(confirmation).getResultCode());
        assertFalse(app().getGuest().isIdentified());
    }

    @Test
    public void cancelAsksFirstThenVoidsTheTicketAndShowsCancelled() throws Exception {
        CheckInConfirmation confirmation = confirmationFor(104, true);
        long ticketId = app().getGuest().getTicketId();
        View cancel = confirmation.findViewById(R.id.button2);

        cancel.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(cancel.isEnabled());
        assertEquals(3, server.queue(104).size());

        cancel.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cancelled cancelled = follow(confirmation, Cancelled.class);
        assertTrue(server.queue(104).stream().noneMatch(t -> t.id == ticketId));
        assertEquals(2, shadowOf(confirmation).getResultCode());
        assertTrue(confirmation.isFinishing());
        assertFalse(app().getGuest().isIdentified());
        assertEquals("Mile End", text(cancelled, R.id.cancelled_title));
        cancelled.findViewById(R.id.checkin_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cancelled).getResultCode());
    }

    /** A guest checked in at the store on the server, with the confirmation opened as the app opens it. */
    private CheckInConfirmation confirmationFor(long storeId, boolean cancelMode) throws Exception {
        chooseStore(storeId);
        JSONObject ticket = new JSONObject(call("PUT", "/invoice/public?store=" + storeId, "{}"));
        app().getGuest().update(storeId, ticket.getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id"),
                ticket.getInt("estimatedWaitMinutes"), null, null);
        Intent intent = new Intent(app(), CheckInConfirmation.class).putExtra("CancelMode", cancelMode);
        return Robolectric.buildActivity(CheckInConfirmation.class, intent).setup().get();
    }

    /** The store as the locator has it from the server's /store/public answer, made the current one. */
    private Store chooseStore(long id) throws Exception {
        JSONArray answer = new JSONArray(call("GET", "/store/public?lat=45.503&lng=-73.569&tzoffset=0&category="
                + app().getConfig().getCategory() + "&services=", null));
        for (Store store : new StoreParser().parseStores(answer)) {
            if (store.getId() == id) {
                app().setStore(store);
                return store;
            }
        }
        throw new AssertionError("no store " + id);
    }

    private int waitOnServer(long ticketId) {
        try {
            return new JSONObject(call("GET", "/invoice/" + ticketId + "/wait/public", null)).getInt("wait");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** Waits for the screen that from starts next, and opens it. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(CheckIn checkIn, String field, String text) {
        ((TextView) checkIn.findViewById(R.id.checkin_form).findViewWithTag(field)).setText(text);
    }

    private static String getString(int id) {
        return app().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list's row as its adapter draws it now. */
    private static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String cellText(Activity activity, int listId, int position, int id) {
        return ((TextView) row(activity, listId, position).findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int listId, int position) {
        return ((CheckBox) row(activity, listId, position).findViewById(R.id.check)).isChecked();
    }
}
