/*
 * Cordova plugin answering three JavaScript actions: initOaid hands its first argument and the
 * activity to the OaidPluginManager singleton, getOaid returns that manager's current value, and
 * getImei reads the telephony device id. The "initing" reply to initOaid carries no OAID, so
 * JavaScript must call getOaid afterwards to read it. The native library is loaded in initialize,
 * before any action runs.
 */
package com.cydatix.yingqiu.plugins;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class OaidPlugin extends CordovaPlugin {

    public static final String TAG = "OaidPlugin";

    private String packageId = null;

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        System.loadLibrary("msaoaidsec");
    }

    @Override
    public boolean execute(String action, JSONArray json, CallbackContext callbackContext) throws JSONException {
        if ("initOaid".equalsIgnoreCase(action)) {//初始化获取Oaid
            try {
                // A missing first argument throws JSONException, which the catch below reports as
                // "initOaid: <message>" with a false return.
                String pem = json.getString(0);
                if (pem == null) {
                    callbackContext.error(action + ": pem error");
                    return false;
                }
                OaidPluginManager.getInstance().InitOaidSdk(cordova.getActivity(), pem);
                Log.w(TAG, "initOaid:time:" + System.currentTimeMillis());
                callbackContext.success("initing");
            } catch (Exception e) {
                callbackContext.error(action + ": " + e.getMessage());
                return false;
            }
        } else if ("getOaid".equalsIgnoreCase(action)) {//获取Oaid
            // The manager is queried twice, once for the log and once for the reply.
            Log.w(TAG, "getOaid:" + OaidPluginManager.getInstance().getOaid() + "time:" + System.currentTimeMillis());
            callbackContext.success(OaidPluginManager.getInstance().getOaid());
        } else if ("getImei".equalsIgnoreCase(action)) {
            Log.w(TAG, "getImei:" + getImei(cordova.getActivity()));
            callbackContext.success(getImei(cordova.getActivity()));
        } else {
            callbackContext.error(action + " action not support");
            return false;
        }
        return true;
    }

    public String getPackageId(CordovaPreferences preferences) {
        // The value is cached on the first call with non-null preferences; a missing key caches
        // "", while null preferences leave it null so later calls try again.
        if (packageId == null && preferences != null) {
            packageId = preferences.getString("packageid", "");
        }
        return packageId;
    }

    /**
     * 获取IMEI
     *
     * @return 获取设备的IMEI码，可能为 null
     */
    public String getImei(Context context) {
        // On API 29 (Q) and above null is returned without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        // Any failure, such as SecurityException when phone-state permission is absent, yields
        // null.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            return imei;
        } catch (Exception e) {
            return null;
        }
    }

}
