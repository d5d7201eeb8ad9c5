/*
 * Sets up a one-tap phone-number login page on PhoneNumberAuthHelper, shown as a dialog at the
 * bottom of the screen, and reports user actions to JavaScript through MobileLoginPlugin.callJS.
 * configAuthPage first registers a click listener that acts on SDK event codes. It then clears
 * earlier custom views, adds a switch-to-SMS view and an XML layout with an optional wx button,
 * and applies a UI config sized from the screen height. The isChecked field is shared by the
 * listener and the wx button, so login is blocked until the privacy terms are accepted.
 * postDelayed and cancel manage one pending main-thread task that is tied to the activity's
 * lifetime.
 */
package com.syrelia.mytel.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syrelia.mytel.AppUtils;
import com.syrelia.mytel.MobileLoginPlugin;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.privotra.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description Vertical screen dialog
 */
public class DialogBottomConfig extends BaseUIConfig {

    /**
     * handler and task are always replaced together in postDelayed, because cancel needs both of
     * them to remove the pending runnable.
     */
    private Handler handler;
    private Runnable task;

    private final String TAG = "DialogBottomConfig";

    /**
     * Holds the activity passed to the constructor; the SMS switch calls onBackPressed on it, and
     * postDelayed matches its destruction against it.
     */
    public Activity _this_act;

    public DialogBottomConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        super(activity, authHelper);
        _this_act = activity;
    }

    /**
     * Shows a short toast centred on screen; it is used only after the wx click has passed the
     * agreement check.
     */
    public void showLoading(){

        Toast mToast;
        mToast = Toast.makeText(mContext,"登录中...",Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();

    }

    /**
     * Starts as true, is overwritten with MobileLoginPlugin.privacy_state in configAuthPage, and
     * changes on each 700003 checkbox event; the wx button reads it.
     */
    public Boolean isChecked = true;

    @Override
    public void configAuthPage() {

        // The SDK calls this for each control event, passing an event code and an optional JSON
        // payload.
        mAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonString) {
                JSONObject jsonObj;
                // An empty jsonString leaves jsonObj null, while malformed JSON gives an empty
                // object whose optBoolean returns false and optString returns "".
                try {
                    // 解析获取的json数据
                    if (!TextUtils.isEmpty(jsonString)) {
                        jsonObj = new JSONObject(jsonString);
                    } else {
                        jsonObj = null;
                    }
                } catch (JSONException e) {
                    jsonObj = new JSONObject();
                }


                switch (code) {
                    case "700001":
                        Log.e(TAG, "点击了授权页默认切换其他登录方式");
                        break;
                    case "700003":
                    Log.e(TAG, "checkbox状态变为" + jsonObj.optBoolean("isChecked"));
                        isChecked = jsonObj.optBoolean("isChecked");
                        break;
                    case "700004":
                        Log.e(TAG, "点击协议，name: " + jsonObj.optString("name") + ", url: " +
                                jsonObj.optString("url"));
                        break;
                    case "700002":
                        Log.e(TAG, "用户点击登录按钮");
                        // Only when the payload reports the box as checked, this schedules a task
                        // for 5000 ms later that sends "0|..." to JS and closes the page and the
                        // activity, unless cancel runs first or the activity is destroyed.
                        if(jsonObj.optBoolean("isChecked")){
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MobileLoginPlugin.callJS("0|一键登录失败切换到其他登录方式");
                                    mAuthHelper.quitLoginPage();
                                    mActivity.finish();


                                }
                            });
                        }

                        break;
                    // 700000 closes the page without telling JS; 700010 and 700011 also send
                    // "700000" to JS before closing.
                    case "700000":
                        Log.e(TAG, "点击了授权页默认返回按钮");
                        mAuthHelper.quitLoginPage();
                        mActivity.finish();
                        break;
                    case "700010":
                        Log.e(TAG, "用户调用userControlAuthPageCancel后使用左上角返回按钮返回交由sdk接入方控制");
                        MobileLoginPlugin.callJS("700000");
                        mAuthHelper.quitLoginPage();
                        mActivity.finish();
                        break;
                    case "700011":
                        Log.e(TAG, "用户调用userControlAuthPageCancel后使用物理返回键返回交由sdk接入方控制");
                        MobileLoginPlugin.callJS("700000");
                        mAuthHelper.quitLoginPage();
                        mActivity.finish();
                        break;
                    default:
                        break;
                }
            }
        });

        // Registered views and XML layouts are removed before new ones are added, so calling
        // configAuthPage again does not add duplicates.
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();
        mAuthHelper.removePrivacyAuthRegisterViewConfig();
        mAuthHelper.removePrivacyRegisterXmlConfig();
        // After this call, back presses arrive in the listener above as 700010 or 700011, and it
        // closes the page itself.
        mAuthHelper.userControlAuthPageCancel();


        // Responsive screen size
        int direction = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        // Only on API 26 (O) is the orientation SCREEN_ORIENTATION_BEHIND; every other level uses
        // sensor portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            direction = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        }
        updateScreenSize(direction);
        // Example: with mScreenHeightDp 800, h is 480 and unit is (480-50)/10 = 43, so
        // dialogHeight is 480, logBtnOffsetY 129, the SMS switch view gets 215, the number field
        // offset is 53, the slogan offset 86 and the button height 51.
        int h = (int) (mScreenHeightDp * 0.6f);
        int unit = (h - 50) / 10;
        int dialogHeight =(int) (mScreenHeightDp * 0.6f);

        int logBtnOffsetY = unit * 3;
        // Return to SMS login
        mAuthHelper.addAuthRegistViewConfig("switch_msg", new AuthRegisterViewConfig.Builder()
                .setView(initSwitchView(unit * 5))
                .setRootViewId(AuthRegisterViewConfig.RootViewId.ROOT_VIEW_ID_BODY)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        MobileLoginPlugin.callJS("1|切换到短信登录方式");
                        // Tells JS to switch to SMS login, backs out of the activity, and then
                        // quits the login page.
                        _this_act.onBackPressed();
                        mAuthHelper.quitLoginPage();

                    }
                }).build());

        mAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.custom_land_dialog, new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {

                        // The icon container's top margin is 200 dp plus the login button offset,
                        // converted to pixels; with logBtnOffsetY 129 that is dp2px(329).
                        int marginTop = AppUtils.dp2px(getContext(), 200 + logBtnOffsetY);

                        RelativeLayout.LayoutParams priorityRl = (RelativeLayout.LayoutParams) findViewById(R.id.container_icon).getLayoutParams();
                        priorityRl.topMargin = marginTop;

                        // Wx Login
                        if (MobileLoginPlugin.hasWx) {
                            findViewById(R.id.wx).setVisibility(View.VISIBLE);
                            findViewById(R.id.wx).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // A wx click while the terms are unchecked only shows a toast;
                                    // nothing is sent to JS.
                                    if (!isChecked) {
                                        Toast.makeText(DialogBottomConfig.this.mContext, "同意服务条款才可以登录", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    showLoading();
                                    MobileLoginPlugin.callJS("wx|点击微信登录");

                                }
                            });
                        }

                    }
                }).build());

        // Syncs the field with the same privacy_state value that setPrivacyState receives below,
        // so the wx check matches the checkbox's initial state.
        isChecked = MobileLoginPlugin.privacy_state;

        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAppPrivacyOne("《服务协议》", MobileLoginPlugin.myProtocol_Web)
                .setAppPrivacyTwo("《隐私协议》", MobileLoginPlugin.myPrivacy_Web)
                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#002E00"))
                .setWebViewStatusBarColor(0x00000000)
                .setNavHidden(true)
                .setSwitchAccHidden(true)
                .setPrivacyState(MobileLoginPlugin.privacy_state)
                .setLogoImgPath("mytel_app_launcher")
                .setLogoOffsetY(0)
                .setLogoWidth(42)
                .setLogoHeight(42)
                .setNumFieldOffsetY(unit + 10)
                .setNumberSizeDp(17)
                .setSloganText("为了您的账号安全，请先绑定手机号")
                .setSloganOffsetY(unit * 2)
                .setSloganTextSizeDp(11)
                .setLogBtnOffsetY(logBtnOffsetY)
                .setLogBtnHeight((int) (unit * 1.2))
                .setLogBtnMarginLeftAndRight(30)
                .setLogBtnTextSizeDp(20)
                .setLogBtnBackgroundPath("login_btn_bg")
                .setStatusBarColor(0x00000000)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setPageBackgroundPath("dialog_page_background")
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                // Set the height of the dialog
                .setDialogHeight(dialogHeight)
                // Click the layer to close authorization
                .setTapAuthPageMaskClosePage(true)
                // Set the authorization page as a bottom dialog box
                .setDialogBottom(true)
                // Set page orientation
                .setScreenOrientation(direction)
                .setSwitchAccHidden(true)
                .setSwitchOffsetY(logBtnOffsetY + 20)
                .setPrivacyAlertIsNeedShow(false)
                .create());
    }

    /**
     * Runs the task on the main thread after 5000 ms. A task still waiting is cancelled first, so
     * only the latest handler and task are pending and cancel() removes it. A new lifecycle
     * callback is registered on every call.
     */
    public void postDelayed(Runnable runnable) {
        cancel();
        final Activity activity = _this_act;
        handler = new Handler(Looper.getMainLooper());
        task = runnable;
        handler.postDelayed(runnable, 5000);
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityDestroyed(Activity a) {
                // The match is by identity, so destroying any other activity is ignored; when it
                // matches, the pending task is removed and this callback unregisters itself.
                if (a == activity) {
                    cancel();
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * Removes only the most recent task. It does nothing before the first postDelayed, and because
     * it leaves the fields set, calling it again is harmless.
     */
    public void cancel() {
        if (handler != null && task != null) {
            handler.removeCallbacks(task);
        }
    }

    /**
     * A no-op implementation of every callback, so the anonymous subclass in postDelayed has to
     * override only onActivityDestroyed.
     */
    private static class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
