/*
 * Starts MainActivity under Robolectric and checks three things: the web view loads index.html,
 * the named plugins are registered, and a call made through the Bridge returns an encoded reply.
 */
package com.privotra.app;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndItsPluginsAnswerThroughTheBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = new Bridge(activity);
        CordovaWebView appView = bridge.appView;
        assertTrue(appView.getUrl().endsWith("/index.html"));

        Set<String> services = new HashSet<>();
        for (PluginEntry entry : appView.getPluginManager().getPluginEntries()) {
            services.add(entry.service);
        }
        // containsAll allows other plugins to be registered as well.
        assertTrue(services.containsAll(Set.of("CydatixClient", "OaidPlugin", "TTSPlayer", "ForceVibration", "MobileLoginPlugin")));

        String reply = bridge.exec("CydatixClient", "getLastIntent", "[]");
        assertTrue(reply, reply.contains("No intent received so far."));
        // In Cordova's encoding, the character after the length prefix and its space is the
        // success flag, so "F" means getLastIntent answered with an error result.
        assertEquals("F", reply.substring(reply.indexOf(' ') + 1, reply.indexOf(' ') + 2));
    }
}
