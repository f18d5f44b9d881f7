/*
 * Robolectric tests that drive LocatorActivity against a StubServer started fresh for each test,
 * checking its map markers, camera framing, address search, timed refreshes, arrival confirmation
 * and marker taps. The nested SearchGeocoder shadow answers every Geocoder lookup from one static
 * list that tests fill before searching. openLocator places the device downtown, builds the
 * activity and waits until the four store markers exist, so later assertions run on a loaded map.
 * State is shared through the app() singleton and its saved guest, so checkInAtMileEnd must run
 * before the locator is opened or restarted for the guest to be seen.
 */
package com.talratia.activities;

import static com.talratia.AppRun.app;
import static com.talratia.AppRun.placeDevice;
import static com.talratia.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talratia.AppRun;
import com.talratia.CheckInMode;
import com.talratia.activities.StoreMapFragment.MapIconType;
import com.talratia.model.BrandingConfig2;
import com.talratia.model.CheckInState;
import com.talratia.model.MarkerInfo;
import com.talratia.model.OpenHours;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.valleymedlabs.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** Jobs 3 (find stores) and 8 (confirm arrival): LocatorActivity on the map against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocatorTest.SearchGeocoder.class)
public class LocatorTest {
    /** Downtown, next to store 101; all four stand-in stores lie within reach. */
    private static final double HERE_LAT = 45.503, HERE_LNG = -73.569;

    private StubServer server;

    /**
     * The device's geocoder. Robolectric's own ShadowGeocoder only answers the listener form of
     * getFromLocationName, and per instance; the app calls the blocking form on a Geocoder of its own.
     */
    @Implements(Geocoder.class)
    public static class SearchGeocoder {
        /**
         * Static, so it applies to every Geocoder the app creates; an empty list makes the lookup
         * find nothing, which the "Nowhere" search depends on.
         */
        static final List<Address> answer = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Hands back a copy so the app cannot change the stored answer; the name and
            // maxResults are ignored, so any query yields the same addresses.
            return new ArrayList<>(answer);
        }

        /**
         * Replaces any previous answer with exactly one US-locale address at the given
         * coordinates.
         */
        static void answer(double latitude, double longitude) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            answer.clear();
            answer.add(address);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = AppRun.startServer(0);
        // The static answer outlives each test, so it is emptied here to keep one test's address
        // from reaching the next.
        SearchGeocoder.answer.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the locator with the device downtown and waits for the four stores and, for a checked-in
     * guest, the answer of the first ticket poll (which fills in the guest's place in the queue).
     */
    private ActivityController<LocatorActivity> openLocator() {
        // Set before setup so the first location fix the activity receives is already downtown.
        placeDevice(HERE_LAT, HERE_LNG);
        ActivityController<LocatorActivity> controller = Robolectric.buildActivity(LocatorActivity.class).setup();
        GoogleMap map = AppRun.map(controller.get());
        CheckInState guest = app().getGuest();
        waitFor("the stores on the map", () -> {
            // Placed again on every poll so a location request issued after setup still gets a fix
            // to deliver.
            placeDevice(HERE_LAT, HERE_LNG);
            // checkInAtMileEnd records the place as -1, so for a checked-in guest this also waits
            // until the ticket poll has stored a real place.
            return storeMarkers(map).size() == 4 && (!guest.isIdentified() || guest.getPosition() >= 0);
        });
        return controller;
    }

    /** The stores' markers (the search pin has no snippet). */
    static List<Marker> storeMarkers(GoogleMap map) {
        // Returns an empty list when only the search pin, or nothing, is on the map.
        return map.getMarkers().stream().filter(m -> m.getSnippet() != null).collect(Collectors.toList());
    }

    private static Marker marker(GoogleMap map, String storeName) {
        // The trailing comma keeps a name from matching a longer store name that starts the same
        // way; yields null when no marker matches.
        return storeMarkers(map).stream().filter(m -> m.getSnippet().startsWith(storeName + ",")).findFirst().orElse(null);
    }

    private static Marker searchPin(GoogleMap map) {
        // Null when no search pin is shown, which tests use to check that a pin was removed or
        // never added.
        return map.getMarkers().stream().filter(m -> m.getSnippet() == null).findFirst().orElse(null);
    }

    /** Taps Clear, types the address and presses the keyboard's search key. */
    private static void search(LocatorActivity locator, String address) {
        // Cleared first so the typed address replaces, rather than extends, any earlier query.
        locator.clearSearchBar(null);
        EditText box = locator.findViewById(R.id.searchBox);
        box.setText(address);
        // Sends the keyboard's search action, so the search runs through the same editor-action
        // path a user's key press takes.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void assertCamera(GoogleMap map, double latitude, double longitude) {
        LatLng target = map.getCameraPosition().target;
        // A tolerance of 1e-4 degrees absorbs rounding in the framing arithmetic.
        assertEquals(latitude, target.latitude, 1e-4);
        assertEquals(longitude, target.longitude, 1e-4);
    }

    /**
     * A guest checked in at Mile End (104), recorded as CheckInStepActivity.openConfirmation does,
     * except that the place in the queue is left unknown (-1) for the locator's ticket poll to fill in.
     */
    private long checkInAtMileEnd() throws Exception {
        JSONObject[] reply = new JSONObject[1];
        // The reply is kept in a one-slot array because the callback lambda cannot assign a local
        // variable.
        app().createServerClient().putCheckIn(104, app().buildRequestPayload(false), r -> reply[0] = r.getResult());
        waitFor("the check-in", () -> reply[0] != null);
        // The ticket id sits at objectId.idSnapshot.id in the check-in reply.
        long ticket = reply[0].getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
        app().getGuest().update(104, ticket, -1, null, null);
        app().setGuestStoreLatLng(new LatLng(45.524, -73.6));
        // Saved so that a locator opened afterwards loads this guest from storage.
        app().saveGuestState();
        return ticket;
    }

    private static void assertInfo(MarkerInfo info, MapIconType type, String top, String bottom) {
        assertEquals(type, info.getMapIconType());
        assertEquals(top, info.getTopText());
        assertEquals(bottom, info.getBottomText());
    }

    @Test
    public void findsStoresAroundTheDeviceAndAroundASearchedAddress() {
        ActivityController<LocatorActivity> controller = openLocator();
        LocatorActivity locator = controller.get();
        GoogleMap map = AppRun.map(locator);
        assertEquals(CheckInMode.MANUAL_LOCATION, app().getFetchMode());
        assertTrue(marker(map, "Downtown").getSnippet(),
                marker(map, "Downtown").getSnippet().matches("Downtown, 1200 Main Street, Montreal, QC H3B 1A1 - Estimated wait \\d+ minutes"));
        assertEquals("Old Port, 15 Harbour Street, Montreal, QC H2Y 1B5 - Closed", marker(map, "Old Port").getSnippet());
        assertNotNull(marker(map, "Plateau"));
        assertNotNull(marker(map, "Mile End"));
        // framed: the device and its three nearest stores (Downtown, Old Port, Plateau)
        assertCamera(map, 45.5121, -73.567);
        assertNull(searchPin(map));
        assertEquals(View.GONE, locator.findViewById(R.id.searchBarBackButton).getVisibility());

        // Set before searching, since the lookup reads the list when the search runs.
        SearchGeocoder.answer(45.52, -73.59);
        search(locator, "4400 Park Avenue");
        waitFor("the search pin", () -> searchPin(map) != null);
        assertEquals(new LatLng(45.52, -73.59), searchPin(map).getPosition());
        // The search moves the fetch point to the geocoded address and switches the mode from
        // MANUAL_LOCATION to MANUAL_ADDRESS.
        assertEquals(new LatLng(45.52, -73.59), app().getFetchPoint());
        assertEquals("4400 Park Avenue", app().getSearchQuery());
        assertEquals(CheckInMode.MANUAL_ADDRESS, app().getFetchMode());
        // framed: the address and its three nearest stores (Plateau, Mile End, Downtown)
        assertCamera(map, 45.51285, -73.58365);
        assertEquals(4, storeMarkers(map).size());

        // The list refreshes every 30 s; the app-usage ping goes out once.
        String downtown = marker(map, "Downtown").getSnippet();
        // Five minutes of server time spans many 30 s refreshes, yet the usage count must still
        // reach exactly one.
        server.advanceClock(Duration.ofMinutes(5));
        waitFor("the refresh and the ping", () -> !marker(map, "Downtown").getSnippet().equals(downtown)
                && server.appUsage("valleymedlabs") == 1);

        // Returns true when the tap was handled, which the assertion requires.
        assertTrue(map.clickMyLocationButton());
        waitFor("back at the device", () -> {
            placeDevice(HERE_LAT, HERE_LNG);
            return searchPin(map) == null;
        });
        assertEquals(new LatLng(HERE_LAT, HERE_LNG), app().getFetchPoint());
        assertEquals(CheckInMode.MANUAL_LOCATION, app().getFetchMode());
        assertCamera(map, 45.5121, -73.567);
        // Returning to the device sends no second usage ping.
        assertEquals(1, server.appUsage("valleymedlabs"));

        // A locator opened again, with the fetch point known, finds the stores around the device too.
        controller.pause().stop().destroy();
        // A second locator, opened after the first is destroyed, must frame the same
        // device-centred view.
        assertCamera(AppRun.map(openLocator().get()), 45.5121, -73.567);
    }

    /** A location request under way carries on when the screen is recreated, and when it is stopped and started again. */
    @Test
    public void aLocationRequestUnderWayResumesAfterRecreationAndAfterARestart() {
        ActivityController<LocatorActivity> controller = openLocator();
        // Asks for the device's location; idling the main looper lets the request start before the
        // screen is torn down.
        controller.get().onCurrentLocationClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The device is then moved to 45.52, -73.59, so the fetch point only changes if the
        // request survived recreation.
        controller.recreate();
        waitFor("the fix after recreation", () -> {
            placeDevice(45.52, -73.59);
            return new LatLng(45.52, -73.59).equals(app().getFetchPoint());
        });

        controller.get().onCurrentLocationClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The second fix is back at HERE, which differs from the previous 45.52 fix, so equality
        // proves a new fix arrived after the restart.
        controller.pause().stop().restart().resume();
        waitFor("the fix after the restart", () -> {
            placeDevice(HERE_LAT, HERE_LNG);
            return new LatLng(HERE_LAT, HERE_LNG).equals(app().getFetchPoint());
        });
    }

    /** Without location access the locator explains first; accepting asks for the permission. */
    @Test
    public void acceptingTheDisclosureAsksForLocationAccess() {
        // Built directly rather than through openLocator, so the device is never placed before the
        // disclosure dialog shows.
        LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.disclosure_accept).performClick();
        // Only the first permission of the latest request is checked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(locator).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void confirmArrivalPostsNearbyAndShowsArrivedThenReady() throws Exception {
        // Checked in before opening so the locator shows the Confirm button for this guest's
        // store.
        long ticket = checkInAtMileEnd();
        LocatorActivity locator = openLocator().get();
        Button confirm = locator.findViewById(R.id.confirmArrival);
        TextView tracker = locator.findViewById(R.id.arrivalTrackerText);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("Confirm your arrival at Lakeview Labs", confirm.getText().toString());

        confirm.performClick();
        waitFor("the arrival tracker", tracker::isShown);
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals("You have arrived at Lakeview Labs\nThe staff knows you are here.", tracker.getText().toString());
        assertTrue(server.queue(104).stream().anyMatch(t -> t.id == ticket && t.arrived()));
        int nearby = CheckInState.CheckInStatus.NEARBY.ordinal();
        assertEquals(nearby, app().getGuest().getStatus());
        // The status is also persisted; the default of -1 makes a missing key fail rather than
        // pass.
        assertEquals(nearby, app().getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE).getInt("GuestStatusKey", -1));

        // The guest's turn comes: the 30 s refresh polls the ticket and the tracker says so.
        server.advanceClock(Duration.ofMinutes(app().getGuest().getPosition()));
        waitFor("the invitation", () -> app().getGuest().isInvited());
        assertEquals("We're ready for you Come on in!", tracker.getText().toString());
    }

    @Test
    public void aFailedConfirmationKeepsTheButtonAndAnUnknownTicketClearsTheView() throws Exception {
        checkInAtMileEnd();
        LocatorActivity locator = openLocator().get();
        GoogleMap map = AppRun.map(locator);
        Button confirm = locator.findViewById(R.id.confirmArrival);
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        // With the server stopped, the confirmation request fails and the guest must remain
        // WAITING.
        server.stop();
        confirm.performClick();
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(locator.getString(R.string.Your_request_could_not_be_completed_), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals(CheckInState.CheckInStatus.WAITING.ordinal(), app().getGuest().getStatus());

        // A fresh stand-in does not know the ticket (404): the guest is reset and the view hidden.
        server = StubServer.start(port, StubServer.DEFAULT_DATA);
        // A ticket id of 0 marks the guest as reset.
        waitFor("the guest reset", () -> app().getGuest().getTicketId() == 0 && !confirm.isShown());
        assertFalse(locator.findViewById(R.id.arrivalTrackerView).isShown());
        assertFalse(marker(map, "Mile End").getSnippet().contains("Checked in"));
    }

    @Test
    public void markerTapsOpenCheckInStoreInfoOrTheGuestsConfirmation() throws Exception {
        ActivityController<LocatorActivity> controller = openLocator();
        LocatorActivity locator = controller.get();
        GoogleMap map = AppRun.map(locator);

        // Mile End is open and the guest is not checked in, so the tap starts CheckIn.
        map.clickMarker(marker(map, "Mile End"));
        Intent intent = shadowOf(locator).getNextStartedActivity();
        assertEquals(CheckIn.class.getName(), intent.getComponent().getClassName());
        StoreMapFragment fragment = (StoreMapFragment) locator.getSupportFragmentManager().findFragmentById(R.id.map);
        // The tapped store is recorded in the app, which the marker-info checks then read.
        Store mileEnd = app().getStore();
        assertEquals("Mile End", mileEnd.getName());
        assertInfo(fragment.buildMarkerInfo(mileEnd, app().getGuest()), MapIconType.CHECK_IN, "Mile End", "Check In");
        // a second tap before the locator is back opens nothing
        map.clickMarker(marker(map, "Old Port"));
        assertNull(shadowOf(locator).getNextStartedActivity());

        // Back from the store before the first 30 s refresh: the app-usage ping goes out then, once.
        controller.pause().stop().restart().resume();
        waitFor("the usage ping", () -> server.appUsage("valleymedlabs") == 1);
        map.clickMarker(marker(map, "Old Port")); // closed: no check-in
        // A closed store opens StoreInfo instead of CheckIn.
        assertEquals(StoreInfo.class.getName(), shadowOf(locator).getNextStartedActivity().getComponent().getClassName());
        assertInfo(fragment.buildMarkerInfo(app().getStore(), app().getGuest()), MapIconType.CLOSED, "Old Port", "Closed");

        // The restart that follows makes the locator reload the newly saved guest and redraw its
        // store.
        checkInAtMileEnd();
        controller.pause().stop().restart().resume();
        waitFor("the guest's store redrawn", () -> marker(map, "Mile End").getSnippet().contains("Checked in, Estimated wait"));
        map.clickMarker(marker(map, "Mile End"));
        intent = shadowOf(locator).getNextStartedActivity();
        assertEquals(CheckInConfirmation.class.getName(), intent.getComponent().getClassName());
        // The confirmation is opened with CancelMode set to true for a guest tapping their own
        // store.
        assertTrue(intent.getBooleanExtra("CancelMode", false));
        assertInfo(fragment.buildMarkerInfo(mileEnd, app().getGuest()), MapIconType.CHECKED_IN, "Mile End", "Checked In");
        assertEquals(1, server.appUsage("valleymedlabs"));
        // Set locally, without a poll, so the invited icon and texts can be checked directly.
        app().getGuest().setStatus(CheckInState.CheckInStatus.INVITED.ordinal());
        assertInfo(fragment.buildMarkerInfo(mileEnd, app().getGuest()), MapIconType.INVITED_IN, "We're ready!", "Come on in!");
    }

    @Test
    public void searchesThatFindNothingShowTheirMessages() {
        LocatorActivity locator = openLocator().get();
        GoogleMap map = AppRun.map(locator);

        // The answer list is still empty from @Before, so the lookup finds nothing and the address
        // error shows.
        search(locator, "Nowhere");
        waitFor("the address error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to find 'Nowhere'. Make sure your search is spelled correctly. Try adding a city, state, or zip code.",
                ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Paris lies far from all four stores, so the search finds none, yet the fetch point still
        // moves there.
        SearchGeocoder.answer(48.8566, 2.3522);
        search(locator, "Paris");
        waitFor("the no-stores message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No stores found near search location", ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(48.8566, 2.3522), app().getFetchPoint());

        ShadowToast.reset();
        // The geocoder succeeds but the store request fails, giving the search error and no pin.
        server.stop();
        SearchGeocoder.answer(45.52, -73.59);
        search(locator, "4400 Park Avenue");
        waitFor("the server error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(locator.getString(R.string.search_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(searchPin(map));
    }

    @Test
    public void withVisitTypesTheBackArrowShowsAndGoesBack() throws Exception {
        // Installs branding with two service filters, built on the current instance, so the back
        // arrow is expected.
        BrandingConfig2.setInstance(new BrandingConfig2(
                new JSONObject("{\"serviceFilters\": [\"Blood test\", \"ECG\"]}"), BrandingConfig2.getInstance()));
        LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        View arrow = locator.findViewById(R.id.searchBarBackButton);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // The arrow closes the locator.
        arrow.performClick();
        assertTrue(locator.isFinishing());
    }

    /** A closed store (wait -2) names when it opens next: later today, or the next day with hours, wrapping past Sunday. */
    @Test
    public void aClosedStoreSaysWhenItOpensNext() throws Exception {
        LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        StoreMapFragment fragment = (StoreMapFragment) locator.getSupportFragmentManager().findFragmentById(R.id.map);
        Calendar now = Calendar.getInstance(Locale.US);
        // Converts Calendar's day of week to the ISO numbering used by the hours, Monday 1 to
        // Sunday 7.
        int today = OpenHours.dayMapper.toIsoDay(now.get(Calendar.DAY_OF_WEEK));
        // Wraps Monday back to Sunday: today 1 gives 7, today 4 gives 3.
        int yesterday = today == 1 ? 7 : today - 1;
        now.add(Calendar.DATE, -1);
        // Formats the day before as a short US weekday name, such as "Tue".
        String yesterdayName = String.format(Locale.US, "%ta", now);

        // Open only on yesterday's weekday, the next opening is six days ahead, which crosses
        // Sunday on most days.
        assertEquals("Open on " + yesterdayName + ".", fragment.getStatusText(closedStore(yesterday, "08:00:00.000"), app().getGuest()));
        // Open today at 23:59:59, the text gives the time in 12-hour form, 11:59, with no am or
        // pm.
        assertEquals("Opens at 11:59", fragment.getStatusText(closedStore(today, "23:59:59.000"), app().getGuest()));
    }

    /** A store shut every day but the given ISO day, which opens at the given time. */
    private static Store closedStore(int openDay, String openTime) throws Exception {
        JSONObject json = new JSONObject("{brandName: 'Lakeview Labs', name: 'Test', latitude: 45.5, longitude: -73.5,"
                + " number: '1', objectId: {idSnapshot: {id: 1}}, street: 'Main', city: 'Montreal', state: 'QC',"
                + " zipCode: 'H1A', phone: '1', chooseEmployee: false, currentEstimatedWaitTime: -2}");
        JSONArray hours = new JSONArray();
        // ISO days 1 to 7; every other day opens and closes at 00:00:00.000, a zero-length span,
        // while the open day runs until 23:59:59.999.
        for (int day = 1; day <= 7; day++) {
            String open = day == openDay ? openTime : "00:00:00.000";
            hours.put(new JSONObject().put("dayOfWeek", day).put("openTime", open)
                    .put("closeTime", day == openDay ? "23:59:59.999" : open));
        }
        // The hours array is attached to the store JSON before parsing, so the parsed store
        // carries the weekly schedule.
        return new StoreParser().parseStore(json.put("hours", hours));
    }
}
