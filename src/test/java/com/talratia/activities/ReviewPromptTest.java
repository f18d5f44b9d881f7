/*
 * Checks the review prompt reached from Done on the check-in confirmation, against a stub server
 * started and stopped around each test. doneAfterCheckIns sets the stored check-in count, taps
 * Done and returns whatever activity was started; openPrompt uses three check-ins and builds the
 * ReviewPrompt from that intent. The tests then tap rate or don't-ask and read back the stored
 * last review date, the reviewed app version and whether a review is due. One test swaps in the
 * library's FakeReviewManager through a Robolectric shadow so the review flow completes.
 */
package com.talratia.activities;

import static com.talratia.AppRun.app;
import static com.talratia.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.talratia.AppRun;
import com.talratia.valleymedlabs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.StubServer;

/**
 * Job 12: Done on the confirmation opens the review prompt when a review is due. The real Play review
 * library runs; here no Play Store is installed, so its request fails and the prompt just closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.startServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Done on a fresh confirmation after the given number of check-ins; the screen it opens, or null. */
    private static Intent doneAfterCheckIns(int count) {
        // The count is set before the confirmation is built, so Done sees it when deciding whether
        // to open the prompt.
        app().setCheckInCountInternal(count);
        CheckInConfirmation confirmation = Robolectric.buildActivity(CheckInConfirmation.class).setup().get();
        confirmation.findViewById(R.id.button1).performClick();
        // Done always finishes the confirmation; the prompt, if any, is the only activity it
        // starts.
        assertTrue(confirmation.isFinishing());
        // Null when no review is due, as with two check-ins.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static ReviewPrompt openPrompt() {
        Intent intent = doneAfterCheckIns(3);
        assertEquals(ReviewPrompt.class.getName(), intent.getComponent().getClassName());
        ReviewPrompt prompt = Robolectric.buildActivity(ReviewPrompt.class, intent).setup().get();
        assertEquals(View.GONE, prompt.findViewById(R.id.footer_bar).getVisibility());
        return prompt;
    }

    @Test
    public void rateWithoutAPlayStoreClosesThePromptAndStoresTheDate() {
        ReviewPrompt prompt = openPrompt();
        prompt.findViewById(R.id.rate_button).performClick();
        waitFor("prompt closed", prompt::isFinishing);
        // Even though the review request fails, the prompt finishes and stores the current time as
        // the last review date (checked to within a minute), but no reviewed version.
        assertTrue(Math.abs(app().readLastReviewDate().getTime() - System.currentTimeMillis()) < 60_000);
        assertNull(app().readReviewedAppVersion());
        assertFalse(app().isReviewDue());
    }

    @Test
    public void dontAskStoresTheFarthestDateAndNoReviewIsDueBeforeThreeCheckIns() {
        // Two check-ins start nothing, so a review is first due at three.
        assertNull(doneAfterCheckIns(2));

        ReviewPrompt prompt = openPrompt();
        // With the don't-ask switch on, No thanks stores Long.MAX_VALUE as the last review date.
        prompt.findViewById(R.id.dont_ask_switch).performClick();
        prompt.findViewById(R.id.nothanks_button).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(Long.MAX_VALUE, app().readLastReviewDate().getTime());
    }

    /** The library's own FakeReviewManager in place of the factory's answer: a completed review flow. */
    @Implements(ReviewManagerFactory.class)
    public static class ShadowReviewManagerFactory {
        /**
         * This makes every ReviewManagerFactory.create return FakeReviewManager;
         * instrumentedPackages on the test lets Robolectric apply the shadow to that library's
         * classes.
         */
        @Implementation
        protected static ReviewManager create(Context context) {
            return new FakeReviewManager(context);
        }
    }

    @Test
    @Config(shadows = ShadowReviewManagerFactory.class, instrumentedPackages = "com.google.android.play.core.review")
    public void aCompletedReviewFlowStoresTheReviewedVersion() {
        ReviewPrompt prompt = openPrompt();
        prompt.findViewById(R.id.rate_button).performClick();
        waitFor("prompt closed", prompt::isFinishing);
        // A completed flow stores the app's version as the reviewed one.
        assertEquals("2.3.1", app().readReviewedAppVersion());
        // Even with the last review date set back to the epoch, no review is due once this version
        // has been reviewed.
        app().saveLastReviewDate(new java.util.Date(0));
        assertFalse(app().isReviewDue());
    }
}
