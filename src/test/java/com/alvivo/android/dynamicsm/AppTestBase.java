package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.gson.JsonObject;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the job tests share: a fresh stub server per test that the app is pointed at, a seed user's
 * session stored the way LoginActivity and HomeActivity store it, a bounded wait that idles the main
 * looper until the server's answer has been handled, and a user's taps, typing and GPS fix.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() {
        // The base URL is set as a system property before any activity starts, so the app under
        // test talks to this test's own server.
        server = StubServer.start(0);
        System.setProperty("dynamicsm.baseUrl", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's folders in a static cache, while every test gets new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 20000 ms; with 20 ms sleeps between rounds, that allows about 1000 checks.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling comes before the check so callbacks already posted to the main thread run
            // first. A condition that is already true still costs one idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that turns true on the
            // last round still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // The sleep gives work off the main thread time to finish before the next idle.
            Thread.sleep(20);
        }
    }

    /** Posts form fields (name, value, ...) to the stub server (a GET when the endpoint carries a query). */
    protected JSONObject post(String endpoint, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // fields[i + 1]. Only values are URL-encoded, so names must already be plain.
        for (int i = 0; i < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        // With a query in the endpoint, no output is opened, so the request stays a GET and any
        // fields passed are dropped.
        if (!endpoint.contains("?")) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws IOException here on an error status, so a server failure fails
        // the test.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            // The body must be a JSON object; an array or an empty body throws JSONException.
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** Stores a seed user's session and data as LoginActivity and HomeActivity do; returns the login answer. */
    protected JSONObject signIn(String user, String password) throws Exception {
        JSONObject login = post("login", "usuario", user, "passw", password, "version", BuildConfig.VERSION_NAME, "device", "test");
        UserPreferences prefs = new UserPreferences(context);
        prefs.saveUser(login);
        prefs.saveUsername(user);
        prefs.saveLastLogin();
        // getString throws when the login answer has no "ID", so a refused login stops here before
        // any data is saved.
        prefs.saveData(post("getData?userId=" + login.getString("ID") + "&device=test"));
        return login;
    }

    /** The server's recorded state, e.g. db().getAsJsonArray("REGISTROS"). */
    protected JsonObject db() {
        return server.db();
    }

    /** Clicks the view showing the text, or described by it (views without an id), through its onClick. */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    private static View find(View view, String text) {
        // Matching is exact, with no trimming or case folding. The search is depth-first, and the
        // first match in tree order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Grants location and gives the GPS a last known fix. */
    protected void setLocation(double lat, double lon) {
        // Both permissions are granted, so a check for either one passes.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Turns the GPS and network off, so no fix comes. */
    protected void locationOff() {
        ShadowLocationManager lm = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are turned off, because with GPS off alone the network could still give a
        // fix.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** Taps the role button and picks the spinner's entry at the position, as a user does. */
    protected static void pickRol(Activity activity, int position) {
        activity.findViewById(R.id.rolButton).performClick();
        ((Spinner) activity.findViewById(R.id.rolSpinner)).setSelection(position);
        // The clock moves 100 ms so the selection callback the spinner posts gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The dialog showing now, or null. */
    protected static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog still returns a dismissed dialog, so isShowing decides.
        return d != null && d.isShowing() ? d : null;
    }

    /** The showing dialog's message, or "" when none is showing. */
    protected static String message() {
        AlertDialog d = dialog();
        // String.valueOf turns a dialog with no message into "null".
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** Waits for a dialog to show and returns its message. */
    protected static String dialogMessage() throws InterruptedException {
        waitFor(() -> dialog() != null);
        return message();
    }

    /** Presses the showing dialog's button (AlertDialog.BUTTON_POSITIVE...) and lets its click run. */
    protected static void press(int button) {
        // Throws NullPointerException when no dialog is showing.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
