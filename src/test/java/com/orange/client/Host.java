package com.orange.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.orange.client.ui.MapsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import java.util.concurrent.Callable;

import trackingserver.TrackingServer;

/**
 * The host's part for the start and the tests: the tracking server stand-in on loopback, the app
 * pointed at it, the launcher activity typed into, and the main looper run while replies come.
 */
public class Host {
    private static TrackingServer sServer;
    private static Context sServedApplication;

    /** The server, started anew for each test (each has its own application) from the data file. */
    public static TrackingServer server() throws Exception {
        if (sServedApplication != RuntimeEnvironment.getApplication()) {
            if (sServer != null) {
                sServer.stop();
            }
            sServer = TrackingServer.start(0, System.getProperty("login.data", "stubs/server-data.json"));
            sServedApplication = RuntimeEnvironment.getApplication();
        }
        Constants.DEFAULT_SERVER_HOST = sServer.getUrl();
        Constants.GEOCODE_URL = sServer.getUrl() + "/gis_geocode";
        return sServer;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The fake clock runs along, for the delayed messages of the app's and Picasso's loopers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Opens the manifest's launcher activity. */
    public static Activity launch() throws Exception {
        server();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the user name and password and presses Enter; the map screen's intent, or null. */
    public static Intent signIn(final Activity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.enter).performClick();
        return waitForSignIn(login);
    }

    public static Intent waitForSignIn(final Activity login) throws Exception {
        waitFor(() -> login.isFinishing() || login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Signs in as the data file's demo user and opens the map screen that the sign-in starts. */
    public static ActivityController<MapsActivity> openMap() throws Exception {
        Intent next = signIn(launch(), "demo", "demo123");
        return Robolectric.buildActivity(MapsActivity.class, next).setup();
    }

    /** A form POST to the tracking server, as a device or another client would send it. */
    public static String post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server().getUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
