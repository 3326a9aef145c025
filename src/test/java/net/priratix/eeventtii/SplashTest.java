/*
 * Checks which screen Splash starts under Robolectric. With no saved user it is Registration. With
 * a pending SMS code saved it is SmsVerfication. When back is pressed and the activity destroyed
 * during the wait, it is none. nextScreen builds Splash and polls Backend.waitFor for the next
 * started activity.
 */
package net.priratix.eeventtii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.priratix.eeventtii.ui.general.Registration;
import net.priratix.eeventtii.ui.general.SmsVerfication;
import net.priratix.eeventtii.ui.general.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private String nextScreen() {
        final Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        final Intent[] next = new Intent[1];
        // The result of waitFor is ignored; the Callable stores the intent in next[0] as it polls.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(splash).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // If no activity was started, next[0] is still null and this throws a
        // NullPointerException, failing the test.
        return next[0].getComponent().getClassName();
    }

    @Test
    public void opensRegistrationWithNoSavedUser() {
        assertEquals(Registration.class.getName(), nextScreen());
    }

    @Test
    public void opensSmsVerficationWhenACodeIsPending() {
        RuntimeEnvironment.getApplication().getSharedPreferences("userCredentials", Context.MODE_PRIVATE)
                .edit().putBoolean("sms", true).putString("phone", "249912345678").commit();
        assertEquals(SmsVerfication.class.getName(), nextScreen());
    }

    @Test
    public void backDuringTheWaitOpensNoScreen() throws Exception {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Sleeps in real time, so that any start the splash had scheduled would already have
        // happened before the check.
        Thread.sleep(3500);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
