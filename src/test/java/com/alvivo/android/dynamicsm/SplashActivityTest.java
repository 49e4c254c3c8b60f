package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Job 1: the launcher's splash routes to Login without a session, to Home after today's login. */
public class SplashActivityTest extends AppTestBase {

    private String routeAfterDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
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
}
