/*
 * Cordova entry point for one-key login. execute copies the page's settings into static fields,
 * saves the callback and starts OneKeyLoginActivity. callJS then sends later messages to that
 * saved callback. Because the callback is static, a newer oneKeyLogin call replaces the older
 * page's callback.
 */
package com.syrelia.mytel;

import android.app.Activity;
import android.content.Intent;

import com.syrelia.mytel.login.OneKeyLoginActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileLoginPlugin extends CordovaPlugin {

    // 登录页读取的设置，由页面在 oneKeyLogin 的参数里传入
    public static String mySECRET_KEY;
    public static String myProtocol_Web;
    public static String myPrivacy_Web;
    public static boolean privacy_state;
    public static boolean hasWx;

    private static CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!action.equals("oneKeyLogin")) {
            // Returning false tells Cordova that the action is unknown, so the page's error
            // callback fires.
            return false;
        }
        JSONObject obj = args.getJSONObject(0);
        // optString and optBoolean turn missing keys into empty strings and false instead of
        // throwing.
        mySECRET_KEY = obj.optString("mySECRET_KEY");
        myProtocol_Web = obj.optString("myProtocol_Web");
        myPrivacy_Web = obj.optString("myPrivacy_Web");
        privacy_state = obj.optBoolean("privacy_state");
        hasWx = obj.optBoolean("hasWx");
        // 保留页面的回调，之后的结果都经 callJS 送回
        mCallbackContext = callbackContext;
        Activity activity = cordova.getActivity();
        activity.startActivity(new Intent(activity, OneKeyLoginActivity.class));
        return true;
    }

    /**
     * 把消息发给页面，回调保持打开以接收后续消息
     */
    public static void callJS(String msg) {
        // callJS needs execute to have run first; before that, mCallbackContext is null.
        PluginResult result = new PluginResult(PluginResult.Status.OK, msg);
        result.setKeepCallback(true);
        mCallbackContext.sendPluginResult(result);
    }
}
