/*
 * Receives the result Intents that the share SDK sends back to the app. Each Intent, first or
 * later, goes through api.handleIntent, which calls onReq or onResp. Only send-message responses
 * update ControlConfig.S_isShareSuccess and the ShareTool callback, and every response closes the
 * activity.
 */
package com.privotra.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cysabex.widget.control.share.ControlConfig;
import com.cysabex.widget.control.share.ShareTool;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调页：把微信的 Intent 交给微信 SDK，分享应答记下结果并通知分享回调后关闭。
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // api must be set here before onNewIntent can use it.
        api = WXAPIFactory.createWXAPI(this, ShareTool.getWXAppId());
        // 不是微信发来的 Intent 时直接关闭
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest Intent for any later reads.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // Any error code other than ERR_OK, including a user cancel, counts as failure.
            boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
            ControlConfig.S_isShareSuccess = success;
            if (ShareTool.getShareCallback() != null) {
                ShareTool.getShareCallback().OnShareResultCallback(success);
            }
        }
        finish();
    }
}
