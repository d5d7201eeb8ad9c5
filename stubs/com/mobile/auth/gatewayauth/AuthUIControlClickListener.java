// Stand-in for Aliyun's phone-number sign-in SDK (not served): the auth page's click events (700xxx codes).
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
