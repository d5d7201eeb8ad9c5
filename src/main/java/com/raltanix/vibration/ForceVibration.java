/*
 * Cordova plugin that routes the JavaScript actions "vibrate" and "cancel" to the Android system
 * vibrator. Each handler gets the vibrator from the application context and finishes the callback
 * with success, or with an error that carries the exception message. Any other action returns
 * false, which Cordova reports as an invalid action.
 */
package com.raltanix.vibration;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ForceVibration extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("vibrate")) {
            this.vibrate(args, callbackContext);
            return true;
        } else if (action.equals("cancel")) {
            this.cancel(callbackContext);
            return true;
        }
        return false;
    }

    private void vibrate(JSONArray args, CallbackContext callbackContext) {
        try {
            Context context = cordova.getActivity().getApplicationContext();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            
            // Devices with no vibration hardware get an error callback and never try to vibrate.
            if (!vibrator.hasVibrator()) {
                callbackContext.error("设备没有震动硬件");
                return;
            }

            // The first argument is the duration in milliseconds; if it is missing or not numeric,
            // JSONException ends in the error callback below.
            long duration = args.getLong(0);

            // API 26 and later take a VibrationEffect, while older releases use the plain
            // millisecond overload.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
                vibrator.vibrate(effect);
            } else {
                vibrator.vibrate(duration);
            }

            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("震动失败: " + e.getMessage());
        }
    }

    private void cancel(CallbackContext callbackContext) {
        try {
            Context context = cordova.getActivity().getApplicationContext();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.cancel();
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("取消震动失败: " + e.getMessage());
        }
    }
}
