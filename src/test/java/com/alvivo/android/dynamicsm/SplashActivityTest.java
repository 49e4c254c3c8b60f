/*
 * Each case builds the splash, lets 2.5 seconds pass on the main looper so its delayed routing
 * runs, and reads which screen it started. The session comes from signIn, and in one case the
 * stored last-login day is then overwritten directly in shared preferences.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Calendar;

/** Job 1: the launcher's splash routes to Login without a session or after an earlier day's login, to Home after today's. */
public class SplashActivityTest extends AppTestBase {

    private String routeAfterDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the main looper's delayed work for 2.5 seconds of virtual time without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutSessionOpensLogin() {
        assertEquals(LoginActivity.class.getName(), routeAfterDelay());
    }

    @Test
    public void afterLoginTodayOpensHome() throws Exception {
        signIn("vendedor1", "clave123");
        assertEquals(HomeActivity.class.getName(), routeAfterDelay());
    }

    @Test
    public void sessionFromAnotherDayOpensLogin() throws Exception {
        signIn("vendedor1", "clave123");
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        context.getSharedPreferences("com.alvivo.android.dynamicsm.PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                .putInt(UserPreferences.KEY_LAST_LOGIN, today % 365 + 1).commit();
        assertEquals(LoginActivity.class.getName(), routeAfterDelay());
    }
}
