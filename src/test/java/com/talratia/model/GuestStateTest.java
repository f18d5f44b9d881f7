/*
 * Robolectric tests of how the app object keeps the guest's check-in: `saveGuestState` must write
 * it so that a fresh `NCIApp` over the same base context reads it back, and `applyGuestStatus`
 * must turn server status JSON into guest fields and save them. They also test the review-prompt
 * rules, which rest on the check-in count, the last review date and the reviewed version, all of
 * which outlive a start. Each test changes the running app from `app()` and then calls `restart()`
 * to see what a new process would find.
 */
package com.talratia.model;

import static com.talratia.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.NCIApp;
import com.talratia.model.CheckInState.CheckInStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Date;
import java.util.Map;

/** The guest's check-in survives a restart; server status and the review prompt rules. */
@RunWith(RobolectricTestRunner.class)
public class GuestStateTest {

    /** A new start of the app over the same preferences, as after the process was killed. */
    private static NCIApp restart() {
        // `attachBaseContext` is protected, so it is called reflectively; handing over the running
        // app's base context gives the new object the same preferences, and `onCreate` must come
        // after it so that it reads them. The tests then use `NCIApp.Companion.getInstance()` and
        // expect it to be this new object.
        NCIApp next = new NCIApp();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
                ClassParameter.from(Context.class, app().getBaseContext()));
        next.onCreate();
        return next;
    }

    @Test
    public void aSavedCheckInIsRestoredByTheNextStart() {
        NCIApp app = app();
        CheckInState guest = app.getGuest();
        // A fixed instant, so the restored `Date` can be compared with `equals`.
        Date appointment = new Date(1714555800000L);
        long checkInTime = System.currentTimeMillis();
        guest.setExtras(Map.of("firstName", "Ann"));
        guest.update(104, 900, 12, appointment, "Dr. Lee");
        guest.setStatus(CheckInStatus.NEARBY.ordinal());
        guest.setNotified(true);
        guest.setNote("ECG");
        // A millisecond time goes into `setWaitMinutes`, and the exact same long is expected back
        // after the restart, so the stored value is kept as given.
        guest.setWaitMinutes(checkInTime);
        guest.setLocked(true);
        // The store position is held on the app rather than the guest; it is read back from the
        // new instance further down.
        app.setGuestStoreLatLng(new LatLng(45.524, -73.6));
        // Without this save the restart would read whatever was on disk before these setters ran.
        app.saveGuestState();

        CheckInState restored = restart().getGuest();
        assertEquals(104, restored.getStoreId());
        assertEquals(900, restored.getTicketId());
        assertTrue(restored.isNearby());
        assertTrue(restored.isNotified());
        assertEquals(appointment, restored.getTimestamp());
        assertEquals("ECG", restored.getNote());
        assertEquals(checkInTime, restored.getWaitMinutes());
        assertTrue(restored.isLocked());
        assertEquals("Ann", restored.getExtras().get("firstName"));
        // A delta of 0 demands the exact double back after the round trip through storage.
        assertEquals(-73.6, NCIApp.Companion.getInstance().getGuestStoreLatLng().longitude, 0);

        // After a reset the next start has no check-in to follow.
        restored.reset();
        // `reset` only clears memory; this save writes the cleared state so the next start finds
        // no identified guest.
        NCIApp.Companion.getInstance().saveGuestState();
        assertFalse(restart().getGuest().isIdentified());
    }

    @Test
    public void serverStatusIsAppliedAndABadOneFallsBackToWaiting() throws Exception {
        NCIApp app = app();
        CheckInState guest = app.getGuest();
        guest.update(101, 901, 5, null, null);
        // A null return means the reply was applied cleanly. Status 3 is expected to mark the
        // guest invited, and `canMessage` true to mark it notified.
        assertNull(app.applyGuestStatus(new JSONObject("{\"wait\":3,\"status\":3,\"canMessage\":true}")));
        assertEquals(3, guest.getPosition());
        assertTrue(guest.isInvited());
        assertTrue(guest.isNotified());
        // The new start already sees the invited status, so applying a status also saves it.
        assertTrue(restart().getGuest().isInvited());

        // A reply without a status gives a non-null result, yet its wait still applies; the status
        // falls back to `WAITING` and `notified` is cleared.
        assertNotNull(app.applyGuestStatus(new JSONObject("{\"wait\":4}")));
        assertEquals(4, guest.getPosition());
        assertEquals(CheckInStatus.WAITING.ordinal(), guest.getStatus());
        assertFalse(guest.isNotified());

        // A null reply is ignored: it returns null and the position stays at 4.
        assertNull(app.applyGuestStatus(null));
        assertEquals(4, guest.getPosition());
    }

    @Test
    public void aReviewIsDueAfterThreeCheckInsAndFourMonths() {
        NCIApp app = app();
        assertFalse(app.isReviewDue());
        // Exactly three check-ins make the review due when no review date has been saved.
        app.setCheckInCountInternal(3);
        assertTrue(app.isReviewDue());

        // 2,629,800,000 ms is 30.4375 days, an average month; three of them are under the four
        // months needed.
        app.saveLastReviewDate(new Date(System.currentTimeMillis() - 3 * 2_629_800_000L)); // 3 months ago
        assertFalse(app.isReviewDue());
        // A date at `Long.MAX_VALUE` never lies four months in the past, so the prompt stays off
        // for good.
        app.saveLastReviewDate(new Date(Long.MAX_VALUE)); // "don't ask again"
        assertFalse(app.isReviewDue());

        // Epoch 0 is far enough back that the date no longer blocks; from here only the saved
        // version does.
        app.saveLastReviewDate(new Date(0));
        app.saveReviewedAppVersion("2.3.1"); // rated this version
        assertFalse(app.isReviewDue());
        // The reviewed version is persisted, so a new start also holds the prompt back.
        assertFalse(restart().isReviewDue());

        // A review of an older version starts the count again.
        app.saveReviewedAppVersion("2.2.0");
        // With "2.2.0" stored, the start clears both the count and the stored version, whereas the
        // earlier restart with "2.3.1" kept them.
        NCIApp next = restart();
        assertEquals(0, next.getCheckInCount());
        assertNull(next.readReviewedAppVersion());
        assertFalse(next.isReviewDue());
    }
}
