package com.talratia;

import static com.talratia.AppRun.app;
import static com.talratia.AppRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.Splash;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The start command (see README): starts the server stand-in, has Robolectric launch the
 * manifest's launcher intent with urlBase pointing at it, follows the screens that the app opens
 * by itself, and prints the screen reached and its texts. The device stands in downtown, where the
 * stand-in's stores are.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0, StubServer.DEFAULT_DATA);
        try {
            AppRun.placeDevice(45.503, -73.569);
            Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
            launch.putExtra("urlBase", server.baseUrl());
            Activity screen = follow(launch);
            if (screen instanceof LocatorActivity) {
                GoogleMap map = AppRun.map((LocatorActivity) screen);
                // The device keeps reporting its position, as a GPS does, until the stores show.
                waitFor("stores on the map", () -> {
                    AppRun.placeDevice(45.503, -73.569);
                    return !map.getMarkers().isEmpty();
                });
            }
            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
            for (String text : texts(screen.getWindow().getDecorView()))
                System.out.println("  text: " + text);
            if (screen instanceof LocatorActivity) {
                GoogleMap map = AppRun.map((LocatorActivity) screen);
                for (Marker marker : map.getMarkers())
                    System.out.println("  marker: " + marker.getSnippet());
            }
        } finally {
            server.stop();
        }
    }

    /** Launches the intent, then each screen that the current one opens by itself, until none does. */
    private static Activity follow(Intent intent) throws Exception {
        while (true) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            System.out.println("Opened " + type.getSimpleName());
            if (activity instanceof Splash) {
                // The launcher asks for the category info 1.25 s after it resumes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
                AppRun.waitForReply("the category info", () -> app().getInfoMapLoaded());
            }
            waitFor("the screen to settle", () -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null
                    || !(activity instanceof Splash));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
                return activity;
            intent = next;
        }
    }

    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return result;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }
}
