package com.talratia.activities;

import static com.talratia.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talratia.AppRun;
import com.talratia.services.ServerClient;
import com.talratia.valleymedlabs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

/** Job 13: the "powered by" footer opens LicensePreview, which leads to PoweredBy and hides a server switch. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.startServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
        ServerClient.Companion.setOverrideBaseUrl(null);
    }

    private static LicensePreview openLicensePreview() {
        return Robolectric.buildActivity(LicensePreview.class).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theFooterLeadsThroughTheAnimationToEmailAndPhone() {
        LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        locator.findViewById(R.id.footer_bar).performClick();
        Intent intent = shadowOf(locator).getNextStartedActivity();
        assertEquals(LicensePreview.class.getName(), intent.getComponent().getClassName());

        LicensePreview preview = Robolectric.buildActivity(LicensePreview.class, intent).setup().get();
        assertEquals(View.GONE, preview.getPlayingView().getVisibility());
        idle(2000);
        assertEquals(View.VISIBLE, preview.getPlayingView().getVisibility());
        assertEquals(View.GONE, preview.getWaitingView().getVisibility());
        assertTrue(preview.getPlayingView().getAnimation() == preview.getAnimation2());

        preview.findViewById(R.id.license_continue).performClick();
        assertTrue(preview.isFinishing());
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(PoweredBy.class.getName(), next.getComponent().getClassName());
        assertEquals(locator.getString(R.string.custom_default_back), next.getStringExtra("BackButtonTextKey"));

        PoweredBy poweredBy = Robolectric.buildActivity(PoweredBy.class, next).setup().get();
        poweredBy.findViewById(R.id.license_email).performClick();
        Intent email = shadowOf(poweredBy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, email.getAction());
        assertEquals("mailto:licensing@vendor.example?subject=Vendor Licensing Information - "
                + poweredBy.getString(R.string.app_name) + " Android", email.getDataString());
        poweredBy.findViewById(R.id.license_phone).performClick();
        Intent phone = shadowOf(poweredBy).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:5555550100", phone.getDataString());
    }

    /** Three taps on the logo offer the server not in use; choosing it sets the base URL and restarts. */
    private static void switchServer(String offered) {
        LicensePreview preview = openLicensePreview();
        View logo = preview.findViewById(R.id.license_transform);
        logo.performClick();
        logo.performClick();
        logo.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Would you like to use the " + offered + " server?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(preview.isFinishing());
        assertEquals(Splash.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void threeTapsOnTheLogoSwitchToTheServerNotInUse() {
        switchServer("test");
        assertEquals(app().getTestUrl(), ServerClient.Companion.getOverrideBaseUrl());
        assertTrue(app().isTestServer());
        switchServer("production");
        assertEquals(app().getBaseUrl(), ServerClient.Companion.getOverrideBaseUrl());
        assertFalse(app().isTestServer());
        assertEquals(app().getBaseUrl(), app().getSharedPreferences("NetCheckInSettings", 0).getString("OverrideBaseKey", null));
    }

    @Test
    public void tapsSpreadOverMoreThanASecondOfferNothing() throws Exception {
        LicensePreview preview = openLicensePreview();
        View logo = preview.findViewById(R.id.license_transform);
        logo.performClick();
        logo.performClick();
        Thread.sleep(1100); // the taps are timed by the wall clock
        logo.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
