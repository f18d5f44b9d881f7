/*
 * Drives the Splash launcher against a stub server and checks where it goes next: straight to
 * LocatorActivity, or to VisitType when the branding lists service filters. launch passes the
 * server's base url as an extra and advances the main looper past Splash's delayed category
 * request. The tests then wait for the info map to load and for started(...) to report the next
 * activity. One test stops the server to force the error dialog and restarts it on the same port
 * before retrying; the last covers how VisitType reuses a recent choice stored on the guest.
 */
package com.talratia.activities;

import static com.talratia.AppRun.app;
import static com.talratia.AppRun.placeDevice;
import static com.talratia.AppRun.started;
import static com.talratia.AppRun.waitFor;
import static com.talratia.AppRun.waitForReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.talratia.AppRun;
import com.talratia.model.BrandingConfig2;
import com.talratia.model.CheckInState;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Jobs 1 and 2: the launcher loads branding and category info, then opens VisitType or the locator. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    /**
     * Every test but the last starts one; stopServer skips it when null.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private Splash launch(String urlBase) {
        // The urlBase extra points Splash at the stub server.
        Intent intent = new Intent(app(), Splash.class).putExtra("urlBase", urlBase);
        Splash splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
        // Splash asks for the category info 1.25 s after it resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        return splash;
    }

    @Test
    public void splashLoadsInfoAndOpensTheLocator() throws Exception {
        server = StubServer.start(0, StubServer.DEFAULT_DATA);
        assertEquals("valleymedlabs", app().getConfig().getCategory());
        Splash splash = launch(server.baseUrl());
        waitForReply("category info", () -> app().getInfoMapLoaded());
        waitFor("next screen", () -> started(splash) != null);
        assertEquals(LocatorActivity.class.getName(), started(splash).getComponent().getClassName());
        assertTrue(app().getInfoMapLoaded());
        // Splash finishes itself after opening the next screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutTheServerTheErrorDialogRetriesUntilItIsBack() throws Exception {
        server = StubServer.start(0, StubServer.DEFAULT_DATA);
        // The port is taken by dropping everything up to the last colon, so a base url ending in
        // ":8123" gives 8123; stopping the server then leaves that address refusing connections.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        Splash splash = launch("http://127.0.0.1:" + port);
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // While the error dialog is up, no next screen has started.
        assertNull(started(splash));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Restarting on the same port before tapping retry means the retried request reaches a
        // live server at the url Splash already holds.
        server = StubServer.start(port, StubServer.DEFAULT_DATA);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForReply("category info", () -> app().getInfoMapLoaded());
        waitFor("locator after retry", () -> started(splash) != null);
        assertEquals(LocatorActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void serviceFiltersOpenVisitTypeAndAPickOpensTheLocator() throws Exception {
        server = StubServer.start(0, StubServer.DEFAULT_DATA);
        // Wrapping the current instance as the parent adds service filters on top of the existing
        // branding, and setInstance makes it the config the screens read.
        BrandingConfig2.setInstance(new BrandingConfig2(
                new JSONObject("{\"serviceFilters\": [\"Blood test\", \"ECG\"]}"), BrandingConfig2.getInstance()));
        Splash splash = launch(server.baseUrl());
        waitForReply("category info", () -> app().getInfoMapLoaded());
        waitFor("next screen", () -> started(splash) != null);
        assertEquals(VisitType.class.getName(), started(splash).getComponent().getClassName());

        VisitType visitType = Robolectric.buildActivity(VisitType.class).setup().get();
        ListView list = visitType.findViewById(com.talratia.valleymedlabs.R.id.visitTypeListView);
        // One row per filter.
        assertEquals(2, list.getAdapter().getCount());
        // Clicking position 1 picks "ECG", which becomes the selected address and starts the
        // locator.
        shadowOf(list).performItemClick(1);
        assertEquals("ECG", app().getSelectedAddress());
        Intent intent = started(visitType);
        assertEquals(LocatorActivity.class.getName(), intent.getComponent().getClassName());

        // The locator shows only the stores that offer the pick: ECG is Downtown's alone.
        placeDevice(45.503, -73.569);
        GoogleMap map = AppRun.map(Robolectric.buildActivity(LocatorActivity.class, intent).setup().get());
        waitFor("the stores", () -> {
            placeDevice(45.503, -73.569);
            return !LocatorTest.storeMarkers(map).isEmpty();
        });
        assertEquals(List.of("Downtown"),
                LocatorTest.storeMarkers(map).stream().map(m -> m.getSnippet().replaceAll(",.*", "")).toList());
    }

    @Test
    public void aVisitTypeChosenWithinSixHoursSkipsTheList() {
        CheckInState guest = app().getGuest();
        guest.update(101, 900, 5, null, null);
        guest.setNote("ECG");
        // setWaitMinutes is given a time 5 * 3600 * 1000 = 18,000,000 ms before now, inside six
        // hours, so VisitType reuses the note "ECG" and moves on without showing the list.
        guest.setWaitMinutes(System.currentTimeMillis() - 5 * 3600 * 1000L);
        VisitType visitType = Robolectric.buildActivity(VisitType.class).setup().get();
        assertEquals("ECG", app().getSelectedAddress());
        assertNotNull(shadowOf(visitType).getNextStartedActivity());

        // Seven hours back is past the limit: the stored note is ignored, nothing starts and no
        // address is selected.
        guest.setWaitMinutes(System.currentTimeMillis() - 7 * 3600 * 1000L);
        // Clearing the selection first means any value found afterward could only come from
        // VisitType.
        app().setSelectedAddress(null);
        VisitType stale = Robolectric.buildActivity(VisitType.class).setup().get();
        assertNull(started(stale));
        assertNull(app().getSelectedAddress());
    }
}
