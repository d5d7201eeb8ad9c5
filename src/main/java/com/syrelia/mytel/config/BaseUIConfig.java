/*
 * Base for one-key login page styles: it holds the activity, its application context and the auth
 * helper, and gives subclasses screen-size and switch-button helpers. init returns the concrete
 * style, which must implement configAuthPage. onResume is an empty hook for subclasses to
 * override.
 */
package com.syrelia.mytel.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelia.mytel.AppUtils;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

public abstract class BaseUIConfig {

    public Activity mActivity;
    public Context mContext;
    public PhoneNumberAuthHelper mAuthHelper;
    public int mScreenWidthDp;
    public int mScreenHeightDp;

    public BaseUIConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mAuthHelper = authHelper;
    }

    /**
     * 只有底部弹窗一种样式，任何 type（含未给出的 -1）都用它
     */
    public static BaseUIConfig init(int type, Activity activity, PhoneNumberAuthHelper authHelper) {
        return new DialogBottomConfig(activity, authHelper);
    }

    public abstract void configAuthPage();

    public void onResume() {
    }

    /**
     * 屏幕宽高（dp）；竖屏时高取长边
     */
    protected void updateScreenSize(int orientation) {
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        // Pixels divided by density give dp, truncated: 1080 px at density 3 is 360 dp.
        int w = (int) (dm.widthPixels / dm.density);
        int h = (int) (dm.heightPixels / dm.density);
        // Width and height swap only for sensor portrait when the display is wider than tall: an
        // 800x360 dp display becomes width 360 and height 800.
        boolean swap = orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && w > h;
        mScreenWidthDp = swap ? h : w;
        mScreenHeightDp = swap ? w : h;
    }

    /**
     * 切换到短信登录的按钮，距顶部 marginTopDp
     */
    protected View initSwitchView(int marginTopDp) {
        TextView switchTV = new TextView(mActivity);
        // Full width and 50 dp tall, converted to pixels for the current density.
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp2px(mContext, 50));
        lp.topMargin = AppUtils.dp2px(mContext, marginTopDp);
        switchTV.setLayoutParams(lp);
        switchTV.setGravity(Gravity.CENTER);
        switchTV.setText("切换到短信登录");
        return switchTV;
    }
}
