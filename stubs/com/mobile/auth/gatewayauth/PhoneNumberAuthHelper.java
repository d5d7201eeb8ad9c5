// Stand-in for Aliyun's phone-number sign-in SDK (com.mobile.auth.gatewayauth, no registry serves it):
// a plain auth page in a Dialog; the token is the device's own line number in Base64. Replies:
// 600001 page shown, 600000 token, 600007 no SIM, 600017 no secret key, 700000 user cancelled.
package com.mobile.auth.gatewayauth;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

public class PhoneNumberAuthHelper {
    private static PhoneNumberAuthHelper sInstance;
    private final PnsReporter reporter = new PnsReporter();
    private final Map<String, AuthRegisterViewConfig> views = new LinkedHashMap<>();
    private Context context;
    private TokenResultListener listener;
    private AuthUIControlClickListener clickListener;
    private AuthUIConfig ui = new AuthUIConfig.Builder().create();
    private AuthRegisterXmlConfig xml;
    private String secretKey;
    private boolean userCancel;
    private Dialog page;

    public static class PnsReporter {
        private boolean logger;

        public void setLoggerEnable(boolean enable) {
            logger = enable;
        }
    }

    // 单例：每次取用换上新的监听
    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new PhoneNumberAuthHelper();
        }
        sInstance.context = context.getApplicationContext();
        sInstance.listener = listener;
        return sInstance;
    }

    public PnsReporter getReporter() { return reporter; }
    public void setAuthSDKInfo(String key) { secretKey = key; }
    public void setAuthListener(TokenResultListener l) { listener = l; }
    public void setUIClickListener(AuthUIControlClickListener l) { clickListener = l; }
    public void setAuthUIConfig(AuthUIConfig config) { ui = config; }
    public void addAuthRegistViewConfig(String id, AuthRegisterViewConfig config) { views.put(id, config); }
    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) { xml = config; }
    public void removeAuthRegisterViewConfig() { views.clear(); }
    public void removeAuthRegisterXmlConfig() { xml = null; }
    // 替身没有隐私二次弹窗，无可清除
    public void removePrivacyAuthRegisterViewConfig() { }
    public void removePrivacyRegisterXmlConfig() { }
    // 返回键只发 700010/700011，由接入方关页
    public void userControlAuthPageCancel() { userCancel = true; }

    // 运营商网关要有可用的 SIM 卡
    public boolean checkEnvAvailable() {
        return tm().getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    // 拉起授权页；取不到本机号码时网关不作答，超时由接入方自己处理
    public void getLoginToken(Context activity, int timeout) {
        if (!checkEnvAvailable()) {
            answer(false, "600007", "未检测到sim卡", null);
            return;
        }
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundResource(drawable(ui.pageBg));
        if (!ui.navHidden) {
            TextView back = text(body, "返回");
            back.setOnClickListener(v -> back("700010"));
        }
        ImageView logo = new ImageView(activity);
        logo.setImageResource(drawable(ui.logo));
        body.addView(logo, dp(ui.logoWidth), dp(ui.logoHeight));
        String number = tm().getLine1Number();
        text(body, number == null ? "" : number.replaceAll("(\\d{3})\\d{4}", "$1****"));
        text(body, ui.slogan);
        CheckBox box = new CheckBox(activity);
        box.setTag("checkbox");
        box.setChecked(ui.privacyState);
        box.setText("我已阅读并同意" + ui.privacyOne + ui.privacyTwo);
        box.setOnCheckedChangeListener((b, checked) -> click("700003", checked));
        Button login = new Button(activity);
        login.setTag("login");
        login.setText("本机号码一键登录");
        login.setBackgroundResource(drawable(ui.logBtnBg));
        login.setOnClickListener(v -> login(box.isChecked()));
        body.addView(login);
        body.addView(box);
        for (AuthRegisterViewConfig c : views.values()) {
            c.view.setOnClickListener(v -> c.customInterface.onClick(activity));
            body.addView(c.view);
        }
        FrameLayout root = new FrameLayout(activity);
        root.addView(body);
        if (xml != null) {
            View view = LayoutInflater.from(activity).inflate(xml.layoutId, root, false);
            root.addView(view);
            xml.delegate.setRootView(view);
            xml.delegate.onViewCreated(view);
        }
        // The page is always a Dialog over the caller's activity, even without dialog settings.
        // The SDK shows a full-screen auth page as an activity of its own.
        page = new Dialog(activity) {
            @Override
            public void onBackPressed() {
                back("700011");
            }
        };
        page.setContentView(root);
        if (ui.dialogBottom) {
            page.getWindow().setGravity(Gravity.BOTTOM);
            page.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dp(ui.dialogHeight));
        }
        page.show();
        answer(true, "600001", "唤起授权页成功", null);
    }

    public void quitLoginPage() {
        if (page != null) {
            page.dismiss();
        }
        page = null;
    }

    private void login(boolean checked) {
        click("700002", checked);
        String number = tm().getLine1Number();
        if (!checked) {
            Toast.makeText(context, "请先阅读并同意服务条款", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(secretKey)) {
            answer(false, "600017", "秘钥解析失败", null);
        } else if (!TextUtils.isEmpty(number)) {
            answer(true, "600000", "获取token成功", Base64.encodeToString(number.getBytes(), Base64.NO_WRAP));
        }
    }

    private void back(String userCode) {
        if (userCancel) {
            click(userCode, null);
            return;
        }
        click("700000", null);
        quitLoginPage();
        answer(false, "700000", "用户取消登录", null);
    }

    private void click(String code, Boolean checked) {
        if (clickListener != null) {
            clickListener.onClick(code, context, checked == null ? null : "{\"isChecked\":" + checked + "}");
        }
    }

    private void answer(boolean ok, String code, String msg, String token) {
        String ret = "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\""
                + (token == null ? "" : ",\"token\":\"" + token + "\"") + "}";
        if (reporter.logger) {
            Log.d("PnsReporter", ret);
        }
        if (listener != null) {
            if (ok) {
                listener.onTokenSuccess(ret);
            } else {
                listener.onTokenFailed(ret);
            }
        }
    }

    private TextView text(LinearLayout body, String s) {
        TextView view = new TextView(body.getContext());
        view.setText(s);
        body.addView(view);
        return view;
    }

    private TelephonyManager tm() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private int drawable(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private int dp(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
