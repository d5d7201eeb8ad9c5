/*
 * Runs a one-tap phone-number login through PhoneNumberAuthHelper and reports the outcome to
 * JavaScript via MobileLoginPlugin.callJS. onCreate must run sdkInit before BaseUIConfig.init,
 * since that call receives the helper sdkInit creates; oneKeyLogin then checks the environment,
 * configures the auth page and requests a token with timeout 5000. A token success hands the token
 * to a background task that looks up the phone number, closes the auth page and sends the number
 * to JavaScript; failures send a coded message instead. The activity closes itself through
 * onBackPressed, from its own callbacks or from a "FINISH_" broadcast.
 */
package com.syrelia.mytel.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.syrelia.mytel.MobileLoginPlugin;
import com.syrelia.mytel.config.BaseUIConfig;
import com.syrelia.mytel.uitls.ExecutorManager;
import com.syrelia.mytel.uitls.MockRequest;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.privotra.app.R;

public class OneKeyLoginActivity extends Activity {

    private static final String TAG = OneKeyLoginActivity.class.getSimpleName();
    private ProgressDialog mProgressDialog;
    private PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    private TokenResultListener mTokenResultListener;
    private TextView mTvResult;
    public static Activity _this_activity = null;
    public static Context _this_context = null;
    private BaseUIConfig mUIConfig;
    private int mUIType;
    /**
     * Becomes true on any onTokenSuccess call, including the 600001 case; onTokenFailed then
     * prefixes its message with "0|" instead of "999|".
     */
    private Boolean flag =false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //动态注册广播
        registerReceiver(receiver, new IntentFilter("FINISH_OneKeyLoginActivity"));

        // -1 when the launching intent carries no theme extra.
        mUIType = getIntent().getIntExtra("theme", -1);
        setContentView(R.layout.activity_bottom);

        sdkInit();
        mUIConfig = BaseUIConfig.init(mUIType, this, mPhoneNumberAuthHelper);
       // Must follow sdkInit and the UI config setup, since oneKeyLogin uses mTokenResultListener
       // and mUIConfig.
       oneKeyLogin();
    }


    public void sdkInit() {
        String mySECRET_KEY = MobileLoginPlugin.mySECRET_KEY;
        //创建TokenResultListener对象：
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                flag=true;
                hideLoadingDialog();
                try {
                    TokenRet tokenRet = TokenRet.fromJson(ret);
                    // The two codes are checked separately; only 600000 carries a token and starts
                    // the phone-number lookup.
                    if ("600001".equals(tokenRet.getCode())) {
                        Log.i("TAG", "唤起授权页成功：" + ret);
                    }
                    if ("600000".equals(tokenRet.getCode())) {
                        Log.i("TAG", "获取token成功");
                        String token = tokenRet.getToken();
                        // The listener is cleared after the lookup task is handed off, so later
                        // SDK callbacks no longer reach this activity.
                        getResultWithToken(token);
                        //取号成功，销毁授权监听
                        mPhoneNumberAuthHelper.setAuthListener(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTokenFailed(String ret) {
                Log.e(TAG, "获取token失败：" + ret);
                hideLoadingDialog();
                try {
                    TokenRet err = TokenRet.fromJson(ret);
                    // 700000 is passed to JavaScript unchanged, and the activity finishes without
                    // setting result code 2.
                    if ("700000".equals(err.getCode())) {
                        MobileLoginPlugin.callJS("700000");
                        finish();
                    } else {
                        // Example: a failure after an earlier success callback sends
                        // "0|一键登录失败切换到其他登录方式"; without one it sends the same text after "999|".
                        if(flag){
                        MobileLoginPlugin.callJS("0|"+"一键登录失败切换到其他登录方式");
                    }else {
                        MobileLoginPlugin.callJS("999|"+"一键登录失败切换到其他登录方式");
                    }
                        onBackPressed();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                /*使用完成后请执行以下代码销毁监听*/
                mPhoneNumberAuthHelper.setAuthListener(null);
            }
        };

        //创建SDK实例
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(this, mTokenResultListener);
        mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
        //设置SDK密钥
        mPhoneNumberAuthHelper.setAuthSDKInfo(mySECRET_KEY);
    }

    private void oneKeyLogin() {
        //创建SDK实例
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(getApplicationContext(), mTokenResultListener);
        //检查当前环境是否支持认证
        mPhoneNumberAuthHelper.checkEnvAvailable();
        //配置授权页
        mUIConfig.configAuthPage();
        getLoginToken(5000);
    }

    /***
     * 获取登录token
     */
    public void getLoginToken(int timeOut) {
        mPhoneNumberAuthHelper.getLoginToken(this, timeOut);
    }


    public void getResultWithToken(String token){
        // The lookup runs off the UI thread; only quitLoginPage is posted back to it.
        ExecutorManager.run(new Runnable() {
            @Override
            public void run() {
                //通过"token"取当前手机绑定的手机号
                String phoneNum = MockRequest.getPhoneNumber(token);
                //退出授权页
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPhoneNumberAuthHelper.quitLoginPage();
                    }
                });

                //把取号结果回传给JS
                MobileLoginPlugin.callJS(phoneNum);

                onBackPressed();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Every exit through here returns result code 2 with an empty "data" extra, skipping the
        // default back handling.
        Intent intent = new Intent();
        intent.putExtra("data", "");
        setResult(2, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every path finishes the activity; the request and result codes do not change the
        // outcome.
        if (requestCode == 1002 && resultCode != 1) {
            finish();
        }
        finish();
    }

    public void showLoadingDialog(String msg) {
        // Created once and reused; hideLoadingDialog does nothing until then.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    public void hideLoadingDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUIConfig.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate so the receiver does not outlive the
        // activity.
        unregisterReceiver(receiver);
        super.onDestroy();

    }


    private BroadcastReceiver receiver = new BroadcastReceiver (){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only FINISH_OneKeyLoginActivity is registered, so that action passes; the auth page
            // is closed before the activity returns result 2 and finishes.
            if (intent.getAction().startsWith("FINISH_")) {
                mPhoneNumberAuthHelper.quitLoginPage();
                onBackPressed();
            }
        }
    };




}
