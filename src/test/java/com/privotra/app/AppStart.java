package com.privotra.app;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: launches MainActivity under Robolectric and plays the page's part, sending
 * the calls given as -Dcall.1='Service action [args]', -Dcall.2=... in order and printing each
 * reply. Run it as the README says; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = new Bridge(activity);
        System.out.println("started: " + activity.getClass().getName());
        for (int i = 1; System.getProperty("call." + i) != null; i++) {
            String[] call = System.getProperty("call." + i).trim().split("\\s+", 3);
            System.out.println("> " + call[0] + "." + call[1] + " " + (call.length > 2 ? call[2] : "[]"));
            System.out.println("< " + bridge.exec(call[0], call[1], call.length > 2 ? call[2] : "[]"));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            String later = bridge.poll();
            if (later != null && !later.isEmpty()) {
                System.out.println("< " + later);
            }
        }
    }
}
