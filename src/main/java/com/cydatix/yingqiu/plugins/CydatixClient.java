package com.cydatix.yingqiu.plugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cysabex.widget.control.webview.WebviewUI;
import com.cysabex.widget.find.tool.FindTool;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.UiTool;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CydatixClient extends CordovaPlugin {

    private static final String ACTION_CHECKINTENT = "checkIntent";
    private static final String ACTION_GETLASTINTENT = "getLastIntent";
    private static final String ACTION_CLEARINTENT = "clearIntent";
    private static final String PROVIDER_URI = "content://com.huawei.appmarket.commondata/item/5";
    private static final int INDEX_ENTER_AG_TIME = 1;
    private static final int INDEX_INSTALLED_FINISH_TIME = 2;
    private static final int INDEX_START_DOWNLOAD_TIME = 3;
    private static final int INDEX_TRACKID = 4;
    private boolean resetIntent;
    private String lastIntentString = null;

    /**
     * js回调函数
     */
    public static CallbackContext mCordovaCallBack;
    private final String ACTION_ADDLISTENER = "addListener";
    private final String ACTION_LOGINLISTENER = "loginListener";
    private final String ACTION_EXIT = "exitApp";
    private final String ACTION_HIDE = "hideApp";
    private final String OPEN_BROWSER = "openBrowser";
    private final String COPY_TO_PASTE_BOARD = "copyToPasteBoard";

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        // Read the intent preferences
        this.resetIntent = preferences.getBoolean("resetIntent",
                false)
                || preferences
                .getBoolean("CustomURLSchemePluginClearsAndroidIntent",
                        false);

    }

    @Override
    public boolean execute(String action, JSONArray json, CallbackContext callbackContext) throws JSONException {

        DebugLog.logInfo("demouser:action= " + action + "      json = " + json.toString());
        if (mCordovaCallBack == null) {
            mCordovaCallBack = callbackContext;
        }
        Activity activity = cordova.getActivity();
        if (ACTION_ADDLISTENER.equals(action)) {
            FindTool.initJcgcsSet(activity, json);
            return true;
        } else if (ACTION_LOGINLISTENER.equals(action)) {
            FindTool.loginByJcgscToken(activity, json);
            return true;
        } else if (OPEN_BROWSER.equals(action)) {
            openNativeWeb(json);
            return true;
        } else if (COPY_TO_PASTE_BOARD.equals(action)) {
            UiTool.copyToClipboard(activity, json.getJSONObject(0).getString("copyInfo"));
            callbackContext.success();
            return true;
        } else {
            if (ACTION_EXIT.equals(action)) {
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            } else if (ACTION_HIDE.equals(action)) {
                activity.moveTaskToBack(false);
                return true;
            } else if (ACTION_CLEARINTENT.equalsIgnoreCase(action)) {
                CordovaActivity ctx = (CordovaActivity) this.webView.getContext();
                Intent intent = ctx.getIntent();

                if (this.resetIntent) {
                    intent.setData(null);
                }
                return true;

            } else if (ACTION_CHECKINTENT.equalsIgnoreCase(action)) {
                CordovaActivity ctx = (CordovaActivity) this.webView.getContext();
                Intent intent = ctx.getIntent();
                String intentString = intent.getDataString();
                if (intentString != null && intent.getScheme() != null) {
                    lastIntentString = intentString;
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, intent.getDataString()));
                } else {
                    callbackContext.error("App was not started via the launchmyapp URL scheme. Ignoring this errorcallback is the best approach.");
                }
                return true;

            } else if (ACTION_GETLASTINTENT.equalsIgnoreCase(action)) {
                if (lastIntentString != null) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, lastIntentString));
                } else {
                    callbackContext.error("No intent received so far.");
                }
                return true;

            } else if ("getTrackId".equalsIgnoreCase(action)) {
                getTrackId(json, callbackContext);
            } else {
                callbackContext.error("This plugin only responds to the checkIntent action.");
                return false;
            }
        }
        return true;
    }


    /**
     * 调用js方法 直接跳到H5逻辑
     */
    public static void nativeOpenH5(String url) {
        try {
            JSONObject urlView = new JSONObject();
            urlView.put("name", "url");
            urlView.put("url", url);

            JSONObject message = new JSONObject();
            message.put("type", "viewChange");
            message.put("view", urlView);
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            mCordovaCallBack.sendPluginResult(result);
            DebugLog.logInfo("action= " + "回调成功   " + message.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 打开native的webview
     */
    private void openNativeWeb(JSONArray json) {
        try {
            String url = json.getJSONObject(0).getString("url");
            DebugLog.logInfo("打开native的webview" + url);

            Intent intent = new Intent();
            intent.putExtra("isIonicCall", true);
            intent.putExtra("url", url);
            intent.setClass(cordova.getActivity(), WebviewUI.class);
            cordova.getActivity().startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        String intentString = intent.getDataString();
        if (intentString != null && intent.getScheme() != null) {
            if (this.resetIntent) {
                intent.setData(null);
            }
            try {
                StringWriter writer = new StringWriter(
                        intentString.length() * 2);
                escapeJavaStyleString(writer, intentString, true, false);
                webView.loadUrl("javascript:handleOpenURL('"
                        + writer.toString() + "');");
            } catch (IOException ignore) {
            }
        }

    }

    private static void escapeJavaStyleString(Writer out, String str,
                                              boolean escapeSingleQuote, boolean escapeForwardSlash)
            throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        } else {
            if (str == null) {
                return;
            }

            int sz = str.length();
            for (int i = 0; i < sz; ++i) {
                char ch = str.charAt(i);
                switch (ch) {
                    case '\b':
                        out.write('\\');
                        out.write('b');
                        break;
                    case '\t':
                        out.write('\\');
                        out.write('t');
                        break;
                    case '\n':
                        out.write('\\');
                        out.write('n');
                        break;
                    case '\f':
                        out.write('\\');
                        out.write('f');
                        break;
                    case '\r':
                        out.write('\\');
                        out.write('r');
                        break;
                    case ' ':
                        out.write(' ');
                        break;
                    case '\"':
                        out.write('\\');
                        out.write('"');
                        break;
                    case '\'':
                        if (escapeSingleQuote) {
                            out.write('\\');
                        }

                        out.write('\'');
                        break;
                    case '\\':
                        out.write('\\');
                        out.write('\\');
                        break;
                    case '/':
                        if (escapeForwardSlash) {
                            out.write('\\');
                        }

                        out.write('/');
                        break;
                    default:
                        if (ch > 4095) {
                            out.write("\\u" + hex(ch));
                        } else if (ch > 255) {
                            out.write("\\u0" + hex(ch));
                        } else if (ch > 127) {
                            out.write("\\u00" + hex(ch));
                        } else if (ch < 32) {
                            if (ch > 15) {
                                out.write("\\u00" + hex(ch));
                            } else {
                                out.write("\\u000" + hex(ch));
                            }
                        } else {
                            out.write(ch);
                        }
                }
            }

        }
    }

    private static String hex(char ch) {
        return Integer.toHexString(ch).toUpperCase(Locale.ENGLISH);
    }

    // 从华为应用市场读取归因trackId
    private String getTrackId(JSONArray json, CallbackContext callbackContext) {
        String pkgName;
        try {
            pkgName = json.getJSONObject(0).getString("pkgName");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HUAWEIGUIYIN", "error1");
            callbackContext.error(e.getMessage());
            return "";
        }
        Uri uri = Uri.parse(PROVIDER_URI);
        ContentResolver contentResolver = cordova.getContext().getContentResolver();

        Cursor cursor = null;
        String trackId = null;
        try {
            cursor = contentResolver.query(uri, null, null,
                    new String[]{pkgName}, null);
            if (cursor != null) {
                cursor.moveToFirst();
                Log.i("HUAWEIGUIYIN", "packageName= " + pkgName);
                if (cursor.getColumnCount() > 4) {
                    Log.i("HUAWEIGUIYIN", "enter AppGallery time = " + cursor.getString(INDEX_ENTER_AG_TIME));
                    Log.i("HUAWEIGUIYIN", "installed time = " + cursor.getString(INDEX_INSTALLED_FINISH_TIME));
                    Log.i("HUAWEIGUIYIN", "download time = " + cursor.getString(INDEX_START_DOWNLOAD_TIME));
                    Log.i("HUAWEIGUIYIN", "track id = " + cursor.getString(INDEX_TRACKID));
                    trackId = cursor.getString(INDEX_TRACKID);
                } else {
                    Log.e("HUAWEIGUIYIN", "AppGallery not support");
                }
            } else {
                Log.e("HUAWEIGUIYIN", "data null");
            }
        } catch (Exception exception) {
            Log.e("HUAWEIGUIYIN", "error2");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (!TextUtils.isEmpty(trackId)) {
            try {
                JSONObject jsonObject = new JSONObject(trackId);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("HUAWEIGUIYIN", "error3");
            }
        }
        callbackContext.success(trackId);
        return trackId;
    }
}
