// Stand-in for the MSA OAID SDK's MdidSdkHelper (com.bun.miitmdid): InitCert checks that the PEM
// certificate names the app's package; InitSdk reports, on the main thread, an OAID derived from
// the device's ANDROID_ID, or no id when the certificate or the device id is missing.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    private static String certPackage;

    public static boolean InitCert(Context context, String pem) {
        certPackage = null;
        try {
            String body = pem.replaceAll("-----(BEGIN|END) CERTIFICATE-----|\\s", "");
            String text = new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
            if (pem.contains("-----BEGIN CERTIFICATE-----") && text.contains(context.getPackageName())) {
                certPackage = context.getPackageName();
            }
        } catch (RuntimeException e) {
            // 不是 Base64：证书无效
        }
        return certPackage != null;
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String oaid = context.getPackageName().equals(certPackage) && androidId != null
                ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString() : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onSupport(new IdSupplier() {
            public boolean isSupported() {
                return oaid != null;
            }

            public String getOAID() {
                return oaid;
            }
        }));
        // 1008616: 证书错误; 1008610: 结果稍后回调
        return certPackage == null ? 1008616 : 1008610;
    }
}
