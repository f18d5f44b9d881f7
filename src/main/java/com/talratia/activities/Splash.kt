/*
 * Launch screen that waits for the app's info map to load, optionally plays a two-stage animation,
 * and then routes to the first check-in screen. All steps are chained through one Handler.
 * onResume schedules startLoading, which starts the server refresh and, when animated, the
 * animation phases; the chain ends in attemptStartup polling infoMapLoaded. onPause discards every
 * pending step, so the chain restarts from the beginning on the next resume.
 */
package com.talratia.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.talratia.NCIApp
import com.talratia.services.ServerClient
import com.talratia.valleymedlabs.R

class Splash : Activity(), Animation.AnimationListener {

    /**
     * Replaced on each resume and set to null on pause, so the ?. posts drop any step scheduled
     * after pausing.
     */
    private var handler: Handler? = null
    private var animated = false
    lateinit var playingAnimation: Animation
    lateinit var waitingAnimation: Animation
    lateinit var playingImage: ImageView
    lateinit var waitingImage: ImageView

    override fun onAnimationStart(animation: Animation) {
        //pass
    }

    override fun onAnimationRepeat(animation: Animation) {
        //pass
    }

    override fun onAnimationEnd(animation: Animation) {
        //pass
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)
        handler = Handler()
        // Animation runs only when the resource marks the splash as not custom. The lateinit views
        // and animations are set only in that case, so every use of them is guarded by animated.
        animated = !resources.getBoolean(R.bool.customSplashScreen)
        if (animated) {
            playingImage = findViewById(R.id.playingimg)
            waitingImage = findViewById(R.id.waitingimg)
            playingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation1)
            playingAnimation.reset()
            playingAnimation.setAnimationListener(this)
            waitingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation2)
            waitingAnimation.reset()
            waitingAnimation.setAnimationListener(this)
        }
    }

    override fun onPause() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (animated) {
            playingAnimation.reset()
            waitingAnimation.reset()
        }
        handler = Handler()
        // On the animated path, showPlayingPhase lands 1975 ms after resume and the first startup
        // check 2700 ms after resume.
        handler?.postAtTime({ startLoading() }, SystemClock.uptimeMillis() + 1250)
    }

    protected fun startLoading() {
        if (animated) {
            // playingAnimation runs on waitingImage here, and waitingAnimation runs on
            // playingImage in showPlayingPhase.
            waitingImage.startAnimation(playingAnimation)
            handler?.postAtTime({ showPlayingPhase() }, SystemClock.uptimeMillis() + 725)
        }
        val baseUrlOverride = intent.getStringExtra("urlBase")
        if (baseUrlOverride != null) {
            // Set before the server client below is created.
            ServerClient.overrideBaseUrl = baseUrlOverride
        }
        val app = application
        if (app is NCIApp) {
            // An application other than NCIApp skips this refresh and is treated as already loaded
            // in attemptStartup.
            app.throttledRefresh(app.createServerClient())
        }
        if (!animated) {
            attemptStartup(2) //launch immediately
        }
    }

    protected fun showPlayingPhase() {
        playingImage.visibility = View.VISIBLE
        waitingImage.visibility = View.GONE
        playingImage.startAnimation(waitingAnimation)
        handler?.postAtTime({ attemptStartup(2) }, SystemClock.uptimeMillis() + 725)
    }

    protected fun attemptStartup(numberOfRetries: Int) {
        // Starting from 2, two failed checks 3000 ms apart lead here, so the dialog appears about
        // 6 seconds after the first check.
        if (numberOfRetries == 0) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.error_title)
            builder.setMessage(R.string.search_error_message)
            builder.setPositiveButton(R.string.error_retry) { _, _ ->
                val app = application
                if (app is NCIApp) {
                    // Retry starts a full info map load, then restarts polling with a fresh count
                    // of 2.
                    app.loadInfoMap(app.createServerClient())
                }
                attemptStartup(2)
            }
            builder.show()
        } else {
            val app = application
            var infoMapLoaded = true
            if (app is NCIApp) {
                infoMapLoaded = app.infoMapLoaded
            }
            if (!infoMapLoaded) {
                handler?.postAtTime({ attemptStartup(numberOfRetries - 1) }, SystemClock.uptimeMillis() + 3000)
            } else {
                openNextScreen()
            }
        }
    }

    protected fun openNextScreen() {
        val app = application
        var services: Collection<String>? = null
        if (app is NCIApp) {
            val config = app.getConfigFor(null)
            if (config != null) {
                services = config.getServiceFilters(null)
            }
        }
        // A missing config, or a null or empty filter list, goes straight to LocatorActivity;
        // otherwise the user picks a VisitType first.
        val locator = if (services == null || services.isEmpty()) {
            Intent(applicationContext, LocatorActivity::class.java)
        } else {
            Intent(applicationContext, VisitType::class.java)
        }
        startActivity(locator)
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish()
    }
}
