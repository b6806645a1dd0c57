/*
 * launch registers the billing binder before MainActivity is set up, so a bind made during setup
 * finds it. It then reads the started-service queue in order until it finds TextMirrorService,
 * creates that service, registers its binder for the same intent so the app's binds reach it, and
 * runs its start command. stop destroys the service and clears the Preferences singleton, so the
 * next test reads its settings afresh. idle, snackbar and waitFor advance the main looper, which
 * runs only when asked.
 */
package com.selriro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.selriro.activities.Preferences;
import com.selriro.mirroring.TextMirrorService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the app under Robolectric: serves the billing stand-in to MainActivity's
 * bind, runs TextMirrorService when the app starts it and serves its binder to the app's binds,
 * and launches MainActivity.
 */
public class AppHost {

    /**
     * The same Application the app runs in, so settings written here are the ones the app reads.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final BillingServiceStandIn billing = new BillingServiceStandIn();
    /**
     * Stays null when launch saw no start of TextMirrorService.
     */
    public ServiceController<TextMirrorService> service;

    public SharedPreferences settings() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public ActivityController<MainActivity> launch() {
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billingIntent, new ComponentName("com.android.vending", "billing"), billing);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ComponentName mirror = new ComponentName(app, TextMirrorService.class);
        Intent started;
        // Other started services are read and discarded. If the mirror service never started, the
        // loop ends with started null.
        while ((started = shadowOf(app).getNextStartedService()) != null && !mirror.equals(started.getComponent())) {
            // the billing bind, served above
        }
        if (started != null) {
            service = Robolectric.buildService(TextMirrorService.class, started).create();
            // Registers the service's own binder for the exact intent the app used, so binds with
            // that intent receive it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, started.getComponent(), service.get().onBind(started));
            // The service is created before its start command, the same order Android follows.
            service.startCommand(0, 1);
        }
        // Runs whatever setup and the service have posted to the main looper, such as connection
        // callbacks, before the controller is returned.
        idle();
        return controller;
    }

    /** Ends the service and forgets the settings instance, as a new process would. */
    public void stop() throws Exception {
        if (service != null) {
            service.destroy();
        }
        // Reflection on the private static field, so renaming that field in Preferences breaks
        // stop.
        Field instance = Preferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the newest snackbar, the last child of the coordinator layout, once the one before it is gone. */
    public static String snackbar(Activity activity) {
        // Advances the looper's clock by one second without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The snackbar is attached to the parent of main_activity_content, so the coordinator is
        // found through that view.
        ViewGroup coordinator = (ViewGroup) activity.findViewById(R.id.main_activity_content).getParent();
        View newest = coordinator.getChildAt(coordinator.getChildCount() - 1);
        return ((TextView) newest.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** Idles the main looper until the condition holds, for the app's background threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 50 ms sleep give background threads about 10 seconds of real time.
        // Each round first idles the main looper, so work those threads post, such as listener
        // calls, gets to run.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            // This is a real sleep because the threads under test run on the real clock, while the
            // main looper only moves when idled.
            Thread.sleep(50);
        }
        fail("condition not reached");
    }
}
