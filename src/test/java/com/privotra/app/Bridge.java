package com.privotra.app;

import android.net.Uri;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

import java.lang.reflect.Field;

/**
 * The page's side of Cordova's bridge, as cordova.js speaks it through prompt():
 * gap_init: gives the secret, gap:[secret,service,action,callbackId] with the JSON arguments runs
 * an action and returns the encoded replies, gap_poll: fetches later ones.
 */
public class Bridge {
    public final CordovaWebView appView;
    private final CordovaBridge bridge;
    private final String origin;
    private final String secret;
    private int callbackId;

    public Bridge(CordovaActivity activity) throws Exception {
        Field view = CordovaActivity.class.getDeclaredField("appView");
        view.setAccessible(true);
        appView = (CordovaWebView) view.get(activity);
        Object engine = appView.getEngine();
        Field field = engine.getClass().getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(engine);
        Uri url = Uri.parse(appView.getUrl());
        origin = url.getScheme() + "://" + url.getAuthority();
        // bridge mode 0 keeps replies queued for exec and poll to fetch
        secret = bridge.promptOnJsPrompt(origin, "", "gap_init:0");
    }

    /** Runs service.action with the JSON arguments and returns the encoded replies so far. */
    public String exec(String service, String action, String jsonArgs) {
        String id = service + (++callbackId);
        JSONArray call = new JSONArray().put(Integer.parseInt(secret)).put(service).put(action).put(id);
        return bridge.promptOnJsPrompt(origin, jsonArgs, "gap:" + call);
    }

    /** Replies that arrived after their call returned. */
    public String poll() {
        return bridge.promptOnJsPrompt(origin, "", "gap_poll:" + secret);
    }
}
