/*
 * Robolectric tests of the arrival path for walk-in store 104. A real check-in through
 * `ServerClient` records the guest and calls `maybeAddGeofence`. Moving the simulated device onto
 * the store should then post the nearby call to `StubServer`, set the guest to `NEARBY` and drop
 * the fence, either straight away or, when the process is cached, through a `NearbyJobService`
 * job. `startServer` sets the `server` and `client` fields the helpers share. `checkIn` must run
 * before `enter`, and `arrived` reads the stub's queue to see what the server recorded.
 */
package com.talratia.services;

import static com.talratia.AppRun.app;
import static com.talratia.AppRun.placeDevice;
import static com.talratia.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.library.android.common.data.AsyncResult;
import com.talratia.AppRun;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.NciFirebaseMessagingService;
import com.talratia.model.CheckInState.CheckInStatus;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.valleymedlabs.R;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Job 9: after a check-in at a walk-in store the store is fenced; entering the fence tells the server the guest is near. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceArrivalTest {
    /**
     * Store 104 is the walk-in store and 102 is appointment-based in the stub data; `arrived` only
     * looks at 104's queue.
     */
    private static final long MILE_END = 104, PLATEAU = 102;
    private StubServer server;
    private ServerClient client;

    /** The device stands a few km from the stores. */
    @Before
    public void startServer() throws Exception {
        server = AppRun.startServer(0);
        // Starting away from the stores means the device is not already inside the fence when it
        // is added.
        placeDevice(45.45, -73.50);
        client = app().createServerClient();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** The store as the locator fetches it. */
    private Store store(long storeId) throws Exception {
        AtomicReference<AsyncResult<JSONArray, Object>> reply = new AtomicReference<>();
        // The reference stays null until the callback runs, and `waitFor` polls it.
        client.getNearbyStores(new LatLng(45.50, -73.57), 0, app().getConfig().getCategory(), null, reply::set, null);
        waitFor("stores", () -> reply.get() != null);
        for (Store store : new StoreParser().parseStores(reply.get().getResult())) {
            if (store.getId() == storeId) return store;
        }
        throw new AssertionError("no store " + storeId);
    }

    /** A real check-in, recorded as CheckInStepActivity.openConfirmation records it, which then fences the store. */
    private long checkIn(Store store) throws Exception {
        AtomicReference<AsyncResult<JSONObject, Long>> reply = new AtomicReference<>();
        // The payload records whether notifications can be shown, as a real check-in would.
        client.putCheckIn(store.getId(),
                app().buildRequestPayload(NciFirebaseMessagingService.helper.canShowNotifications(app())), reply::set);
        waitFor("check-in", () -> reply.get() != null);
        JSONObject check = reply.get().getResult();
        // The ticket id sits at `objectId.idSnapshot.id` in the check-in reply.
        long ticket = check.getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
        app().getGuest().update(store.getId(), ticket, check.getInt("estimatedWaitMinutes"), null, null);
        app().setGuestStoreLatLng(store.getLocation());
        assertTrue(fenced(store));
        return ticket;
    }

    private boolean fenced(Store store) {
        app().maybeAddGeofence(client, store);
        // Running the main looper's pending work lets `isGeofenceActive` reflect what
        // `maybeAddGeofence` set up.
        shadowOf(Looper.getMainLooper()).idle();
        return app().isGeofenceActive();
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    private static void settle(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is in real time, because idling does not move the looper clock; the sleep
        // gives the HTTP work off the main thread time to finish.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last pass runs anything posted by the callback that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enter(Store store) {
        placeDevice(store.getLocation().latitude, store.getLocation().longitude);
    }

    private boolean arrived(long ticket) {
        return server.queue(MILE_END).stream().anyMatch(t -> t.id == ticket && t.arrived());
    }

    private static void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        // `IMPORTANCE_CACHED` for this process makes the app count as backgrounded, so entering
        // the fence schedules a job instead of calling the server directly.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** The parameters the system hands a job service (the constructor is hidden; its arguments vary by release). */
    private static JobParameters params(JobInfo job) throws Exception {
        // The first public constructor is used: int parameters get the job id, booleans get false
        // and everything else null.
        Constructor<?> constructor = JobParameters.class.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == int.class ? (Object) job.getId() : types[i] == boolean.class ? (Object) false : null;
        }
        return (JobParameters) constructor.newInstance(args);
    }

    @Test
    public void enteringTheFencePostsNearbyAndSavesTheStatus() throws Exception {
        Store store = store(MILE_END);
        long ticket = checkIn(store);
        LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        View button = locator.findViewById(R.id.confirmArrival), tracker = locator.findViewById(R.id.arrivalTrackerView);
        // While the guest waits at a walk-in store, the locator shows the confirm-arrival button.
        waitFor("confirm-arrival button", () -> button.getVisibility() == View.VISIBLE);
        assertFalse(arrived(ticket));

        enter(store);
        // The clock stands still, so the locator's own 30 s refresh plays no part.
        settle("nearby status", () -> app().getGuest().getStatus() == CheckInStatus.NEARBY.ordinal()
                && !app().isGeofenceActive());
        assertTrue(arrived(ticket));
        assertEquals(View.VISIBLE, tracker.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        // After the call both the in-progress flag and the stored nearby URL are cleared.
        assertFalse(app().isGeofenceReceivedInProgress());
        assertNull(app().getGeofenceNearbyUrl());
    }

    @Test
    public void inTheBackgroundTheJobServiceMakesTheCall() throws Exception {
        Store store = store(MILE_END);
        long ticket = checkIn(store);
        inBackground();
        enter(store);
        shadowOf(Looper.getMainLooper()).idle();
        List<JobInfo> jobs = app().getSystemService(JobScheduler.class).getAllPendingJobs();
        // Exactly one pending job exists and nothing has reached the server yet, so the job alone
        // makes the call.
        assertEquals(1, jobs.size());
        assertEquals(NearbyJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertFalse(arrived(ticket));

        NearbyJobService service = Robolectric.buildService(NearbyJobService.class).create().get();
        // `onStartJob` returning true means the work goes on asynchronously; completion is read
        // from the service shadow.
        assertTrue(service.onStartJob(params(jobs.get(0))));
        waitFor("job finished", () -> shadowOf(service).getIsJobFinished());
        assertEquals(CheckInStatus.NEARBY.ordinal(), app().getGuest().getStatus());
        assertTrue(arrived(ticket));
        assertFalse(app().isGeofenceActive());
    }

    @Test
    public void aFailedNearbyCallKeepsTheStatusAndEndsTheFence() throws Exception {
        Store store = store(MILE_END);
        long ticket = checkIn(store);
        AtomicReference<AsyncResult<JSONObject, Long>> voided = new AtomicReference<>();
        // Voiding the ticket first makes the later nearby call fail, as a gone ticket yields 404.
        client.voidInvoice(ticket, Collections.emptyMap(), voided::set);
        waitFor("void", () -> voided.get() != null);

        enter(store);
        waitFor("fence dropped", () -> !app().isGeofenceActive());
        // The status stays `WAITING` after the failure, yet the fence is still removed.
        assertEquals(CheckInStatus.WAITING.ordinal(), app().getGuest().getStatus());
        assertFalse(app().isGeofenceReceivedInProgress());
    }

    @Test
    public void onlyAWaitingWalkInGuestWithBackgroundLocationIsFenced() throws Exception {
        app().getGuest().update(PLATEAU, 9999, 5, null, null);
        // An appointment-based store is never fenced.
        assertFalse(fenced(store(PLATEAU)));

        Store walkIn = store(MILE_END);
        app().getGuest().update(MILE_END, 9999, 5, null, null);
        app().getGuest().setStatus(CheckInStatus.NEARBY.ordinal());
        // A guest already `NEARBY` is not fenced again.
        assertFalse(fenced(walkIn));

        // The status goes back to `WAITING` first, so the permission is the only thing that
        // differs between the last two checks.
        app().getGuest().setStatus(CheckInStatus.WAITING.ordinal());
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertFalse(fenced(walkIn));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(fenced(walkIn));
    }
}
