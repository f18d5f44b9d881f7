/*
 * Runs under Robolectric to check that data messages handed to NciFirebaseMessagingService become
 * notifications, and that the device's push token reaches the check-in payload. The helpers build
 * a message from key/value pairs and deliver it straight to a newly created service. They read
 * posted notifications through the shadow NotificationManager, fire a notification's content
 * intent to see which activity it starts, and mark the process as cached so the app counts as in
 * the background. The token test talks to a stub server, so reset clears the static token and
 * stops any server after each test.
 */
package com.talratia.activities;

import static com.talratia.AppRun.app;
import static com.talratia.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.library.android.common.data.AsyncResult;
import com.talratia.AppRun;
import com.talratia.valleymedlabs.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

/** Job 10: push messages become notifications, and the device's push token goes out with the check-in. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Only the token test starts a server; the others leave this null, hence the null check in
     * reset.
     */
    private StubServer server;

    @After
    public void reset() {
        // pushToken is a static field on the service, so a token left by one test would satisfy
        // the next test's wait at once.
        NciFirebaseMessagingService.pushToken = null;
        if (server != null) server.stop();
    }

    /** Delivers the message to the service the way the push service does. */
    private static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are read as alternating key, value pairs; push("title", "A", "subtitle", "B")
        // adds title=A and subtitle=B, and an odd count would index past the end and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        // Building and creating the service runs its onCreate; onMessageReceived is then called
        // directly on this thread, so any notification is posted before push returns.
        Robolectric.buildService(NciFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /** The intent a tap on the notification starts. */
    private static Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent only queues the start; idling the main looper lets it run so
        // the started activity can be read next.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void inBackground() {
        // A process entry for this pid with IMPORTANCE_CACHED makes the shadow ActivityManager
        // report the app as not in front; tests that skip this call run as if the app were
        // showing.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void aMessageWithTitleAndSubtitleShowsANotificationThatOpensTheLocator() throws Exception {
        // In the background, any message carrying both a title and a subtitle is shown.
        inBackground();
        push("title", "Lakeview Labs", "subtitle", "2 guests ahead of you");
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(app().getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals("Lakeview Labs", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 guests ahead of you", notification.extras.getString(Notification.EXTRA_TEXT));
        // A second message before the first is tapped: each notification opens the locator once tapped.
        push("title", "Lakeview Labs", "subtitle", "1 guest ahead of you");
        // Every shown notification is tapped, so both the first and the second message must open
        // LocatorActivity, not just the latest.
        for (Notification shownNotification : notifications().getAllNotifications()) {
            assertEquals(LocatorActivity.class.getName(), tap(shownNotification).getComponent().getClassName());
        }

        // A title without a subtitle, and a subtitle with a url but no title, add nothing: the
        // count stays at the 2 from the earlier messages.
        push("title", "Lakeview Labs");
        push("subtitle", "2 guests ahead of you", "url", "https://example.com/");
        assertEquals(2, notifications().size());
    }

    @Test
    public void inFrontOnlyReadyAndLinkMessagesShow() throws Exception {
        // Without inBackground the app counts as in front, so an ordinary queue update shows
        // nothing.
        push("title", "Lakeview Labs", "subtitle", "2 guests ahead of you");
        assertEquals(0, notifications().size());

        // A subtitle saying the guest is ready shows even in front, and its tap still opens the
        // locator.
        push("title", "Lakeview Labs", "subtitle", "WE'RE READY FOR YOU at Mile End");
        assertEquals(1, notifications().size());
        assertEquals(LocatorActivity.class.getName(),
                tap(notifications().getAllNotifications().get(0)).getComponent().getClassName());

        // A message with a url also shows in front; its tap opens a VIEW intent on that url
        // instead of the locator.
        push("title", "Lakeview Labs", "subtitle", "Your results", "url", "https://example.com/results");
        assertEquals(2, notifications().size());
        Intent opened = null;
        // The notification is picked out by its text so the test doesn't depend on the order
        // getAllNotifications returns.
        for (Notification n : notifications().getAllNotifications()) {
            if ("Your results".equals(n.extras.getString(Notification.EXTRA_TEXT))) opened = tap(n);
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/results", opened.getDataString());
    }

    @Test
    public void theCheckInCarriesTheDevicesTokenWhileNotificationsAreAllowed() throws Exception {
        server = AppRun.startServer(0);
        // Setting up the locator is what gets the token fetched; the test then polls until the
        // service's static field holds it.
        Robolectric.buildActivity(LocatorActivity.class).setup();
        waitFor("push token", () -> NciFirebaseMessagingService.pushToken != null);
        String token = NciFirebaseMessagingService.pushToken;
        // checkInPayload is rebuilt on each call, so it reflects the current token and
        // notification permission.
        assertEquals(token, checkInPayload().getString("androidDeviceToken"));
        assertTrue(serverCanMessage(checkInPayload()));

        // onNewToken replaces the stored token, and the next payload carries the renewed value.
        Robolectric.buildService(NciFirebaseMessagingService.class).create().get().onNewToken("renewed-token");
        assertEquals("renewed-token", checkInPayload().getString("androidDeviceToken"));

        // With notifications disabled, the payload's token becomes a JSON null, the server reports
        // it can't message, and even a background message shows nothing.
        notifications().setNotificationsEnabled(false);
        assertTrue(checkInPayload().isNull("androidDeviceToken"));
        assertFalse(serverCanMessage(checkInPayload()));
        inBackground();
        push("title", "Lakeview Labs", "subtitle", "2 guests ahead of you");
        assertEquals(0, notifications().size());
    }

    /** The payload as CheckInStepActivity.startCheckIn builds it. */
    private static JSONObject checkInPayload() {
        // canShowNotifications decides whether the token goes in; when it is false,
        // androidDeviceToken is null in the payload.
        return app().buildRequestPayload(NciFirebaseMessagingService.helper.canShowNotifications(app()));
    }

    /** Checks in at Mile End with the payload; the server says whether it can message the guest. */
    private static boolean serverCanMessage(JSONObject payload) throws Exception {
        // Each async callback stores its result in an AtomicReference, which waitFor polls until
        // it is set.
        AtomicReference<AsyncResult<JSONObject, Long>> checkIn = new AtomicReference<>(), status = new AtomicReference<>();
        app().createServerClient().putCheckIn(104, payload, checkIn::set);
        waitFor("check-in", () -> checkIn.get() != null);
        // The new visit's id is read from objectId.idSnapshot.id in the check-in reply and used as
        // the ticket for the status request.
        long ticket = checkIn.get().getResult().getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
        app().createServerClient().getInvoiceWait(ticket, Collections.emptyMap(), status::set);
        waitFor("status", () -> status.get() != null);
        // canMessage in the status reply is the server's answer for the token sent with this
        // check-in.
        return status.get().getResult().getBoolean("canMessage");
    }
}
