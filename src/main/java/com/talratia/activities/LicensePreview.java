/*
 * Plays a two-step image sequence on a license screen and hides a server switch behind a triple
 * tap. Each onResume resets both images, then a Handler starts the waiting image's animation after
 * 1250 ms and, 725 ms later, swaps in the playing image and starts the second animation. onPause
 * drops every pending post, so the next resume starts the sequence over. The accent color comes
 * from the branding config's resolver, falling back to blue, and tints the continue button and two
 * labels. Three quick taps on the transform label open a dialog that points the app at the other
 * server and restarts at Splash; goNext moves on to PoweredBy.
 */
package com.talratia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talratia.model.BrandingConfig;
import com.talratia.model.BrandingConfig2;
import com.talratia.valleymedlabs.R;

public final class LicensePreview extends BrandedActivity implements Animation.AnimationListener {
    public Animation animation1;
    public Animation animation2;
    public ImageView playingView;
    /**
     * Every delayed step is posted to this handler, and onPause clears it with
     * removeCallbacksAndMessages, so posts and removal must go through the same instance; onStart
     * replaces it before onResume posts anything.
     */
    private Handler handler;
    public ImageView waitingView;

    protected final void startWaitingAnimation() {
        getWaitingView().startAnimation(getAnimation1());
        LicensePreview activity = this;
        // postAtTime uses the uptime clock, so the swap to the playing image is timed 725 ms after
        // animation1 starts, not when it ends; the animation listener callbacks take no part in
        // this.
        handler.postAtTime(() -> onWaitingAnimationDone(activity), SystemClock.uptimeMillis() + 725);
    }

    private static final void onWaitingAnimationDone(LicensePreview activity) {
        activity.showPlaying();
    }

    /**
     * GONE takes the waiting image out of the layout while animation2
     * runs on the playing image.
     */
    protected final void showPlaying() {
        getPlayingView().setVisibility(View.VISIBLE);
        getWaitingView().setVisibility(View.GONE);
        getPlayingView().startAnimation(getAnimation2());
    }

    private static final void onStartDelayElapsed(LicensePreview activity) {
        activity.startWaitingAnimation();
    }

    // Three taps within a second of the first one offer to switch servers.
    private static final void onTransformClick(LicensePreview activity, View view) {
        long tapTime = System.currentTimeMillis();
        long lastTap = activity.lastTapTime;
        // The elapsed time is measured from the first tap of the current run, which lastTapTime
        // holds, because counted taps do not move it. Taps at 0, 400 and 900 ms give counts 1, 2
        // and 3; a tap at 1100 ms is more than 1000 ms after the first, so it starts a new run at
        // count 1.
        if (lastTap != 0L && tapTime - lastTap <= 1000) {
            activity.tapCount++;
        } else {
            activity.lastTapTime = tapTime;
            activity.tapCount = 1;
        }
        // Only the third tap opens the dialog; a fourth tap inside the same second makes the count
        // 4 and does nothing.
        if (activity.tapCount == 3) {
            activity.showModeDialog();
        }
    }

    /**
     * Both fields start at 0, so the very first tap always takes the else branch and begins a run.
     */
    private int tapCount;
    private long lastTapTime;

    private final void showModeDialog() {
        DialogInterface.OnClickListener listener;
        String positiveLabel;
        AlertDialog dialog;
        // Both branches build the same dialog and differ only in texts and the positive action.
        if (getApp().isTestServer()) {
            dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Use production server?");
            dialog.setMessage("Would you like to use the production server?");
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", (dialogInterface, which) -> dismissProductionDialog(dialogInterface, which));
            LicensePreview activity = this;
            // On the test server the positive button switches to production, otherwise to test;
            // the neutral Cancel button only dismisses the dialog.
            listener = (dialogInterface, which) -> onUseProductionClick(activity, dialogInterface, which);
            positiveLabel = "Use Prod";
        } else {
            dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Use test server?");
            dialog.setMessage("Would you like to use the test server?");
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", (dialogInterface, which) -> dismissTestDialog(dialogInterface, which));
            LicensePreview activity = this;
            listener = (dialogInterface, which) -> onUseTestClick(activity, dialogInterface, which);
            positiveLabel = "Use Test";
        }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveLabel, listener);
        dialog.show();
    }

    private static final void dismissProductionDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Stores the production base URL as the override, dismisses the dialog, opens Splash and
     * finishes this screen.
     */
    private static final void onUseProductionClick(LicensePreview activity, DialogInterface dialog, int which) {
        activity.getApp().setOverrideBase(
                activity.getApp().getBaseUrl());
        dialog.dismiss();
        activity.startActivity(new Intent(activity, Splash.class));
        activity.finish();
    }

    private static final void dismissTestDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Same sequence as onUseProductionClick, but the override is the test URL.
     */
    private static final void onUseTestClick(LicensePreview activity, DialogInterface dialog, int which) {
        activity.getApp().setOverrideBase(
                activity.getApp().getTestUrl());
        dialog.dismiss();
        activity.startActivity(new Intent(activity, Splash.class));
        activity.finish();
    }

    /**
     * Passes the BackButtonTextKey extra this screen received on to PoweredBy, then finishes so
     * back does not return here.
     */
    @Override
    public void goNext(View v) {
        super.goNext(v);
        Intent intent = new Intent(this, PoweredBy.class);
        intent.putExtra("BackButtonTextKey", getExtraString("BackButtonTextKey"));
        startActivity(intent);
        finish();
    }

    /**
     * Registered on both animations in onCreate, but all three callbacks are empty.
     */
    @Override
    public void onAnimationEnd(Animation arg0) {
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licensepreview);
        findViewById(R.id.licensingpreviewscroller).getBackground().setDither(true);
        // Replaced again in onStart, which runs before onResume posts anything.
        handler = new Handler();
        View playingImage = findViewById(R.id.playingimg);
        setPlayingView((ImageView) playingImage);
        View waitingImage = findViewById(R.id.waitingimg);
        setWaitingView((ImageView) waitingImage);
        Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.animation1);
        setAnimation1(anim1);
        // Each animation is loaded once here and reused on every resume; reset puts it back to its
        // starting state.
        getAnimation1().reset();
        getAnimation1().setAnimationListener(this);
        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.animation2);
        setAnimation2(anim2);
        getAnimation2().reset();
        getAnimation2().setAnimationListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both images return to their starting visibility and any running animation is stopped, so
        // every resume replays the sequence from the waiting image.
        getPlayingView().setVisibility(View.GONE);
        getWaitingView().setVisibility(View.VISIBLE);
        getPlayingView().clearAnimation();
        getWaitingView().clearAnimation();
        LicensePreview activity = this;
        // Starts the chain after 1250 ms; with the 725 ms step in startWaitingAnimation, the
        // playing image appears about 1975 ms after resume.
        handler.postAtTime(() -> onStartDelayElapsed(activity), SystemClock.uptimeMillis() + 1250);
        BrandingConfig it = getBrandingStore().resolver;
        // This default accent applies when there is no branding or no accent color.
        Integer num = Color.BLUE;
        if (it != null) {
            Integer accentColor = it.accentColor;
            if (accentColor != null) {
                num = accentColor;
            }
        }
        // The MULTIPLY filter blends the accent into the button's existing background drawable
        // rather than replacing it.
        int accent = num.intValue();
        ((Button) findViewById(R.id.license_continue)).getBackground().setColorFilter(accent, PorterDuff.Mode.MULTIPLY);
        ((TextView) findViewById(R.id.license_transform)).setTextColor(accent);
        ((TextView) findViewById(R.id.license_worldwaits)).setTextColor(accent);
        // Set on every resume; each call replaces the previous listener, and the tap count carries
        // over between resumes.
        findViewById(R.id.license_transform).setOnClickListener(view -> onTransformClick(activity, view));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The delayed steps of this visit are dropped; onResume posts them again from the start.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh Handler for each start; onPause has already cleared the old one.
        handler = new Handler();
    }

    @Override
    public BrandingConfig2 getBrandingStore() {
        // Branding comes from the application object; onResume reads its resolver for the accent
        // color.
        return getApp().getConfig();
    }

    public final Animation getAnimation1() {
        return animation1;
    }

    public final Animation getAnimation2() {
        return animation2;
    }

    public final ImageView getPlayingView() {
        return playingView;
    }

    public final ImageView getWaitingView() {
        return waitingView;
    }

    public final void setAnimation1(Animation animation) {
        animation1 = animation;
    }

    public final void setAnimation2(Animation animation) {
        animation2 = animation;
    }

    public final void setPlayingView(ImageView imageView) {
        playingView = imageView;
    }

    public final void setWaitingView(ImageView imageView) {
        waitingView = imageView;
    }
}
