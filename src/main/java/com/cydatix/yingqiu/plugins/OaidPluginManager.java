/*
 * Starts the device-identifier SDK with a certificate and keeps, in one shared instance, the
 * identifier the SDK reports through onSupport. InitOaidSdk must run first. getOaid stays null
 * until the SDK has called onSupport with a supported supplier.
 */
package com.cydatix.yingqiu.plugins;

import android.app.Activity;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * 用证书启动 MSA OAID SDK，保存 SDK 回调的 oaid
 */
public class OaidPluginManager implements IIdentifierListener {

    private static final OaidPluginManager INSTANCE = new OaidPluginManager();
    private String oaid = null;

    public static OaidPluginManager getInstance() {
        return INSTANCE;
    }

    public void InitOaidSdk(Activity activity, String pem) {
        if (!MdidSdkHelper.InitCert(activity, pem)) {
            Log.w(OaidPlugin.TAG, "InitCert failed");
        }
        // InitSdk runs even when the certificate failed to load; this instance is the listener,
        // and the returned code is only logged.
        int code = MdidSdkHelper.InitSdk(activity, false, this);
        Log.w(OaidPlugin.TAG, "InitSdk:" + code);
    }

    @Override
    public void onSupport(IdSupplier supplier) {
        // 不支持（证书无效、无设备 id）时不保留旧值
        oaid = supplier != null && supplier.isSupported() ? supplier.getOAID() : null;
    }

    public String getOaid() {
        return oaid;
    }
}
