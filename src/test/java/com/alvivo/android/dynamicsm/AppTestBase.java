package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.gson.JsonObject;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * What the job tests share: a fresh stub server per test that the app is pointed at, a seed user's
 * session stored the way LoginActivity and HomeActivity store it, and a bounded wait that idles the main
 * looper until the server's answer has been handled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        System.setProperty("dynamicsm.baseUrl", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Posts form fields (name, value, ...) to the stub server (a GET when the endpoint carries a query). */
    protected JSONObject post(String endpoint, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        if (!endpoint.contains("?")) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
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
        prefs.saveData(post("getData?userId=" + login.getString("ID") + "&device=test"));
        return login;
    }

    /** The server's recorded state, e.g. db().getAsJsonArray("REGISTROS"). */
    protected JsonObject db() {
        return server.db();
    }
}
