/*
 * Shows a branded rating prompt. The user either rates the app through the Play in-app review flow
 * or declines, optionally turning on the "don't ask" switch. The switch listener keeps
 * dontAskChecked in step with the switch and recolours it: grey when off, the brand accent (blue
 * as fallback) when on. Both exits go through finishPrompt, which records a last-review date
 * chosen from that flag and then closes the screen as a back press would. Rating first requests
 * review info, launches the flow only if that request succeeds, and finishes on either outcome.
 */
package com.talratia.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.tasks.Task;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.talratia.NCIApp;
import com.talratia.model.BrandingConfig;
import com.talratia.valleymedlabs.R;

import java.util.Date;

/**
 * Asks the user to rate the app, or to stop asking.
 */
public final class ReviewPrompt extends BrandedActivity {
    /**
     * Looked up in onCreate and may be null if the layout lacks the view, which both tint methods
     * and the listener registration check for.
     */
    private SwitchCompat dontAskSwitch;
    /**
     * Mirrors the switch; starts false to match an unchecked switch and is read only by
     * finishPrompt.
     */
    private boolean dontAskChecked;

    private void applyDisabledSwitchTint() {
        // Grey tint for the unchecked switch
        final int disabledColor = Color.rgb(0xAA,0xAA,0xAA);
        // SRC_IN replaces each drawable's colour with the filter colour while keeping its shape
        // and alpha, so track and thumb turn flat grey.
        final PorterDuffColorFilter disabledColorFilter = new PorterDuffColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
        Drawable trackDrawable = dontAskSwitch == null ? null : dontAskSwitch.getTrackDrawable();
        if (trackDrawable != null)
            trackDrawable.setColorFilter(disabledColorFilter);
        Drawable thumbDrawable = dontAskSwitch == null ? null : dontAskSwitch.getThumbDrawable();
        if (thumbDrawable != null)
            thumbDrawable.setColorFilter(disabledColorFilter);
    }

    private void applyEnabledSwitchTint() {
        // Same accent-or-blue fallback as the title and buttons in onCreate, so the checked switch
        // matches the rest of the screen.
        BrandingConfig brandingConfig = getBrandingStore().resolver;
        int switchColor = brandingConfig == null
                || brandingConfig.accentColor == null
                ? Color.BLUE
                : brandingConfig.accentColor;
        final PorterDuffColorFilter enabledColorFilter = new PorterDuffColorFilter(switchColor, PorterDuff.Mode.SRC_IN);
        Drawable trackDrawable = dontAskSwitch == null ? null : dontAskSwitch.getTrackDrawable();
        if (trackDrawable != null)
            trackDrawable.setColorFilter(enabledColorFilter);
        Drawable thumbDrawable = dontAskSwitch == null ? null : dontAskSwitch.getThumbDrawable();
        if (thumbDrawable != null)
            thumbDrawable.setColorFilter(enabledColorFilter);
    }

    /**
     * Opens the store info screen.
     *
     * @param view The view being clicked.
     */
    @Override
    public void goNext(View view) {
        openStoreInfo(view);
    }

    private void openStoreInfo(View view) {
        // StoreInfo is started on top, so this prompt stays below it in the back stack.
        startActivity(new Intent(this, StoreInfo.class));
    }

    private void finishPrompt() {
        // Declining stores the largest representable Date (Long.MAX_VALUE milliseconds) instead of
        // the current moment, which is stored otherwise.
        if (dontAskChecked)
            getApp().saveLastReviewDate(new Date(Long.MAX_VALUE));
        else
            getApp().saveLastReviewDate(new Date());
        // Runs only after the date is saved, and closes the prompt the way the Back key does.
        onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reviewprompt);
        // The footer bar is hidden on this screen.
        getFooterBar().setVisibility(View.GONE);

        TextView rateTitle = (TextView) findViewById(R.id.rate_title);
        BrandingConfig titleConfig = getBrandingStore().resolver;
        if (titleConfig != null && titleConfig.accentColor != null)
            rateTitle.setTextColor(titleConfig.accentColor);
        else
            rateTitle.setTextColor(Color.BLUE);

        Button rateButton = (Button) findViewById(R.id.rate_button);
        BrandingConfig rateConfig = getBrandingStore().resolver;
        if (rateConfig != null && rateConfig.accentColor != null)
            rateButton.setBackgroundColor(rateConfig.accentColor);
        else
            rateButton.setBackgroundColor(Color.BLUE);

        Button noThanksButton = (Button) findViewById(R.id.nothanks_button);
        BrandingConfig noThanksConfig = getBrandingStore().resolver;
        if (noThanksConfig != null && noThanksConfig.accentColor != null)
            noThanksButton.setTextColor(noThanksConfig.accentColor);
        else
            noThanksButton.setTextColor(Color.BLUE);

        dontAskSwitch = (SwitchCompat) findViewById(R.id.dont_ask_switch);
        // Applied before the listener is set, so the switch starts grey to match its unchecked
        // default; the listener runs only on later changes.
        applyDisabledSwitchTint();
        if (dontAskSwitch != null) {
            dontAskSwitch.setOnCheckedChangeListener((c, isChecked) -> {
                if (isChecked) {
                    dontAskChecked = true;
                    applyEnabledSwitchTint();
                }
                else {
                    dontAskChecked = false;
                    applyDisabledSwitchTint();
                }
            });
        }
    }

    public final void onNoThanksTapped(View view) {
        finishPrompt();
    }

    public final void onRateTapped(View view) {
        ReviewManager manager = ReviewManagerFactory.create(this);

        // Asynchronous; the listener runs once the request ends, with either a ReviewInfo result
        // or a failure.
        Task requestTask = manager.requestReviewFlow();
        requestTask.addOnCompleteListener((task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                Object _reviewInfo = task.getResult();
                ReviewInfo reviewInfo = (ReviewInfo) _reviewInfo;

                // The flow's completion carries no sign of whether a review was written, so the
                // fixed version string is recorded and the prompt finished unconditionally.
                Task flowTask = manager.launchReviewFlow(this, reviewInfo);
                flowTask.addOnCompleteListener((_task -> {
                    NCIApp.Companion.getInstance().saveReviewedAppVersion("2.3.1");
                    finishPrompt();
                }));
            } else {
                // A failed request skips the review flow but still records the date and closes, so
                // the user is not left on the prompt.
                finishPrompt();
            }
        }));
    }
}
