package com.talratia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.talratia.services.ServerClient;
import com.talratia.valleymedlabs.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs the app against the server stand-in: starts it, and lets the app's threads and clock run. */
public final class AppRun {
    private AppRun() {
    }

    public static StubServer startServer(int port) throws Exception {
        StubServer server = StubServer.start(port, StubServer.DEFAULT_DATA);
        ServerClient.Companion.setOverrideBaseUrl(server.baseUrl());
        return server;
    }

    public static NCIApp app() {
        return (NCIApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, moving its clock on 100 ms at a time, until the condition holds; the
     * server's replies arrive on their own threads meanwhile.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        await(what, condition, Duration.ofMillis(100));
    }

    /**
     * Runs the main looper without moving its clock until the condition holds: for a server reply
     * that the app's own timers must not outrun on a slow machine.
     */
    public static void waitForReply(String what, BooleanSupplier condition) {
        await(what, condition, Duration.ZERO);
    }

    private static void await(String what, BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Grants location access and puts the device at the point, as the location provider reports it. */
    public static void placeDevice(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** The locator's map; the stand-in hands it over at once. */
    public static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** The next activity the app started, or null; it stays queued. */
    public static Intent started(android.app.Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }
}
