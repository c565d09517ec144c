/*
 * Checks that a launch with no account, with Start.run acting as the host, ends on the auth screen
 * offering log in and sign up, with AutomaticService started.
 */
package com.peltanor;

import android.app.Activity;

import com.peltanor.service.AutomaticService;
import com.peltanor.ui.auth.AuthActivity;
import com.peltanor.ui.launch.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** With no account, the launch runs the add-account flow and rests on the auth tour; the service runs. */
    @Test
    public void launchWithoutAccountEndsOnAuthTour() throws Exception {
        // Start.run keeps idling and handling started services, activities and the pending
        // add-account request until none remain, so the returned activity is where the app rests.
        Activity screen = Start.run(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        assertEquals(AuthActivity.class, screen.getClass());
        List<String> texts = Start.visibleTexts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Log in") && texts.contains("Sign up"));
        // Start.started searches only the services started during this run, since Start.run clears
        // that list first.
        assertTrue(Start.started(AutomaticService.class));
    }
}
